/*
 * Draws a line chart of WaveData samples that grows wider as samples are added. setData stores the
 * data and value range and asks for a new layout and a redraw. onMeasure then widens the view to
 * the screen width plus data_len per sample, and onDraw rebuilds pointFList, joins consecutive
 * points and then calls the CallBack. Horizontal spacing comes from the screen width fixed in
 * initData, and vertical spacing from the view's height at draw time. onDraw draws only the curve;
 * the grid, band, time-label and scale helpers share the same cell arithmetic.
 */
package com.belterix.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public class BlackWaveView extends View {
	/**
	 * 控件宽度
	 */
	private int mWidth;
	/**
	 * X轴中点
	 */
	private float mBaseX = 0;
	/**
	 * Y轴格子数
	 */
	private int gridYnum = 10;
	/**
	 * X轴1格包含大格子数
	 */
	private int gridXnum = 8;
	/**
	 * X轴1格包含的数据个数
	 */
	private int gridData = 10;
	/**
	 * Y轴上方预留边距
	 */
	private int mPaddingTop = 20;
	/**
	 * Y轴下方预留边距
	 */
	private int mPaddingBottom = 20;
	/**
	 * 网格线
	 */
	private Paint mGridPaint = null;;
	/**
	 * 曲线
	 */
	private Paint mPointPaint = null;;
	private Paint mRectPaint = null;;
	private Paint mTextPaint = null;

	private Paint mGridPaint2 = null;

	private Paint mWhitePaint = null;

	/**
	 * X_len is one eighth of the screen width, using integer division before widening to float,
	 * and data_len is a tenth of that; a 1080-pixel screen gives X_len 135 and data_len 13.5
	 * pixels per sample.
	 */
	private float X_len;
	private float data_len;

	protected WaveData mFrequenceArray = null;
	private Context context;
	/**
	 * Holds the screen positions from the last drawFrequency pass; getcurrentY reads from it, so
	 * it is empty until the first draw that has at least one sample.
	 */
	ArrayList<PointF> pointFList = new ArrayList<PointF>();

	private int MaxValue;
	private int MinValue;
	private float data_Y_len;
	private PathEffect effect;

	/**
	 * Horizontal pixels between consecutive samples, which callers can use to turn a sample index
	 * into an x position.
	 */
	public float getData_len() {
		return data_len;
	}

	private DisplayMetrics dm = getResources().getDisplayMetrics();

	public BlackWaveView(Context context) {
		super(context, null);
		this.context = context;
		initData();
	}

	public BlackWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initData();
	}

	private void initGridPaint() {
		mGridPaint = new Paint();
		mGridPaint.setColor(Color.parseColor("#e0dfdd"));
		mGridPaint.setStrokeWidth(1 * dm.density);
		mGridPaint.setStyle(Paint.Style.STROKE);

		mGridPaint2 = new Paint();
		mGridPaint2.setColor(Color.parseColor("#ffffff"));
		mGridPaint2.setStrokeWidth(1 * dm.density);
		mGridPaint2.setStyle(Paint.Style.FILL);

		mWhitePaint = new Paint();
		mWhitePaint.setColor(Color.parseColor("#ffffff"));
		mWhitePaint.setStrokeWidth(1 * dm.density);
		mWhitePaint.setStyle(Paint.Style.STROKE);
	}

	private void initPointPaint() {
		mPointPaint = new Paint();
		mPointPaint.setColor(Color.parseColor("#00000000"));
		mPointPaint.setStrokeWidth(1 * dm.density);
		mPointPaint.setStyle(Paint.Style.STROKE);
		mPointPaint.setAntiAlias(true);
	}

	private void initRectPaint() {
		mRectPaint = new Paint();
		mRectPaint.setColor(Color.parseColor("#dbebd4"));
		mRectPaint.setStyle(Paint.Style.FILL);
		mRectPaint.setAntiAlias(true);
	}

	private void initTextPaint() {
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.parseColor("#e0dfdd"));
		mTextPaint.setTextSize(14 * dm.density);
		mTextPaint.setAntiAlias(true);
	}

	private void initData() {
		initGridPaint();
		initPointPaint();
		initRectPaint();
		initTextPaint();
		effect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// mWidth comes from the default display's width, not this view's measured width, so all
		// horizontal spacing depends on the screen and not on the layout.
		mWidth = wm.getDefaultDisplay().getWidth();

		mBaseX = mWidth / 2.0f;
		X_len = mWidth / gridXnum;
		data_len = X_len / gridData;
		// getHeight() is still zero during construction, so this value is provisional; drawGrid
		// overwrites data_Y_len from the real height.
		data_Y_len = Math
				.abs((MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom)
						/ gridYnum / 10f);
	}

	/**
	 * 画网格线
	 * 
	 * @param canvas
	 */
	private void drawGrid(Canvas canvas) {

		/**
		 * 大格子高度=（控件高度-上下边距）/总行数
		 */
		float cellheight = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom)
				/ gridYnum;

		// data_Y_len uses the full cell, but the cell is then shrunk to 90 percent, so the eleven
		// lines span 90 percent of the padded height, matching the curve in drawFrequency.
		data_Y_len = cellheight / 10.0f;
		cellheight = cellheight * 0.9f;

		// Y轴均分
		/******** 画横线(总行数+1条线) ********/
		for (int i = 0; i <= gridYnum; i++) {
			Path path = new Path();
			float startX = 0;// 开始X坐标
			float startY = mPaddingTop + i * cellheight;// 开始Y坐标
			path.moveTo(startX, startY);
			float endX = mWidth / 3 + getWaveWidth();// 结束X坐标
			float endY = mPaddingTop + i * cellheight;// 结束Y坐标
			path.lineTo(endX, endY);
			canvas.drawPath(path, mGridPaint);
		}

		/******** 画竖线 ********/
		// X轴均分
		for (float j = X_len; j < mWidth / 3 + getWaveWidth(); j += X_len) {

			Path path = new Path();
			float startX = j;// 开始X坐标
			float startY = mPaddingTop;// 开始Y坐标
			path.moveTo(startX, startY);
			float endX = j;// 结束X坐标
			float endY = mPaddingTop + gridYnum * cellheight;// 结束Y坐标
			path.lineTo(endX, endY);
			canvas.drawPath(path, mGridPaint);
		}

	}

	/**
	 * 画背景色块
	 * 
	 * @param canvas
	 */
	private void drawRect(Canvas canvas) {
		float cellheight = (MeasureSpec.getSize(getHeight()) - mPaddingBottom - mPaddingBottom)
				/ gridYnum;

		canvas.drawRect(0, cellheight * 5 + mPaddingTop, mWidth
				+ getWaveWidth(), cellheight * 9 + mPaddingTop, mRectPaint);

	}

	/**
	 * 画时间刻度
	 * 
	 * @param canvas
	 */
	private void drawText(Canvas canvas) {

		int time = 0;

		// Places one label every six X_len (60 samples at ten per X_len), starting at the first
		// sample's x and numbered 0', 1', 2' and so on; the minus 20 shifts each label left of its
		// position.
		for (float i = mBaseX; i <= mWidth + getWaveWidth(); i += 6 * X_len) {

			canvas.drawText(time + "'", i - 20, MeasureSpec
					.getSize(getHeight()) - 10, mTextPaint);
			time++;
		}

	}

	/**
	 * 画Y轴刻度
	 * 
	 * @param canvas
	 */
	private void drawValue(Canvas canvas) {

		float cellheight = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom)
				/ gridYnum * 0.9f;

		/**
		 * 背景
		 */
		for (float i = 3 * X_len; i < mWidth + getWaveWidth(); i += 6 * X_len) {
			if (i + X_len > mWidth + getWaveWidth()) {

			} else {
				canvas.drawRect(i, mPaddingTop, i + X_len, mPaddingTop + 1
						* gridYnum * cellheight, mGridPaint2);
				
			}
		}

		/**
		 * 画刻度线
		 */
		for (float j = 3 * X_len; j < mWidth + getWaveWidth(); j += 6 * X_len) {
			if (j + X_len > mWidth + getWaveWidth()) {

			} else {
				for (int i = 0; i <= 10; i++) {
					Path path = new Path();
					Path white_path = new Path();
					// Rows 0 and 10 get a white stroke over the middle three fifths of the column;
					// even rows get short ticks at both ends, and odd rows get a full-width line.
					if (i == 0 || i == 10) {
						white_path.moveTo(j + X_len / 5, mPaddingTop + i
								* cellheight);
						white_path.lineTo(j + X_len / 5 * 4, mPaddingTop + i
								* cellheight);

						canvas.drawPath(white_path, mWhitePaint);
					}
					if (i % 2 == 0) {

						// 左边线
						float leftStartX = j;
						float leftStartY = mPaddingTop + i * cellheight;
						path.moveTo(leftStartX, leftStartY);
						float leftStopX = j + X_len / 5;
						float leftStopY = mPaddingTop + i * cellheight;
						path.lineTo(leftStopX, leftStopY);

						// 右边线
						float rightStartX = j + X_len / 5 * 4;
						float rightStartY = mPaddingTop + i * cellheight;
						path.moveTo(rightStartX, rightStartY);
						float rightStopX = j + X_len;
						float rightStopY = mPaddingTop + i * cellheight;
						path.lineTo(rightStopX, rightStopY);

					} else {

						// 中线
						float middleStartX = j;
						float middleStartY = mPaddingTop + i * cellheight;
						path.moveTo(middleStartX, middleStartY);
						float middleStopX = j + X_len;
						float middleStopY = mPaddingTop + i * cellheight;
						path.lineTo(middleStopX, middleStopY);

					}

					canvas.drawPath(path, mGridPaint);
				}
			}
		}

		/**
		 * 画数字
		 */
		for (float i = 3 * X_len; i < mWidth + getWaveWidth(); i += 6 * X_len) {
			if (i + X_len > mWidth + getWaveWidth()) {

			} else {
				int values = 100;
				// Draws six labels on rows 0, 2, ... 10, counting 100, 80, ... 0; the x offset
				// grows as the digit count shrinks, so shorter numbers sit nearer the column
				// centre.
				for (int j = 1; j <= 11; j += 2) {

					if (values >= 100) {
						canvas.drawText(values + "", i + X_len / 4, (j - 1)
								* cellheight + mPaddingTop * 3 / 2, mTextPaint);
					} else if (values == 0) {
						canvas.drawText(values + "", i + X_len / 2.5f,
								(j - 1) * cellheight + mPaddingTop * 3 / 2,
								mTextPaint);

					} else {
						canvas.drawText(values + "", i + X_len / 3,
								(j - 1) * cellheight + mPaddingTop * 3 / 2,
								mTextPaint);
					}
					values -= 20;
				}

			}
		}

	}

	/**
	 * 画心率曲线图
	 * 
	 * @param canvas
	 */
	private void drawFrequency(Canvas canvas) {

		// Without data nothing is drawn, and pointFList keeps its previous points.
		if (mFrequenceArray == null || mFrequenceArray.dataSize() == 0)
			return;

		pointFList.clear();
		// Example: a height of 445 gives (445-40)/10 = 40 by integer division, and times 0.9 that
		// is 36 px per row and 3.6 px per unit, so y = 380 - (value - MinValue) * 3.6; MinValue
		// lands on the bottom line at 380 and MinValue+100 on the top line at 20.
		float cellheight = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom)
				/ gridYnum * 0.9f;
		// 单位数值高度=格子高度/10
		float minY = Math.abs(cellheight / 10.0f);
		for (int i = 0; i < mFrequenceArray.dataSize(); i++) {

			PointF point = new PointF();
			// The first sample is drawn at the screen's horizontal centre, and each next one
			// data_len further right.
			point.x = mBaseX + data_len * i;
			point.y = mPaddingTop + gridYnum * cellheight
					- (mFrequenceArray.getCurrentData(i) - MinValue) * minY;

			pointFList.add(point);
		}

		if (pointFList.size() < 2) {
			return;
		}

		for (int i = 0; i < pointFList.size() - 1; i++) {

			float point_1_X = pointFList.get(i).x;
			float point_2_X = pointFList.get(i + 1).x;
			float point_1_Y = pointFList.get(i).y;
			float point_2_Y = pointFList.get(i + 1).y;
			canvas.drawLine(point_1_X, point_1_Y, point_2_X, point_2_Y,
					mPointPaint);
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawFrequency(canvas);
		// The callback fires after every draw, not only the first one after setData.
		if (callBack != null) {
			callBack.success();
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (mFrequenceArray != null) {

			// Example: a 1080-pixel screen and 200 samples give 1080 + 200 * 13.5 = 3780 pixels;
			// the height still follows the parent's spec.
			int actualWidth = mWidth + Math.round(getWaveWidth());
			setMeasuredDimension(
					MeasureSpec.getSize(actualWidth),
					MeasureSpec.getSize(heightMeasureSpec));
		} else {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec));
		}

	}

	/**
	 * 波长（获取心率数组长度*大X轴格子的宽度/小格子数目）(ps:你可以理解为当前波形的绘制宽度)
	 * 
	 * @return
	 */
	public float getWaveWidth() {
		float waveWidth = 0;
		if (mFrequenceArray == null) {

		} else {
			waveWidth = data_len * mFrequenceArray.dataSize();
		}
		return waveWidth;
	}

	public void setData(WaveData frequenceArray, int maxValue, int minValue,
			CallBack callBack) {
		this.mFrequenceArray = frequenceArray;
		this.MaxValue = maxValue;
		this.MinValue = minValue;
		setBackgroundColor(Color.TRANSPARENT);
		// requestLayout is needed because the width depends on the sample count; invalidate only
		// schedules onDraw, which rebuilds pointFList and calls callBack, so the callback stored
		// below is in place by the time the draw runs.
		requestLayout();
		invalidate();
		this.callBack = callBack;
	}

	private CallBack callBack;

	public interface CallBack {

		public void success();

	}

	public float getcurrentY(int currentX) {

		// The argument is a sample index; outside 0 to size-1, including before any draw, the list
		// throws IndexOutOfBoundsException.
		return pointFList.get(currentX).y;

	}

	public int getBaseY() {
		// Returns, as an int, the height of one of the ten rows, without the 0.9 factor used for
		// the curve.
		return Math
				.abs((MeasureSpec.getSize(getHeight()) - mPaddingBottom - mPaddingBottom)
						/ gridYnum);

	}

}
