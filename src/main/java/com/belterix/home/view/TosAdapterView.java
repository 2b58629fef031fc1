/*
 * Holds the selection state shared by the wheel views: subclasses store the adapter and implement
 * setSelection, write mSelectedPosition directly, and then call fireOnSelected to report it. Both
 * selection paths go through the single listener field.
 */
package com.belterix.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the wheel picker: a ViewGroup whose children come from an Adapter and which keeps one
 * selected position, reported to an OnItemSelectedListener.
 */
public abstract class TosAdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * Told when the centred item of the wheel changes.
	 */
	public static interface OnItemSelectedListener {
		void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(TosAdapterView<?> parent);
	}

	/** Returned by getSelectedItemPosition when nothing is selected. */
	public static final int INVALID_POSITION = -1;

	/**
	 * Written by subclasses; it stays -1 until an adapter with at least one row is bound.
	 */
	protected int mSelectedPosition = INVALID_POSITION;
	private OnItemSelectedListener mOnItemSelectedListener;

	public TosAdapterView(Context context) {
		super(context);
	}

	public TosAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public abstract void setSelection(int position);

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	public final OnItemSelectedListener getOnItemSelectedListener() {
		return mOnItemSelectedListener;
	}

	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	/**
	 * Tells the listener about the current selection: onItemSelected with the selected row, or
	 * onNothingSelected when there is none.
	 */
	protected void fireOnSelected() {
		if (mOnItemSelectedListener == null) {
			return;
		}
		T adapter = getAdapter();
		// No adapter, or a position outside the rows, counts as nothing selected, e.g. position 5
		// with 3 rows.
		if (adapter != null && mSelectedPosition >= 0 && mSelectedPosition < adapter.getCount()) {
			// getChildAt(mSelectedPosition) relies on the subclass keeping exactly one child per
			// adapter row in row order, as TosGallery does.
			mOnItemSelectedListener.onItemSelected(this, getChildAt(mSelectedPosition),
					mSelectedPosition, adapter.getItemId(mSelectedPosition));
		} else {
			mOnItemSelectedListener.onNothingSelected(this);
		}
	}
}
