/*
 * Draws a wide, horizontally scrolling waveform chart: a grid, a shaded band, numbered labels
 * along the bottom, marker icons and a polyline of sample values. setData supplies the sample
 * series, the marker positions and the value offset, and must run before the first draw because
 * onDraw reads both the time data and the callback. onMeasure widens the view to the screen width
 * plus the wave width and stores that width in length, which bounds the grid and the labels.
 * Within onDraw, drawGrid runs before drawFrequency because it refreshes the vertical scale the
 * wave points use, and the points built while drawing back getcurrentY.
 */
package com.belterix.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.belterix.home.R;

import java.util.ArrayList;

public class PlayWaveView extends View {

	// 画笔对象
	private Paint mGridPaint = null;
	private Paint mGridBigPaint = null;
	private Paint mPointPaint = null;
	private Paint mRectPaint= null;
	private Paint mTextPaint= null;
	private Paint mGridPaint2 = null;
	private Paint mGridPaint3 = null;
	/**
	 * Width in pixels of one grid column: the screen width split into gridXnum columns with
	 * integer division, e.g. 1080/8 = 135.
	 */
	private float X_len;

	/**
	 * Horizontal pixels between consecutive samples, X_len/gridData, e.g. 135/20 = 6.75, so each
	 * column holds 20 samples.
	 */
	private float data_len;
						
	/**
	 * Pixels per value unit, where one grid row is ten units tall.
	 */
	private float data_Y_len;
	private DisplayMetrics dm = getResources().getDisplayMetrics();

	protected WaveData mFrequenceArray = null; // 数组缓存
	private WaveData timeData = null;
	private PathEffect effect;
	/**
	 * X position of sample 0, so the wave starts one column in from the left edge.
	 */
	private float mBaseX;
	private float mUnitWidth;
	
	/**
	 * Screen positions of the samples from the latest drawFrequency call, read back by
	 * getcurrentY.
	 */
	ArrayList<PointF> pointFList=new ArrayList<PointF>();

	private int MaxValue;
	private int MinValue;

	private Context context;

	private int mWidth;

	/**
	 * Total drawn width set in onMeasure, where grid lines and labels stop.
	 */
	private int length;

	private int gridYnum=16;
	
	private int gridXnum=8;
	//每个小格显示的数据数量
	private int gridData=20;
	
	//上下留白距离
	private int mPaddingTop=5;
	private int mPaddingBottom=40;

	public float getData_len() {
		return data_len;
	}

	public float getX_len() {
		return X_len;
	}

	public interface CallBack{
		public void success();
	}
	// 每次绘制完成后调用的回调接口
	private CallBack callBack;

	/**
	 * 初始化画笔
	 */
	private void initGridPaint() {
		mGridPaint = new Paint();
		mGridPaint.setColor(Color.parseColor("#ffe7ea"));
		mGridPaint.setStrokeWidth(dm.density * .7f);
		mGridPaint.setStyle(Paint.Style.STROKE);

		mGridBigPaint = new Paint();
		mGridBigPaint.setColor(Color.parseColor("#ffe7ea"));
		mGridBigPaint.setStrokeWidth(dm.density * 1.5f);
		mGridBigPaint.setStyle(Paint.Style.STROKE);
		
		mGridPaint2 = new Paint();
		mGridPaint2.setColor(Color.parseColor("#ffffff"));
		mGridPaint2.setStrokeWidth(dm.density);
		mGridPaint2.setStyle(Paint.Style.FILL);
		
		mGridPaint3 = new Paint();
		mGridPaint3.setColor(Color.parseColor("#00ffff"));
		mGridPaint3.setStrokeWidth(dm.density);
		mGridPaint3.setStyle(Paint.Style.FILL);		
	}

	private void initPointPaint() {
		mPointPaint = new Paint();
		mPointPaint.setColor(Color.parseColor("#b4b4b4"));
		mPointPaint.setStrokeWidth(dm.density * 1.5f);
		mPointPaint.setStyle(Paint.Style.STROKE);
		mPointPaint.setAntiAlias(true);
	}

	private void initRectPaint(){	
		mRectPaint = new Paint();
		mRectPaint.setColor(Color.parseColor("#f3f8f4"));
		mRectPaint.setStyle(Paint.Style.FILL);
		mRectPaint.setAntiAlias(true);
	}
	
