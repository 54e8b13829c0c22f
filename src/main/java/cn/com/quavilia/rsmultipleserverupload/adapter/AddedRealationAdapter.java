/*
 * Lists serial relations as rows of two serial numbers: LeftSerialNo goes in the main-device field
 * and RightSerialNo in the adjunctive-device field. The constructor keeps the caller's list by
 * reference and does not copy it. getCount and getView read that list's current contents, so its
 * owner must call notifyDataSetChanged after changing it. Rows are reused through a holder kept in
 * each view's tag.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.SerialRelation;

import java.util.List;

public class AddedRealationAdapter extends BaseAdapter {
    private final String TAG = "AddedRealtionAdapter";
    private Context context;

    private List<SerialRelation> srList;

    public AddedRealationAdapter(Context context, List<SerialRelation> srList) {
        this.context = context;
        this.srList = srList;

    }

    @Override
    public int getCount() {
        return srList.size();
    }

    @Override
    public Object getItem(int position) {
        return srList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated with a null parent and its holder is cached as the tag, so later
        // bindings of the recycled view skip both lookups.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.item_relation_add_added, null);
            holder.tv_item_server_add_added_main_server = (TextView) convertView.findViewById(R.id.tv_item_server_add_added_main_server);
            holder.tv_item_server_add_added_adjunctive_server = (TextView) convertView.findViewById(R.id.tv_item_server_add_added_adjunctive_server);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The relation is looked up fresh on every bind, so a recycled row always shows the serial
        // numbers of its current position.
        SerialRelation serialRelation = srList.get(position);
        holder.tv_item_server_add_added_main_server.setText(serialRelation.LeftSerialNo);
        holder.tv_item_server_add_added_adjunctive_server.setText(serialRelation.RightSerialNo);

        return convertView;
    }

    class ViewHolder {
        TextView tv_item_server_add_added_main_server;//主设备id
        TextView tv_item_server_add_added_adjunctive_server;//附属设备id
    }
}
