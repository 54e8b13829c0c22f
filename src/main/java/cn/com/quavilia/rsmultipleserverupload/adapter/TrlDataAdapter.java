/*
 * Rows show a 1-based index, the trl value and the time of each SbDelayCalActivity.TrlData entry.
 * Views are recycled through a ViewHolder in the row tag, and the list is shared with the caller,
 * so its changes need notifyDataSetChanged.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.SbDelayCalActivity;

import java.util.List;

/**
 * Function: 传递率统计列表数据适配器
 */
public class TrlDataAdapter extends BaseAdapter {

    private Context context;
    private List<SbDelayCalActivity.TrlData> trlData;

    public TrlDataAdapter(Context context, List<SbDelayCalActivity.TrlData> trlData) {

        this.context = context;
        this.trlData = trlData;
    }

    @Override
    public int getCount() {
        return trlData.size();
    }

    @Override
    public Object getItem(int position) {
        return trlData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_trl_data, null);
            viewHolder = new ViewHolder();

            viewHolder.textViewNum = (TextView) convertView.findViewById(R.id.textViewNum);
            // These ids are cast to TextView, which also covers an EditText since it is a
            // subclass.
            viewHolder.editTextTrl = (TextView) convertView.findViewById(R.id.editTextTrl);
            viewHolder.editTextTime = (TextView) convertView.findViewById(R.id.editTextTime);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // The index is 1-based with a trailing dot: position 0 shows "1.".
        viewHolder.textViewNum.setText((position + 1) + ".");
        // Concatenating with an empty string turns trl into its plain string form whatever its
        // numeric type.
        viewHolder.editTextTrl.setText(trlData.get(position).trl + "");
        // Time is rounded to one decimal place in the default locale, e.g. 2.46 shows as "2.5".
        viewHolder.editTextTime.setText("" + String.format("%.1f", trlData.get(position).time));


        return convertView;
    }

    class ViewHolder {
        public TextView textViewNum;
        public TextView editTextTrl;
        public TextView editTextTime;
    }
}
