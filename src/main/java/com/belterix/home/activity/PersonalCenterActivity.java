/*
 * Builds the personal-center menu screen, showing a saved avatar, the user's name and a week
 * value, and routes taps to the matching screen. Every clickable view shares this activity as its
 * listener, and onClick tells them apart by view id. Logging out goes through the app-wide
 * ApplicationEx before the login screen opens.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.home.ApplicationEx;
import com.belterix.home.R;
import com.belterix.home.util.URLUtils;
import com.belterix.home.util.Utils;

import java.io.File;

public class PersonalCenterActivity extends Activity implements View.OnClickListener {
	private RelativeLayout mydevice,history,heart,temperature,sleep,
	service,share;
	private TextView exit,edit, nametext, daytext;
	private ImageView back, headimage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center);
		// Registering with ApplicationEx puts this screen among the activities that
		// ApplicationEx.getInstance().exit() acts on during logout.
		ApplicationEx.getInstance().addActivity(this);
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		exit = (TextView)findViewById(R.id.exit);
		exit.setOnClickListener(this);
		edit = (TextView)findViewById(R.id.edit);
		edit.setOnClickListener(this);
		headimage = (ImageView)findViewById(R.id.avatar_info);
		// The avatar is read from the file temphead.jpg in the app's head directory; decodeFile
		// returns null when that file is missing or can't be decoded, and then the default head
		// drawable is used as the background instead.
		Bitmap bmp = BitmapFactory.decodeFile(Utils.getHeadDir(this) + File.separator + "temphead" + ".jpg");
		if(bmp==null)
			headimage.setBackgroundResource(R.drawable.default_head);
		else 
		headimage.setImageBitmap(bmp);
		nametext = (TextView)findViewById(R.id.name);
		// Name and week text come from static fields on URLUtils, so they show whatever was stored
		// there before this screen opened.
		nametext.setText(URLUtils.name);
		daytext = (TextView)findViewById(R.id.day);
		daytext.setText(URLUtils.preweek);
		mydevice = (RelativeLayout)findViewById(R.id.mydevice);
		history = (RelativeLayout)findViewById(R.id.history);
		heart = (RelativeLayout)findViewById(R.id.heart);
		temperature = (RelativeLayout)findViewById(R.id.temperature);
		sleep = (RelativeLayout)findViewById(R.id.sleep);
		service = (RelativeLayout)findViewById(R.id.service);
		share = (RelativeLayout)findViewById(R.id.share);
		mydevice.setOnClickListener(this);
		history.setOnClickListener(this);
		heart.setOnClickListener(this);
		temperature.setOnClickListener(this);
		sleep.setOnClickListener(this);
		service.setOnClickListener(this);
		share.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Only back, history, exit and edit have cases; taps on mydevice, heart, temperature,
		// sleep, service and share reach default and do nothing.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.history:
			Intent intent1 = new Intent(PersonalCenterActivity.this, HistoryNewActivity.class);
			startActivity(intent1);
			break;
		case R.id.exit:
			AlertDialog dlg = new AlertDialog.Builder(PersonalCenterActivity.this)
	        .setTitle("退出")
	        .setMessage("是否退出当前登录账号?")
	        .setPositiveButton("确定", new DialogInterface.OnClickListener()
	        {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Only the confirm button logs out; the cancel button has a null listener, so
					// the dialog just closes and the session stays.
					ApplicationEx.getInstance().exit();
					Intent intent = new Intent(PersonalCenterActivity.this, LoginActivity.class);
					startActivity(intent);
				}
	        })
	        .setNegativeButton("取消", null)
	        .create();
			dlg.show();		
			break;
		case R.id.edit:
			Intent intent = new Intent(PersonalCenterActivity.this, UserInfoActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}

}
