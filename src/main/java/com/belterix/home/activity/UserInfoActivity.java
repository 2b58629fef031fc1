/*
 * A profile screen whose rows open editors for nickname, sex, birthday, height, weight, pregnancy
 * date and avatar. The fields start from static values in URLUtils and from a cached head image
 * file. Date choices and nickname changes go to the server through send2Service. On success it
 * refreshes URLUtils from the reply; on failure it puts the URLUtils values back into the fields.
 * An avatar picked from the gallery or the camera is scaled, saved as the cached head image and
 * shown.
 */
package com.belterix.home.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.MD5Util;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.URLUtils;
import com.belterix.home.util.Utils;
import com.belterix.home.view.ExtendedWheelDialog;
import com.belterix.home.view.ExtendedWheelDialog2;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends FragmentActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
	private RelativeLayout avatar, nickname, sex, birthday,height,weight,preg_day;

	private ImageView avatar_info, back;
	private TextView nickname_info,sex_info,birthday_info,height_info,weight_info,preg_day_info;

	private Bitmap bitmap;
	/**
	 * Request codes for startActivityForResult, used by onActivityResult to tell camera, gallery
	 * and nickname results apart.
	 */
	private final int TAKE_PICTURE = 2;
	private final int ALBUM = 3;
	private final int CHANGE_NAME = 4;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_userinfo);
		avatar = (RelativeLayout) findViewById(R.id.avatar);
		nickname = (RelativeLayout) findViewById(R.id.nickname);
		sex = (RelativeLayout) findViewById(R.id.sex);
		birthday = (RelativeLayout) findViewById(R.id.birthday);
		height = (RelativeLayout) findViewById(R.id.height);
		weight = (RelativeLayout) findViewById(R.id.weight);
		preg_day = (RelativeLayout) findViewById(R.id.preg_day);
		avatar_info = (ImageView) findViewById(R.id.avatar_info);
		// Loads the head image that saveTempHeadBitmap stores. A missing or undecodable file gives
		// null, and the default drawable is shown instead.
		Bitmap bitmap = BitmapFactory.decodeFile(Utils.getHeadDir(this) + File.separator + "temphead.jpg");
		if(bitmap == null){
			avatar_info.setBackgroundResource(R.drawable.default_head);
		}
		else{
			avatar_info.setImageBitmap(bitmap);
		}
		nickname_info = (TextView) findViewById(R.id.nickname_info);
		nickname_info.setText(URLUtils.name);
		sex_info= (TextView) findViewById(R.id.sex_info);
		sex_info.setText("女");
		birthday_info = (TextView) findViewById(R.id.birthday_info);
		birthday_info.setText(URLUtils.birthday);
		height_info = (TextView) findViewById(R.id.height_info);
		weight_info = (TextView) findViewById(R.id.weight_info);
		preg_day_info= (TextView) findViewById(R.id.preg_day_info);
		preg_day_info.setText(URLUtils.pregnantdate);
		avatar.setOnClickListener(this);
		nickname.setOnClickListener(this);
		sex.setOnClickListener(this);
		birthday.setOnClickListener(this);
		height.setOnClickListener(this);
		weight.setOnClickListener(this);
		preg_day.setOnClickListener(this);
		calendar = Calendar.getInstance();
		// One date picker serves both date rows, starting at today's date. is_birthday records
		// which row opened it.
		datePickerDialogUp = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),false);
		sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.SIMPLIFIED_CHINESE);
		sex_array[0] = "男";
		sex_array[1] = "女";
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	private ExtendedWheelDialog mWheelDialog;
	private ExtendedWheelDialog2 mWheelDialog2;
	private String[] height_array;
	private int current = 0;

	private void initHeightWheelDialog() {
		// Holds 30 to 240 inclusive, which is 240 − 30 + 1 = 211 entries; height i sits at index i
		// − 30, so 30 is at index 0 and 240 at index 210.
		height_array = new String[211];
		for (int i = 30; i <= 240; i++) {
			height_array[i - 30] = String.valueOf(i);
		}
		
		// current is 0, so the wheel always opens on the first height, 30. The dialog is also
		// given height_info, the TextView of this row.
		mWheelDialog = new ExtendedWheelDialog(this, R.style.Style_Bottom_Dialog, height_array, current,height_info, ExtendedWheelDialog.DialogType.Height);
		mWheelDialog.show();
	}
	private String[] sex_array = new String[2];
	private int sex_current = 0;
	private void initSexWheelDialog() {
		mWheelDialog = new ExtendedWheelDialog(this, R.style.Style_Bottom_Dialog, sex_array, sex_current,sex_info, ExtendedWheelDialog.DialogType.Sex);
		mWheelDialog.show();
	}
	/**
	 * Builds a three-column weight wheel: whole numbers 1 to 100, a fixed ".", and tenths 0 to 9,
	 * so picking 55, "." and 3 reads as 55.3. All three columns open at index 0, and weight_info
	 * is passed in for the result.
	 */
	private void initWeightWheelDialog2() {
		List<String> wholeList = new ArrayList<String>();
		List<String> pointList = new ArrayList<String>();
		List<String> tenthList = new ArrayList<String>();
		for(int i = 1;i <= 100;i++)
			wholeList.add(String.valueOf(i));
		pointList.add(".");
		for(int i = 0 ;i <= 9;i++)
			tenthList.add(String.valueOf(i));
		String[] wholeItems = new String[wholeList.size()];
		for(int i= 0;i < wholeList.size();i++)
			wholeItems[i] = wholeList.get(i);
		String[] pointItems = new String[pointList.size()];
		for(int i= 0;i < pointList.size();i++)
			pointItems[i] = pointList.get(i);
		String[] tenthItems  = new String[tenthList.size()];
		for(int i = 0;i < tenthList.size();i++)
			tenthItems[i] = tenthList.get(i);
		mWheelDialog2 = new ExtendedWheelDialog2(this, R.style.Style_Bottom_Dialog, wholeItems,pointItems,tenthItems, 0,0,0,weight_info);
		mWheelDialog2.show();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.preg_day:
			// The flag must be set before the picker opens, because onDateSet reads it to decide
			// which field and which server key the date belongs to.
			is_birthday = false;
			this.checkPregday();
			break;
		case R.id.birthday:
			is_birthday = true;
			this.checkBrithday();
			break;
		case R.id.nickname:
			Intent intent = new Intent(this, ChangeNicknameActivity.class);
			startActivityForResult(intent, CHANGE_NAME);
			break;
		case R.id.avatar:
			// The photo choice is offered only when Utils.hasExternalStorage reports true;
			// otherwise a message is shown instead.
			if (Utils.hasExternalStorage()) {
				doPickPhoto();
			} else {
				Utils.displayMsg(this, "请先插入sd卡");
			}
			break;
			case R.id.sex:
				this.initSexWheelDialog();
				break;
			case R.id.height:
				this.initHeightWheelDialog();
				break;
			case R.id.weight:
				this.initWeightWheelDialog2();
				break;
		default:
			break;
		}
	}

	private Calendar calendar;
	private DatePickerDialog datePickerDialogUp;
	private SimpleDateFormat sdf;
	public void checkPregday(){
		// Allows three years back through one year ahead of the current year.
		datePickerDialogUp.setYearRange(calendar.get(Calendar.YEAR) - 3, calendar.get(Calendar.YEAR) + 1);
		datePickerDialogUp.show(getSupportFragmentManager(), "");
	}
	public void checkBrithday(){
		datePickerDialogUp.setYearRange(1902, 2037);// 日期控件的默认年份范围
		datePickerDialogUp.show(getSupportFragmentManager(), "");
	}
	private DateTime date_choose;
	private String chosen_date;
	private boolean is_birthday;
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		// The picker's month is zero-based, so adding one turns a picker value of 0 into month 1
		// for DateTime.
		date_choose = new DateTime(year, month + 1, day, 0, 0);
		chosen_date = sdf.format(date_choose.toDate());
		if (is_birthday) {
			birthday_info.setText(chosen_date );
			this.send2Service("userBirth",chosen_date);
		} else {
			preg_day_info.setText(chosen_date );
			this.send2Service("pregnantdate",chosen_date);
		}
	}
	/**
	 * Sends one changed field together with the time in milliseconds and a token: the MD5 of the
	 * user ID, that same time and a fixed suffix. A reply with code 200 replaces the cached
	 * pregnancy date, pregnancy week, birthday and name in URLUtils with the server's copy,
	 * without touching the views. Any other code, a read error or a parse error runs sendFailed on
	 * the UI thread, because sendFailed writes to views.
	 */
	private void send2Service(String key,String value) {
		// Read once, so the time sent and the time hashed into the token are the same value.
		long time = System.currentTimeMillis();
		Map<String,String> maps= new HashMap<String, String>();
		maps.put("time",String.valueOf(time));
		maps.put("token", MD5Util.MD5(URLUtils.userid + time +"YOUR_TOKEN_SALT"));
		maps.put(key, value);
		OkHttpHelper.getInstance().post("https://api.app.example/user/" + URLUtils.userid, maps, new Delegate() {
			@Override
			public void onFailure(Request request, IOException e) {
				runOnUiThread(sendFailed);
			}

			@Override
			public void onSuccess(Response response) {
				try {
					String json = response.body().string();
					final JSONObject myJsonObject = new JSONObject(json);
					System.out.println("JSONException =>" + myJsonObject);
					if (myJsonObject.getInt("code") == 200) {
						// getJSONObject and getString throw JSONException when a key is missing,
						// so a partial reply takes the failure path.
						JSONObject user_info = myJsonObject.getJSONObject("msg");
						URLUtils.pregnantdate = user_info.getString("pregnantdate");
						URLUtils.preweek = user_info.getString("preweek");
						URLUtils.birthday = user_info.getString("userbirth");
						URLUtils.name = user_info.getString("username");
					} else {
						runOnUiThread(sendFailed);
					}
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(sendFailed);
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println("JSONException =>" + e.toString());
					runOnUiThread(sendFailed);
				}
			}
		});
	}
	/** A change the server did not store: the fields show the stored values again, and the user is told. */
	private final Runnable sendFailed = new Runnable() {
		@Override
		public void run() {
			nickname_info.setText(URLUtils.name);
			birthday_info.setText(URLUtils.birthday);
			preg_day_info.setText(URLUtils.pregnantdate);
			Utils.displayMsg(UserInfoActivity.this, "保存失败");
		}
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when ChangeNicknameActivity closes without a result intent; the name then
		// stays as it was and nothing is sent.
		if(requestCode==CHANGE_NAME){
			if (data != null) {
				String name = data.getStringExtra("name");
				nickname_info.setText(name);
				this.send2Service("userName",name);
			}
		}else{
			if (requestCode == ALBUM) {
				if (resultCode == RESULT_OK) {
					try {
						// Any exception while making the thumbnail is caught and printed, leaving
						// bitmap with its previous value.
						Uri originalUri = data.getData();
						bitmap = Utils.getThumbnail(originalUri,this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == TAKE_PICTURE) {
				if (resultCode == RESULT_OK)
					bitmap = (Bitmap) data.getExtras().get("data");
			}

			// bitmap is a field that keeps the last picture. A cancelled pick after a successful
			// one therefore reaches the else branch, where the RESULT_OK check keeps the old image
			// from being saved again.
			if (bitmap == null) {
				Utils.displayMsg(this, "请选择图片");
			} else {
				if (resultCode == RESULT_OK) {
					// Scaled to 200 × 200 before saving, and this saved copy is the image onCreate
					// loads on the next visit.
					bitmap = Utils.zoomBitmap(bitmap, 200, 200);
					Utils.saveTempHeadBitmap(bitmap, this);
					avatar_info.setImageBitmap(bitmap);
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Offers the gallery or the camera; the item index follows the order of items, so 0 starts
	 * ACTION_GET_CONTENT with ALBUM and 1 starts the camera with TAKE_PICTURE.
	 */
	private void doPickPhoto() {
		final String[] items = { "手机相册", "相机拍摄" };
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
									Intent.ACTION_GET_CONTENT);
							getImage.setType("image/*");
							startActivityForResult(getImage, ALBUM);
						}
					}
				}).create();
		dlg.show();
	}
}
