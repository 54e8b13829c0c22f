/*
 * Image view that switches between a fail bitmap and a shine bitmap and pulses its alpha while
 * shining. setImage must be called first to decode both bitmaps. fail, shine and success then pick
 * the bitmap and pause or run the one shared alpha animator.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FunImageView extends AppCompatImageView {

    private ValueAnimator valueAnimator = new ValueAnimator();
    private ViewStatus status = ViewStatus.FAIL;
    private Bitmap fb = null;
    private Bitmap sb = null;

    enum ViewStatus {
        FAIL,
        SHINE,
        SUCCESS
    }

    public FunImageView(Context context) {
        super(context);
        initAnimator();
    }

    public FunImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    public FunImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }

    private void initAnimator() {
        //透明度在1到0.3之间变化，形成闪烁效果
        valueAnimator.setFloatValues(1f, 0.3f, 1f);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setAlpha((Float) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Only decodes the bitmaps; the shown image changes when fail, shine or success is next
     * called.
     */
    public void setImage(int failResourceId,int shineResourceId) {
        fb = BitmapFactory.decodeResource(this.getResources(), failResourceId);
        sb = BitmapFactory.decodeResource(this.getResources(), shineResourceId);
        FunImageView.this.invalidate();
    }

    public void fail() {
        status = ViewStatus.FAIL;
        if (fb != null) {
            FunImageView.this.setImageBitmap(fb);
        }
        // Pausing freezes alpha at its current value, so the view may stay partly transparent
        // until shine resumes.
        if (!valueAnimator.isPaused()) {
            valueAnimator.pause();
        }
    }

    public void shine() {
        status = ViewStatus.SHINE;
        if (sb != null) {
            FunImageView.this.setImageBitmap(sb);
        }
        // Resume continues a paused pulse. An animator that has finished is no longer started, so
        // it plays a fresh pulse.
        if (valueAnimator.isPaused()) {
            valueAnimator.resume();
        } else if (!valueAnimator.isStarted()) {
            valueAnimator.start();
        }
    }

    public void success() {
        status = ViewStatus.SUCCESS;
        // Success shows the same bitmap as shine but stops the pulse.
        if (sb != null) {
            FunImageView.this.setImageBitmap(sb);
        }
        if (!valueAnimator.isPaused()) {
            valueAnimator.pause();
        }
    }
}
