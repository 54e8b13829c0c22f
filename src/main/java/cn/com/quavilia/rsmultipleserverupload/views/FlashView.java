/*
 * Splash view that shows a logo from its styled attribute over its background colour, then sweeps
 * a vertical band of that same colour from left to right and tells a listener when the sweep ends.
 * onSizeChanged records the size, fits the logo rectangle and starts the worker thread. run
 * rebuilds the shared mPath for each step and posts redraws, while onDraw paints the background,
 * the logo and the band. mPath is locked on itself because the worker and the UI thread both use
 * it.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.com.quavilia.rsmultipleserverupload.R;

public class FlashView extends View implements Runnable {
    private Bitmap mLogo = null;
    private int VIEW_W = 0;
    private int VIEW_H = 0;
    private int LOGO_W = 0;
    private int LOGO_H = 0;
    private final float DOUBLE_DIATANCE_PERCENT = 0.4f;
    //画笔
    private Paint mPaint = null;
    private Rect destRect = null;
    private Rect bitmRect = null;
    private Thread shineThread = null;
    /**
     * Stays 0 (transparent) unless the background is a plain ColorDrawable.
     */
    private int SHINE_COLOR = 0;
    private Path mPath = null;
    private float BITMAP_SCALE = 0;
    private boolean isAnimationEnd = false;

    private OnAnimationListener onAnimationListener = null;

    public FlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlashView);//R.styleable.FlashView是自定义属性集合
        //取背景色作为闪烁的颜色
        Drawable backgroundDrawable = this.getBackground();
        if (backgroundDrawable instanceof ColorDrawable) {
            SHINE_COLOR = ((ColorDrawable) backgroundDrawable).getColor();
        }
        try {
            // Attribute index 0 must be a bitmap drawable. Any other drawable, or none, throws
            // here and leaves mLogo null, and then onDraw draws nothing.
            mLogo = ((BitmapDrawable) typedArray.getDrawable(0)).getBitmap();
            LOGO_W = mLogo.getWidth();
            LOGO_H = mLogo.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        typedArray.recycle();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        VIEW_W = this.getWidth();
        VIEW_H = this.getHeight();
        //获得图片显示的目的区域
        BITMAP_SCALE = (VIEW_W * 3.0f) / (LOGO_W * 5);
        destRect = new Rect(VIEW_W / 5, VIEW_H / 3, 4 * VIEW_W / 5, VIEW_H / 3 + (int) (LOGO_H * BITMAP_SCALE));
        bitmRect = new Rect(0, 0, LOGO_W, LOGO_H);
        // Only the first size change starts the animation; later resizes just recompute the
        // rectangles.
        if (shineThread == null) {
            shineThread = new Thread(this);
            shineThread.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (VIEW_W != 0 && VIEW_H != 0 && mLogo != null) {
            //绘制背景色，以便得到闪烁的效果
            canvas.drawColor(SHINE_COLOR);
            //图片居中显示
            if (VIEW_W - LOGO_W > VIEW_W * DOUBLE_DIATANCE_PERCENT) {
                canvas.drawBitmap(mLogo, (VIEW_W - LOGO_W) / 2, VIEW_H / 3, mPaint);
            } else {
                canvas.drawBitmap(mLogo, bitmRect, destRect, mPaint);
            }
            // The band is filled with the background colour, so it hides the logo where it passes.
            // It stays empty until the worker first builds it.
            synchronized (mPath) {
                canvas.drawPath(mPath, mPaint);
            }
            // The first draw after the flag is set calls onEnd once.
            if (isAnimationEnd) {
                isAnimationEnd = false;
                if (onAnimationListener != null) {
                    Log.i("FlashView", "在调用动画结束接口onEnd");
                    onAnimationListener.onEnd();
                }
            }
        }
    }

    @Override
    public void run() {
        //睡眠500ms，便于动画绘制的视觉效果
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            Log.e("错误", "线程池睡眠时产生异常");
            ex.printStackTrace();
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(SHINE_COLOR);
        //动画的播放
        float move = VIEW_W / 80;
        for (float i = 0; i <= VIEW_W; i += move) {
            synchronized (mPath) {
                mPath.reset();
                mPath.moveTo(i, VIEW_H);
                mPath.rLineTo(move * 5, 0);
                mPath.rLineTo(0, -VIEW_H);
                mPath.rLineTo(-move * 5, 0);
                mPath.close();
            }
            // postInvalidate instead of invalidate because this runs off the UI thread.
            this.postInvalidate();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        //睡眠500ms，便于动画绘制的视觉效果
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            Log.e("错误", "线程池睡眠时产生异常");
            ex.printStackTrace();
        }
        // onDraw sees the flag on the redraw posted next and calls the listener from the UI
        // thread.
        isAnimationEnd = true;
        this.postInvalidate();
    }

    public interface OnAnimationListener {
        void onEnd();
    }

    /**
     * Only one listener is kept; setting a new one replaces the old.
     */
    public void setOnAnimationListener(OnAnimationListener onAnimationListener) {
        this.onAnimationListener = onAnimationListener;
    }
}
