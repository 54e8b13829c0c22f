/*
 * Row holder for a date list entry. It looks up the year text, the month-day text and the
 * container layout once, when the row view is created, so binding code can reuse them without
 * calling findViewById again.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.quavilia.rsmultipleserverupload.R;

public class DateView extends RecyclerView.ViewHolder {
    public TextView textViewItemDateInfoYear;
    public TextView textViewItemDateInfoMonthDay;
    public LinearLayout linearLayoutItemDataInfo;

    public DateView(View itemView) {
        super(itemView);
        textViewItemDateInfoYear = itemView.findViewById(R.id.textViewItemDateInfoYear);
        textViewItemDateInfoMonthDay = itemView.findViewById(R.id.textViewItemDateInfoMonthDay);
        linearLayoutItemDataInfo = itemView.findViewById(R.id.linearLayoutItemDataInfo);
    }
}
