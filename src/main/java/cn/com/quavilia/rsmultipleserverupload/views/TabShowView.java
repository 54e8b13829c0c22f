/*
 * Draws a one-row tab strip. The width is split evenly among the item strings, a pill in the theme
 * colour spans the whole strip, and a second pill marks the selected item, with each label centred
 * in its segment. onDraw recomputes the highlight centre and text size whenever they have been
 * reset to zero. A touch in another segment starts a background thread that slides the highlight
 * in 20 steps of 10 ms, while bIsIndexChanging blocks further touches until the slide ends.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/*
*     提供一个标签组件。该组件只能在一行中显示，并且能够根据子项数目均匀分配长度，然后选项使用居中方式，且不能超过高度。
* */
public class TabShowView extends View {

    /**
     * Captured in onLayout and 0 before the first layout, which makes the centre computed by
     * setItems 0 as well, so onDraw recomputes it.
     */
    private int width = 0, height = 0;
    private String[] items = null;
    private float textSize = 0.0f, textHeight = 0.0f;
    private int mBackColor = Color.parseColor("#333333"),mThemeColor=Color.parseColor("#2C2C2C"),mSelectedBackColor= Color.parseColor("#0D4DA1");
    private final int mTextColor=Color.parseColor("#CDCDC1"),mSelectedTextColor=Color.parseColor("#FFFFFF");
    private Paint mPaintBack = new Paint(),mTextBack=new Paint();
    private int mCurrentIndex = 0;
    private int mTotalIndex = 0;
    /**
     * Centre x of the selected pill. A value of 0 means it is not yet placed, and onDraw then
     * derives it from mCurrentIndex; the animation thread moves it step by step.
     */
    private float  moveCenterX= 0.0f;
    /**
     * Written by the animation thread and read by onTouchEvent on the UI thread.
     */
    private volatile boolean bIsIndexChanging=false;
    private OnSelectedChangedListener mListener=null;

    public TabShowView(Context context) {
        super(context);
        initPaint();
    }

    public TabShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TabShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public TabShowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint(){
        mPaintBack.setColor(mThemeColor);
        mPaintBack.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBack.setAntiAlias(true);
        mTextBack.setTextAlign(Paint.Align.CENTER);  //居中
        mTextBack.setAntiAlias(true);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Width and height are refreshed at every layout, so later size changes are picked up.
        if (width != getWidth() || height != getHeight()) {
            width = getWidth();
            height = getHeight();
            // Setting both to 0 makes the next onDraw recompute the highlight centre and the text
            // size for the new dimensions.
            moveCenterX = 0f;
            textSize = 0;
        }
    }

    public void setOnSelectedChangedListener(OnSelectedChangedListener listener){
        mListener = listener;
    }

    public void setItems(String[] mItems) {
        if (mItems == null || mItems.length == 0) {
            return;
        }
        this.items = mItems;
        mTotalIndex = mItems.length;
        mCurrentIndex = 0; //默认第一个选项为选中项
        // Segment centre: with width 400 and 4 items, index 0 gives 0 + 400/8 = 50 and index 2
        // gives 100*2 + 50 = 250. The divisions are integer, so a width of 402 still gives 50.
        moveCenterX= width /mTotalIndex * mCurrentIndex + width/(mTotalIndex*2);
        caclTextSize();
        invalidate();
    }

    public void setThemeColor(int mBackColor,int mThemeColor,int mSelectedBackColor){
        this.mBackColor = mBackColor;
        this.mThemeColor = mThemeColor;
        this.mSelectedBackColor=mSelectedBackColor;
        invalidate();
    }

    public int getCurrentIndex(){
        return mCurrentIndex;
    }

