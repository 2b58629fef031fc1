package com.belterix.home.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.util.Utils;

/**
 * 服务信息: shows the stored number of readings left and the fee per reading.
 */
public class ServiceInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_info);
        TextView back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.service_count)).setText(Utils.getSharedString(this, Utils.STRING_SERVICE_COUNT));
        ((TextView) findViewById(R.id.fee)).setText(Utils.getSharedString(this, Utils.STRING_FEE));
    }
}
