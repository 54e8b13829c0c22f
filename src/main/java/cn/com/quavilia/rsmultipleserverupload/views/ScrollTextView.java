/*
 * Text view that always reports itself as focused, so TextView behaviour tied to focus, such as
 * marquee scrolling of an ellipsized line, runs even without real focus.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ScrollTextView extends AppCompatTextView {
    public ScrollTextView(Context context){
        super(context);
    }
    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
