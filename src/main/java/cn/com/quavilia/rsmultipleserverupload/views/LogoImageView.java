/*
 * Draws a logo bitmap scaled to fit and centred in the view, with a gradient highlight band that
 * sweeps across it from left to right. A background DrawThread moves the band every 16 ms and
 * replaces its shader. onDraw and onLayout work on the same rectangles and paint, so every access
 * to them is synchronized on the view. The thread is started on the first layout or on attach, and
 * stopped on detach by clearing drawGo and interrupting it.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.com.quavilia.rsmultipleserverupload.R;

public class LogoImageView extends View {

    private Bitmap logo = null;
    private Rect bitmapRect = null;
    private Rect destRect = null;
    private Paint shinePaint = new Paint();
    /**
     * Volatile so the draw thread's loop sees the false written on the UI thread at detach.
     */
    private volatile boolean drawGo = true;
    private DrawThread drawThread = null;
    private LinearGradient linearGradient = null;
    /**
     * Width of the highlight band in pixels.
     */
    private int SW = 120;
    private RectF shineRect = new RectF();
    private int VW = 0, VH = 0;

    public LogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayoutParameters(context);
    }

    public LogoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayoutParameters(context);
    }

    private void initLayoutParameters(Context context) {
        int[] attrsArray = new int[] {
                android.R.attr.textSize,
                android.R.attr.textColor,
                android.R.attr.text
        };

        TypedArray typedArray = context.obtainStyledAttributes(attrsArray);
        typedArray.recycle();

        //提取资源
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_rs_app_name);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //准备绘制矩形
        VW = getWidth();
        VH = getHeight();

        if (drawThread == null) {
            drawThread = new DrawThread();
            drawThread.start();
        }

        // Held so the draw thread never reads a half-rebuilt set of rectangles and shader.
        synchronized (this) {
        shineRect = new RectF(0, 0, SW, VH);
        bitmapRect = new Rect(0, 0, logo.getWidth(), logo.getHeight());
        // Aspect ratios are compared by cross-multiplying. A 400x100 bitmap in a 300x150 view
        // gives 30000 < 60000, so scale = 300/400 = 0.75 and destRect is (0,38,300,112).
        float scale = ((float)VW * bitmapRect.height() > (float)bitmapRect.width() * VH) ?
                ((float)VH / (float)bitmapRect.height()) : ((float)VW / (float)bitmapRect.width());
        destRect = new Rect(VW / 2 - ((int)(bitmapRect.width() * scale)) / 2, VH / 2 - ((int)(bitmapRect.height() * scale)) / 2,
                VW / 2 + ((int)(bitmapRect.width() * scale)) / 2, VH / 2 + ((int)(bitmapRect.height() * scale)) / 2);
        // Layout resets the band to the left edge; this first shader uses white, while later ones
        // from the thread use gray.
        linearGradient = new LinearGradient(shineRect.left, VH / 2.0f, shineRect.right, VH / 2.0f,
                new int[]{Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP);
        shinePaint.setShader(linearGradient);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (logo == null) {
            return;
        }

        synchronized (this) {
            canvas.drawBitmap(logo, bitmapRect, destRect, shinePaint);
            canvas.drawRect(shineRect, shinePaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        drawGo = true;
        if (drawThread == null) {
            drawThread = new DrawThread();
            drawThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The thread is interrupted and leaves run().
        drawGo = false;
        if (drawThread != null) {
            drawThread.interrupt();
        }
        drawThread = null;
    }

    //更新高光的线程
    private class DrawThread extends Thread {

        @Override
        public void run() {
            while(drawGo) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    Log.e("线程测试", "线程被中断");
                    e.printStackTrace();
                    return;
                }
                // Locks on the outer view, the same monitor used in onLayout and onDraw.
                synchronized (LogoImageView.this) {
                //更新高光区域位置
                shineRect.left += VW * 16.0f / 1000.0f; //一秒从开头滑动到结尾
                shineRect.right = shineRect.left + SW;
                //重绘
                if (shineRect.left <= VW) {
                    linearGradient = new LinearGradient(shineRect.left, VH / 2.0f, shineRect.right, VH / 2.0f,
                            new int[]{Color.TRANSPARENT, Color.GRAY, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP);
                    shinePaint.setShader(linearGradient);
                    postInvalidate();
                }
                //移出四倍宽度后回到起点
                if (shineRect.left >= VW * 4) {
                    shineRect.left = 0;
                    shineRect.right = shineRect.left + SW;
                }
                }
            }
        }
    }


}
