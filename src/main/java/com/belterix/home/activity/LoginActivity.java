/*
 * Signs each login request and routes the user according to whether the returned profile is
 * complete. onClick builds a form with phone, password, the current time in milliseconds and an
 * MD5 token, then posts it. The callback copies the returned user fields into static URLUtils
 * fields and chooses the next activity. A rejected login goes through mHandler so its toast is
 * shown on the main thread. Sign-up is launched for a result that refills the form, and password
 * recovery opens as a plain activity.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.MD5Util;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.URLUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private RelativeLayout button;
	private EditText username, userpassword;
	private TextView find_account, sign_account;
	/**
	 * Only code 0 is handled: a toast for a rejected login, posted from the network callback.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Toast.makeText(LoginActivity.this, "账号或密码错误", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		username = (EditText) findViewById(R.id.username);
		userpassword = (EditText) findViewById(R.id.userpassword);
		button = (RelativeLayout) findViewById(R.id.login_btn);
		sign_account = (TextView) findViewById(R.id.sign_account);
		find_account = (TextView) findViewById(R.id.find_account);
		button.setOnClickListener(this);
		sign_account.setOnClickListener(this);
		find_account.setOnClickListener(this);
		test();
	}

	void test() {

	}
	
	/**
	 * Uses the same contract as the sign-up result elsewhere. A resultCode of 0 with data fills
	 * phone and password from the userPhone and userPwd extras.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 0 && data != null) {
			username.setText(data.getStringExtra("userPhone"));
			userpassword.setText(data.getStringExtra("userPwd"));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_account:
			Intent intent1 = new Intent(LoginActivity.this, SigninActivity.class);
			startActivityForResult(intent1, 0);
			break;
		case R.id.find_account:
			Intent intent2 = new Intent(LoginActivity.this, FindPasswordActivity.class);
			startActivity(intent2);	
			break;
		case R.id.login_btn:
			Map<String, String> maps = new HashMap<String, String>();
			// One timestamp feeds both the time field and the token, so the server can recompute
			// the same digest from the values it receives.
			long time = System.currentTimeMillis();
			maps.put("userPhone", username.getText().toString().trim());
			maps.put("userPwd", userpassword.getText().toString().trim());
			maps.put("time", String.valueOf(time)); 
			// request signature: md5(phone + time + salt)
			maps.put("token", MD5Util.MD5(username.getText().toString().trim() + time + "YOUR_TOKEN_SALT"));
			// Validation runs after the map is built. An empty trimmed phone or password shows a
			// toast and sends nothing.
			if(TextUtils.isEmpty(username.getText().toString().trim()) || 
					TextUtils.isEmpty(userpassword.getText().toString().trim())){
				Toast.makeText(LoginActivity.this, "账号或密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			OkHttpHelper.getInstance().post(
					"https://api.example/index.php/v2/ClientLogin/patientLogin", maps, new Delegate() {
						@Override
						public void onSuccess(Response response) {
							Intent intent = new Intent();
							try {
								String str = response.body().string();
								JSONObject jsonObject = new JSONObject(str);
								// Success is keyed on code here, and any other value posts message
								// 0. getString throws for any missing key. That exception is only
								// printed, so the user gets no feedback.
								if(jsonObject.getInt("code") == 200) {
									JSONObject msgObject = jsonObject.getJSONObject("msg");
									URLUtils.userid = msgObject.getString("userid");
									URLUtils.name = msgObject.getString("username");
									URLUtils.phone = msgObject.getString("userphone");
									URLUtils.birthday = msgObject.getString("userbirth");
									URLUtils.pregnantdate = msgObject.getString("pregnantdate");
									URLUtils.preweek = msgObject.getString("preweek");
									// getString turns a JSON null into the text "null". A missing
									// birth date or pregnancy date therefore sends the user to
									// MoreInfoActivity, and otherwise UnlinkActivity opens. This
									// activity is not finished, so pressing back returns here.
									if(URLUtils.birthday.equals("null") || URLUtils.pregnantdate.equals("null")) {
										intent.setClass(LoginActivity.this,
												MoreInfoActivity.class);
									} else {
										intent.setClass(LoginActivity.this, UnlinkActivity.class);
									}
									startActivity(intent);
								} else {
									mHandler.sendEmptyMessage(0);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (IOException e) { 
								e.printStackTrace();
							}
						}

						// A network failure is only printed, and no toast is shown.
						@Override
						public void onFailure(Request request, IOException e) {
							System.out.println("Login  ===>" + e.toString());
						}
					});
			break;
		default:
			break;
		}
	}

}
