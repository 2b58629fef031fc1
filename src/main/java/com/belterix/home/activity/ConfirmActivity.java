/*
 * Lets the user pick how many service sessions to buy at a stored unit fee, showing the running
 * total. Submitting posts the hospital, patient, monitor and count to the server. The reply's
 * order fields are then passed to PayActivity. The count mCurrent is shared between the plus/minus
 * listeners, getTotal and createOrder.
 */
package com.belterix.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.home.ApplicationEx;
import com.belterix.home.R;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.UmengEvent;
import com.belterix.home.util.Utils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmActivity extends BaseActivity {

	/**
	 * Session count; starts at 1 and the minus button never takes it below 1.
	 */
	private int mCurrent = 1;

	private static final DecimalFormat fmt = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm);
		ApplicationEx.getInstance().addActivity(this);
		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		RelativeLayout submit_btn = (RelativeLayout) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengEvent.sendUmeng(ConfirmActivity.this, UmengEvent.ADD_SERVICE_NEXT);
				createOrder();
			}
		});

		final TextView count = (TextView) findViewById(R.id.count);
		count.setText(mCurrent + "");
		TextView price = (TextView) findViewById(R.id.price);
		price.setText(Utils.getSharedString(
				ConfirmActivity.this, Utils.STRING_FEE) + "元/次");
		// The stored fee string must parse as a float; the parsed value is captured once here and
		// reused by both buttons' listeners.
		final float mPrice = Float.parseFloat(Utils.getSharedString(
				ConfirmActivity.this, Utils.STRING_FEE));
		final TextView total = (TextView) findViewById(R.id.total);
		total.setText(getTotal(mPrice) + "元");

		RelativeLayout minus = (RelativeLayout) findViewById(R.id.minus);
		minus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Guard keeps the count at a minimum of 1; a tap at 1 changes nothing.
				if (mCurrent > 1) {
					mCurrent--;
					count.setText(mCurrent + "");
					total.setText(getTotal(mPrice) + "元");
				}
			}
		});

		RelativeLayout plus = (RelativeLayout) findViewById(R.id.plus);
		plus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCurrent++;
				count.setText(mCurrent + "");
				total.setText(getTotal(mPrice) + "元");
			}
		});
	}

	/**
	 * Multiplies count by unit price and formats with two decimals. For example, 3 sessions at
	 * 12.5 give 37.5, shown as "37.50".
	 */
	private String getTotal(float price) {
		return fmt.format(mCurrent * price * 100f / 100f);
	}

	/**
	 * Sends the saved hospital, patient and monitor ids plus the chosen count as form fields.
	 */
	private void createOrder() {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("hospital_id",
				Utils.getSharedString(ConfirmActivity.this,
						Utils.STRING_HOSPITAL_ID));
		maps.put("patient_id",
				Utils.getSharedString(ConfirmActivity.this,
						Utils.STRING_PATIENT_ID));
		maps.put("monitor_id",
				Utils.getSharedString(ConfirmActivity.this,
						Utils.STRING_MONITOR));
		maps.put("pay_count", mCurrent + "");
		OkHttpHelper.getInstance().post(
				"https://service.example/index.php/v2/new_Monitor/add_service_information", maps, new Delegate() {
					@Override
					public void onFailure(Request request, IOException e) {

					}

					@Override
					public void onSuccess(Response response) {
						// On a reply, the server's service id, count, unit price and total are
						// forwarded to PayActivity as strings. optString leaves a missing key as
						// an empty string.
						try {
							String content = response.body().string();
							JSONObject jsonObject = new JSONObject(content);
							Intent intent = new Intent(ConfirmActivity.this,
									PayActivity.class);
							intent.putExtra("service_id", jsonObject.optString("service_id"));
							intent.putExtra("count", jsonObject.optString("pay_count"));
							intent.putExtra("unitprice", jsonObject.optString("service_unit_price"));
							intent.putExtra("money", jsonObject.optString("total_price"));
							startActivity(intent);
							// Closing here means going back from the payment screen skips this
							// confirmation step.
							finish();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
