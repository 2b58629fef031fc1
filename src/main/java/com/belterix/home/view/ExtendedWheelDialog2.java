/*
 * Shows a dialog pinned to the bottom of the screen with three wheel pickers, whose rows come from
 * three string arrays. It keeps a caller-supplied TextView showing the first wheel's item, a dot,
 * the third wheel's item and " KG". Each wheel's adapter draws its rows as centred black text and
 * dims and squashes every row except the one at its current index. Listeners on the first and
 * third wheels store the new index, redraw that wheel and rewrite the text. The second wheel only
 * shows its starting row, and closing the dialog writes the text once more from the last stored
 * indices.
 */
package com.belterix.home.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.view.TosAdapterView.OnItemSelectedListener;
import com.nineoldandroids.view.ViewHelper;

public class ExtendedWheelDialog2 extends Dialog{

	private Context context;
	private WheelView mWheelView,mWheelView2,mWheelView3;
	private String[] items1,items2,items3;
	private TextView mTextView;

	private NumberAdapter mNumberAdapter;
	private NumberAdapter2 mNumberAdapter2;
	private NumberAdapter3 mNumberAdapter3;
	/**
	 * Selected index for each wheel. Each starts at the constructor's value and is also the index
	 * its adapter compares against to pick the highlighted row.
	 */
	private int current1,current2,current3;



	/**
	 * Each current index must be a valid position in its array, because settext and the adapters
	 * index by them directly and nothing here checks them.
	 */
	public ExtendedWheelDialog2(Context context, int theme,
			String[] items1,String[] items2,String[] items3, int current1,int current2,int current3,
			TextView mTextView
			) {
		super(context, theme);
		this.context = context;
		this.items1 = items1;
		this.items2 = items2;
		this.items3 = items3;
		this.current1 = current1;
		this.current2 = current2;
		this.current3 = current3;
		this.mTextView=mTextView;
	}

	/**
	 * With current1 on "72" in items1 and current3 on "5" in items3, the text becomes "72.5 KG".
	 * items2 and current2 never appear in it.
	 */
	private void settext(){
		mTextView.setText(items1[current1]+"."+items3[current3]+" KG");
	}

	@Override
	public void dismiss() {
		// The text is rewritten after the window closes, so the indices the listeners stored last
		// become the value shown.
		super.dismiss();
		settext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_wheeldialog2);

		mWheelView = (WheelView) findViewById(R.id.mWheelView);
		mNumberAdapter = new NumberAdapter();
		mWheelView.setScrollCycle(false);
		mWheelView.setAdapter(mNumberAdapter);
		mWheelView.setSelection(current1);
		mWheelView.setOnItemSelectedListener(mListener);

		mWheelView3 = (WheelView) findViewById(R.id.mWheelView3);
		mNumberAdapter3 = new NumberAdapter3();
		mWheelView3.setScrollCycle(false);
		mWheelView3.setAdapter(mNumberAdapter3);
		mWheelView3.setSelection(current3);
		mWheelView3.setOnItemSelectedListener(mListener2);

		mWheelView2 = (WheelView) findViewById(R.id.mWheelView2);
		mNumberAdapter2 = new NumberAdapter2();
		mWheelView2.setScrollCycle(false);
		mWheelView2.setAdapter(mNumberAdapter2);
		mWheelView2.setSelection(current2);

		// Anchors the window to the bottom edge and stretches it to full width, while its height
		// follows the content.
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private OnItemSelectedListener mListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(TosAdapterView<?> parent, View view,	int position, long id) {
			// Notifying the adapter makes getView run again, which moves the full-opacity
			// highlight to the newly chosen row.
			current1 = position;
			mNumberAdapter.notifyDataSetChanged();
			settext();
		}

