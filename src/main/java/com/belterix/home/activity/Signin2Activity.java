/*
 * Registers a new user with phone, name, password and an SMS verification code, and hands the
 * result back to the screen that started this one. onClick serves three views: the sign button
 * checks the fields and posts the registration, the cancel image returns result -1, and the
 * get-code text starts a 60-second TimeCount and asks the server to send a code. Registration
 * replies are passed to mHandler, which shows a toast and, on success, returns result 0 with the
 * phone and password after a short delay. TimeCount disables the get-code text while it runs and
 * restores it at the end, and onDestroy cancels it.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.MD5Util;
import com.belterix.home.util.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Signin2Activity extends Activity implements View.OnClickListener {
    private EditText phone;
    private EditText name;
    private ImageView imageView;
    private EditText password;
    private EditText password2;
    private EditText code;
    private RelativeLayout sign;
    private TextView textView;
    /**
     * A new TimeCount is created on every get-code tap; onDestroy cancels and clears it so no tick
     * touches the view after the screen is gone.
     */
    private TimeCount timeCount;
    /**
     * Built when the activity object is constructed, so it is bound to the main thread's looper;
     * the registration callback sends it what 0 for success and -1 for a number that is already
     * registered, and the toast and finish then run on that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    toast("注册成功");
                    // Waits 500 ms after the success toast, then returns result 0 with the trimmed
                    // phone and password in the Intent under userPhone and userPwd.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("userPhone", phone.getText().toString().trim());
                            intent.putExtra("userPwd", password.getText().toString().trim());
                            setResult(0, intent);
                            Signin2Activity.this.finish();
                        }
                    }, 500);
                    break;
                case -1:
                    toast("号码已经被注册");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin2);
        imageView = (ImageView) findViewById(R.id.cancel);
        imageView.setOnClickListener(this);
        phone = (EditText) findViewById(R.id.phone);
        name = (EditText) findViewById(R.id.user_name);
        password = (EditText) findViewById(R.id.userpassword);
        password2 = (EditText) findViewById(R.id.userpassword2);
        code = (EditText) findViewById(R.id.check_code);
        sign = (RelativeLayout) findViewById(R.id.sign);
        sign.setOnClickListener(this);
        textView = (TextView) findViewById(R.id.get_code);
        textView.setOnClickListener(this);
        // The get-code text starts with the same label, clickability and colour that
        // TimeCount.onFinish restores.
        textView.setText("获取");
        textView.setClickable(true);
        textView.setBackgroundColor(Color.parseColor("#e43f75"));
    }

    private void toast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //当计时器没走完时切换页面 要停止计时器
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign:
                // Every field is trimmed before it is checked, so input made only of spaces counts
                // as empty; the first failing check shows its toast and stops, and the passwords
                // are compared only after all five fields hold text.
                if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                    toast("手机号不能为空");
                } else if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    toast("姓名不能为空");
                } else if (TextUtils.isEmpty(password.getText().toString().trim())) {
                    toast("密码不能为空");
                } else if (TextUtils.isEmpty(password2.getText().toString().trim())) {
                    toast("确认密码不能为空");
                } else if (TextUtils.isEmpty(code.getText().toString().trim())) {
                    toast("验证码不能为空");
                } else if (!password.getText().toString().trim().equals(password2.getText().toString().trim())) {
                    toast("两次输入的密码不一致");
                } else {
                    //发送注册请求
                    Map<String, String> maps = new HashMap<>();
                    // Values are trimmed again here, so what is sent matches what was checked.
                    maps.put("userName", name.getText().toString().trim());
                    maps.put("userPhone", phone.getText().toString().trim());
                    maps.put("userPwd", password.getText().toString().trim());
                    maps.put("code", code.getText().toString().trim());

                    OkHttpHelper.getInstance().post("https://api.vendor-service.example/user/userRegister", maps, new Delegate() {
                        @Override
                        public void onFailure(Request request, IOException e) {

                        }

                        @Override
                        public void onSuccess(Response response) {
                            try {
                                String string = response.body().string();
                                try {
                                    JSONObject jsonObject = new JSONObject(string);
                                    // optInt gives 0 for a missing or non-numeric code, so such
                                    // replies and any code other than 200 or 409 produce no
                                    // message.
                                    if (jsonObject.optInt("code") == 200) {
                                        mHandler.sendEmptyMessage(0);
                                    } else if (jsonObject.optInt("code") == 409) {
                                        mHandler.sendEmptyMessage(-1);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            case R.id.cancel:
                // Returns -1 with no data Intent, unlike success, which returns 0 with the
                // credentials.
                setResult(-1);
                finish();
                break;
            case R.id.get_code:
                // The countdown starts before the request is sent and runs whatever the reply is;
                // it ticks once per second for 60,000 ms.
                timeCount = new TimeCount(60000, 1000);
                timeCount.start();

                long time = System.currentTimeMillis();
                Map<String, String> maps = new HashMap<>();
                maps.put("time", String.valueOf(time));
                // The token is an MD5 of the trimmed phone, the same millisecond time that is
                // posted as "time", and a fixed suffix, joined in that order; for example phone
                // 13800000000 and time 1500 hash "138000000001500" followed by the suffix.
                maps.put("token", MD5Util.MD5(phone.getText().toString().trim() + time + "MESSAGE_SALT_PLACEHOLDER"));
                // The phone number is placed in the URL path, not in the form body.
                OkHttpHelper.getInstance().post("https://api.vendor-service.example/message/" + phone.getText().toString().trim() + "/register", maps, new Delegate() {
                    @Override
                    public void onFailure(Request request, IOException e) {

                    }

                    @Override
                    public void onSuccess(Response response) {
                        try {
                            String receive = response.body().string();
                            JSONObject jsonObject = new JSONObject(receive);
                            // getInt throws JSONException when code is missing, and that is caught
                            // below; a 200 reply triggers nothing further here.
                            if (jsonObject.getInt("code") == 200) {

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    // 定义内部类 计时器
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick greys out and disables the text and shows the whole seconds left; integer
            // division truncates, so 42,700 ms remaining shows as 42.
            textView.setBackgroundColor(Color.parseColor("#B6B6D8"));
            textView.setClickable(false);
            textView.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            // Restores the label, clickability and colour set in onCreate so another code can be
            // requested.
            textView.setText("获取");
            textView.setClickable(true);
            textView.setBackgroundColor(Color.parseColor("#e43f75"));
        }
    }
}
