/*
 * Read-only screen that fills the name, birthday, due date and week views from shared preferences
 * once in onCreate. A value changed while the screen stays open shows only after it is opened
 * again; back just finishes it.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.util.Utils;

/**
 * 基本信息: shows the patient's name, birthday, due date and pregnancy week as stored by Tab3Fragment.
 */
public class InformationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);
        TextView back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.name)).setText(Utils.getSharedString(this, Utils.STRING_NAME));
        ((TextView) findViewById(R.id.birthday)).setText(Utils.getSharedString(this, Utils.STRING_DAY));
        ((TextView) findViewById(R.id.pregday)).setText(Utils.getSharedString(this, Utils.STRING_PREGDAY));
        ((TextView) findViewById(R.id.week)).setText(Utils.getSharedString(this, Utils.STRING_WEEK));
    }
}
