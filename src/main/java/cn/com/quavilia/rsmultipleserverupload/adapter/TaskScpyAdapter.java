/*
 * Lists TaskScpy entries, showing each one's serial number, item number and item name read
 * straight from the entry's public fields. Rows are recycled through a ViewHolder kept in each
 * row's tag, and both the list and the context are fixed when the adapter is built.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.TaskScpy;

import java.util.List;

public class TaskScpyAdapter extends BaseAdapter {

    /**
     * The reference is final, but the list itself is still the caller's and can change; the
     * adapter redraws only after notifyDataSetChanged.
     */
    private final List<TaskScpy> scpyList;
    private final Context context;

    public TaskScpyAdapter(List<TaskScpy> scpyList, Context context) {
        this.scpyList = scpyList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return scpyList.size();
    }

    @Override
    public Object getItem(int position) {
        return scpyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so it is not tied to any particular entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A new row is inflated only when no recycled view is offered, and its three text views
        // are cached for later binds.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_task_scpy, null);

            viewHolder.textViewItemTaskScpySerialNo = (TextView) convertView.findViewById(R.id.textViewItemTaskScpySerialNo);
            viewHolder.textViewItemTaskScpyPileNo = (TextView) convertView.findViewById(R.id.textViewItemTaskScpyPileNo);
            viewHolder.textViewItemTaskScpyPileName = (TextView) convertView.findViewById(R.id.textViewItemTaskScpyPileName);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // All three fields are rewritten on each bind so reused rows show only the current entry.
        viewHolder.textViewItemTaskScpySerialNo.setText(scpyList.get(position).CheckSerialNo);
        viewHolder.textViewItemTaskScpyPileNo.setText(scpyList.get(position).CheckItemNo);
        viewHolder.textViewItemTaskScpyPileName.setText(scpyList.get(position).CheckItemName);

        return convertView;
    }

    class ViewHolder {
        TextView textViewItemTaskScpySerialNo;
        TextView textViewItemTaskScpyPileNo;
        TextView textViewItemTaskScpyPileName;
    }
}
