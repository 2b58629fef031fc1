/*
 * Draws a horizontally scrolling trace of sampled values. setData supplies the samples, a second
 * array of marker positions, the value drawn at the top line and a callback, and each sample
 * becomes a point one data_len step to the right of the previous one. onMeasure makes the view one
 * screen width plus the span of the samples wide, and the trace begins one screen width in. onDraw
 * paints, in order, a bottom strip, dashed band borders, time labels, marker icons and the
 * polyline, then calls the callback on every frame. setData must run before the first draw,
 * because onDraw reads both the callback and the marker array.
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

/**
 * 描述：播放波形
 */

public class PlayWaveView2 extends View {
    /**
     * Number of rows the band between the paddings is split into; every vertical scale in this
     * view divides by it.
     */
    private int gridYnum = 4;
    private int gridXnum = 8;
    private int gridData=20;
    private float X_len;
    /**
     * Horizontal distance between samples, a twentieth of a column; with X_len 135 this is 6.75
     * px.
     */
    private float data_len;
    /**
     * Pixels per unit of sample value, a tenth of a row height; drawGrid recomputes it on every
     * draw.
     */
    private float data_Y_len;
    private float mUnitWidth;
    private int mPaddingTop;//上下留的空白区域的宽度
    private int mPaddingBottom;//上下留的空白区域的宽度
    /**
     * x of the first sample is the screen width, so the first screen width of the view carries no
     * trace.
     */
    private float mBaseX;
    private Paint mGridPaint = null;
    private Paint mPointPaint = null;
    private Paint mRectPaint=null;
    private Paint mRectPaint2=null;
    private Paint mRectPaint3=null;
    private Paint mRectPaint4=null;
    private Paint mTextPaint=null;
    private Paint mGridPaint2=null;
    private Paint mGridPaint3=null;
    protected WaveData mFrequenceArray = null;//频率数组
    private int MaxValue;
    private int MinValue;
    private int mWidth;
    /**
     * Screen points from the latest drawFrequency; getcurrentY reads them, so the list is empty
     * until a draw with data has happened.
     */
    ArrayList<PointF> pointFList = new ArrayList<PointF>();
    private PathEffect effect;
    private CallBack callBack;
    private Context context;
    private WaveData timeData=null;
    private boolean isconnect=false;
    /**
     * Field initializers run after the View superclass constructor, so getResources works here,
     * and the constructors can size the paddings from density.
     */
    private DisplayMetrics dm=getResources().getDisplayMetrics();
    public PlayWaveView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        // The paddings must be set before initData, which subtracts them when deriving data_Y_len.
        mPaddingTop = (int) (40 *  dm.density);
        mPaddingBottom = (int) (70 *  dm.density);
        initData();
    }
    public PlayWaveView2(Context context) {
        super(context, null);
        this.context=context;
        mPaddingTop = (int) (40 *  dm.density);
        mPaddingBottom = (int) (70 *  dm.density);
        initData();
    }
    public float getData_len() {
        return data_len;
    }

    private void initGridPaint() {
        mGridPaint = new Paint();
        mGridPaint.setColor(Color.parseColor("#303041"));
        mGridPaint.setStrokeWidth(0.7f *dm.density);
        mGridPaint.setStyle(Paint.Style.STROKE);

        mGridPaint2 = new Paint();
        mGridPaint2.setColor(Color.parseColor("#ffffff"));
        mGridPaint2.setStrokeWidth(1f *dm.density);
        mGridPaint2.setStyle(Paint.Style.FILL);

        mGridPaint3 = new Paint();
        mGridPaint3.setColor(Color.parseColor("#00ffff"));
        mGridPaint3.setStrokeWidth(1f *dm.density);
        mGridPaint3.setStyle(Paint.Style.FILL);
    }

    private void initPointPaint() {
        mPointPaint = new Paint();
        mPointPaint.setColor(Color.parseColor("#ffffff"));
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
    private void initRectPaint2() {
        mRectPaint2 = new Paint();
        mRectPaint2.setColor(Color.parseColor("#39394b"));
        mRectPaint2.setStyle(Paint.Style.FILL);
        mRectPaint2.setAntiAlias(true);

        mRectPaint3 = new Paint();
        mRectPaint3.setColor(Color.parseColor("#f6f6f6"));
        mRectPaint3.setStyle(Paint.Style.FILL);
        mRectPaint3.setAntiAlias(true);

        mRectPaint4 = new Paint();
        mRectPaint4.setColor(Color.parseColor("#e5466e"));
        mRectPaint4.setStyle(Paint.Style.FILL);
        mRectPaint4.setAntiAlias(true);
    }

    private void initTextPaint() {
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.parseColor("#5f5f71"));
        mTextPaint.setTextSize(14f * dm.density);
        mTextPaint.setAntiAlias(true);
    }
    /**
     * Builds every paint and derives the horizontal scale from the default display width, not from
     * the view's own width. This runs in the constructor, where getHeight() is still 0, so
     * data_Y_len here depends only on the paddings; drawGrid replaces it before any trace is
     * drawn.
     */
    private void initData() {

        initGridPaint();
        initPointPaint();
        initRectPaint();
        initTextPaint();
        initRectPaint2();
        effect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        // 获取窗口管理
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Reads the stored context, which is why both constructors assign context before calling
        // initData. X_len then uses integer division: 1080 / 8 = 135.
        mWidth = wm.getDefaultDisplay().getWidth();//屏幕宽度
        X_len = mWidth / gridXnum;
        mBaseX = mWidth;
        data_len = X_len/gridData;//记录数据点之间的距离
        data_Y_len =Math.abs((MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) / gridYnum / 10f);
    }

    // 绘制网格
    private void drawGrid(Canvas canvas) {
        // The row height is divided as ints and truncated: a height of 600 at density 2 gives (600
        // - 80 - 140) / 4 = 95.
        float y_len = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) / gridYnum;
        // drawFrequency uses this value, so onDraw has to call drawGrid first; a row of 95 gives
        // 9.5 px per value unit.
        data_Y_len =y_len/10f;
        for (int i = 0; i <= gridYnum; i++) {
            // Of the gridYnum + 1 line positions, only the top and bottom are drawn, dashed,
            // across the full measured width.
            if (i==0||i==gridYnum){
                Path path = new Path();
                path.moveTo(0, mPaddingTop + i * y_len);
                path.lineTo(mWidth + getWaveWidth(), mPaddingTop + i * y_len);
                mGridPaint.setPathEffect(effect);
                canvas.drawPath(path, mGridPaint);
            }
        }

    }
    private void drawRect(Canvas canvas) {
        // Spans from row 5 to row 9 counted down from the top padding, which with four rows lies
        // below the band.
        float cellHeight = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) /gridYnum ;
        float rectTop = mPaddingTop + cellHeight * 5 ;
        float rectBottom = mPaddingTop + cellHeight * 9  ;
        canvas.drawRect(0, rectTop, mWidth + getWaveWidth(), rectBottom, mRectPaint);

    }
    private void drawRect2(Canvas canvas) {
        // Fills everything above the 25 dp bottom strip across the measured width.
        canvas.drawRect(0, 0, MeasureSpec.getSize(mWidth + Math.round(getWaveWidth())), MeasureSpec.getSize(getHeight())-25f*dm.density, mRectPaint2);
    }
    private void drawRect3(Canvas canvas) {
        // Bottom strip 25 dp high; drawText writes its labels near its bottom edge, 10 px up.
        canvas.drawRect(0, MeasureSpec.getSize(getHeight())-25f*dm.density, MeasureSpec.getSize(mWidth + Math.round(getWaveWidth())), MeasureSpec.getSize(getHeight()), mRectPaint3);
    }
    //time
    private void drawText(Canvas canvas) {
        int t=0;
        // Places one label every three columns, that is every 60 samples, counting 0', 1', ...
        // from the first sample at mBaseX to the right edge.
        for (float i = mBaseX; i <= mWidth + getWaveWidth(); i += X_len *3) {
            canvas.drawText(t+ "'", i, MeasureSpec.getSize(getHeight()) - 10, mTextPaint);
            t++;
        }

    }

    private void drawBitmap(Canvas canvas) {
        // gridStep is truncated like the row height, so the icon top ends up 20 px above the
        // bottom edge, moved up by the truncation remainder.
        float gridStep = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) / gridYnum;
        Bitmap mMarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.move_icom);
        for (int i = 0; i < timeData.dataSize(); i++) {
            // Each marker value is read as a sample index: marker 40 is drawn at mBaseX + 40 *
            // data_len, under the 41st point of the trace.
            canvas.drawBitmap(mMarkBitmap, mBaseX + data_len * (timeData.getCurrentData(i)),
                    mPaddingTop+gridYnum * gridStep+mPaddingBottom-20f, null);
        }
    }

    // 画出频率数据
    private void drawFrequency(Canvas canvas) {
        // While the array is absent or empty nothing is drawn, and pointFList keeps its previous
        // points.
        if (mFrequenceArray != null && mFrequenceArray.dataSize() != 0) {
            float y_len = (MeasureSpec.getSize(getHeight()) - mPaddingTop - mPaddingBottom) / gridYnum;
            pointFList.clear();
            for (int i = 0; i < mFrequenceArray.dataSize(); i++) {
                PointF pointf = new PointF();
                pointf.x = mBaseX + data_len * (i);
                if(mFrequenceArray.getCurrentData(i) <120){ //低于120的值统一画在110的位置
                    pointf.y = mPaddingTop+(MaxValue-110) * data_Y_len;

                }else{
                    // A value v sits (MaxValue - v) tenths of a row below the top padding: with
                    // MaxValue 150, v 130 and data_Y_len 9.5, y = 80 + 20 * 9.5 = 270.
                    pointf.y = mPaddingTop+(MaxValue-mFrequenceArray.getCurrentData(i)) * data_Y_len;
                }
                pointFList.add(pointf);
            }
            // Consecutive points are joined by separate segments, so n points give n - 1 strokes
            // and a single point draws nothing.
            if (pointFList.size() >= 2) {
                for (int i = 0; i < pointFList.size() - 1; ++i) {
                    float x_1 = pointFList.get(i).x;
                    float x_2 = pointFList.get(i +1).x;
                    float y_1 = pointFList.get(i).y;
                    float y_2 = pointFList.get(i + 1).y;
                    canvas.drawLine(x_1, y_1, x_2, y_2, mPointPaint);
                }
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRect3(canvas);
        drawGrid(canvas);
        drawText(canvas);
        drawBitmap(canvas);
        drawFrequency(canvas);
        // Fires on every frame, not only the first, and depends on setData having supplied the
        // callback.
        callBack.success();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With data set, the width is the screen width plus the rounded trace span, and the
        // parent's mode is ignored: 400 samples give 1080 + round(6.75 * 399) = 3773.
        if (mFrequenceArray != null) {
            setMeasuredDimension(MeasureSpec.getSize(mWidth + Math.round(getWaveWidth())), MeasureSpec.getSize(heightMeasureSpec));
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }
    public float getWaveWidth() {
        if (mFrequenceArray == null || mFrequenceArray.dataSize() == 0) {
            return 0;
        } else {
            // Measures from the first point to the last, so n samples cover n - 1 gaps and the
            // last point lands on the right edge of the measured width.
            return data_len * (mFrequenceArray.dataSize()-1 );
        }
    }

    /**
     * Only stores the references; no measure or draw is requested here, so the caller has to
     * trigger those before the width or trace changes.
     */
    public void setData(WaveData array,WaveData mammTimeData, int Max,int Min, CallBack callBack) {
        this.mFrequenceArray = array;
        this.timeData=mammTimeData;
        this.MaxValue=Max;
        this.MinValue=Min;
        this.callBack=callBack;
    }
    /**
     * Overloads View.setBackgroundColor(int) with a boolean state; the inner call picks the int
     * version, and invalidate repaints borders and labels in the new colors.
     */
    public void setBackgroundColor(boolean isconnect){
        if(!isconnect){
            mGridPaint.setColor(Color.parseColor("#303041"));
            this.setBackgroundColor(Color.parseColor("#39394b"));
            mTextPaint.setColor(Color.parseColor("#39394b"));
        }
        else {
            mGridPaint.setColor(Color.parseColor("#d22c56"));
            this.setBackgroundColor(Color.parseColor("#e5466e"));
            mTextPaint.setColor(Color.parseColor("#e5466e"));

        }

        invalidate();
    }
    public interface CallBack {
        void success();
    }
    //获取相应x轴上的Y值
    public float getcurrentY(int x){
        // x is a sample index into the points from the last drawFrequency; before a draw with data
        // the list is empty and get throws IndexOutOfBoundsException.
        return pointFList.get(x).y;
    }
    public int getBaseY(){
        return Math.abs((MeasureSpec.getSize(getHeight()) - mPaddingBottom - mPaddingBottom) / gridYnum);

    }
}
