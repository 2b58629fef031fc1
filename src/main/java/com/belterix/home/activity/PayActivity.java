/*
 * Payment screen. onCreate copies the order's display strings and the service id from the
 * launching Intent, and the Pay button logs a Umeng event before pay() posts service_id and
 * patient_id. A network failure only shows a toast, while any reply stores the id in ApplicationEx
 * and hands over to NetWork.checkPayResult.
 */
package com.belterix.home.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.ApplicationEx;
import com.belterix.home.R;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.NetWork;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.URLUtils;
import com.belterix.home.util.UmengEvent;
import com.belterix.home.util.Utils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows an order handed over by ConfirmActivity or PayHistoryActivity (count, unit price, total)
 * and pays it. After the pay request the order id is kept in ApplicationEx and
 * NetWork.checkPayResult reports the result and opens the pay history.
 */
public class PayActivity extends BaseActivity {

	/**
	 * Taken from the "service_id" extra in onCreate and used both as the request's service_id and
	 * as the stored order id.
	 */
	private String mServiceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mServiceId = getIntent().getStringExtra("service_id");
		TextView count = (TextView) findViewById(R.id.count);
		count.setText(getIntent().getStringExtra("count") + "次");
		TextView unitprice = (TextView) findViewById(R.id.unitprice);
		unitprice.setText(getIntent().getStringExtra("unitprice") + "元/次");
		TextView money = (TextView) findViewById(R.id.money);
		money.setText(getIntent().getStringExtra("money") + "元");

		Button pay = (Button) findViewById(R.id.pay);
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengEvent.sendUmeng(PayActivity.this, UmengEvent.CONFIRM_BUTTON);
				pay();
			}
		});
	}

	private void pay() {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("service_id", mServiceId);
		maps.put("patient_id", Utils.getSharedString(PayActivity.this, Utils.STRING_PATIENT_ID));
		OkHttpHelper.getInstance().post(URLUtils.REQUEST_PAY, maps, new Delegate() {
			@Override
			public void onFailure(Request request, IOException e) {
				// The callback may arrive off the main thread, so the toast is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onSuccess(Response response) {
				try {
					// The body is closed unread only to free the connection; neither the reply's
					// content nor its HTTP status is checked here.
					response.body().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Whether the order is paid is asked from the server by checkPayResult.
				ApplicationEx.getInstance().setOrder_id(mServiceId);
				NetWork.checkPayResult(PayActivity.this);
			}
		});
	}
}
