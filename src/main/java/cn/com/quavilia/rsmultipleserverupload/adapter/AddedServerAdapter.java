/*
 * Shows the configured servers as rows carrying the region name and two tappable labels. One label
 * hands the row's position to the hosting screen's setSerialNo and the other hands it to
 * deleteServer. The adapter holds the caller's list by reference. It casts its Context to
 * ServerConfigActivity inside each click, so clicks only work when that activity was passed as the
 * context.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.ServerConfigActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;

import java.util.List;

public class AddedServerAdapter extends BaseAdapter {
    private Context context;

    private List<Server> serverList;

    public AddedServerAdapter(List<Server> serverList, Context context) {
        this.serverList = serverList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return serverList.size();
    }

    @Override
    public Object getItem(int position) {
        return serverList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder is built once per inflated row and cached in its tag, so the three lookups
        // run only for new rows.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_servr_config_lv, null);
            holder.textViewRegionName = (TextView) convertView.findViewById(R.id.tv_item_server_config_lv_RegionName);
            holder.textViewSerialRelation = (TextView) convertView.findViewById(R.id.tv_item_server_config_lv_SerialRelation);
            holder.textViewDelete = (TextView) convertView.findViewById(R.id.tv_item_server_config_lv_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewRegionName.setText(serverList.get(position).RegionName);
        // Both listeners are assigned again on every bind so that a recycled row reports its
        // current position, not the one it was first built for. If the context is not a
        // ServerConfigActivity, the cast throws ClassCastException when the label is tapped, not
        // when the row is built.
        holder.textViewSerialRelation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ServerConfigActivity) context).setSerialNo(position);
            }
        });
        holder.textViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ServerConfigActivity) context).deleteServer(position);
            }
        });

        return convertView;
    }

    class ViewHolder {
        TextView textViewRegionName;
        TextView textViewSerialRelation;
        TextView textViewDelete;
    }
}
