/*
 * Draws a narrow vertical value scale: a strip one-eighth of the display width with horizontal
 * grid lines, numeric labels and a red line along its right edge. The mode depends only on
 * max_value: 200 gives labels stepping down by 20 on odd rows, and any other value gives six
 * labels from 100 to 0. onDraw calls drawLine, drawValue and drawWhiteRect in that order, so each
 * later step paints over earlier ones.
 */
package com.belterix.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.belterix.home.util.Utils;

public class ValueView extends View {
	private int mWidth;	
	/**
	 * Strip width in pixels, used as every line's right end and as the measured width.
	 */
	private float X_len;
	private int gridXnum = 8;
	private int gridYnum = 10; // the 100-to-0 layout's ten rows, for a view inflated from a layout
	private int mPaddingBottom;
	private int mPaddingTop;
	private Paint mGridPaint = null;
	private Paint mGridBigPaint = null;
	private Paint mGridPaint2 = null;
	private Paint mTextPaint = null;
	private Paint mWhitePaint = null;
	private Paint mRedPaint = null;
	
	private Context context;
	/**
	 * Read during field initialization, before either constructor body runs, so the paints can
	 * scale by its density.
	 */
	private DisplayMetrics dm = getResources().getDisplayMetrics();
	
	/**
	 * Stays 0 when inflated from a layout, which selects the 100-to-0 branches.
	 */
	private int max_value; 
	
	
	public ValueView(Context context,AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		initData();
	}
	
	public ValueView(Context context,int paddingTop, int paddingBottom,int ynum,int max_value) {
		super(context, null);
		this.context = context;
		mPaddingTop = paddingTop;
		mPaddingBottom = paddingBottom;
		gridYnum = ynum;
		this.max_value = max_value;
		initData();
	}
	
	private void initData(){
		initGridPaint();
		initTextPaint();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		mWidth = wm.getDefaultDisplay().getWidth(); 
		
		// The division is done on ints before becoming float, so a 1080-pixel or a 1085-pixel
		// display both give 135.
		X_len = (mWidth)/gridXnum;
	}
	
	private void initTextPaint() {
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.parseColor("#ff7d8d"));
		mTextPaint.setTextSize(12 * dm.density);
		mTextPaint.setAntiAlias(true);
		
