/*
 * Shows a slideshow that cross-fades from one bitmap to the next in a loop. setImages loads the
 * set and picks the shown image (prev) and the one beneath it (next); onDraw paints next opaque
 * and prev over it with an alpha taken from scale. A background thread, started by the first draw,
 * waits showDuration, lowers scale step by step over about replaceDuration, then advances index,
 * swaps in the following pair and repeats. It ends when run turns false on detach and can be
 * restarted on reattach; the fields it writes are read by onDraw after postInvalidate.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.com.quavilia.rsmultipleserverupload.R;

/**
 * 一个Banner控件；
 */
public class BannerView extends View {

    private final String TAG = "BannerView";
    /**
     *******************************************************  
     * 图片资源；
     ******************************************************
     */
    private Bitmap[] images = null;

    /**
     *******************************************************  
     * 待替换的bitmap；
     ******************************************************
     */
    private Bitmap prev = null;
    private Rect bmpPrev = new Rect(0,0,0,0);
    private Rect rectPrev = new Rect(0,0,0,0);

    /**
     *******************************************************  
     * 替换bitmap；
     ******************************************************
     */
    private Bitmap next = null;
    private Rect bmpNext = new Rect(0,0,0,0);
    private Rect rectNext = new Rect(0,0,0,0);

    /**
     * Position in images of the bitmap shown as prev; the thread advances it by one and wraps to 0
     * past the end.
     */
    private int index = -1;

    private Paint paint = new Paint();

    /**
     * Background fill, read from XML only by the two-argument constructor; otherwise it stays 0.
     */
    private int backColor = 0;

    /**
     *******************************************************  
     * 停留时长；
     ******************************************************
     */
    private int showDuration = 3500;

    /**
     *******************************************************  
     * 替换时长；
     ******************************************************
     */
    private int replaceDuration = 400;

    /**
     *******************************************************  
     * 替换过程的分步次数；
     ******************************************************
     */
    private final int REPLACE_TIMES = 13;

    /**
     *******************************************************  
     * 替换比例；
     ******************************************************
     */
    private int scale = 100;

    /**
     *******************************************************  
     * 运行标识；
     ******************************************************
     */
    public boolean run = true;

    /**
     *******************************************************  
     * 线程，用于控制动画过程；
     ******************************************************
     */	
    private Thread thread = null;

