/*
 * Lists remembered machine connections. Each row shows a connection-type icon, the machine id and
 * the last connection time, plus a marker on any row whose id matches the connected machine given
 * at construction. Both type icons are loaded once in the constructor and shared by all rows.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.MachineRecord;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.util.List;

public class MachineRecordAdapter extends BaseAdapter {
    public enum CheckBoxVisible { VISIBLE, GONE }
    private Context context;
    private List<MachineRecord> machineRecords;
    /**
     * Set once at construction and never changed afterwards. When it is null, the marker is hidden
     * on every row.
     */
    private MachineRecord connectedMachineRecord;
    private Drawable blueImage = null;
    private Drawable wifiImage = null;
    private CheckBoxVisible checkBoxVisible = CheckBoxVisible.GONE;
    public MachineRecordAdapter(Context context, List<MachineRecord> machineRecords, MachineRecord connectedMachineRecord){
        this.context = context;
        this.machineRecords = machineRecords;
        this.connectedMachineRecord = connectedMachineRecord;

        blueImage = context.getDrawable(R.drawable.item_connect_blue);
        wifiImage = context.getDrawable(R.drawable.item_connect_wifi);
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

    class ViewHolder{
        ImageView imageViewDialogConnectConnectType;
        ImageView imageViewDialogConnectSign;
        TextView textViewDialogConnectMachineId;
        TextView textViewDialogConnectLastConnectTime;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if(convertView == null){
            viewHolder = new MachineRecordAdapter.ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_connect_machine, null);

            viewHolder.imageViewDialogConnectConnectType = convertView.findViewById(R.id.imageViewDialogConnectConnectType2);
            viewHolder.textViewDialogConnectMachineId = convertView.findViewById(R.id.textViewDialogConnectMachineId);
            viewHolder.textViewDialogConnectLastConnectTime = convertView.findViewById(R.id.textViewDialogConnectLastConnectTime2);
            viewHolder.imageViewDialogConnectSign = convertView.findViewById(R.id.imageViewDialogConnectSign);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (MachineRecordAdapter.ViewHolder) convertView.getTag();
        }
        // connectType 1 selects blueImage. Any other value, including 0, selects wifiImage.
        viewHolder.imageViewDialogConnectConnectType.setImageDrawable(machineRecords.get(position).connectType == 1 ? blueImage : wifiImage);
        viewHolder.textViewDialogConnectMachineId.setText(machineRecords.get(position).machineId);
        // lastConnectTime is a long that TimeUtil turns into display text.
        viewHolder.textViewDialogConnectLastConnectTime.setText(TimeUtil.getFormattedTimeByLong(machineRecords.get(position).lastConnectTime));
        // The match is by machineId string equality, not object identity, so a separate record
        // with the same id still gets the marker. Visibility is set in both branches because rows
        // are recycled.
        if(connectedMachineRecord != null && connectedMachineRecord.machineId.equals(machineRecords.get(position).machineId)){
            viewHolder.imageViewDialogConnectSign.setVisibility(View.VISIBLE);
        }else{
            viewHolder.imageViewDialogConnectSign.setVisibility(View.GONE);
        }

        return convertView;
    }
}
