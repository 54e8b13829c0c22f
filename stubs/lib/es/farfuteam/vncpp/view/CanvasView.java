// Plain stand-in for the vncpp VNC client library's session view (a VNC client over JNI that can't be had here):
// it shows the last frame it was given (RGB 565 pixels), scaled and placed as told, and a dot where a tap landed.
package es.farfuteam.vncpp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ShortBuffer;

public class CanvasView extends View {

    private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mFrame;
    private float mScale = 1f;
    private int mLeft, mTop;
    private int mRippleX = -1, mRippleY = -1;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRipplePaint.setColor(Color.argb(128, 255, 255, 255));
    }

    public void initCanvas(short[] frame, int left, int top, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(ShortBuffer.wrap(frame, 0, width * height));
        mFrame = bitmap;
        mLeft = left;
        mTop = top;
        postInvalidate();
    }

    public void reDraw() {
        postInvalidate();
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public float getScale() {
        return mScale;
    }

    public int getImageLeft() {
        return mLeft;
    }

    public int getImageTop() {
        return mTop;
    }

    public int getImageWidth() {
        return mFrame == null ? 0 : mFrame.getWidth();
    }

    public int getImageHeight() {
        return mFrame == null ? 0 : mFrame.getHeight();
    }

    public void animateRipple(int x, int y) {
        mRippleX = x;
        mRippleY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFrame != null) {
            canvas.save();
            canvas.translate(mLeft, mTop);
            canvas.scale(mScale, mScale);
            canvas.drawBitmap(mFrame, 0, 0, null);
            canvas.restore();
        }
        if (mRippleX >= 0) {
            canvas.drawCircle(mRippleX, mRippleY, 24, mRipplePaint);
            mRippleX = -1;
        }
    }
}
