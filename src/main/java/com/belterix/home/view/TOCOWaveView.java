/*
 * Draws a scrolling trace of sampled values over a ruled grid of ten rows. setData supplies the
 * samples and the value drawn on the bottom line, onMeasure widens the view to the screen width
 * plus the trace length, and onDraw draws the grid and then the trace. onMeasure stores the width
 * in length and drawGrid reads it, so drawing depends on a measure pass after setData, which
 * setData requests. A zero sample breaks the trace, and grid rows longer than 4000 px and traces
 * longer than 500 points are drawn as several paths.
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

/**
 * 描述：宫缩波形
 */

public class TOCOWaveView extends View {
    /**
     * Ten rows of ten value units each, so the band covers 100 units above MinValue.
     */
    private int gridYnum = 10;
    private int gridXnum = 8;
    private int gridData=20;
    private float X_len;
    private float data_len;
    private float data_Y_len;
    private float mUnitWidth;
    /**
     * Raw pixels, not scaled by density; because they are ints, every row height below comes from
     * integer division.
     */
    private int mPaddingTop = 20;//上下留的空白区域的宽度
    private int mPaddingBottom = 30;//上下留的空白区域的宽度
    /**
     * The first sample sits one column in from the left edge.
     */
    private float mBaseX;
    private Paint mGridPaint = null;
    private Paint mGridBigPaint=null;
    private Paint mPointPaint = null;
    private Paint mRectPaint=null;
    private Paint mTextPaint=null;
    private Paint mGridPaint2=null;
    private Paint mWhitePaint=null;
    protected WaveData mFrequenceArray = null;//频率数组
    private int MaxValue;
    private int MinValue;
    private int mWidth;
    /**
     * Measured width from onMeasure. It stays 0 until a measure after setData, and drawGrid's
     * lines run from 0 to this value.
     */
    private int length;
    ArrayList<PointF> pointFList = new ArrayList<PointF>();
    private PathEffect effect;
    private CallBack callBack;
    /**
     * Field initializers run after the View superclass constructor, so getResources is usable
     * here.
     */
    private DisplayMetrics dm=getResources().getDisplayMetrics();
    private Context context;
    public TOCOWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        // initData reads context, so context is assigned first.
        initData();
    }
    public TOCOWaveView(Context context) {
        super(context, null);
        this.context=context;
        initData();
    }
    public float getData_len() {
        return data_len;
    }

    private void initGridPaint() {
        mGridPaint = new Paint();
        mGridPaint.setColor(Color.parseColor("#ffe7ea"));
        mGridPaint.setStrokeWidth(0.7f *dm.density);
        mGridPaint.setStyle(Paint.Style.STROKE);

        mGridBigPaint=new Paint();
        mGridBigPaint.setColor(Color.parseColor("#ffe7ea"));
        mGridBigPaint.setStrokeWidth(1.5f *dm.density);
        mGridBigPaint.setStyle(Paint.Style.STROKE);

        mGridPaint2 = new Paint();
        mGridPaint2.setColor(Color.parseColor("#ffffff"));
        mGridPaint2.setStrokeWidth(1f *dm.density);
        mGridPaint2.setStyle(Paint.Style.FILL);

        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.parseColor("#ffffff"));
        mWhitePaint.setStrokeWidth(1f *dm.density);
        mWhitePaint.setStyle(Paint.Style.STROKE);
    }

    private void initPointPaint() {
        mPointPaint = new Paint();
        mPointPaint.setColor(Color.parseColor("#b4b4b4"));
        mPointPaint.setStrokeWidth(1.5f *dm.density);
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
        mTextPaint.setColor(Color.parseColor("#99e0dfdd"));
        mTextPaint.setTextSize(14f *dm.density);
        mTextPaint.setAntiAlias(true);
    }

    /**
     * Derives the horizontal scale from the default display width. getHeight() is still 0 here, so
     * data_Y_len is only a placeholder until drawGrid sets it.
     */
    private void initData() {
        initGridPaint();
        initPointPaint();
        initRectPaint();
        initTextPaint();
        effect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        // 获取窗口管理
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWidth = wm.getDefaultDisplay().getWidth();//屏幕宽度
        // Integer division: 1080 / 8 = 135, then data_len = 6.75, so six columns hold 120 samples.
        X_len = mWidth / gridXnum;
        mBaseX = X_len;
        data_len = X_len/gridData;//记录数据点之间的距离
        data_Y_len =Math.abs((MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) / gridYnum / 10f);
    }

    // 绘制网格
    private void drawGrid(Canvas canvas) {
        // Truncated row height: a height of 330 gives (330 - 20 - 30) / 10 = 28, so data_Y_len
        // becomes 2.8.
        float y_len = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) / gridYnum;
        data_Y_len =y_len/10;
        for (int i = 0; i <= gridYnum; i++) {
            //在画图之前判断线的长度是否超过画布长度
            Path path = new Path();
            int leng=length;
            int cut=0;
            //大于画布长度时
            if(leng>4000){
                while (leng>4000){
                    Path path2 = new Path();
                    path2.moveTo(cut*4000, mPaddingTop + i * y_len);
                    path2.lineTo((cut+1)*4000, mPaddingTop + i * y_len);
                    // The bottom line, at the MinValue level, uses the thicker paint.
                    if(i==gridYnum){
                        canvas.drawPath(path2, mGridBigPaint);
                    }else {
                        canvas.drawPath(path2, mGridPaint);
                    }
                    cut++;
                    leng=leng-4000;
                }
                if (leng>0){
                    Path path2 = new Path();
                    path2.moveTo(cut*4000, mPaddingTop + i * y_len);
                    path2.lineTo(length, mPaddingTop + i * y_len);
                    if(i==gridYnum){
                        canvas.drawPath(path2, mGridBigPaint);
                    }else{
                        canvas.drawPath(path2, mGridPaint);
                    }
                }

            }//长度小于4000时
            else{
                path.moveTo(0, mPaddingTop + i * y_len);
                path.lineTo(length, mPaddingTop + i * y_len);
                if (i==gridYnum){
                    canvas.drawPath(path, mGridBigPaint);
                }else{
                    canvas.drawPath(path, mGridPaint);
                }
            }
        }
        // 纵线
        for (float i = 2*X_len; i < length; i += X_len) {
            Path path = new Path();
            path.moveTo(i, mPaddingTop);
            path.lineTo(i, mPaddingTop + gridYnum * y_len);
            canvas.drawPath(path, mGridPaint);
        }

    }
    private void drawRect(Canvas canvas) {
        // Spans from row 5 to row 9 below the top padding across the measured width.
        float cellHeight = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) /gridYnum ;
        float rectTop = mPaddingTop + cellHeight * 5 ;
        float rectBottom = mPaddingTop + cellHeight * 9  ;
        canvas.drawRect(0, rectTop, mWidth + getWaveWidth(), rectBottom, mRectPaint);

    }
    //time
    private void drawText(Canvas canvas) {
        int t=0;
        // Places a label every six columns (120 samples), starting at the first sample and moved
        // 20 px left of its mark.
        for (float i = mBaseX; i <= mWidth + getWaveWidth(); i += X_len *6) {
            canvas.drawText(t+ "'", i-20f, MeasureSpec.getSize(getHeight()) - 10, mTextPaint);
            t++;
        }

    }

    /**
     * Paints scale strips one column wide, starting three columns in and then every six columns,
     * each with a white fill, tick rows and labels. A strip that would run past the measured width
     * is dropped. The three loops share the same start, step and stop, so fills, ticks and labels
     * line up.
     */
    private void drawValue(Canvas canvas) {
        float y_len = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) / gridYnum;

        //绘制宫缩度数背景色
        for (float j = X_len*3; j < mWidth + getWaveWidth(); j += X_len *6) {
            //判断余数
            if(j+X_len> mWidth + getWaveWidth()){
                break;
            }
            canvas.drawRect(j,mPaddingTop,j+X_len,mPaddingTop+gridYnum*y_len,mGridPaint2);

        }
        //画刻度横线
        for (float j = X_len*3; j < mWidth + getWaveWidth(); j += X_len *6) {
            //判断是否划完一格
            if(j+X_len> mWidth + getWaveWidth()){
                break;
            }
            for (int i = 0 ; i<=10;i++){
                Path path = new Path();
                Path path2 = new Path();
                //首尾两行中间段画白线
                if(i==0||i==10){
                    path2.moveTo(j+X_len/5,mPaddingTop+i*y_len);
                    path2.lineTo(j+X_len/5*4,mPaddingTop+i*y_len);
                    canvas.drawPath(path2, mWhitePaint);
                }
                //偶数行只画两端短线，奇数行画整条线
                if (i%2==0){
                    path.moveTo(j,mPaddingTop+i*y_len);
                    path.lineTo(j+X_len/5,mPaddingTop+i*y_len);
                    path.moveTo(j+X_len/5*4,mPaddingTop+i*y_len);
                    path.lineTo(j+X_len,mPaddingTop+i*y_len);
                } else{
                    path.moveTo(j,mPaddingTop+i*y_len);
                    path.lineTo(j+X_len,mPaddingTop+i*y_len);
                }
                canvas.drawPath(path,mGridPaint);
            }
        }
        //绘制度数
        for (float j = X_len*3; j < mWidth + getWaveWidth(); j += X_len *6) {
            if(j+X_len> mWidth + getWaveWidth()){
                break;
            }
            int va=100;
            // i runs 1, 3, ..., 11, giving six labels from 100 down to 0 in steps of 20, one per
            // even row. Each baseline sits at that row's line plus mPaddingTop / 2, which is 10 px
            // with a padding of 20.
            for (int i=1;i<=11;i+=2){
                // The left offset depends on the digit count (a quarter, a third or 0.4 of the
                // column), so shorter numbers start further right.
                if(va>=100){
                    canvas.drawText(va+"",j+X_len/4,(i-1)*y_len+mPaddingTop*3/2, mTextPaint);
                }else if(va==0){
                    canvas.drawText(va+"",j+X_len/2.5f,(i-1)*y_len+mPaddingTop*3/2, mTextPaint);
                } else {
                    canvas.drawText(va+"",j+X_len/3,(i-1)*y_len+mPaddingTop*3/2, mTextPaint);
                }
                va-=20;
            }
        }
    }

    // 画出频率数据
    private void drawFrequency(Canvas canvas) {
        if (mFrequenceArray != null && mFrequenceArray.dataSize() != 0) {
            pointFList.clear();
            float y_len = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) / gridYnum;
            float dataY_len = Math.abs(y_len / 10f);
            for (int i = 0; i < mFrequenceArray.dataSize(); i++) {
                PointF pointf = new PointF();
                pointf.x = mBaseX + data_len * (i);
                // The bottom line is MinValue, and each unit is a tenth of a row up: with y_len
                // 28, MinValue 0 and a sample of 50, y = 20 + 280 - 50 * 2.8 = 160.
                pointf.y = mPaddingTop+y_len * gridYnum - (mFrequenceArray.getCurrentData(i)-MinValue) * dataY_len;
                pointFList.add(pointf);
            }
            int size = pointFList.size();
            if (size >= 2) {
                //遇到0值时断开折线
                boolean gap=false;
                int cut=0;//架设一个循环因子

                //在画图之前判断线的长度是否超过画布长度,大于500时候
                if(size>500){
                    while (size>=500){
                        Path path2 = new Path();
                        //起始点
                        float start_x_1 = pointFList.get(cut*500).x;
                        float start_y_1 = pointFList.get(cut*500).y;
                        path2.moveTo(start_x_1, start_y_1);
                        //循环画线
                        for (int i=500*cut;i<=(cut+1)*500 && i<pointFList.size();i++){
                            // A zero sample adds nothing and sets gap; the next non-zero sample
                            // then starts a new subpath with moveTo instead of joining the
                            // previous point.
                            if (mFrequenceArray.getCurrentData(i)==0){
                                gap=true;
                            }else if (gap){
                                //画到这一点
                                float x_1 = pointFList.get(i).x;
                                float y_1 = pointFList.get(i).y;
                                path2.moveTo(x_1, y_1);
                                gap=false;
                            }else {
                                //画到这一点
                                float x_1 = pointFList.get(i).x;
                                float y_1 = pointFList.get(i).y;
                                path2.lineTo(x_1, y_1);
                            }

                        }
                        canvas.drawPath(path2, mPointPaint);
                        cut++;
                        size=size-500;
                    }

                    // Handles the points left after the full pieces; with exactly 1000 points size
                    // drops to 0 and this step is skipped.
                    if(size>0){
                        Path path2 = new Path();
                        float start_x_1 = pointFList.get(cut*500).x;
                        float start_y_1 = pointFList.get(cut*500).y;
                        path2.moveTo(start_x_1, start_y_1);

                        for (int i=500*cut;i<pointFList.size();i++){
                            if (mFrequenceArray.getCurrentData(i)==0){
                                gap=true;
                            }else if (gap){
                                //画到这一点
                                float x_1 = pointFList.get(i).x;
                                float y_1 = pointFList.get(i).y;
                                path2.moveTo( x_1, y_1);
                                gap=false;
                            }else {
                                //画到这一点
                                float x_1 = pointFList.get(i).x;
                                float y_1 = pointFList.get(i).y;
                                path2.lineTo( x_1, y_1);
                            }

                        }
                        canvas.drawPath(path2, mPointPaint);
                    }
                }
                //长度小于500时
                else {
                    // 500 points or fewer form one path. The first point is always the start, even
                    // when its sample is 0, and the loop then begins at index 1.
                    Path path2 = new Path();
                    //起始点
                    float start_x_1 = pointFList.get(0).x;
                    float start_y_1 = pointFList.get(0).y;
                    path2.moveTo(start_x_1, start_y_1);
                    //循环画线
                    for (int i=1;i<pointFList.size();i++){
                        if (mFrequenceArray.getCurrentData(i)==0){
                            gap=true;
                        }else if (gap){
                            //画到这一点
                            float x_1 = pointFList.get(i).x;
                            float y_1 = pointFList.get(i).y;
                            path2.moveTo(x_1, y_1);
                            gap=false;
                        }else {
                            //画到这一点
                            float x_1 = pointFList.get(i).x;
                            float y_1 = pointFList.get(i).y;
                            path2.lineTo(x_1, y_1);
                        }

                    }
                    canvas.drawPath(path2, mPointPaint);
                }
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        drawFrequency(canvas);
        // callBack is set through setData; a draw before it has no one to tell.
        if (callBack != null) {
            callBack.success();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mFrequenceArray != null) {
            // length is also the extent of the grid lines in drawGrid. The width ignores the
            // parent's spec mode; setData requests a new measure pass for a new length.
            length=mWidth + Math.round(getWaveWidth());
            setMeasuredDimension(MeasureSpec.getSize(length), MeasureSpec.getSize(heightMeasureSpec));
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    // 波形长度
    public float getWaveWidth() {
        if (mFrequenceArray == null) {
            return 0;
        } else {
            // The span is data_len times the sample count: 400 samples at 6.75 px give 2700, and a
            // width of 1080 + 2700 = 3780, which drawGrid draws as unsplit rows. An empty array
            // gives 0.
            return data_len * mFrequenceArray.dataSize();
        }
    }

    public void setData(WaveData array, int Max, int Min, CallBack callBack) {
        this.mFrequenceArray = array;
        this.MaxValue = Max;
        this.MinValue = Min;
        // invalidate only schedules the draw, so storing callBack after it still comes before
        // onDraw when called on the UI thread. The new data changes the width, so the view is
        // measured again.
        setBackgroundColor(Color.parseColor("#ffffff"));
        requestLayout();
        invalidate();
        this.callBack=callBack;
    }
    public  interface CallBack {
         void success();
    }

    public float getcurrentY(int x){
        // x is a sample index into the points from the last drawFrequency; before a draw with data
        // the list is empty and get throws IndexOutOfBoundsException.
        return pointFList.get(x).y;
    }
    public int getBaseY(){
        // Returns the row height as drawGrid computes it, for example 28 for a height of 330.
        return Math.abs((MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) / gridYnum);
    }
}
