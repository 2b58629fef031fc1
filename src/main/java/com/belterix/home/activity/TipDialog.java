/*
 * A modal dialog with two lines of text, a confirm button and a cancel button. Each button
 * dismisses the dialog and then calls its optional listener. The text setters reach views that are
 * only looked up in onCreate, so they work only after the dialog has been created, for example
 * after show(). The listeners are read at click time, so they can be set before or after that.
 */
package com.belterix.home.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.belterix.home.R;

public class TipDialog extends Dialog {
	private TextView textView, textView2, cancleView, buyView;

	public TipDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.armlet_tips);
		textView = (TextView) findViewById(R.id.tips_value);
		textView2 = (TextView) findViewById(R.id.tips_value2);
		buyView = (TextView) findViewById(R.id.buy_btn);
		cancleView = (TextView) findViewById(R.id.cancle);
		buyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses first, then calls the listener, so the listener runs with the dialog
				// already closing; a null listener just closes it.
				dismiss();
				if (TipDialog.this.listener != null)
					TipDialog.this.listener.onClick(v);
			}
		});
		cancleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (TipDialog.this.cancelListener != null)
					TipDialog.this.cancelListener.onClick(v);
			}
		});
		// Back presses and outside touches no longer close the dialog, so it can only end through
		// one of the two buttons.
		this.setCancelable(false);
	}

	private View.OnClickListener listener, cancelListener;

	/**
	 * textView and textView2 are null until onCreate has run, so this must be called after the
	 * dialog has been created.
	 */
	public void setContent(String content, String content2) {
		textView.setText(content);
		textView2.setText(content2);
	}

	public void setHtmlContent(Spanned content, Spanned content2) {
		textView.setText(content);
		textView2.setText(content2);
	}

	public void setCancleView(String content) {
		cancleView.setText(content);
	}

	public void setSureView(String content) {
		buyView.setText(content);
	}

	public void setConfireListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setCancleListener(View.OnClickListener listener) {
		this.cancelListener = listener;
	}
}
