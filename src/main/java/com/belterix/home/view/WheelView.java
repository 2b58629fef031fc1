/*
 * Adds a pair of lines that frame the centred slot, drawn after the rows on every frame, and a
 * stored scroll-cycle flag; scrolling, layout and selection all come from TosGallery.
 */
package com.belterix.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Vertical wheel picker used by ExtendedWheelDialog and ExtendedWheelDialog2: a TosGallery that
 * marks the centred slot with two lines. Only the non-cyclic wheel is implemented (the callers
 * pass false to setScrollCycle), so the wheel stops at the first and last rows.
 */
public class WheelView extends TosGallery {

	private boolean mScrollCycle = false;
	private Paint mLinePaint = new Paint();

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mLinePaint.setColor(Color.LTGRAY);
		mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setScrollCycle(boolean scrollCycle) {
		mScrollCycle = scrollCycle;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The rows are drawn first so that the lines lie on top of them.
		super.dispatchDraw(canvas);
		// The canvas is already moved by the scroll, so the lines are drawn at a fixed place by
		// adding it back.
		int top = getScrollY() + getCenterTop();
		// The second line sits one row height lower, so the two lines bound exactly the row in the
		// slot; the x coordinates add getScrollX for the same reason the y coordinates add
		// getScrollY.
		int bottom = top + getItemHeight();
		canvas.drawLine(getScrollX(), top, getScrollX() + getWidth(), top, mLinePaint);
		canvas.drawLine(getScrollX(), bottom, getScrollX() + getWidth(), bottom, mLinePaint);
	}
}
