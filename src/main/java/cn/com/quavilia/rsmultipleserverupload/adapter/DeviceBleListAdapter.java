/*
 * Lists Bluetooth devices in a ListView; each row shows a 1-based number, a pairing state and a
 * name. It also tracks one device at a time through a connection attempt. The caller's list is
 * used directly. The connection methods write the connect and status fields of its items before
 * refreshing. bleDeviceConnectChanged with an index marks that row as connecting, and
 * bleDeviceConnectSuccess turns the same row into connected. A negative index passed to
 * bleDeviceConnectChanged drops the connecting mark.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.BleDeviceItem;

import java.util.List;

public class DeviceBleListAdapter extends BaseAdapter {
    private Activity mContext;
    private List<BleDeviceItem> items;

    private LayoutInflater mInflator;

    private ViewHolder viewHolder;

    /**
     * Index of the item whose connection is in progress; it is -1 when none has been recorded, and
     * both connection methods read it.
     */
    private int connectingPosition = -1;
    //初始化
    public DeviceBleListAdapter(Activity activity, List<BleDeviceItem> items) {
        super();
        mContext = activity;
        this.items = items;
        mInflator = activity.getLayoutInflater();
    }
    //清理集合方法
    public void clear(){
        items.clear();
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int i) {
        return items.get(i);
    }
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mInflator.inflate(R.layout.item_ble_devices, null);
            viewHolder = new ViewHolder();
            viewHolder.textViewItemDeviceName = (TextView) view.findViewById(R.id.textViewBleItemDeviceName);
            viewHolder.textViewItemStatus = (TextView) view.findViewById(R.id.textViewBleItemStatus);
            viewHolder.textViewBleItemNoPairedTip = (TextView) view.findViewById(R.id.textViewBleItemNoPairedTip);
            viewHolder.imageViewBleItemConnected = (ImageView) view.findViewById(R.id.imageViewBleItemConnected);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The name falls back from the device's reported name to the stored deviceName, and
        // finally to the mac string.
        if (items.get(i).device.getName() != null) {
            viewHolder.textViewItemDeviceName.setText(items.get(i).device.getName());
        } else {
            if (items.get(i).deviceName != null) {
                viewHolder.textViewItemDeviceName.setText(items.get(i).deviceName);
            } else {
                viewHolder.textViewItemDeviceName.setText(items.get(i).mac);
            }
        }

        // Status -1 and any unlisted value render grey as not paired, 0 renders dark as paired,
        // and 2 renders blue with the connected icon. The label joins the 1-based index and the
        // state, so index 0 in the unpaired state reads "1  未配对|".
        switch (items.get(i).status) {
            case -1:
                viewHolder.textViewBleItemNoPairedTip.setText(String.format("%d  %s", i + 1, "未配对|"));
                viewHolder.textViewBleItemNoPairedTip.setTextColor(Color.rgb(128, 128, 128));
                viewHolder.textViewItemDeviceName.setTextColor(Color.rgb(128, 128, 128));
                viewHolder.imageViewBleItemConnected.setVisibility(View.GONE);
                break;

            case 0:
                viewHolder.textViewBleItemNoPairedTip.setText(String.format("%d  %s", i + 1, "已配对|"));
                viewHolder.textViewBleItemNoPairedTip.setTextColor(Color.rgb(13, 13, 13));
                viewHolder.textViewItemDeviceName.setTextColor(Color.rgb(13, 13, 13));
                viewHolder.imageViewBleItemConnected.setVisibility(View.GONE);
                break;

            case 2:
                viewHolder.textViewBleItemNoPairedTip.setText(String.format("%d  %s", i + 1, "已连接|"));
                viewHolder.textViewBleItemNoPairedTip.setTextColor(Color.rgb(13, 77, 161));
                viewHolder.textViewItemDeviceName.setTextColor(Color.rgb(13, 77, 161));
                viewHolder.imageViewBleItemConnected.setVisibility(View.VISIBLE);
                break;

            default:
                viewHolder.textViewBleItemNoPairedTip.setText(String.format("%d  %s", i + 1, "未配对|"));
                viewHolder.textViewBleItemNoPairedTip.setTextColor(Color.rgb(128, 128, 128));
                viewHolder.textViewItemDeviceName.setTextColor(Color.rgb(128, 128, 128));
                viewHolder.imageViewBleItemConnected.setVisibility(View.GONE);
                break;
        }

        // A connect value of 1 shows the status text. INVISIBLE rather than GONE keeps the text's
        // space, so the row layout does not shift.
        if (items.get(i).connect == 1) {
            viewHolder.textViewItemStatus.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textViewItemStatus.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    class ViewHolder {
        TextView textViewItemDeviceName;
        TextView textViewItemStatus;
        TextView textViewBleItemNoPairedTip;
        ImageView imageViewBleItemConnected;
    }

    public void bleDeviceConnectChanged(int i) {
        // A negative index clears the connect flag of the current item. If no valid item is
        // recorded, get throws and the exception is swallowed. connectingPosition then keeps its
        // old value, because the assignment comes after the get inside the try.
        if(i < 0){
            try {
                items.get(connectingPosition).connect = -1;
                connectingPosition = i;
            }catch (Exception e){

            }
        }else {
            connectingPosition = i;
            items.get(connectingPosition).connect = 1;
        }
        super.notifyDataSetChanged();
    }

    /**
     * Each write sits in its own try, so an out-of-range connectingPosition only skips that write
     * and the view is refreshed either way. connectingPosition itself is left unchanged.
     */
    public void bleDeviceConnectSuccess() {
        try {
            items.get(connectingPosition).connect = -1;
        }catch (Exception e){

        }
        try{
            items.get(connectingPosition).status = 2;
        }catch (Exception e){

        }
        super.notifyDataSetChanged();
    }
}
