/*
 * Draws a row of equal-width text tabs on a pill-shaped track and slides a highlighted pill to the
 * touched tab. A touch picks the tab by its x position, and the listener is told the new index at
 * once. A worker thread then moves moveCenterX toward the target in 20 steps, calling
 * postInvalidate so that onDraw repaints. width and height are captured on first layout; values
 * derived from them before that are recomputed in onDraw while they are still zero.
 */
package cn.com.quavilia.rsmultipleserverupload.fileshow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TabView extends  View{

    /**
     * Set from the first layout pass only; later size changes are ignored once both are non-zero.
     */
    private int width = 0;
    private int height = 0;
    private String[] items = null;

    private float textSize = 0;
    private float textHeight = 0;
    private int  mBackColor = Color.parseColor("#333333");
    private int  mThemeColor = Color.parseColor("#4F4F4F");
    private int  mSelectedBackColor = Color.parseColor("#0D4DA1");
    private final int mTextColor = Color.parseColor("#CDCDC1");
    private final int mSelectedTextColor = Color.parseColor("#FFFFFF");

    private  Paint mPaintBack = new Paint();
    private  Paint mTextBack = new Paint();

    private int mCurrentIndex = 0;
    private  int mTotalIndex = 0;

    /**
     * X center of the selected pill; it is written by the animation thread and read in onDraw.
     */
    private  float moveCenterX = 0;
    /**
     * True while the slide animation runs; touches are ignored until it clears.
     */
    private volatile boolean bIsIndexChanging = false;

    private OnSelectedChangedListener mListener = null;

    public TabView(Context context) {
        super(context);
        initPaint();
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private  void initPaint(){
        mPaintBack.setColor(mThemeColor);
        mPaintBack.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBack.setAntiAlias(true);
        mTextBack.setTextAlign(Paint.Align.CENTER);
        mTextBack.setAntiAlias(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(width == 0 || height == 0){
            width = getWidth();
            height = getHeight();
        }
    }

    public void setOnSelectedChangedListener( OnSelectedChangedListener listener){
        mListener = listener;
    }

    public void setItems(String[] items){
        if(items == null || items.length == 0){
            return;
        }
        this.items = items;
        mTotalIndex = items.length;
        mCurrentIndex = 0;
        // Called before layout, width is 0, so this value and the text size come out 0; onDraw
        // then recalculates both.
        moveCenterX = width/mTotalIndex * mCurrentIndex + width/(mTotalIndex*2);

        caclTextSize();

        invalidate();
    }


    public void setThemeColor(int backColor, int themeColor, int selectedBackColor){
        mBackColor = backColor;
        mThemeColor = themeColor;
        mSelectedBackColor = selectedBackColor;

        invalidate();
    }

    public int getCurrentIndex(){
        return mCurrentIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mBackColor);

        // The full-width track is drawn before the early return, so a view with no items still
        // shows it.
        drawEllipse(width/2, width, mThemeColor, canvas);

        if(items == null){
            return;
        }

        if(mTotalIndex == 0){
            mTotalIndex = items.length;
        }
        // Keeps the index within 0..mTotalIndex-1 before it is used for drawing.
        if(mCurrentIndex > mTotalIndex - 1){
            mCurrentIndex = mTotalIndex - 1;
        }
        if(mCurrentIndex < 0){
            mCurrentIndex = 0;
        }

        if(moveCenterX == 0){
            moveCenterX = width/mTotalIndex * mCurrentIndex + width/(mTotalIndex*2);
        }
        if(textSize == 0) {
            caclTextSize();
        }

        //移动的选择框绘制
        drawEllipse( moveCenterX, (float)width/mTotalIndex,mSelectedBackColor, canvas);


        for(int itemIndex = 0; itemIndex < items.length; itemIndex++){
            // Integer division places each center at half a tab width; width 300 with 3 tabs gives
            // 50, 150 and 250.
            float textCenterX = width/mTotalIndex*itemIndex + width/(mTotalIndex*2);
            if(itemIndex != mCurrentIndex){
                drawItemText(items[itemIndex], textCenterX, mTextColor, canvas);
            }else{
                drawItemText(items[itemIndex], textCenterX, mSelectedTextColor, canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(bIsIndexChanging){
            return true;
        }
        if(mTotalIndex == 0){
            return true;
        }

        float eventX = event.getX();

        // Any event action can switch tabs, because the action is not checked. Tab bounds use
        // integer division, and both edges of each range are inclusive.
        for(int index = 0; index < mTotalIndex;index++){
            if(eventX >= (width*index/mTotalIndex) && eventX <= (width*(index+1)/mTotalIndex)){
                if(mCurrentIndex != index){
                    // The old index is passed before mCurrentIndex is updated, because
                    // doIndexSwitch needs it to compute the slide distance.
                    doIndexSwitch(index, mCurrentIndex);
                    mCurrentIndex = index;
                    break;
                }
            }
        }

        return true;
    }

    private void doIndexSwitch(final int dstIndex, final int curIndex){
        bIsIndexChanging = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // 20 steps of 10 ms give a slide of roughly 200 ms. The step size truncates: with
                // width 310, going from tab 0 to tab 2 is 206 pixels in steps of 10, so only 200
                // are covered and the final assignment snaps to the exact center.
                int stepCount = 20;
                int movePixels = width/mTotalIndex*(dstIndex - curIndex);
                int stepPixels = movePixels/stepCount;
                for(int moveIndex = stepCount; moveIndex > 0; moveIndex--){
                    moveCenterX += stepPixels;

                    postInvalidate();

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                moveCenterX = (width/mTotalIndex) * dstIndex + width/(mTotalIndex*2);
                postInvalidate();

                bIsIndexChanging = false;
            }
        }).start();

        // The listener fires at once on the calling thread, before the slide finishes.
        if(mListener != null){
            mListener.onChanged(dstIndex);
        }
    }

    /**
     * Draws a pill 0.7 times the view height: two end circles of radius textHeight/2 joined by a
     * rectangle. It also overwrites textHeight.
     */
    private void drawEllipse(float centerX,float ellipseWidth, int color, Canvas canvas){
        textHeight = (float)height * 0.7f;
        mPaintBack.setColor(color);
        float left = centerX - ellipseWidth/2f;
        float right = centerX + ellipseWidth/2f;
        canvas.drawCircle(left + textHeight/2, height/2, textHeight/2,  mPaintBack);
        canvas.drawCircle(right - textHeight/2, height/2, textHeight/2, mPaintBack);
        canvas.drawRect(left+textHeight/2, (height-textHeight)/2,
                right-textHeight/2, (height+textHeight)/2,  mPaintBack);
    }

    private void drawItemText(String itemText, float centerX, int textColor, Canvas canvas){
        if(canvas == null){
            return;
        }
        if(itemText == null){
            itemText = "";
        }
        mTextBack.setColor(textColor);
        Paint.FontMetrics textMetrics = mTextBack.getFontMetrics();
        // The baseline is offset by the average of the font's top and bottom so that the glyph box
        // is centered vertically.
        canvas.drawText(itemText, centerX, height/2 - textMetrics.top/2 - textMetrics.bottom/2, mTextBack);
    }

    /**
     * Requires items to be non-null. The size is itemWidth/(longest length + 4) using integer
     * division, capped at 40% of the height. For example, width 300, 3 items and a longest item of
     * 6 characters give 100/10 = 10.
     */
    private void caclTextSize(){
        int maxStringCount = 0;

        for(int itemIndex = 0; itemIndex < items.length; itemIndex++){
            if(maxStringCount < items[itemIndex].length()){
                maxStringCount = items[itemIndex].length();
            }
        }

        int itemWidth = width/items.length;
        textSize = itemWidth/(maxStringCount + 4);

        if(textSize > height*0.4f){
            textSize = height*0.4f;
        }

        textHeight = textSize;
        if(textHeight > height){
            textHeight = height;
        }

        mTextBack.setTextSize(textSize);
    }

    public interface OnSelectedChangedListener {
        void onChanged( int selectedIndex);
    }
}//class end
