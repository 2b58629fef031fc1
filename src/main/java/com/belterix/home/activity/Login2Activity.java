/*
 * Logs a patient in with phone and password, stores the returned profile, then moves on to the
 * next screen. onClick checks the input, shows a progress dialog and posts the credentials through
 * OkHttpHelper. The Delegate callback writes the profile fields to shared preferences and drives
 * mHandler, which dismisses the dialog, shows the result, fetches prices and registers the JPush
 * registration id. NetWork.checkUserInformation is given the same handler, and its CHECK_INFO
 * codes decide whether the personal-info screen or FragmentMainActivity replaces this one. The
 * dialog field is shared by onClick and every completion path, so it must be assigned before any
 * of them runs.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.belterix.home.R;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.NetWork;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.Utils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Login2Activity extends Activity implements View.OnClickListener {

	private RelativeLayout button;
	private EditText username, userpassword;
	/**
	 * Created in onClick just before the login request is sent. Every result path dismisses it, so
	 * those paths depend on it being non-null by then.
	 */
	ProgressDialog dialog;
	private RelativeLayout button2;
	/**
	 * Set to this activity in onCreate. The anonymous Delegate and the handler use it as the
	 * Context for toasts, preferences and intents.
	 */
	private Context mContext;
	/**
	 * Runs on the thread that created the activity, so the login callback can post codes here to
	 * touch views. Codes 0 and 1 come from the login response, and the two NetWork codes arrive
	 * after checkUserInformation.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				dialog.dismiss();
				Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT).show();
				break;
			// Posted only after the profile fields are saved, so bindJPush below reads the patient
			// id that was just stored.
			case 1:
				dialog.dismiss();
				Toast.makeText(Login2Activity.this, "登录成功", Toast.LENGTH_SHORT)
						.show();
				NetWork.getPrice(mContext);
				bindJPush();
				break;
			// Both navigation cases call finish, so pressing back does not return to the login
			// form.
			case NetWork.CHECK_INFO_NEED:
				Intent intent = new Intent(mContext,
						SetPersonalInfoActivity.class);
				startActivity(intent);
				finish();
				break;
			case NetWork.CHECK_INFO_NOT_NEED:
				Intent intent1 = new Intent(Intent.ACTION_MAIN);
				intent1.setClass(mContext, FragmentMainActivity.class);
				startActivity(intent1);
				finish();
				break;
			default:
				break;
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login2);
		
		username = (EditText) findViewById(R.id.username);
		userpassword = (EditText) findViewById(R.id.userpassword);
		button = (RelativeLayout) findViewById(R.id.login_btn);
		button.setOnClickListener(this);
		mContext = this;
	}

	/**
	 * Makes diagnostic requests whose results are only printed. One is a GET with a fixed
	 * hospital_id. The other is a multipart POST to the login endpoint, run on its own thread
	 * because DefaultHttpClient.execute blocks.
	 */
	void test() {
		OkHttpHelper.getInstance().get(
				"https://api.example/index.php/Doctor/get_test?hospital_id=1",
				new Delegate() {

					@Override
					public void onSuccess(Response response) {
						try {
							JSONObject js = new JSONObject(response.body()
									.string());
							System.out.println("测试token" + js);

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Request request, IOException e) {

					}
				});

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(
							"https://api.example/index.php/v2/ClientLogin/patientLogin");
					// Both text parts are encoded as UTF-8 in a browser-compatible multipart form,
					// so non-ASCII input keeps its characters.
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE, null,
							Charset.forName("UTF-8"));
					ContentBody body1 = new StringBody(username.getText()
							.toString().trim(), Charset.forName("UTF-8"));
					ContentBody body2 = new StringBody(userpassword.getText()
							.toString().trim(), Charset.forName("UTF-8"));

					FormBodyPart formBodyPart1 = new FormBodyPart("phone",
							body1);
					FormBodyPart formBodyPart2 = new FormBodyPart("deviceID",
							body2);
					entity.addPart(formBodyPart1);
					entity.addPart(formBodyPart2);

					post.setEntity(entity);

					HttpResponse response = client.execute(post);
					// Only a 200 reply is parsed as JSON, and any other status prints the raw
					// body. Any exception, including a non-JSON 200 body, falls into the catch and
					// is printed.
					if (response.getStatusLine().getStatusCode() == 200) {
						JSONObject json = new JSONObject(EntityUtils
								.toString(response.getEntity()));
						System.out.println("test返回结果:"
								+ json.optInt("status"));
					} else {
						System.out.println("test返回结果2:"
								+ EntityUtils.toString(response.getEntity()));
					}

				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("test返回结果3:" + e.toString());
				}
			}
		}).start();
	}

	/**
	 * Refills the form from the sign-up screen opened with request code 0. A resultCode of 0 is
	 * RESULT_CANCELED, and the null check covers a return that carries no Intent.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 0 && data != null) {
			username.setText(data.getStringExtra("userPhone"));
			userpassword.setText(data.getStringExtra("userPwd"));
		}
	}

	/**
	 * Links this device to the logged-in patient for push messages. It sends the IMEI, the JPush
	 * registration id, the patient id saved by the login callback, and type 0. The status in the
	 * reply is read but not acted on, and failures are ignored, so login finishes whether or not
	 * this succeeds.
	 */
	private void bindJPush() {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("device_token", Utils.getIMEI(this));
		maps.put("registration_id", JPushInterface.getRegistrationID(this));
		maps.put("user_id",
				Utils.getSharedString(this, Utils.STRING_PATIENT_ID));
		maps.put("type", "0");
		OkHttpHelper.getInstance().post(
				"https://api.example/index.php/v2/Push/bindRegistrationId", maps, new Delegate() {
					@Override
					public void onSuccess(Response response) {
						try {
							String str = response.body().string();
							JSONObject json = new JSONObject(str);
							json.getInt("status");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Request request, IOException e) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign:
			Intent intent1 = new Intent(Login2Activity.this,
					Signin2Activity.class);
			startActivityForResult(intent1, 0);
			break;
		case R.id.login_btn:
			// Connectivity is checked before anything else, so a tap while offline only shows a
			// toast and never opens the dialog.
			if (!Utils.isNetworkConnected(Login2Activity.this)) {
				Toast.makeText(Login2Activity.this, "当前无网络连接", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("phone", username.getText().toString().trim());
			maps.put("password", userpassword.getText().toString().trim());
			// An empty phone or password returns silently, after the map is built but before the
			// dialog is shown. For example, a phone of three spaces trims to empty and nothing
			// happens.
			if (TextUtils.isEmpty(username.getText().toString().trim())
					|| TextUtils
							.isEmpty(userpassword.getText().toString().trim()))
				return;
			dialog = ProgressDialog.show(Login2Activity.this, null, "正在登录");
			OkHttpHelper.getInstance().postLogin(
					"https://api.example/index.php/v2/ClientLogin/patientLogin",
					maps, new Delegate() {

						@Override
						public void onSuccess(Response response) {
							try {
								String str = response.body().string();
								JSONObject jsonObject = new JSONObject(str);
								// Only status 200 counts as success, and any other number posts
								// code 0. A missing status key throws JSONException and takes the
								// catch path, which ends the same way: the dialog is dismissed and
								// a failure toast is shown.
								if (jsonObject.getInt("status") == 200) {

									// Profile values come from the msg object, while token is read
									// from the top level. If msg is absent, this first call throws
									// before anything is written, so no partial profile is stored.
									// A field missing inside msg is stored as an empty string by
									// optString.
									Utils.setSharedString(mContext,
											Utils.STRING_PATIENT_ID, jsonObject
													.getJSONObject("msg")
													.optString("patient_id"));
									Utils.setSharedString(mContext,
											Utils.STRING_NAME, jsonObject
													.getJSONObject("msg")
													.optString("name"));
									Utils.setSharedString(mContext,
											Utils.STRING_TOKEN,
											jsonObject.optString("token"));
									// The phone is taken from the trimmed input field rather than
									// from the reply, so it matches what was sent.
									Utils.setSharedString(mContext,
											Utils.STRING_PHONE, username
													.getText().toString()
													.trim());
									Utils.setSharedString(mContext,
											Utils.STRING_HOSPITAL_ID,
											jsonObject.getJSONObject("msg")
													.optString("hospital_id"));
									Utils.setSharedString(mContext,
											Utils.STRING_HOSPITAL_NAME,
											jsonObject.getJSONObject("msg")
													.optString("hospital_name"));
									Utils.setSharedString(mContext,
											Utils.STRING_DOCTOR_NAME,
											jsonObject.getJSONObject("msg")
													.optString("doctor_name"));

									// Message 1 is queued before checkUserInformation starts, so
									// the dialog closes and JPush binding begins ahead of the
									// navigation messages posted later to the same handler.
									mHandler.sendEmptyMessage(1);
									NetWork.checkUserInformation(mContext,
											mHandler);
								} else {
									mHandler.sendEmptyMessage(0);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// These failure paths run inside the callback rather than through
								// mHandler, so they switch to the main thread themselves before
								// touching the dialog and toast.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
										Toast.makeText(Login2Activity.this,
												"登录失败", Toast.LENGTH_SHORT)
												.show();
									}
								});
							} catch (IOException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
										Toast.makeText(Login2Activity.this,
												"登录失败", Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
						}

						// A network failure ends the same way as a rejected login: the dialog is
						// dismissed and a failure toast appears on the main thread.
						@Override
						public void onFailure(Request request, IOException e) {
							System.out.println("Login  ===>" + e.toString());
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
									Toast.makeText(Login2Activity.this, "登录失败",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
			break;
		default:
			break;
		}
	}

}
