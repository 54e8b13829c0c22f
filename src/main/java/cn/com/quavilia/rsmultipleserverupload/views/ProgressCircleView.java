/*
 * Draws a looping spinner: a single arc whose start angle and sweep both grow from 0 to 360
 * degrees each second while its opacity rises from 0 to 255. The animator is created on the first
 * layout, because the arc's bounds need the view size. It is restarted on attach if not started,
 * and cancelled on detach.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.com.quavilia.rsmultipleserverupload.R;

public class ProgressCircleView extends View {
    //绘制动画
    private ValueAnimator valueAnimator = null;
    private int value = 0;
    private int alpha = 0;
    private RectF rectF = null;
    private Paint paint = new Paint();
    private int lineColor = Color.BLACK;

    public ProgressCircleView(Context context) {
        super(context);
    }

    public ProgressCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ProgressCircleView);
        lineColor = array.getColor(0, lineColor);
        array.recycle();
    }

    public ProgressCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ProgressCircleView);
        lineColor = array.getColor(0, lineColor);
        array.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(valueAnimator == null) {
            // Subtracting 10, the stroke width, keeps the stroke inside the view. For example,
            // 100x60 gives size 50 and rectF (25,5,75,55).
            int size = Math.min(getWidth(), getHeight()) - 10;
            rectF = new RectF(getWidth() / 2.0f - size / 2.0f, getHeight() / 2.0f - size / 2.0f,
                    getWidth() / 2.0f + size / 2.0f, getHeight() / 2.0f + size / 2.0f);
            // The keyframes end at 362 and are clamped to 360 in the listener.
            valueAnimator = ValueAnimator.ofInt(0, 91, 181, 272, 362);
            valueAnimator.setDuration(1000L);
            valueAnimator.setRepeatCount(-1);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    value = (int)animation.getAnimatedValue();
                    if(value>360) value = 360;
                    // Opacity tracks the angle, e.g. value 180 gives alpha 127.
                    alpha = (int) (value * 255.0f / 360.0f);
                    postInvalidate();
                }
            });

            valueAnimator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After cancel() isStarted() is false, so a view that comes back to a window spins again.
        if(valueAnimator != null && !valueAnimator.isStarted()) {
            valueAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(valueAnimator != null) {
            valueAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(10);
        // Start angle and sweep are both value, e.g. at 90 the arc covers 90° to 180°; at 0
        // nothing is drawn.
        canvas.drawArc(rectF, value, value, false, paint);
    }
}
