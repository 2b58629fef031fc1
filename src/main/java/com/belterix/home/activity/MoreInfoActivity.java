/*
 * Profile-completion screen: the user fills a pregnancy date and a birthday through one shared
 * date picker, may set an avatar from the gallery or camera, then posts both dates to the server.
 * The date rows set is_birthday before opening the picker, and onDateSet reads it to choose which
 * text view gets the yyyy-MM-dd result. send2Service needs both dates and signs the request with
 * an MD5 token over user id, time and salt. On code 200 it stores the dates and the returned
 * preweek in URLUtils statics, then opens UnlinkActivity. An avatar result is scaled, saved as a
 * temp file and shown through Picasso.
 */
package com.belterix.home.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.MD5Util;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.URLUtils;
import com.belterix.home.util.Utils;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善信息页面
 * 
 */
public class MoreInfoActivity extends FragmentActivity implements
		View.OnClickListener, DatePickerDialog.OnDateSetListener {
	private RelativeLayout set_head, complete_btn;// 设置头像布局，完成按钮布局
	private ImageView imageView;// 显示头像
	private LinearLayout preg_day_line, birthday_line;// 设置怀孕天数布局，设置生日布局
	private TextView preg_day, birthday;// 怀孕天数显示，生日显示
	private DatePickerDialog datePickerDialogUp;// 日期控件
	private SimpleDateFormat sdf;// 日期控件的通用代码
	private DateTime date_choose;// 选择时间
	private boolean is_birthday;// 控制当前选择的时间
	private Calendar calendar;// 当前系统时间
	private String chosen_date;
	/**
	 * Request codes passed to startActivityForResult in doPickPhoto; onActivityResult uses them to
	 * tell a camera result from a gallery result.
	 */
	private final int TAKE_PICTURE = 2;
	private final int ALBUM = 3;
	/**
	 * Kept between results because it is a field. A later cancelled pick still finds the earlier
	 * image, skips the prompt and, with resultCode not RESULT_OK, saves nothing.
	 */
	private Bitmap bitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_moreinfo);
		// 初始化控件
		set_head = (RelativeLayout) findViewById(R.id.set_head);
		complete_btn = (RelativeLayout) findViewById(R.id.complete_btn);
		imageView = (ImageView) findViewById(R.id.avatar_info);
		preg_day_line = (LinearLayout) findViewById(R.id.preg_day_line);
		birthday_line = (LinearLayout) findViewById(R.id.birthday_line);
		preg_day = (TextView) findViewById(R.id.preg_day);
		birthday = (TextView) findViewById(R.id.birthday);
		// 设置控件监听
		set_head.setOnClickListener(this);
		complete_btn.setOnClickListener(this);
		preg_day_line.setOnClickListener(this);
		birthday_line.setOnClickListener(this);
		// 初始化日期控件
		calendar = Calendar.getInstance();// 获取当前系统时间
		datePickerDialogUp = DatePickerDialog.newInstance(this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), false);
		sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.SIMPLIFIED_CHINESE);
		// A cached value equal to the string "null" leaves the view empty, so send2Service refuses
		// until a date is picked.
		if (!URLUtils.birthday.equals("null"))
			birthday.setText(URLUtils.birthday);
		if (!URLUtils.pregnantdate.equals("null"))
			preg_day.setText(URLUtils.pregnantdate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_head:// 设置头像
			doPickPhoto();
			break;
		case R.id.preg_day_line:// 设置怀孕天数
			// is_birthday must be set before the picker opens, since onDateSet reads it when the
			// user confirms.
			is_birthday = false;
			checkPregday();
			break;
		case R.id.birthday_line:// 设置生日
			is_birthday = true;
			checkBrithday();
			break;
		case R.id.complete_btn:// 发送注册服务信息
			send2Service();
			break;
		}
	}

	private void send2Service() {
		if (!(TextUtils.isEmpty(preg_day.getText().toString().trim()) || TextUtils
				.isEmpty(birthday.getText().toString().trim()))) {
			// One time reading feeds both the time field and the token hash, so the two always
			// agree.
			long time = System.currentTimeMillis();
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("time", String.valueOf(time));
			maps.put("pregnantdate", preg_day.getText().toString().trim());
			maps.put("userBirth", birthday.getText().toString().trim());
			// The token is the MD5 of the concatenated string of user id, time and salt. For
			// example, id 7 and time 1000 hash "71000" followed by the salt.
			maps.put("token", MD5Util.MD5(URLUtils.userid + time
					+ "YOUR_TOKEN_SALT"));
		
			OkHttpHelper.getInstance().post(
					"https://api.fetal-app.example/user/" + URLUtils.userid
							+ "/perfect", maps, new Delegate() {

						@Override
						public void onFailure(Request request, IOException e) {
							// runOnUiThread posts the toast to the UI thread whichever thread runs
							// this callback.
							runOnUiThread(sendFailed);
						}

						@Override
						public void onSuccess(Response response) {
							try {
								// string() reads the whole body; a read error lands in the
								// IOException branch and shows the failure toast.
								String content = response.body().string();

								JSONObject jsonObject = new JSONObject(content);
								// Only code 200 updates the cached URLUtils values and opens
								// UnlinkActivity. Any other code only tells the user.
								if (jsonObject.getInt("code") == 200) {
									URLUtils.pregnantdate = preg_day.getText()
											.toString().trim();
									URLUtils.birthday = birthday.getText()
											.toString().trim();
									// If preweek is missing, getString throws JSONException after
									// the two dates are already cached. The failure toast then
									// shows while URLUtils holds the new dates.
									URLUtils.preweek = jsonObject
											.getString("preweek");
									Intent intent = new Intent(
											MoreInfoActivity.this,
											UnlinkActivity.class);

									startActivity(intent);
								} else {
									runOnUiThread(sendFailed);
								}

							} catch (IOException e1) {
								e1.printStackTrace();
								runOnUiThread(sendFailed);
							} catch (JSONException e) {
								e.printStackTrace();
								runOnUiThread(sendFailed);
							}

						}
					});
		} else {
			Utils.displayMsg(this, "信息不能为空");
		}
	}

	/** The profile the server did not store: the user is told, and may press complete again. */
	private final Runnable sendFailed = new Runnable() {
		@Override
		public void run() {
			Utils.displayMsg(MoreInfoActivity.this, "保存失败");
		}
	};

	/**
	 * 设置时间
	 */
	public void checkPregday() {
		// The range is the current year minus 3 through plus 1, so year Y allows Y-3 to Y+1.
		// The picker is shared, so a birthday pick widens it again.
		datePickerDialogUp.setYearRange(calendar.get(Calendar.YEAR) - 3,
				calendar.get(Calendar.YEAR) + 1);
		datePickerDialogUp.show(getSupportFragmentManager(), "");
	}

	public void checkBrithday() {
		// A birthday pick widens the shared picker to this fixed range; a later pregnancy pick
		// narrows it again.
		datePickerDialogUp.setYearRange(1902, 2037);// 日期控件的默认年份范围
		datePickerDialogUp.show(getSupportFragmentManager(), "");// 显示控件
	}

	/**
	 * 设置时间监听
	 */
	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear,
			int dayOfMonth) {
		// The picker's month is zero-based and Joda's is one-based. So monthOfYear 0 with day 5
		// becomes month 1, day 5, at midnight, which sdf formats as yyyy-01-05.
		date_choose = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
		chosen_date = sdf.format((date_choose.toDate()));
		if (is_birthday) {
			birthday.setText(chosen_date);
		} else {
			preg_day.setText(chosen_date);
		}
	}

	// 回调
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ALBUM) {
			if (resultCode == RESULT_OK) {
				try {
					Uri originalUri = data.getData();
					// On a thumbnail error the trace is printed and bitmap keeps its previous
					// value.
					bitmap = Utils.getThumbnail(originalUri, this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (requestCode == TAKE_PICTURE) {
			if (resultCode == RESULT_OK) {
				// A capture intent without an output location returns a small bitmap under the
				// "data" extra.
				bitmap = (Bitmap) data.getExtras().get("data");
			}

		}
		if (bitmap == null) {
			Utils.displayMsg(this, "请选择图片");
		} else {
			if (resultCode == RESULT_OK) {
				// Scale to 200 by 200 and write it as the temp head file, then setAvatar reloads
				// that file into the image view.
				bitmap = Utils.zoomBitmap(bitmap, 200, 200);// 设置位图大小
				Utils.saveTempHeadBitmap(bitmap, this);
				setAvatar();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * 设置用户头像(显示在头像view上)
	 */
	private void setAvatar() {

		// Loads temphead.jpg from the head directory, showing the default avatar while loading or
		// if the file cannot be read. Every pick rewrites that file, so the memory cache is skipped.
		Picasso.with(this)
				.load(new File(Utils.getHeadDir(this) + File.separator
						+ "temphead.jpg"))
				.memoryPolicy(MemoryPolicy.NO_CACHE)
				.placeholder(R.drawable.tab5_default_avatar)
				.error(R.drawable.tab5_default_avatar).into(imageView);

	}
	/**
	 * 选择图片
	 */
	private void doPickPhoto() {
		// Item order matters: index 0 is the gallery and 1 the camera, matching the checks in the
		// listener.
		String[] items = { "手机相册", "相机拍摄" };

		AlertDialog dlg = new AlertDialog.Builder(this).setTitle("设置")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 1) {
							Intent getImageByCamera = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							startActivityForResult(getImageByCamera,
									TAKE_PICTURE);
						} else if (item == 0) {
							Intent getImage = new Intent(
									"android.intent.action.GET_CONTENT");
							getImage.setType("image/*");
							startActivityForResult(getImage, ALBUM);
						}
					}
				}).create();
		dlg.show();
	}

}
