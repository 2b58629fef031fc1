/*
 * Draws one vertical green line through the horizontal centre of the screen, with a small filled
 * dot at each end. The line starts at the top padding and runs down a whole number of grid rows.
 * The screen width is read once at construction, so the line's x position follows the display
 * rather than the view's own width. Padding and row count come from the four-argument constructor;
 * the attribute constructor leaves them at zero.
 */
package com.belterix.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

public class LineView extends View {
    private int mWidth;
    private float mBaseX;
    private Context context;
    private Paint mMidPaint = null;
    private Paint mCirclePaint = null;

    private int mPaddingTop;
    private int mPaddingBottom;
    private int gridYnum;

    public LineView(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.context=context;
        initData();
    }

    public LineView(Context context,int paddingTop,int paddingBottom,int gridYnum) {
        super(context, null);
        this.context=context;
        this.mPaddingTop=paddingTop;
        this.mPaddingBottom=paddingBottom;
        this.gridYnum=gridYnum;
        initData();
    }

    private void initMidPaint() {
        mMidPaint = new Paint();
        mMidPaint.setColor(Color.parseColor("#659d3c"));
        mMidPaint.setStrokeWidth(4);
        mMidPaint.setStyle(Paint.Style.STROKE);
    }
    private void initCirclePaint(){
        mCirclePaint=new Paint();
        mCirclePaint.setColor(Color.parseColor("#659d3c"));
        mCirclePaint.setStrokeWidth(2);
        mCirclePaint.setStyle(Paint.Style.FILL);
    }

    private void initData() {
        initMidPaint();
        initCirclePaint();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Display width in pixels. Half of it becomes the fixed x coordinate of the line.
        mWidth=wm.getDefaultDisplay().getWidth();
        mBaseX=(float)mWidth/2;

    }

    private void drawMidLine(Canvas canvas) {
        int height=MeasureSpec.getSize(getHeight());
        // The division is done on ints before the cast. With height 500, top 20, bottom 30 and 4
        // rows, 450/4 gives 112, so the line ends at 20 + 4*112 = 468.
        float rowHeight=(height-mPaddingTop-mPaddingBottom)/gridYnum;
        Path path = new Path();
        path.moveTo(mBaseX, mPaddingTop);
        path.lineTo(mBaseX, mPaddingTop+gridYnum*rowHeight);
        canvas.drawPath(path, mMidPaint);
        // Dots of radius 5 mark both end points of the line.
        canvas.drawCircle(mBaseX,mPaddingTop,5,mCirclePaint);
        canvas.drawCircle(mBaseX,mPaddingTop+gridYnum*rowHeight,5,mCirclePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMidLine(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes whatever the measure mode, so the view fills the space its
        // parent proposes.
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }
}
