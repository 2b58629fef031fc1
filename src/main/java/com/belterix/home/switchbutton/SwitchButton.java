/*
 * Custom-drawn switch. onMeasure asks for 50 by 30 dp plus padding, and onDraw paints the track
 * and thumb from isChecked alone, so every state change needs a redraw, which setChecked ensures.
 */
package com.belterix.home.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch for the settings screen. A tap toggles it (CompoundButton.performClick), and the
 * OnCheckedChangeListener fires on each real change. Drawn as a rounded track, pink when on and
 * grey when off, with a white thumb on the right (on) or left (off).
 */
public class SwitchButton extends CompoundButton {

	private static final int COLOR_ON = Color.parseColor("#ff7d8d");
	private static final int COLOR_OFF = Color.parseColor("#cccccc");

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without the CheckBox style a CompoundButton is not clickable, so taps would not toggle.
		setClickable(true);
		setFocusable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redraws so the colour and thumb side follow the new state; toggle() also goes through
		// this method.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps an exact size from the layout and caps the request at an at-most
		// limit; with density 2 and no padding the request is 100 x 60 px.
		int width = resolveSize((int) (50 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		// Half the inner height, so both ends of the track are full semicircles.
		float radius = (bottom - top) / 2;

		mPaint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		mRect.set(left, top, right, bottom);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);

		// The thumb is centred one radius in from the chosen end, concentric with that end cap,
		// and 85% of its size leaves a ring of track colour; a height of 60 gives radius 30 and a
		// thumb radius of 25.5.
		float thumbRadius = radius * 0.85f;
		float cx = isChecked() ? right - radius : left + radius;
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, top + radius, thumbRadius, mPaint);
	}
}
