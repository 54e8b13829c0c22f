/*
 * Shows a list of Float values in a RecyclerView, one item_vs row per value, each printed to one
 * decimal place. onCreateViewHolder wraps a newly inflated row in a VsView, and onBindViewHolder
 * fills its text. When a listener was passed in, onBindViewHolder also forwards long presses on
 * the row to an AdapterView-style callback. The list is held by reference, so its size and values
 * are read when rows are bound.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.VsView;

import java.util.List;

public class VListAdapter extends RecyclerView.Adapter<VsView> {
    private List<Float> floatList = null;

    private AdapterView.OnItemLongClickListener onItemLongClickListener = null;

    public VListAdapter(List<Float> floatList, AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.floatList = floatList;
        this.onItemLongClickListener = onItemLongClickListener;
    }


    @Override
    public VsView onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false keeps the XML layout params while letting
        // RecyclerView attach the row itself.
        View vListView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vs,parent,false);
        VsView vsView = new VsView(vListView);
        return vsView;
    }

    @Override
    public void onBindViewHolder(final VsView holder, final int position) {
        // A value of 3.14159 is shown as "3.1"; the decimal separator follows the default locale.
        holder.textViewItemVs.setText(String.format("%.1f",floatList.get(position)));

        // 判断是否设置了监听器
        if (onItemLongClickListener != null) {
            // 为条目布局设置长按监听器
            holder.linearLayoutItemVsView .setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // There is no AdapterView here, so the parent argument is null, and the bound
                    // position is passed as both position and id; returning true consumes the
                    // press.
                    onItemLongClickListener.onItemLongClick(null, holder.itemView, position, position);
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return floatList.size();
    }

}
