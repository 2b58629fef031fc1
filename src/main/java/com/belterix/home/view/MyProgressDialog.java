/*
 * Wraps a non-cancelable dialog that shows an inflated progress layout with a message line that
 * can be set.
 */
package com.belterix.home.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belterix.home.R;

public class MyProgressDialog {
	Context context;
	Dialog dialog;
	private boolean init_success=false;
	private TextView textView;

	public MyProgressDialog(Context context){
		this.context=context;
		dialog=new Dialog(context,R.style.Style_Center_Dialog);
	}

	public void initDialog(){
		// The layout is inflated and attached only on the first call; later calls show the same
		// view again.
		if(!init_success){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			View view=inflater.inflate(R.layout.armlet_progressdialog, null);

			textView=(TextView)view.findViewById(R.id.textView);

			dialog.setContentView(view);

			init_success=true;
		}
		
		dialog.setCancelable(false);
		dialog.show();
	}

	public boolean getShown(){
		return dialog.isShowing();
	}

	public void setText(String text){
		// textView exists only after initDialog has run once. Before that, this call has no view
		// to write to.
		textView.setText(text);
	}

	public void closeDialog(){
		dialog.dismiss();
	}
}
