/*
 * Lists remote devices in a ListView, showing each device's machineId and its lastConnectTime
 * formatted by TimeUtil.getFormattedTimeByLong. The device list is the caller's own object and is
 * read fresh on every call. Rows are recycled through a holder kept in the view tag, so the two
 * lookups by id happen only when a row is first inflated.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.RemoteDevice;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.util.List;

public class RemoteDeviceAdapter extends BaseAdapter {
    private Context context;
    private List<RemoteDevice> machineRecords;

    public RemoteDeviceAdapter(Context context, List<RemoteDevice> machineRecords){
        super();
        this.context = context;
        this.machineRecords =  machineRecords;
    }

    @Override
    public int getCount() {
        return machineRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return machineRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled convertView already carries its holder in the tag, so findViewById runs only
        // for new rows.
        if (convertView ==null){
            viewHolder= new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_remote_device,null);
            viewHolder.textViewItemRemoteMachineId = convertView.findViewById(R.id.textViewItemRemoteMachineId);
            viewHolder.textViewDialogConnectLastConnectTime = convertView.findViewById(R.id.textViewDialogConnectLastConnectTime);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
      viewHolder.textViewItemRemoteMachineId.setText(machineRecords.get(position).machineId);
      // The raw time value is passed as it is, and TimeUtil decides how it becomes text.
      viewHolder.textViewDialogConnectLastConnectTime.setText(TimeUtil.getFormattedTimeByLong(machineRecords.get(position).lastConnectTime));
        return convertView;
    }

    class ViewHolder{
        TextView textViewItemRemoteMachineId;
        TextView textViewDialogConnectLastConnectTime;
    }
}
