/*
 * Moves rows by the view's own vertical scroll offset: onLayout places row i a whole row height
 * below row i-1, starting at the centred slot, so scrolling to position × row height brings that
 * row into the slot. bindChildren keeps the children in step with the adapter whenever it is set
 * or its data changes, then clamps the selection and scrolls to it. Touch events change the scroll
 * and the selection directly. mDragging stops layout and rebinding from snapping the scroll back
 * while a finger is down.
 */
package com.belterix.home.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

/**
 * A vertical gallery: one child per adapter row, stacked top to bottom, with the selected row in
 * the middle of the view. A touch drag scrolls the rows; on release they jump so that the nearest
 * row is centred. The selected position follows the centred row, and every change is reported to
 * the OnItemSelectedListener. Rows are expected to be all the same height (the first row's height
 * is used).
 */
public class TosGallery extends TosAdapterView<SpinnerAdapter> {

	/**
	 * Layout parameters the adapters give their row views.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int w, int h) {
			super(w, h);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	/** Rows shown when the layout does not fix the height. */
	private static final int VISIBLE_ITEMS = 5;

	private SpinnerAdapter mAdapter;
	/**
	 * Finger Y that has already been turned into scroll; it moves only by whole pixels, so the
	 * rounding remainder carries over to the next move.
	 */
	private float mLastY;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set, bindChildren and
	 * onLayout leave the scroll alone, so a data change or relayout mid-drag does not make the
	 * rows jump.
	 */
	private boolean mDragging = false;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			bindChildren();
		}

		@Override
		public void onInvalidated() {
			bindChildren();
		}
	};

	public TosGallery(Context context) {
		super(context);
	}

	public TosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// The old adapter is unhooked first, or its changes would keep rebinding this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		// Clearing the children and the selection first makes bindChildren ask the adapter for new
		// views (no view to reuse) and then move from -1 to row 0, which reports the first row to
		// the listener.
		removeAllViews();
		mSelectedPosition = INVALID_POSITION;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		bindChildren();
	}

	/**
	 * Centres the given row at once and reports it to the listener.
	 */
	@Override
	public void setSelection(int position) {
		// The position is not range-checked here; one outside the rows is scrolled to as is and
		// reported as nothing selected.
		mSelectedPosition = position;
		scrollTo(0, position * getItemHeight());
		fireOnSelected();
	}

	/**
	 * Gets (or rebinds) one child per adapter row, so that notifyDataSetChanged redraws every
	 * row. Keeps the selection inside the rows.
	 */
	private void bindChildren() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			// The current child at i is offered for reuse; if the adapter returns that same view
			// it stays in place, otherwise the new view replaces it at index i.
			View view = mAdapter.getView(i, old, this);
			if (view != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(view, i);
			}
		}
		// When the adapter has shrunk, surplus children are dropped from the end.
		while (getChildCount() > count) {
			removeViewAt(count);
		}

		// Clamping keeps the selection inside the rows, e.g. 7 with 5 rows becomes 4, and any
		// selection with 0 rows becomes -1; the listener is told only if the value changed.
		int oldPosition = mSelectedPosition;
		if (count == 0) {
			mSelectedPosition = INVALID_POSITION;
		} else if (mSelectedPosition < 0) {
			mSelectedPosition = 0;
		} else if (mSelectedPosition >= count) {
			mSelectedPosition = count - 1;
		}
		if (!mDragging) {
			// Math.max keeps the scroll at 0 while nothing is selected.
			scrollTo(0, Math.max(mSelectedPosition, 0) * getItemHeight());
		}
		requestLayout();
		invalidate();
		if (oldPosition != mSelectedPosition) {
			fireOnSelected();
		}
	}

	/**
	 * Height of one row: the first child's measured height, or before the first layout the height
	 * its layout parameters ask for. 0 when unknown.
	 */
	protected int getItemHeight() {
		if (getChildCount() == 0) {
			return 0;
		}
		View child = getChildAt(0);
		if (child.getMeasuredHeight() > 0) {
			return child.getMeasuredHeight();
		}
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		// Only a fixed size counts: MATCH_PARENT and WRAP_CONTENT are negative, so an unmeasured
		// row with those gives 0.
		if (lp != null && lp.height > 0) {
			return lp.height;
		}
		return 0;
	}

	/** Top of the centred slot, in unscrolled view coordinates. */
	protected int getCenterTop() {
		int inner = getHeight() - getPaddingTop() - getPaddingBottom();
		// E.g. a height of 250 with no padding and 50-pixel rows gives a top of (250 - 50) / 2 =
		// 100, the middle of five rows.
		return getPaddingTop() + (inner - getItemHeight()) / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each row is measured with no height limit, so it takes its natural height, while its
		// width follows the parent's spec.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int maxWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, unspecified);
			maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
		}
		int width = resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		// E.g. 40-pixel rows with padding 10 above and below ask for 40 × 5 + 20 = 220, which
		// resolveSize then fits to the parent's exact or maximum size.
		int height = resolveSize(getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int itemHeight = getItemHeight();
		int top = getCenterTop();
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every row is given the first row's height, so row p's top is centerTop + p ×
			// itemHeight, which scrolling by p × itemHeight brings to the centred slot.
			child.layout(left, top + i * itemHeight, left + child.getMeasuredWidth(),
					top + (i + 1) * itemHeight);
		}
		if (!mDragging) {
			scrollTo(0, Math.max(mSelectedPosition, 0) * itemHeight);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	/** The rows only display, so every touch goes to the gallery itself. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting everything means the row views never receive touches.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int itemHeight = getItemHeight();
		// Without rows or a known height the gesture is not consumed; when this happens on
		// ACTION_DOWN, the rest of that gesture is not delivered.
		if (!isEnabled() || itemHeight <= 0) {
			return false;
		}
		// The largest scroll centres the last row; with one row it is 0, so that row cannot move.
		int maxScroll = (getChildCount() - 1) * itemHeight;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			mDragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger up scrolls towards the later rows.
			int dy = Math.round(mLastY - ev.getY());
			mLastY -= dy;
			// Clamping to 0..maxScroll stops the wheel at the first and last rows.
			int y = Math.max(0, Math.min(maxScroll, getScrollY() + dy));
			scrollTo(0, y);
			// The selection follows the nearest row while dragging, e.g. with 40-pixel rows a
			// scroll of 59 gives 1.475 and row 1, and 60 gives 1.5, which rounds to row 2.
			updateSelection(Math.round(y / (float) itemHeight));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			// On release the scroll jumps at once, without animation, to the nearest row, which
			// becomes the selection.
			int target = Math.round(getScrollY() / (float) itemHeight);
			scrollTo(0, target * itemHeight);
			updateSelection(target);
			break;
		}
		return true;
	}

	private void updateSelection(int position) {
		// Reporting only on change means many move events over the same row reach the listener
		// once.
		if (position != mSelectedPosition) {
			mSelectedPosition = position;
			fireOnSelected();
		}
	}
}
