/*
 * Non-cancelable dialog that shows one text and a close control. Closing dismisses it, then calls
 * the optional listener from setConfireListener with the clicked view.
 */
package com.belterix.home.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belterix.home.R;

public class NewAlarmDialog extends Dialog{

	private TextView textView;
	private TextView closeView;
	private View.OnClickListener listener;
	
	public NewAlarmDialog(Context context, int theme) {
		super(context,theme);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_alarm_dialog);
		textView = (TextView)findViewById(R.id.alarm_value);
		closeView = (TextView)findViewById(R.id.alarm_close);
		closeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(listener != null){
					listener.onClick(v);
				}
			}
		});
		
		this.setCancelable(false);
	}
	
	/**
	 * textView is looked up in onCreate, so this works only after the dialog has been created, for
	 * example after show().
	 */
	public void setContent(String content){
		textView.setText(content);
	}
	
	public void setConfireListener(View.OnClickListener listener){
		this.listener = listener;
	}
}
