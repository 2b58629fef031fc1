/*
 * Shows the splash layout, then after a short delay picks the first real screen. A launch marked
 * as a push notification goes straight to HistoryDetail. A stored token is first checked with the
 * server through checkToken, which, when accepted, hands off to NetWork.checkUserInformation; that
 * call reports back through mHandler, which chooses SetPersonalInfoActivity or
 * FragmentMainActivity. With no token, or with any rejection or failure along the way, the user
 * lands on Login2Activity. Every branch finishes the splash once it has started the next screen,
 * so it never stays on the back stack.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;

import com.belterix.home.ApplicationEx;
import com.belterix.home.R;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.NetWork;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.Utils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        ApplicationEx.getInstance().addActivity(this);
        mContext = this;

        // Captured as a final local so that the delayed Runnable can still read the launching
        // intent after onCreate has returned.
        final Intent intent = getIntent();
        // Handler() binds to the looper of the calling thread, here the main thread, so the
        // Runnable runs on the UI thread about 500 ms after onCreate, giving the splash layout
        // time to appear.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_MAIN);
                if (intent != null && intent.getBooleanExtra("isPush", false)) {
                    // Reuses the launching intent itself, changing only its target class, so every
                    // extra that came with the push reaches HistoryDetail unchanged.
                    i = intent;
                    i.setClass(SplashActivity.this, HistoryDetail.class);
                    NetWork.getPrice(SplashActivity.this);
                    startActivity(i);
                    finish();
                } else
                    // A stored token means the user is already logged in
                    if(!Utils.getSharedString(SplashActivity.this, Utils.STRING_TOKEN).equals("")) {
                        // This branch neither starts an activity nor calls finish itself; the
                        // splash stays until checkToken's callbacks or mHandler move on.
                        checkToken();
                        bindJPush();
                        NetWork.getPrice(SplashActivity.this);
                    } else {
                        i.setClass(SplashActivity.this, Login2Activity.class);
                        startActivity(i);
                        finish();
                    }
            }
        }, 500);
    }



    /**
     * Posts the stored token to the server. A status of 200 starts the user-information check,
     * whose outcome arrives in mHandler. Any other status sends the user to login. optInt returns
     * 0 when the field is missing, so a reply without a status counts as a rejection. A transport
     * failure, an unreadable body or malformed JSON ends in the same login redirect.
     */
    private void checkToken() {
        Map<String, String> maps = new HashMap<>();
        maps.put("token", Utils.getSharedString(SplashActivity.this, Utils.STRING_TOKEN));
        OkHttpHelper.getInstance().post("https://fhr.app.example/index.php/v2/ClientLogin/checkToken", maps, new Delegate() {
            @Override
            public void onFailure(Request request, IOException e) {
                Intent intent = new Intent(mContext, Login2Activity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onSuccess(Response response) {
                try {
                    String json = response.body().string();
                    JSONObject object = new JSONObject(json);
                    int status = object.optInt("status");
                    if(status == 200) {
                        NetWork.checkUserInformation(SplashActivity.this, mHandler);
                    } else {
                        Intent intent = new Intent(mContext, Login2Activity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Routes read and parse errors through onFailure so that every failure ends in
                    // the one login redirect; the null request is never read there.
                    onFailure(null, e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null, null);
                }
            }
        });
    }

    /**
     * Registers this device for push with the server by sending the device ID, the JPush
     * registration ID, the stored patient ID and a fixed type of "0". Its outcome has no effect on
     * which screen opens next.
     */
    private void bindJPush() {
        Map<String, String> maps = new HashMap<>();
        maps.put("device_token", Utils.getIMEI(SplashActivity.this));
        maps.put("registration_id", JPushInterface.getRegistrationID(SplashActivity.this));
        maps.put("user_id", Utils.getSharedString(SplashActivity.this, Utils.STRING_PATIENT_ID));
        maps.put("type", "0");
        OkHttpHelper.getInstance().post("https://fhr.app.example/index.php/v2/Push/bindRegistrationId", maps, new Delegate() {
            @Override
            public void onFailure(Request request, IOException e) {}

            @Override
            public void onSuccess(Response response) {
                try {
                    String json = response.body().string();
                    JSONObject object = new JSONObject(json);
                    int status = object.getInt("status");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Created when the activity is constructed, so it is bound to the main thread. Receives the
     * outcome code of NetWork.checkUserInformation: CHECK_INFO_NEED opens the personal-info form
     * and CHECK_INFO_NOT_NEED opens the main screen. Any other code is ignored and leaves the
     * splash on screen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case NetWork.CHECK_INFO_NEED:
                Intent intent1 = new Intent(mContext, SetPersonalInfoActivity.class);
                startActivity(intent1);
                finish();
                break;
            case NetWork.CHECK_INFO_NOT_NEED:
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(mContext, FragmentMainActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
            }
        }
    };
}
