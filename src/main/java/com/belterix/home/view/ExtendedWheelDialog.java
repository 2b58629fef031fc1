/*
 * Bottom-anchored dialog that shows the given strings on a non-cycling wheel and writes the chosen
 * one into the supplied TextView, appending " CM" for Height and " KG" for Weight. current is
 * shared state: the listener sets it, the adapter reads it to highlight the centred row, and
 * settext reads it to pick the text. The TextView is written on every selection and once more on
 * dismiss.
 */
package com.belterix.home.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belterix.home.R;
import com.nineoldandroids.view.ViewHelper;

public class ExtendedWheelDialog extends Dialog {

	private WheelView mWheelView, mWheelView2;
	private NumberAdapter mNumberAdapter;
	private String[] strarray;
	private Context context;
	private TextView mTextView;

	private int current = 0;

	public static enum DialogType {
		Temperture, Heart, Height, Sex, Weight
	}

	private DialogType dialogType;// 对话框类型

	/**
	 * current must be a valid index into array, because dismiss reads strarray[current] even when
	 * the wheel was never scrolled.
	 */
	public ExtendedWheelDialog(Context context, int theme, String[] array,
			int current, TextView textView, DialogType dialogType) {
		super(context, theme);
		this.context = context;
		strarray = array;
		this.current = current;
		mTextView=textView;
		this.dialogType = dialogType;
	}

	private TosAdapterView.OnItemSelectedListener mListener = new TosAdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(TosAdapterView<?> parent, View view,int position, long id) {
			current = position;
			// Refreshing the adapter re-runs getView, so the new row becomes fully opaque and full
			// height while the others fade.
			mNumberAdapter.notifyDataSetChanged();
			settext();
		}
		@Override
		public void onNothingSelected(TosAdapterView<?> parent) {

		}
	};

	private void settext() {
		if (dialogType == DialogType.Height) {
			mTextView.setText(strarray[current]+" CM");
		}else if(dialogType==DialogType.Weight){
			mTextView.setText(strarray[current]+" KG");
		}else {
			mTextView.setText(strarray[current]);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		settext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_wheeldialog);
		mWheelView = (WheelView) findViewById(R.id.mWheelView);
		mNumberAdapter = new NumberAdapter();

		mWheelView.setScrollCycle(false);
		 mWheelView.setAdapter(mNumberAdapter);
		 // Opening on the caller's index keeps the wheel in step with current before any scroll.
		 mWheelView.setSelection(current);
		 mWheelView.setOnItemSelectedListener(mListener);
		
		 Window window = getWindow();
		 window.setGravity(Gravity.BOTTOM);
		 window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
		 WindowManager.LayoutParams.WRAP_CONTENT);

	}

	private class NumberAdapter extends BaseAdapter {
		int mHeight = 50;

		public NumberAdapter() {
			// Converts 50 dp to pixels; at density 3 each row is 150 pixels tall.
			mHeight = (int) dpToPx(mHeight);
		}

		@Override
		public int getCount() {

			return strarray != null ? strarray.length : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = null;
			if (convertView == null) {
				convertView = new TextView(context);
				convertView.setLayoutParams(new TosGallery.LayoutParams(
						TosGallery.LayoutParams.MATCH_PARENT, mHeight));
				textView = (TextView) convertView;
				textView.setGravity(Gravity.CENTER);
			}

			String number = String.valueOf(strarray[position]);
			// A recycled view skips the setup above and is only cast, so its gravity and row
			// height come from when it was first created.
			textView = textView != null ? textView : (TextView) convertView;

			textView.setTextColor(Color.BLACK);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);

			if (current == position) {
				ViewHelper.setAlpha(textView, 1.0f);
				ViewHelper.setScaleY(textView, 1.0f);
			} else {
				// Rows other than current are drawn half transparent and at half height.
				ViewHelper.setAlpha(textView, 0.5f);
				ViewHelper.setScaleY(textView, 0.5f);
			}

			textView.setText(number);
			return convertView;
		}
	}

	public float dpToPx(float val) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (val * (scale));
	}
}
