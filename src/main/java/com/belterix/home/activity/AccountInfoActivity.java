/*
 * Read-only screen that fills its phone, hospital and doctor views from shared preferences through
 * Utils.getSharedString. The values are read once in onCreate, so changes made elsewhere while it
 * is open appear only when it is reopened; the back label just finishes it.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.util.Utils;

/**
 * 账号信息: shows the stored phone number, hospital and doctor.
 */
public class AccountInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info);
        TextView back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.phone)).setText(Utils.getSharedString(this, Utils.STRING_PHONE));
        ((TextView) findViewById(R.id.hospital)).setText(Utils.getSharedString(this, Utils.STRING_HOSPITAL_NAME));
        ((TextView) findViewById(R.id.doctor)).setText(Utils.getSharedString(this, Utils.STRING_DOCTOR_NAME));
    }
}
