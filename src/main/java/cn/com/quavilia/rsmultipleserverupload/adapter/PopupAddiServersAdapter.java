/*
 * Lists the region names of additional servers for a popup, one text row per server. The list is
 * read from the static WebServiceUtil.additionalServers when the adapter is constructed. A later
 * reassignment of that static field is not seen, though changes made to the same list object are.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;

public class PopupAddiServersAdapter extends BaseAdapter {
    private Context context;
    /**
     * When the static list is null at construction, an empty list stands in, so getCount returns 0
     * instead of throwing.
     */
    private List<Server> serverList = WebServiceUtil.additionalServers == null ? new ArrayList<Server>() :WebServiceUtil.additionalServers ;
    public PopupAddiServersAdapter(Context context){
        super();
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
        ViewHolder viewHolder;
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_popup_addi_servers_layout ,null);
            viewHolder.textViewAddiServer = convertView.findViewById(R.id.textViewAddiServer);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Only RegionName is displayed for each server.
        viewHolder.textViewAddiServer.setText(serverList.get(position).RegionName);
        return convertView;
    }

    class ViewHolder{
        TextView textViewAddiServer;
    }
}
