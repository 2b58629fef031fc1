/*
 * Static calls to the backend. Each one posts a form through OkHttpHelper.post and handles the
 * JSON reply in a Delegate whose methods run on OkHttp's callback thread, not the UI thread.
 * getPrice stores service count, fee and monitor id into shared strings. checkPayResult shows a
 * toast and then opens the payment history. checkUserInformation answers by sending a Handler
 * message.
 */
package com.belterix.home.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.belterix.home.ApplicationEx;
import com.belterix.home.activity.PayHistoryActivity;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetWork {
	/**
	 * Message codes for checkUserInformation: CHECK_INFO_NEED is sent for a status 200 reply;
	 * CHECK_INFO_NOT_NEED is sent for any other status and for a network failure.
	 */
	public static final int CHECK_INFO_NEED = 200;
	public static final int CHECK_INFO_NOT_NEED = 400;
	public static void getPrice(final Context context) {
		Map<String, String> maps = new HashMap<String, String>();
		// OkHttpHelper.post drops null or empty values, so a missing hospital or patient id is
		// left out of the request instead of being sent blank.
		maps.put("hospital_id",
				Utils.getSharedString(context, Utils.STRING_HOSPITAL_ID));
		maps.put("patient_id",
				Utils.getSharedString(context, Utils.STRING_PATIENT_ID));
		OkHttpHelper.getInstance().post("https://api.example/index.php/v2/new_Monitor/usable_service", maps, new Delegate() {
			@Override
			public void onFailure(Request request, final IOException e) {
			}
			@Override
			public void onSuccess(final Response response) {
				try {
					String content = response.body().string();
					JSONObject jsonObject = new JSONObject(content);
					// getInt throws JSONException when "status" is absent, so nothing is stored;
					// missing fields in a 200 reply are stored as empty strings by optString.
					if (jsonObject.getInt("status") == 200) {
						Utils.setSharedString(context,
								Utils.STRING_SERVICE_COUNT,
								jsonObject.optString("usable_service_count"));
						Utils.setSharedString(context, Utils.STRING_FEE,
								jsonObject.optString("diagnosis_fee"));
						Utils.setSharedString(context, Utils.STRING_MONITOR,
								jsonObject.optString("monitor_id"));
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void checkPayResult(final Context context) {
		Map<String, String> maps = new HashMap<String, String>();
		// The order being checked is the one held by the ApplicationEx instance.
		maps.put("order_id", ApplicationEx.getInstance().getOrder_id());
		OkHttpHelper.getInstance().post("https://api.example/index.php/v2/new_Monitor/check_pay_result", maps, new Delegate() {
			@Override
			public void onFailure(Request request, final IOException e) {
			}
			@Override
			public void onSuccess(final Response response) {
				try {
					String content = response.body().string();
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.optInt("status") == 200) {
						((Activity) context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								UmengEvent.sendUmeng(context, UmengEvent.ADD_SERVICE_SUCCESS);
								Toast.makeText(context, "支付成功",
										Toast.LENGTH_SHORT).show();
								NetWork.getPrice(context);
							}
						});
					} else {
						((Activity) context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(context, "支付失败",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Runs after either outcome, straight from the callback thread, so the history
					// screen opens and the caller finishes whether the payment succeeded or not.
					Intent intent = new Intent(context,
							PayHistoryActivity.class);
					context.startActivity(intent);
					((Activity) context).finish();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void checkUserInformation(Context context, final Handler handler) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("patient_id",
				Utils.getSharedString(context, Utils.STRING_PATIENT_ID));
		OkHttpHelper.getInstance().post("https://api.example/index.php/v2/patient/checkInfoCom", maps, new Delegate() {
			@Override
			public void onFailure(Request request, final IOException e) {
				// A network failure is reported the same as "not needed".
				handler.sendEmptyMessage(CHECK_INFO_NOT_NEED);
			}
			@Override
			public void onSuccess(final Response response) {
				try {
					String content = response.body().string();
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.optInt("status") == 200) {
						handler.sendEmptyMessage(CHECK_INFO_NEED);
					} else {
						handler.sendEmptyMessage(CHECK_INFO_NOT_NEED);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	
}