	private void initTextPaint(){
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.parseColor("#ff7d8d"));
		mTextPaint.setTextSize(dm.density * 14);
		mTextPaint.setAntiAlias(true);
	}
	
	/**
	 * 初始化公共数据
	 */
	private void initData() {
		initGridPaint();
		initPointPaint();
		initRectPaint();
		initTextPaint();
		effect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
		mWidth = wm.getDefaultDisplay().getWidth();
		X_len = mWidth/gridXnum;
		mBaseX = X_len;
		
		data_len = X_len / gridData;    
		// Before layout getHeight() is 0, so this value is provisional until drawGrid recomputes
		// it on every draw.
		data_Y_len=Math.abs((MeasureSpec.getSize(getHeight())-mPaddingTop-mPaddingBottom)/gridYnum/10f);
		
	}

	/**
	 * 画波形网格
	 */
	private void drawGrid(Canvas canvas) {
		
		// Usable height split into 16 rows with integer division: a height of 365 gives
		// (365-5-40)/16 = 20, so data_Y_len becomes 2.
		float gridHeight=(MeasureSpec.getSize(getHeight())-mPaddingTop-mPaddingBottom)/gridYnum;
		data_Y_len=gridHeight/10f;    						//每格是0.1的高度
		int startGrid=2;
		for (int i = 0; i <= gridYnum; i++) {
			Path mPath = new Path();
			int len=length;
			// Rows longer than 4000 px are drawn as 4000 px pieces plus a last piece ending at
			// length, e.g. 9180 gives 0-4000, 4000-8000 and 8000-9180, and the bottom row uses the
			// thicker paint.
			if(len>4000){
				int  j=0;
				while(len>4000) {
					Path mPath1 = new Path();
					mPath1.moveTo((0+j*4000), mPaddingTop+(i*gridHeight));
					mPath1.lineTo((0+(j+1)*4000), mPaddingTop+i*gridHeight);
					if (i == gridYnum) {
						canvas.drawPath(mPath1, mGridBigPaint);
					} else {
						canvas.drawPath(mPath1, mGridPaint);
					}
					j++;
					len=len-4000;
				}
				if(len>0){
					Path mPath1 = new Path();
					mPath1.moveTo((0+j*4000), mPaddingTop+(i*gridHeight));
					mPath1.lineTo(length, mPaddingTop+i*gridHeight);
					if (i == gridYnum) {
						canvas.drawPath(mPath1, mGridBigPaint);
					} else {
						canvas.drawPath(mPath1, mGridPaint);
					}
				}
			}else{
				mPath.moveTo(0, mPaddingTop+i*gridHeight);
				mPath.lineTo(length, mPaddingTop+i*gridHeight);
				if (i == gridYnum) {
					canvas.drawPath(mPath, mGridBigPaint);
				} else {
					canvas.drawPath(mPath, mGridPaint);
				}
			}
			
		}
				
		int count=0;
		// Vertical lines start at 2*X_len, and every third one is bold, landing on 4*X_len,
		// 7*X_len and so on, the same x positions where drawText centers its labels.
		for (float i=X_len*startGrid;i<length; i+=X_len) {
			Path mPath = new Path();
				mPath.moveTo(i, mPaddingTop);
				mPath.lineTo(i, mPaddingTop+gridYnum*gridHeight);
				count++;
				if(count%3==0)//分钟格子加深
					canvas.drawPath(mPath, mGridBigPaint);
				else
					canvas.drawPath(mPath, mGridPaint);
			
		}
	}
	
	/**
	 * 画滚动区域
	 */
	private void drawRect(Canvas canvas){
		float gridHeight=(MeasureSpec.getSize(getHeight())-mPaddingTop-mPaddingBottom)/gridYnum;
		// Shaded band covering grid rows 5 to 10 across the full wave width.
		canvas.drawRect(0, 5*gridHeight+mPaddingTop, mWidth+getWaveWidth(), 10*gridHeight+mPaddingTop, mRectPaint);
	}

	/**
	 * 画文字
	 */
	private void drawText(Canvas canvas){
		int j=1;
		// One label per three columns, which is 60 samples, numbered 1', 2' and so on, centered by
		// subtracting half the text width, with the baseline 10 px above the bottom inside the
		// bottom padding.
		for(float i=mBaseX+X_len*3;i<=length;i+=X_len*3){
			canvas.drawText(j+"'", i-(mTextPaint.measureText(j+"'")/2f), MeasureSpec.getSize(getHeight())-10, mTextPaint);
			j++;
		}
	}
	
	/**
	 * 画滚动图标
	 */
	private void drawBitmap(Canvas canvas){
		float gridHeight=(MeasureSpec.getSize(getHeight())-mPaddingTop-mPaddingBottom)/gridYnum;
		//先读取图片尺寸
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode fills only the size fields in opts, and the second decodes the pixels
		// at full scale; drawableH lifts each icon so its bottom edge sits on the bottom grid
		// line.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.getResources(), R.drawable.move_icon, opts);
		opts.inSampleSize = 1;    
		opts.inJustDecodeBounds = false;
		Bitmap bmp =  BitmapFactory.decodeResource(this.getResources(), R.drawable.move_icon, opts);
		int drawableW = opts.outWidth;
		int drawableH = opts.outHeight;
		for (int i =0 ; i < timeData.dataSize(); i++) {
			// Each time value is treated as a sample index and placed with the same x formula as
			// the wave points, so index 40 lands at 135 + 40*6.75 = 405.
			canvas.drawBitmap(bmp, mBaseX+timeData.getCurrentData(i)*data_len, mPaddingTop+gridYnum*(gridHeight)-(drawableH), null);
		}
	}
	
	/**
	 * 画数值
	 */
	private void drawValue(Canvas canvas){
		float gridHeight=(MeasureSpec.getSize(getHeight())-mPaddingTop-mPaddingBottom)/gridYnum;
		// Columns one X_len wide start at 3*X_len and repeat every six columns, and any column
		// that would run past the right edge is skipped in all three loops.
		for(float j=X_len*3;j<mWidth+getWaveWidth();j+=X_len*6){			
			if(j+X_len>mWidth+getWaveWidth()){
			}
			else{
				canvas.drawRect(j, mPaddingTop, j+X_len, mPaddingTop+gridYnum*gridHeight, mGridPaint2);
			}
		}
		
		for(float j=X_len*3;j<mWidth+getWaveWidth();j+=X_len*6){			
			if(j+X_len>mWidth+getWaveWidth()){
			}
			else{
				// Horizontal lines on every second row inside each column.
				for(int i=0;i<=16;i+=2){
					Path mPath = new Path();
					mPath.moveTo(j,mPaddingTop+i*gridHeight);
					mPath.lineTo(j+X_len, mPaddingTop+i*gridHeight);
					canvas.drawPath(mPath, mGridPaint);
				}
			}
		}
		
		for(float j=X_len*3;j<mWidth+getWaveWidth();j+=X_len*6){
			if(j+X_len>mWidth+getWaveWidth()){
			}
			else{
				// Labels run from 200 down to 60 in steps of 20, one per two rows, at y = 2i rows;
				// three-digit labels start a quarter column in and two-digit labels a third in, so
				// the shorter text sits nearer the middle.
				int  k=200;
				for(int i=1;i<=8;i++){
					
					if(k>=100){
						canvas.drawText(k+"", X_len/4f+j, (i*2-1)*gridHeight+gridHeight, mTextPaint);
					}else{
						canvas.drawText(k+"", X_len/3f+j, (i*2-1)*gridHeight+gridHeight, mTextPaint);
					}
					k-=20;
				}
			}
		}
		
	}
	
	/**
	 * 画波形
	 *@param canvas
	 */
	private void drawFrequency(Canvas canvas) {
		if (mFrequenceArray==null||mFrequenceArray.dataSize() == 0)
			return;

		float gridHeight=(MeasureSpec.getSize(getHeight())-mPaddingTop-mPaddingBottom)/gridYnum;
		pointFList.clear();
		for ( int x = 0; x < mFrequenceArray.dataSize(); x++) {				
			//判断 距离
			PointF mPointF=new PointF();
			mPointF.x = mBaseX + data_len * x;
			//判断 高度
			if(mFrequenceArray.getCurrentData(x)<50){
				mPointF.y=mPaddingTop + gridYnum*gridHeight-data_Y_len * (50 - MinValue + 10);
			}
			else{
				mPointF.y= mPaddingTop + gridYnum*gridHeight - data_Y_len * (mFrequenceArray.getCurrentData(x) - MinValue + 10);
			}
			pointFList.add(mPointF);
		}
		
		// A zero sample is not drawn, and the next non-zero sample starts a new subpath with
		// moveTo, so gaps show as breaks. The flag carries over from one chunk to the next.
		boolean  gap=false;//间隙判断
		int  size=pointFList.size();
		if(size>=2){
			int cut=0;//记录 while 循环次数
			int step=500;//每次循环的步长
			// Above 500 points the line is drawn as separate paths. Each chunk runs up to and
			// including index step*(cut+1), so neighbouring chunks share an endpoint and the line
			// stays joined. For 1200 points: 0-500, 500-1000, then the remainder 1000-1199.
			if(size>step){
				while(size>=step){
					Path mPath = new Path();//每次判断前 path置空
					mPath.moveTo(pointFList.get(cut*step).x, pointFList.get(cut*step).y);
					for (int i = step*cut; i <= step*(cut+1) && i < pointFList.size(); i++) {
						//获取波形数据中存在零值设置为间隙
						if(mFrequenceArray.getCurrentData(i)==0){
							gap=true;
						}
						else if(gap){
							mPath.moveTo(pointFList.get(i).x, pointFList.get(i).y);
							gap=false;
						}
						else{
							mPath.lineTo(pointFList.get(i).x, pointFList.get(i).y);
						}
					}
					canvas.drawPath(mPath, mPointPaint);
					cut++;
					size-=step;
				}
				if(size>0){
					Path mPath = new Path();//每次判断前 path置空
					mPath.moveTo(pointFList.get(cut*step).x, pointFList.get(cut*step).y);
					for (int i = step*cut; i < pointFList.size() ; i++) {
						//获取波形数据中存在零值设置为间隙
						if(mFrequenceArray.getCurrentData(i)==0){
							gap=true;
						}
						else if(gap){
							mPath.moveTo(pointFList.get(i).x, pointFList.get(i).y);
							gap=false;
						}
						else{
							mPath.lineTo(pointFList.get(i).x, pointFList.get(i).y);						
						}
					}
					canvas.drawPath(mPath, mPointPaint);
				}
			}
			else {
				Path mPath = new Path();//每次判断前 path置空
				// Point 0 always starts the path whatever its value, which is why the loop begins
				// at 1.
				mPath.moveTo(pointFList.get(0).x, pointFList.get(0).y);
				for (int i = 1; i < pointFList.size(); i++) {
					//获取波形数据中存在零值设置为间隙
					if(mFrequenceArray.getCurrentData(i)==0){
						gap=true;
					}
					else if(gap){
						mPath.moveTo(pointFList.get(i).x, pointFList.get(i).y);				
						gap=false;
					}
					else{
						mPath.lineTo(pointFList.get(i).x, pointFList.get(i).y);
					}
				}
				canvas.drawPath(mPath, mPointPaint);
			}
		}
	}

	/** 初始化 播放波形数据的view
	 * @param context
	 */
	public PlayWaveView(Context context) {
		super(context, null);
		this.context = context;
		initData();
	}

	public PlayWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initData();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawRect(canvas);
		drawGrid(canvas);
		drawText(canvas);
		drawBitmap(canvas);
		drawFrequency(canvas);
		// Fires after every draw, once pointFList has been refilled, so getcurrentY is usable
		// inside the callback.
		callBack.success();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(mFrequenceArray!=null){
			// Screen width plus wave width, e.g. 1080 + 6.75*(1201-1) = 9180.
			length = mWidth+Math.round(getWaveWidth());
			setMeasuredDimension(
					MeasureSpec.getSize(length),
					MeasureSpec.getSize(heightMeasureSpec));
		}
		else{
			setMeasuredDimension(
					MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec));
		}
	}
	
	/**
	 * 计算波长
	 *@return 波形宽度 data_len*(mFrequenceArray.dataSize()-1)
	 */
	public float getWaveWidth() {
		float  waveWidth=0;
		if(mFrequenceArray==null){
		}else {
			// n samples span n-1 gaps of data_len.
			waveWidth=data_len*(mFrequenceArray.dataSize()-1);
		}
		System.out.println("波长"+waveWidth);
		return waveWidth;
		
	}
	
	public void setData(WaveData mFrequenceArray, WaveData timeData, int  mMaxValue, int mMinValue, CallBack callBack) {
		this.mFrequenceArray = mFrequenceArray;
		this.timeData = timeData;
		this.MaxValue = mMaxValue;
		this.MinValue = mMinValue;
		setBackgroundColor(Color.parseColor("#ffffff"));
		invalidate();
		this.callBack = callBack;
	}
	
	/**
	 *	返回点的y值
	 * @param currentX 横坐标点
	 *@return	point's y
	 */
	public float getcurrentY(int currentX) {
		// The index is a sample index into the points from the last draw; ArrayList.get throws
		// IndexOutOfBoundsException past their count.
		return pointFList.get(currentX).y;
	}
	
	public int getBaseY() {
		return Math.abs((MeasureSpec.getSize(getHeight())-mPaddingBottom-mPaddingBottom)/gridYnum);
	}
	
}