		mWhitePaint = new Paint();
		mWhitePaint.setColor(Color.parseColor("#ffffff"));		
		mWhitePaint.setStrokeWidth(1f * dm.density);
		mWhitePaint.setStyle(Paint.Style.STROKE);
	}
	
	private void initGridPaint() {
		mGridPaint = new Paint();
		mGridPaint.setColor(Color.parseColor("#ffe7ea"));
		mGridPaint.setStrokeWidth(0.7f * dm.density);
		mGridPaint.setStyle(Paint.Style.STROKE);
		
		mGridBigPaint = new Paint();
		mGridBigPaint.setColor(Color.parseColor("#ffe7ea"));
		mGridBigPaint.setStrokeWidth(1.5f * dm.density);
		mGridBigPaint.setStyle(Paint.Style.STROKE);
		
		mGridPaint2 = new Paint();
		mGridPaint2.setColor(Color.parseColor("#ffffff"));
		mGridPaint2.setStrokeWidth(1f * dm.density);
		mGridPaint2.setStyle(Paint.Style.FILL);
		
		mRedPaint = new Paint();
		mRedPaint.setColor(Color.parseColor("#ff7781"));
		mRedPaint.setStrokeWidth(2f * dm.density);
		mRedPaint.setStyle(Paint.Style.STROKE);
	}
	
	 /**
	  * Draws a thin top line and a thick bottom line; cellHeight is whole pixels because every
	  * operand is int, so a height of 400 with paddings of 20 and 20 and ten rows gives 36.
	  */
	 private void drawLine(Canvas canvas) {
		//画水平线
		float cellHeight = (MeasureSpec.getSize(getHeight()) - mPaddingTop-mPaddingBottom) / gridYnum;
		Path rowpath1 = new Path();
		float startX1 = 0;
		float startY1 = mPaddingTop;
		rowpath1.moveTo(startX1, startY1);
		rowpath1.lineTo(X_len, startY1);
		canvas.drawPath(rowpath1, mGridPaint);
		Path rowpath2 = new Path();
		float startX2 = 0;
		float startY2 = mPaddingTop+gridYnum*cellHeight;
		rowpath2.moveTo(startX2, startY2);
		rowpath2.lineTo(X_len, startY2);
		canvas.drawPath(rowpath2, mGridBigPaint);
	 }
	 
	 private void drawValue(Canvas canvas){	 
		 float cellHeight = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) / gridYnum;	
		 canvas.drawRect(0, mPaddingTop, X_len, mPaddingTop + gridYnum * cellHeight, mGridPaint2);
		 
		 if(max_value == 200){
			 // Only even rows get a line.
			 for (int i = 0; i <= gridYnum; i++) {
					if (i % 2 == 0){
						Path rowpath = new Path(); 
						rowpath.moveTo(0, mPaddingTop +i*cellHeight);
						rowpath.lineTo(X_len, mPaddingTop +i*cellHeight);
						canvas.drawPath(rowpath, mGridPaint);						
					}
			 }
			 
			 int max = max_value;
				// One label per odd row, with its baseline half a cell below that row, counting
				// down by 20 from max_value; a gridYnum of 20 gives ten labels, from 200 down to
				// 20.
				for (int i = 1; i <= gridYnum; i+=2) {
					if (max >= 100){
						// Three-digit values start furthest left, zero furthest right and
						// two-digit values between, so shorter numbers shift toward the middle.
						canvas.drawText(max + "", X_len / 4.5f + 3, mPaddingTop + (i + 0.5f) * cellHeight, mTextPaint);
					}else if (max == 0){
						canvas.drawText(max + "", (X_len / 2.5f), mPaddingTop  + (i + 0.5f) * cellHeight, mTextPaint);
					}else{
						canvas.drawText(max + "", (X_len / 3.0f), mPaddingTop  + (i + 0.5f) * cellHeight, mTextPaint);
					}
					max = max - 20;
				}
		 }else{
			// draw white rect at the edge of ctg value line
			 canvas.drawRect(0, 0, X_len, mPaddingTop, mGridPaint2);
			 // Starts one pixel below the bottom grid line so that line stays visible.
			 canvas.drawRect(0, mPaddingTop+gridYnum*cellHeight+1, X_len, MeasureSpec.getSize(getHeight()), mGridPaint2);
			
			for (int i = 0; i <= gridYnum; i++) {
				Path rowpath = new Path();
				Path whitepath = new Path();
				// Rows 0 and 10 get a white stroke and odd rows a grid line; other rows leave
				// rowpath empty, so drawing it adds nothing.
				if(i == 0 || i == 10 ){
					whitepath.moveTo(0, mPaddingTop + i*cellHeight);
					whitepath.lineTo(X_len, mPaddingTop + i*cellHeight);
					canvas.drawPath(whitepath, mWhitePaint);
				}else if(i % 2 != 0) {
					rowpath.moveTo(0, mPaddingTop + i*cellHeight);
					rowpath.lineTo(X_len, mPaddingTop + i*cellHeight);
				}
				canvas.drawPath(rowpath, mGridPaint);
			}
			
			int rowValue = 100;
			// Label baselines are (i - 1) * cellHeight plus mPaddingTop * 3 / 2, so mPaddingTop 20
			// and cellHeight 36 put 100 at 30 and 0 at 390.
			for(int i = 1; i <= 11; i += 2){
				if(rowValue >= 100){
					canvas.drawText("" + rowValue, X_len / 4.5f + 3, (i - 1)* cellHeight + mPaddingTop * 3 / 2, mTextPaint);
				}else if(rowValue == 0){
					canvas.drawText("" + rowValue, X_len / 2.5f, (i - 1)* cellHeight + mPaddingTop * 3 / 2, mTextPaint);
				}else{
					canvas.drawText("" + rowValue, X_len / 3.0f, (i - 1)* cellHeight + mPaddingTop * 3 / 2, mTextPaint);
				}
				rowValue = rowValue - 20;
			}
		 }
		 
		//画竖线
		Path rowpath5 = new Path();
		float startX5 = X_len;	
		float startY5 = mPaddingTop;
		rowpath5.moveTo(startX5, startY5);
		rowpath5.lineTo(startX5, startY5+gridYnum*cellHeight);
		canvas.drawPath(rowpath5, mRedPaint);
	 }
	 
	 private void drawWhiteRect(Canvas canvas){
		 // The white fill in drawValue ends exactly at the grid bottom and covers the top half of
		 // the thick bottom line, so this method fills the area below the grid white and then
		 // redraws that line.
		 if(max_value == 200){
			 float cellHeight = (MeasureSpec.getSize(getHeight()) - mPaddingTop-mPaddingBottom) / gridYnum;			
			 
			// draw white rect below the toco value line when max_value is 200
			 canvas.drawRect(0, mPaddingTop+gridYnum*cellHeight+1, X_len, MeasureSpec.getSize(getHeight()), mGridPaint2);
			 
			 //画toco底线
			 Path rowpath2 = new Path();
			 float startX2 = 0;
			 float startY2 = mPaddingTop+gridYnum*cellHeight;
			 rowpath2.moveTo(startX2, startY2);
			 rowpath2.lineTo(X_len, startY2);
			 canvas.drawPath(rowpath2, mGridBigPaint);			
		 }
	 }
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//画水平格线
		drawLine(canvas);
		//画整数值
		drawValue(canvas);
		//画toco白线
		drawWhiteRect(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A zero height spec falls back to 200 dp in the 200 mode and 130 dp otherwise; the width
		// spec is ignored.
		if (MeasureSpec.getSize(heightMeasureSpec) == 0) {
			if(max_value == 200){
				setMeasuredDimension(MeasureSpec.getSize(Math.round(X_len)), MeasureSpec.getSize(Utils.dip2px(context, 200f)));
			}else{
				setMeasuredDimension(MeasureSpec.getSize(Math.round(X_len)), MeasureSpec.getSize(Utils.dip2px(context, 130f)));
			}		
		} else {
			setMeasuredDimension(MeasureSpec.getSize(Math.round(X_len)), MeasureSpec.getSize(heightMeasureSpec));
		}
	}	
}
