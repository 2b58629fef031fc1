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
	private RelativeLayout relativeLayout1,relativeLayout2,relativeLayout3,relativeLayout4,relativeLayout5,
	relativeLayout6,relativeLayout7;
	private TextView textView1,textView2, nametext, daytext;
	private ImageView imageView, headimage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center);
		ApplicationEx.getInstance().addActivity(this);
		imageView = (ImageView)findViewById(R.id.back);
		imageView.setOnClickListener(this);
		textView1 = (TextView)findViewById(R.id.exit);
		textView1.setOnClickListener(this);
		textView2 = (TextView)findViewById(R.id.edit);
		textView2.setOnClickListener(this);
		headimage = (ImageView)findViewById(R.id.avatar_info);
		Bitmap bmp = BitmapFactory.decodeFile(Utils.getHeadDir(this) + File.separator + "temphead" + ".jpg");
		if(bmp==null)
			headimage.setBackgroundResource(R.drawable.default_head);
		else 
		headimage.setImageBitmap(bmp);
		nametext = (TextView)findViewById(R.id.name);
		nametext.setText(URLUtils.name);
		daytext = (TextView)findViewById(R.id.day);
		daytext.setText(URLUtils.preweek);
		relativeLayout1 = (RelativeLayout)findViewById(R.id.mydevice);
		relativeLayout2 = (RelativeLayout)findViewById(R.id.history);
		relativeLayout3 = (RelativeLayout)findViewById(R.id.heart);
		relativeLayout4 = (RelativeLayout)findViewById(R.id.temperature);
		relativeLayout5 = (RelativeLayout)findViewById(R.id.sleep);
		relativeLayout6 = (RelativeLayout)findViewById(R.id.service);
		relativeLayout7 = (RelativeLayout)findViewById(R.id.share);
		relativeLayout1.setOnClickListener(this);
		relativeLayout2.setOnClickListener(this);
		relativeLayout3.setOnClickListener(this);
		relativeLayout4.setOnClickListener(this);
		relativeLayout5.setOnClickListener(this);
		relativeLayout6.setOnClickListener(this);
		relativeLayout7.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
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
