/*
 * Draws a filled pie chart whose wedges come from Elements, each a fraction of the circle and a
 * color, with an optional white label centered on it. onSizeChanged sets the radius to half the
 * shorter side and sizes the label to half the radius; setData stores the slices and label and
 * asks for a redraw.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.com.quavilia.rsmultipleserverupload.adapter.MachineDataAdapter;

public class CirclePercentView extends View {
    private int W = 0;
    private int H = 0;

    private int R = 0;

    private Element[] elements = null;

    private Paint mPaint = new Paint();

    private Thread mDrawCalThread = null;

    /*
     ******************************************************
     * 要显示的成功率的字符串；
     ******************************************************
     */
    private String mSuccessText = null;

    /*
     ******************************************************
     * 成功率字符串的尺寸；
     ******************************************************
     */
    private Paint.FontMetricsInt mFontMetricsInt = null;

    public CirclePercentView(Context context) {
        super(context);
    }

    public CirclePercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclePercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public CirclePercentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        W = w;
        H = h;
        R = (w < h) ? (w / 2) : (h / 2);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.CENTER);

        handleSuccessTextPara();

    }

    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas) {
        // With no slices the whole disc gets the adapter's INVALID_COLOR, with one slice that
        // slice's color; both return before the label, so text appears only with two or more
        // slices.
        if (elements == null || elements.length == 0) {
            mPaint.setColor(MachineDataAdapter.INVALID_COLOR);
            canvas.drawCircle(W >> 1, H >> 1, R, mPaint);
            return;
        } else if (elements.length == 1) {
            mPaint.setColor(elements[0].color);
            canvas.drawCircle(W >> 1, H >> 1, R, mPaint);
            return;
        }

        float offset = 0f;
        for (Element element : elements) {
            mPaint.setColor(element.color);
            // percent is a fraction of the circle (0.25 sweeps 90°); wedges start at 0°, on the
            // positive x axis, and follow each other clockwise in array order, unnormalized, so a
            // sum below 1 leaves part of the circle bare.
            float sweep = element.percent * 360f;
            // The float-bounds drawArc overload needs API 21; below it no wedges are drawn, though
            // offset still advances.
            if (Build.VERSION.SDK_INT >= 21) {
                canvas.drawArc((W >> 1) - R, (H >> 1) - R, (W >> 1) + R, (H >> 1) + R, offset, sweep, true, mPaint);
            }
            offset += sweep;
        }

        //绘制百分比字符串；
        if (mSuccessText != null) {
            mPaint.setColor(Color.WHITE);
            // This baseline centers the text box vertically: with ascent −40 and descent 10 it is
            // H/2 + 15, so the text spans H/2 − 25 to H/2 + 25.
            canvas.drawText(mSuccessText, W / 2.0f, (H / 2.0f - mFontMetricsInt.descent + (mFontMetricsInt.descent - mFontMetricsInt.ascent) / 2.0f), mPaint);
        }
    }

    /**
     * The three-slice overloads wrap their arguments in a new array; the overloads taking text
     * also refresh the label size.
     */
    public void setData(Element ele1, Element ele2, Element ele3, String text) {
        elements = new Element[3];
        elements[0] = ele1;
        elements[1] = ele2;
        elements[2] = ele3;
        mSuccessText = text;
        handleSuccessTextPara();
        invalidate();
    }

    public void setData(Element ele1, Element ele2, Element ele3) {
        elements = new Element[3];
        elements[0] = ele1;
        elements[1] = ele2;
        elements[2] = ele3;
        mSuccessText = null;
        invalidate();
    }

    public void setData(Element[] eles, String text) {
        elements = eles;
        mSuccessText = text;

        handleSuccessTextPara();
        invalidate();
    }

    public void setData(Element[] eles) {
        elements = eles;
        mSuccessText = null;
        invalidate();
    }


    /**
     * Label size depends on R, so this runs on resize and whenever text is set; before the first
     * layout R is 0 and the size is corrected by the next onSizeChanged.
     */
    private void handleSuccessTextPara() {
        if (mSuccessText != null) {
            mPaint.setTextSize(R * 1.0f / 2.0f);
            mFontMetricsInt = mPaint.getFontMetricsInt();
        }
    }

    private void initThread() {
        if (mDrawCalThread != null) {
            boolean isAlive = mDrawCalThread.isAlive();
        }

        mDrawCalThread.start();
    }


    public static class Element {
        public float percent = 0f;
        public int color = Color.parseColor("#bebfbe");

        public Element(float p, int c) {
            percent = p;
            color = c;
        }
    }

}