		@Override
		public void onNothingSelected(TosAdapterView<?> parent) {

		}
	};

	private OnItemSelectedListener mListener2 = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(TosAdapterView<?> parent, View view,	int position, long id) {
			// Same steps as mListener, but for the third wheel and current3.
			current3 = position;
			mNumberAdapter3.notifyDataSetChanged();
			settext();
		}

		@Override
		public void onNothingSelected(TosAdapterView<?> parent) {

		}
	};


	// Scales a dp value by the screen density, giving pixels.
	public float dpToPx(float dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * metrics.density;
	}

	private class NumberAdapter extends BaseAdapter {
		/**
		 * Row height in dp, converted to pixels once in the constructor. At density 2.0, the 50
		 * becomes 100 px.
		 */
		int mHeight = 50;

		public NumberAdapter() {
			mHeight = (int) dpToPx(mHeight);
		}

		@Override
		public int getCount() {
			return null != items1 ? items1.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView txtView = null;
			// A TextView is built only when no recycled view is passed in; a recycled view is
			// reused and only restyled below.
			if (convertView == null) {
				convertView = new TextView(context);
				convertView.setLayoutParams(new TosGallery.LayoutParams(
						LayoutParams.FILL_PARENT, mHeight));
				txtView = (TextView) convertView;
				txtView.setGravity(Gravity.CENTER);
			}

			String text = String.valueOf(items1[position]);

			if (null == txtView) {
				txtView = (TextView) convertView;
			}
			txtView.setTextColor(Color.BLACK);
			txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);

			// The selected row is drawn at full opacity and height, and every other row at half
			// alpha and half vertical scale, so the choice stands out.
			if(current1 == position){
				ViewHelper.setAlpha(txtView, 1.0f);
				ViewHelper.setScaleY(txtView, 1.0f);
			}else{
				ViewHelper.setAlpha(txtView, 0.5f);
				ViewHelper.setScaleY(txtView, 0.5f);
			}
			txtView.setText(text);

			return convertView;
		}

	}

	
	
	/**
	 * Renders rows the same way as NumberAdapter, but reads items3 and highlights the row at
	 * current3.
	 */
	private class NumberAdapter3 extends BaseAdapter {
		int mHeight = 50;

		public NumberAdapter3() {
			mHeight = (int) dpToPx(mHeight);
		}

		@Override
		public int getCount() {
			return null != items3 ? items3.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView txtView = null;
			if (convertView == null) {
				convertView = new TextView(context);
				convertView.setLayoutParams(new TosGallery.LayoutParams(
						LayoutParams.FILL_PARENT, mHeight));
				txtView = (TextView) convertView;
				txtView.setGravity(Gravity.CENTER);
			}

			String text = String.valueOf(items3[position]);

			if (null == txtView) {
				txtView = (TextView) convertView;
			}
			txtView.setTextColor(Color.BLACK);
			txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);

			if(current3 == position){
				ViewHelper.setAlpha(txtView, 1.0f);
				ViewHelper.setScaleY(txtView, 1.0f);
			}else{
				ViewHelper.setAlpha(txtView, 0.5f);
				ViewHelper.setScaleY(txtView, 0.5f);
			}
			txtView.setText(text);

			return convertView;
		}

	}

	
	
	/**
	 * Renders rows the same way as NumberAdapter, reading items2 and highlighting current2.
	 */
	private class NumberAdapter2 extends BaseAdapter {
		int mHeight = 50;

		public NumberAdapter2() {
			mHeight = (int) dpToPx(mHeight);
		}

		@Override
		public int getCount() {
			return null != items2 ? items2.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView txtView = null;
			if (convertView == null) {
				convertView = new TextView(context);
				convertView.setLayoutParams(new TosGallery.LayoutParams(
						LayoutParams.FILL_PARENT, mHeight));
				txtView = (TextView) convertView;
				txtView.setGravity(Gravity.CENTER);
			}

			String text = String.valueOf(items2[position]);

			if (null == txtView) {
				txtView = (TextView) convertView;
			}
			txtView.setTextColor(Color.BLACK);
			txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);

			// current2 is set only by the constructor, so the highlight stays on the starting row.
			if(current2 == position){
				ViewHelper.setAlpha(txtView, 1.0f);
				ViewHelper.setScaleY(txtView, 1.0f);
			}else{
				ViewHelper.setAlpha(txtView, 0.5f);
				ViewHelper.setScaleY(txtView, 0.5f);
			}
			txtView.setText(text);

			return convertView;
		}

	}

}
