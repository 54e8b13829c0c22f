/*
 * Binds a RecyclerView of DateInfo entries, shown either as dates or as region names depending on
 * the sort type. The parent supplies the list, the click and long-click callbacks and the starting
 * sort type. setSelectedPosition later changes the highlighted row and the sort type together and
 * rebinds every row.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.DateInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.DateView;

import java.util.List;
import java.util.Locale;

public class DateListAdapter extends RecyclerView.Adapter<DateView> {
    private List<DateInfo> dateInfoList = null;
    private int selectedPosition = 0;
    private OnRecycleViewItemClickListener onItemClickListener = null;
    private AdapterView.OnItemLongClickListener onItemLongClickListener = null;
    private byte sortType = 0;

    public DateListAdapter(List<DateInfo> dateInfoList, OnRecycleViewItemClickListener onItemClickListener, AdapterView.OnItemLongClickListener onItemLongClickListener, byte mSortType) {
        this.dateInfoList = dateInfoList;
        this.onItemClickListener = onItemClickListener;
        this.onItemLongClickListener = onItemLongClickListener;
        this.sortType = mSortType;
    }

    @NonNull
    @Override
    public DateView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_date_info, parent, false);
        return new DateView(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final DateView holder, final int position) {
        // sort types 0 and 1 list dates, the others list region names
        if (sortType == 0 || sortType == 1) {
            // Year -1 marks the 全部 (all) entry and year 0 an unknown date (未知); both hide the year
            // line. Any other year shows the year above the month and day; for example, month 3
            // and day 5 give "3月5日".
            if (dateInfoList.get(position).year == -1) {
                holder.textViewItemDateInfoYear.setVisibility(View.GONE);
                holder.textViewItemDateInfoMonthDay.setText("全部");
            } else if (dateInfoList.get(position).year == 0) {
                holder.textViewItemDateInfoYear.setVisibility(View.GONE);
                holder.textViewItemDateInfoMonthDay.setText("未知");
            } else {
                holder.textViewItemDateInfoYear.setVisibility(View.VISIBLE);
                holder.textViewItemDateInfoYear.setText(String.valueOf(dateInfoList.get(position).year));
                holder.textViewItemDateInfoMonthDay.setText(String.format(Locale.CHINA, "%d月%d日", dateInfoList.get(position).month, dateInfoList.get(position).day));
            }
        } else {
            // In region mode only year -1 is special; every other entry shows its regionName with
            // the year line hidden.
            if (dateInfoList.get(position).year == -1) {
                holder.textViewItemDateInfoYear.setVisibility(View.GONE);
                holder.textViewItemDateInfoMonthDay.setText("全部");
            } else {
                holder.textViewItemDateInfoYear.setVisibility(View.GONE);
                holder.textViewItemDateInfoMonthDay.setText(dateInfoList.get(position).regionName);
            }
        }

        // A click listener is attached only when a callback was supplied; it reports the position
        // passed to this bind.
        if (onItemClickListener != null) {
            holder.linearLayoutItemDataInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(position);
                }
            });
        }

        if (onItemLongClickListener != null) {
            holder.linearLayoutItemDataInfo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long click reuses AdapterView's callback shape with no parent view and
                    // passes the position again as the id. Returning true consumes the event, so
                    // no ordinary click follows it.
                    onItemLongClickListener.onItemLongClick(null, holder.itemView, position, position);
                    return true;
                }
            });
        }

        // Both branches set a background because a recycled holder may still carry the highlight
        // of the row it showed before. The selected row gets translucent white.
        if (selectedPosition == position) {
            holder.itemView.setBackgroundColor(Color.parseColor("#4FFFFFFF"));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return dateInfoList.size();
    }

    /**
     * Replacing the index and the sort type together and rebinding every row clears the old
     * highlight and switches the labels in one pass.
     */
    public void setSelectedPosition(int position, byte mSortType) {
        selectedPosition = position;
        sortType = mSortType;
        super.notifyDataSetChanged();
    }

    public interface OnRecycleViewItemClickListener {
        void onItemClick(int position);
    }
}
