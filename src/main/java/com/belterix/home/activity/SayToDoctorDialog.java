/*
 * A dialog with a text field and a confirm link: pressing the link dismisses the dialog and, if a
 * listener was set through setDialogInterface, passes it the entered text with leading and
 * trailing whitespace trimmed.
 */
package com.belterix.home.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belterix.home.R;

/**
 * 给医生留言的对话框
 * 
 */
public class SayToDoctorDialog extends Dialog {

	/**
	 * Optional listener; while it is null, the confirm link only dismisses the dialog.
	 */
	private DialogInterface dialogInterface;

	public SayToDoctorDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.say_to_doctor);
		
		final EditText editText = (EditText) this.findViewById(R.id.editText);
		TextView sure = (TextView) this.findViewById(R.id.sure_link);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener is called, so the listener runs with
				// the dialog already closing.
				SayToDoctorDialog.this.dismiss();
				if (dialogInterface != null) {
					dialogInterface.click(editText.getText().toString().trim());
				}
			}
		});
	}

	public void setDialogInterface(DialogInterface dialogInterface) {
		this.dialogInterface = dialogInterface;
	}

	public interface DialogInterface {
		/**
		 * @param content
		 *            留言
		 */
		public void click(String content);
	}
}
