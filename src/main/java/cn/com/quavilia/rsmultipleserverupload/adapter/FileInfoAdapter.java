/*
 * Lists serial numbers with their file counts, plus an optional selection checkbox on each row.
 * updateListView copies the given items into the adapter's own list, and setCheckBoxVisible shows
 * or hides every checkbox at once. Ticking a box writes the choice into the item itself through
 * setSelected, so the caller can read selections back from the same item objects.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.SerialNoFileInfo;

import java.util.ArrayList;
import java.util.List;

public class FileInfoAdapter extends BaseAdapter {

    public enum CheckBoxVisible {
        VISIBLE,
        GONE
    }

    private Context context;

    private List<SerialNoFileInfo> serialNoFileInfoList = new ArrayList<>();

    /**
     * Starts hidden; even while hidden, each row's box is still bound to its item's stored
     * selected flag.
     */
    private CheckBoxVisible checkBoxVisible = CheckBoxVisible.GONE;

    public FileInfoAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the contents instead of appending. The items are the caller's own objects, so their
     * selected flags are shared with the caller.
     */
    public void updateListView(List<SerialNoFileInfo> list) {
        serialNoFileInfoList.clear();
        serialNoFileInfoList.addAll(list);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return serialNoFileInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return serialNoFileInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.item_fileinfo_list_lv, null);

            holder.tvItemNo = (TextView) convertView.findViewById(R.id.tvItemNo);
            holder.tvItemSerialNo = (TextView) convertView.findViewById(R.id.tvItemSerialNo);
            holder.tvItemFileQuantity = (TextView) convertView.findViewById(R.id.tvItemFileQuantity);
            holder.rbSelected = (CheckBox) convertView.findViewById(R.id.rbSelected);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvItemNo.setText(String.valueOf(position + 1));
        holder.tvItemSerialNo.setText(serialNoFileInfoList.get(position).getSerialNo());
        holder.tvItemFileQuantity.setText(String.valueOf(serialNoFileInfoList.get(position).getFileQuantity()));

        // The listener is replaced before setChecked runs. setChecked fires whatever listener is
        // attached, and a recycled row's old listener would write this row's state into the item
        // it showed before.
        holder.rbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("变化", "当前check值：" + isChecked);
                serialNoFileInfoList.get(position).setSelected(isChecked);
            }

        });

        if (checkBoxVisible == CheckBoxVisible.GONE) {
            holder.rbSelected.setVisibility(View.GONE);
        } else {
            holder.rbSelected.setVisibility(View.VISIBLE);
        }
        // Restores the stored flag so a reused checkbox does not keep the tick from its previous
        // row; with the new listener already in place, this only writes the same value back.
        holder.rbSelected.setChecked(serialNoFileInfoList.get(position).isSelected());

        return convertView;
    }

    class ViewHolder {
        TextView tvItemNo;
        TextView tvItemSerialNo;
        TextView tvItemFileQuantity;
        CheckBox rbSelected;
    }

    /**
     * Changing visibility rebinds every row, so all checkboxes switch together.
     */
    public void setCheckBoxVisible(CheckBoxVisible checkBoxVisible) {
        this.checkBoxVisible = checkBoxVisible;
        notifyDataSetChanged();
    }
}
