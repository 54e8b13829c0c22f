/*
 * Shows found files as numbered rows, each with a checkbox. Every checkbox change is written back
 * to the checked flag of the matching FileStatus in the shared list, so the owner reads selections
 * straight from that list. Rows are recycled through a ViewHolder kept in the view tag.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.UtilActivity;

import java.util.List;

public class FoundFilesListAdapter extends BaseAdapter {
    private ViewHolder viewHolder;
    private Context mContext;
    private List<UtilActivity.FileStatus> items;
    private LayoutInflater mInflator;
    public FoundFilesListAdapter(Context mContext, List<UtilActivity.FileStatus> items){
        this.mContext = mContext;
        this.items = items;
        mInflator = LayoutInflater.from(mContext);
    }
    /**
     * Empties the caller's own list, since the adapter keeps a reference to it. The list on screen
     * changes only after notifyDataSetChanged.
     */
    public void clear() {
        items.clear();
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = mInflator.inflate(R.layout.item_found_file, null);
            viewHolder = new ViewHolder();
            viewHolder.textViewItemFoundFile = (TextView)convertView.findViewById(R.id.textViewItemFoundFile);
            viewHolder.checkBoxItemFoundFileSelected = (CheckBox)convertView.findViewById(R.id.checkBoxItemFoundFileSelected);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // For example, position 0 holding file "a.txt" shows "1.  a.txt".
        viewHolder.textViewItemFoundFile.setText((position + 1) + ".  " + items.get(position).file.getName());
        // The listener is replaced before setChecked below. Otherwise a recycled checkbox would
        // still carry the listener of its old row, and setChecked would write this row's state
        // into that other item. With the new listener in place, setChecked only writes back the
        // value the item already has.
        viewHolder.checkBoxItemFoundFileSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                items.get(position).checked = isChecked;
            }
        });
        viewHolder.checkBoxItemFoundFileSelected.setChecked(items.get(position).checked);
        return convertView;
    }

    class ViewHolder {
        TextView textViewItemFoundFile;
        CheckBox checkBoxItemFoundFileSelected;
    }
}
