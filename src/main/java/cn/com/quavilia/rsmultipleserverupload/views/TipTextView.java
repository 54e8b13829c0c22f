/*
 * Cycles a text view through an array of tips every 4 seconds, using one Runnable posted to the
 * view's own message queue. Attaching to a window starts the timer and detaching stops it.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows a set of tips one at a time, moving to the next every few seconds while it is on screen.
 */
public class TipTextView extends AppCompatTextView {
    private static final long TIP_INTERVAL = 4000;
    private String[] mTips = new String[0];
    private int mIndex = 0;

    private final Runnable mNextTip = new Runnable() {
        @Override
        public void run() {
            if (mTips.length > 0) {
                setText(mTips[mIndex]);
                // The index wraps; with three tips it shows 0, 1, 2, then 0 again.
                mIndex = (mIndex + 1) % mTips.length;
            }
            // Removing before posting keeps a single pending post, so calling run from setTips
            // while one is queued does not double the pace.
            removeCallbacks(this);
            postDelayed(this, TIP_INTERVAL);
        }
    };

    public TipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTips(String[] tips) {
        // tips must not be null. Resetting the index keeps it in range for a shorter array, and
        // run shows the first tip at once.
        mTips = tips;
        mIndex = 0;
        mNextTip.run();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(mNextTip);
        postDelayed(mNextTip, TIP_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mNextTip);
        super.onDetachedFromWindow();
    }
}
