/*
 * Draws freehand strokes from touch input. Each finished stroke is painted into an off-screen
 * bitmap, and the stroke in progress stays a path drawn over it in onDraw, so past strokes are
 * never redrawn. The buffer is created in onSizeChanged, so committing a stroke or clearView needs
 * a completed layout first.
 */
package com.samsung.connectime.app.screenShare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.connectime.R;

public class WhiteboardView extends View {
    private static final String TAG = WhiteboardView.class.getSimpleName();

    /**
     * Holds a color resource id, resolved against the theme whenever it is applied to the paint.
     */
    private int mColor = R.color.black;
    private int mStrokeWidth = 20;
    private Bitmap mBufferBitmap;
    private Canvas mBufferCanvas;
    private Paint mPaint;

    private Context mContext;
    private Path mPath;
    private float mLastX;
    private float mLastY;


    public WhiteboardView(Context context) {
        this(context, null);
    }

    public WhiteboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhiteboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        // set painter
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(getResources().getColor(mColor, mContext.getTheme()));
        mPaint.setAlpha(0xff);

        mPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i(TAG, "onSizeChanged: ");
        // Allocates the buffer on first layout. When the view outgrows the buffer in either
        // direction, strokes are copied at the origin to a bitmap that holds both. A shrink keeps
        // the existing bitmap.
        if (oldw == 0) {
            mBufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mBufferCanvas = new Canvas(mBufferBitmap);
        } else if (w > mBufferBitmap.getWidth() || h > mBufferBitmap.getHeight()) {
            Bitmap oldBufferBitmap = mBufferBitmap;
            mBufferBitmap = Bitmap.createBitmap(Math.max(w, oldBufferBitmap.getWidth()),
                    Math.max(h, oldBufferBitmap.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas newBufferCanvas = new Canvas(mBufferBitmap);
            newBufferCanvas.drawBitmap(oldBufferBitmap, 0, 0, null);
            mBufferCanvas = new Canvas(mBufferBitmap);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i(TAG, "onDraw: ");
        // The buffer is drawn first so the live path appears on top of committed strokes.
        if (mBufferBitmap != null)
            canvas.drawBitmap(mBufferBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the stroke with the previous touch point as control and the midpoint as
                // end: last (0,0) and new (10,20) extend the path to (5,10).
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                mLastX = x;
                mLastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The path is drawn with the current paint, so a later color or width change never
                // alters committed strokes; resetting afterwards starts the next stroke empty.
                mBufferCanvas.drawPath(mPath, mPaint);
                mPath.reset();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped, not committed with the next stroke.
                mPath.reset();
                invalidate();
                break;
        }
        // Returns true for every action so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Takes a color resource id, not an ARGB value.
     */
    public void setColor(int color) {
        this.mColor = color;
        mPaint.setColor(getResources().getColor(mColor, mContext.getTheme()));
    }

    public void setStrokeWidth(int width) {
        this.mStrokeWidth = width;
        mPaint.setStrokeWidth(mStrokeWidth);
    }

    public void clearView() {
        Log.i(TAG, "clearView: ");
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR mode resets every buffer pixel to transparent; a stroke still in progress survives
        // in mPath.
        mBufferCanvas.drawPaint(clearPaint);
        invalidate();
    }
}