    /**
     *******************************************************  
     * 初始化标识；
     ******************************************************
     */
    private boolean isFirstRun = true;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initParam(context, attrs);
    }

    /**
     * Walks the attributes of the View styleable and keeps the color of the one whose resource
     * entry name is background; every other attribute is ignored.
     */
    private void initParam(Context context, AttributeSet attrs){
        if (attrs == null) {
            return;
        }
        TypedArray  array= context.obtainStyledAttributes(attrs, R.styleable.View);
        int n = array.getIndexCount();
        for(int i = 0; i < n; i++){
            int idx = array.getIndex(i);
            String attr = context.getResources().getResourceEntryName(R.styleable.View[idx]);
            if(attr.equals("background")){
                backColor = array.getColor(idx, backColor);
            }
        }
        array.recycle();
    }

    /**
     * Decodes each resource id and resets to show the first image with the second beneath. An
     * empty array leaves nothing to draw; a single image has no next until the thread's first swap
     * pairs it with itself.
     */
    public void setImages(int[] resId){
        Bitmap[] rs = new Bitmap[resId.length];
        for(int i = 0; i < resId.length; i++){
            rs[i] = BitmapFactory.decodeResource(getResources(), resId[i]);
        }
        images = rs;
        prev = null;
        next = null;
        index = -1;
        index = 0;
        scale = 100;
        if (resId.length == 0) {
            prev = null;
            bmpPrev.set(0, 0, 0, 0);
            next = null;
            bmpNext.set(0, 0, 0, 0);
        } else if (resId.length == 1) {
            prev = rs[0];
            bmpPrev.set(0, 0, prev.getWidth(), prev.getHeight());
            next = null;
            bmpNext.set(0, 0, 0, 0);
        } else {
            prev = rs[0];
            bmpPrev.set(0, 0, prev.getWidth(), prev.getHeight());
            next = images[1];
            bmpNext.set(0, 0, next.getWidth(), next.getHeight());
        }
        invalidate();
    }

    /**
     *******************************************************
     * 设置Banner图片集；
     * @param rs
     ******************************************************
     */
    public void setImages(Bitmap[] rs){
        // Same reset using the given bitmaps; scale goes to 100, but the thread keeps its own
        // count, so an ongoing fade resumes from its current step on the next tick.
        images = rs;
        prev = null;
        next = null;
        index = -1;
        index = 0;
        scale = 100;
        if (rs.length == 0) {
            prev = null;
            bmpPrev.set(0, 0, 0, 0);
            next = null;
            bmpNext.set(0, 0, 0, 0);
        } else if (rs.length == 1) {
            prev = rs[0];
            bmpPrev.set(0, 0, prev.getWidth(), prev.getHeight());
            next = null;
            bmpNext.set(0, 0, 0, 0);
        } else {
            prev = rs[0];
            bmpPrev.set(0, 0, prev.getWidth(), prev.getHeight());
            next = images[1];
            bmpNext.set(0, 0, next.getWidth(), next.getHeight());
        }
        invalidate();
    }

    /**
     * Draws next at full opacity, then prev on top with alpha 55 + 2·scale: opaque at scale 100,
     * letting next show through as scale falls.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backColor);
        if (images == null || images.length == 0) {
            return;
        }
        if (next != null) {
            paint.setAlpha(255);
            canvas.drawBitmap(next, bmpNext, rectNext, paint);
        }
        if (prev != null) {
            int scaleDraw = 200 * scale / 100;
            paint.setAlpha(55 + scaleDraw);
            canvas.drawBitmap(prev, bmpPrev, rectPrev, paint);
        }
        // The first draw starts the animation thread; later starts happen only in
        // onAttachedToWindow.
        if (isFirstRun) {
            isFirstRun = false;
            thread = new Thread(new TestRun());
            thread.start();
        }
    }

    class TestRun implements Runnable{
        @Override
        public void run() {
            // count is the fade time left in ms; starting it full makes the first pause lead into
            // a complete fade.
            int count = replaceDuration;
            postInvalidate();
            try {
                Thread.sleep(showDuration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            while (run) {
                if (count > 0) {
                    // The step uses integer division, 400 / 13 = 30, so count runs 370, 340, ...,
                    // 10, −20: fourteen steps of 30 ms, with a last scale of −5 and alpha 45.
                    count -= replaceDuration / REPLACE_TIMES;
                    scale = count * 100 / replaceDuration;
                    postInvalidate();
                    try {
                        Thread.sleep(replaceDuration / REPLACE_TIMES);
                        // run is checked after each sleep, so a detach ends the thread within one
                        // step or one pause.
                        if (!run) {
                            break;
                        }
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Reading images once keeps the length check and the indexing on the same
                    // array even if setImages replaces it meanwhile.
                    Bitmap[] imgs = images;
                    if (imgs != null && imgs.length > 0) {
                        int i = index + 1;
                        if (i >= imgs.length) {
                            i = 0;
                        }
                        index = i;
                        prev = imgs[i];
                        bmpPrev.set(0, 0, prev.getWidth(), prev.getHeight());
                        // next is the image after i, wrapping after the last; with three images
                        // and i = 2, next is images[0].
                        next = i == imgs.length - 1 ? imgs[0] : imgs[i + 1];
                        bmpNext.set(0, 0, next.getWidth(), next.getHeight());
                    }
                    // Resets the fade so the new prev shows opaque for showDuration before fading
                    // again.
                    count = replaceDuration;
                    scale = 100;
                    postInvalidate();
                    try {
                        Thread.sleep(showDuration);
                        if (!run) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Both destination rectangles cover the whole view, so every bitmap is stretched to the
        // view's size whatever its own proportions.
        rectNext.set(0, 0, getWidth(), getHeight());
        rectPrev.set(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Lets the thread leave its loop after its current sleep.
        run = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        run = true;
        // Starts a new thread only when the old one has ended; if the view is reattached while
        // that thread still sleeps, run is true again and it simply carries on.
        if(thread != null && !thread.isAlive()){
            thread = new Thread(new TestRun());
            thread.start();
        }
        super.onAttachedToWindow();
    }
}
