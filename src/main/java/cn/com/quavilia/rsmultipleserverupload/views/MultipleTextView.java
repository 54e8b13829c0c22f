/*
 * Shows a first text at once and replaces it with a second text, and optionally a second color,
 * about two seconds later. Each two-part setText starts a worker thread that sleeps 2000 ms and
 * then posts a message carrying itself to mHandler. The handler applies mNextText and mNextColor
 * only if that thread is still mWaitShow, so when calls overlap only the latest call's swap
 * happens.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MultipleTextView extends AppCompatTextView {

    private final int WHAT_TIME_OUT = 0;
    private String mNextText = "";
    private int mNextColor = Color.BLACK;


    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so the swap
     * runs there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_TIME_OUT && msg.obj == mWaitShow) {
                MultipleTextView.this.setText(mNextText);
                MultipleTextView.this.setTextColor(mNextColor);
            }
        }
    };
    private Thread mWaitShow = null;
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Fires even after an interrupt; the second text is shown only for the latest call.
            mHandler.obtainMessage(WHAT_TIME_OUT, Thread.currentThread()).sendToTarget();
        }
    };

    public MultipleTextView(Context context) {
        super(context);
    }

    public MultipleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultipleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The second color is not changed here, so the swap keeps the last color set, black by
     * default.
     */
    public void setText(String firstString, String secondString) {
        setText(firstString);

        mWaitShow = new Thread(runnable);
        mWaitShow.start();

        mNextText = secondString;
    }

    public void setText(String firstString, int firstColor, String secondString, int secondColor) {
        setText(firstString);
        setTextColor(firstColor);

        mWaitShow = new Thread(runnable);
        mWaitShow.start();

        mNextText = secondString;
        mNextColor = secondColor;
    }
}