    public interface OnSelectedChangedListener {
        void onChanged(int mNewIndex);
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);  //背景透明
        // The full-width pill is drawn before the items check, so a strip with no items still
        // shows its track.
        drawEllipse(width/2,width,mThemeColor,canvas);
        if(items==null){
            return ;
        }
        if(mTotalIndex==0){
            mTotalIndex=items.length;
        }
        if(mCurrentIndex>mTotalIndex-1){
            mCurrentIndex=mTotalIndex-1;
        }
        if(mCurrentIndex<0){
            mCurrentIndex=0;
        }
        if(moveCenterX==0f){
            moveCenterX= width /mTotalIndex * mCurrentIndex + width/(mTotalIndex*2);
        }
        if(textSize==0){
            caclTextSize();
        }
        // The selected pill is one segment wide, centred on moveCenterX, which can lie between
        // segments during a slide.
        drawEllipse(moveCenterX,width/(float)mTotalIndex,mSelectedBackColor,canvas);
        int i;
        for(i=0;i<items.length;i++){   //计算文字坐标
            float mPosX= width /mTotalIndex * i + width/(mTotalIndex*2);  //居中
            if(i!=mCurrentIndex)
                drawItemText(items[i],mPosX,mTextColor,canvas);
            else {
                drawItemText(items[i],mPosX,mSelectedTextColor,canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(bIsIndexChanging){
            return true;
        }
        if(mTotalIndex==0){
            return true;
        }
        // Every action, moves included, is tested, so dragging across segments can switch the
        // selection as the finger enters another one.
        float pos = event.getX();
        int i=0;
        for(;i<mTotalIndex;i++){
            if(pos>=width*i/mTotalIndex && pos<=width*(i+1)/mTotalIndex ){
                if(mCurrentIndex!=i){
                    // The old index is passed before mCurrentIndex is updated, so the thread
                    // measures the distance from the old segment.
                    doIndexSwitch(i,mCurrentIndex);
                    mCurrentIndex=i;
                    return true;
                }
            }
        }
        return true;
    }

    private void doIndexSwitch(final int iDstIndex,final int iCurIndex){
        bIsIndexChanging=true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int iMovePixs = iDstIndex-iCurIndex;
                iMovePixs=(width/mTotalIndex)*iMovePixs;
                // Example: width 300, 4 items, moving from 0 to 1 is 75 px in 20 integer steps of
                // 3, which covers 60 px; the snap after the loop adds the remaining 15.
                int iPixsPer = iMovePixs/20; //分成20份运动
                int iMoveCount = 20;
                while (iMoveCount>0){
                    moveCenterX+=iPixsPer;
                    postInvalidate();
                    iMoveCount--;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                moveCenterX= width /mTotalIndex * iDstIndex + width/(mTotalIndex*2);  //居中
                postInvalidate();
                bIsIndexChanging=false;
            }
        }).start();
        // The listener runs at once on the touching thread, before the slide ends and before
        // onTouchEvent updates mCurrentIndex.
        if(mListener!=null){
            mListener.onChanged(iDstIndex);
        }
    }

    /**
     * Draws a pill mCircle wide around fPointerX: two circles of radius 0.35*height at the ends,
     * joined by a rectangle of the same height. With height 100, mCircle 200 and centre 250, the
     * circles sit at 185 and 315 and the outer edges at 150 and 350. It also sets textHeight.
     */
    private void drawEllipse(float fPointerX,float mCircle,int mDrawColor,Canvas canvas){
        textHeight=height*0.7f;
        mPaintBack.setColor(mDrawColor);
        canvas.drawCircle(fPointerX-mCircle/2+textHeight/2,height/2,textHeight/2,mPaintBack);
        canvas.drawCircle(fPointerX+mCircle/2-textHeight/2,height/2,textHeight/2,mPaintBack);
        canvas.drawRect(fPointerX-mCircle/2+textHeight/2,(height-textHeight)/2,fPointerX+mCircle/2-textHeight/2,(height+textHeight)/2,mPaintBack);
    }

    private void drawItemText(String text, float posX,int mTextColor, Canvas canvas) {
        if (canvas == null) {
            return;
        }
        text = text == null ? "" : text;
        mTextBack.setColor(mTextColor);
        Paint.FontMetrics fontMetrics = this.mTextBack.getFontMetrics();
        // fontMetrics.top is negative, so subtracting half of top plus bottom places the baseline
        // so that the glyph box is centred on height/2.
        canvas.drawText(text, posX, (float)(this.height / 2) - fontMetrics.top / 2.0F - fontMetrics.bottom / 2.0F, this.mTextBack);
    }

    private void caclTextSize() {
        int mLongLen=0;
        for(int i=0;i<items.length;i++){
            if(mLongLen<items[i].length()){
                mLongLen=items[i].length();
            }
        }
        // Integer division: width 400, 4 items and a longest label of 6 characters give 100/10 =
        // 10 px. The height cap then applies, so a height of 20 limits it to 8.
        textSize = (width / items.length) / (mLongLen+4);  //估算
        if (textSize > (height * 0.4f)) {  //防止高度不够
            textSize = (height * 0.4f);
        }
        textHeight = textSize;  //一致
        if(textSize>height){
            textHeight=height;
        }

        mTextBack.setTextSize(textSize);
    }
}
