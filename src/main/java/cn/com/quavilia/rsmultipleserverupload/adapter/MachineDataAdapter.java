/*
 * Shows upload statistics for each SerialInfo. A row gives the item's key value and its total,
 * uploaded, not-uploaded and failed counts, plus a ring chart of the three shares with the
 * uploaded percentage as its label. The sort type decides whether the key is labelled as a serial
 * number or an instrument number. updateListView swaps in new data and a new sort type together
 * and then redraws.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.SerialInfo;
import cn.com.quavilia.rsmultipleserverupload.views.CirclePercentView;

import java.util.List;

public class MachineDataAdapter extends BaseAdapter {
    public static final int INVALID_COLOR = Color.parseColor("#F0F0F0");
    /**
     * Ring segment color for the uploaded share. The next two constants color the not-uploaded and
     * failed shares.
     */
    public static final int UPLOADED_COLOR = Color.parseColor("#2773be");
    public static final int NOT_UPLOAD_COLOR = Color.parseColor("#27acbe");
    public static final int UPLOAD_FAILED_COLOR = Color.parseColor("#cb7370");
    private List<SerialInfo> mSerialInfoList;
    private Context context;
    private HomeActivity.FileSortType sortType = HomeActivity.FileSortType.SERIAL_NO;
    public MachineDataAdapter(List<SerialInfo> mSerialInfoList, Context context, HomeActivity.FileSortType sortType){
        this.mSerialInfoList = mSerialInfoList;
        this.context = context;
        this.sortType = sortType;
    }
    /**
     * Copies the new items into the list held since construction rather than replacing the
     * reference, so that list is cleared and refilled in place. If the same list object is passed
     * in, clear() empties it before addAll, and the adapter ends up empty.
     */
    public void updateListView(List<SerialInfo> serialInfoList, HomeActivity.FileSortType sortType){
        this.sortType = sortType;
        mSerialInfoList.clear();
        mSerialInfoList.addAll(serialInfoList);
        notifyDataSetChanged();
    }
    class ViewHolder{
        TextView textViewItemSerialMachineValue;
        TextView tvItemMachineId;
        TextView tvItemTotalData;
        TextView tvItemUploaded;
        TextView tvItemNotUpload;
        TextView tvItemFailedUpload;
        CirclePercentView circlePercentViewItemPercent;
    }
    @Override
    public int getCount() {
        return mSerialInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSerialInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_serialno_home, null);

            viewHolder.textViewItemSerialMachineValue = (TextView)convertView.findViewById(R.id.textViewItemSerialMachineValue);
            viewHolder.tvItemMachineId = (TextView)convertView.findViewById(R.id.tvItemMachineId);
            viewHolder.tvItemTotalData = (TextView)convertView.findViewById(R.id.tvItemTotalData);
            viewHolder.tvItemUploaded = (TextView)convertView.findViewById(R.id.tvItemUploaded);
            viewHolder.tvItemNotUpload = (TextView)convertView.findViewById(R.id.tvItemNotUpload);
            viewHolder.tvItemFailedUpload = (TextView)convertView.findViewById(R.id.tvItemFailedUpload);
            viewHolder.circlePercentViewItemPercent = (CirclePercentView)convertView.findViewById(R.id.circlePercentViewItemPercent);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String serialMachineValue = mSerialInfoList.get(position).serialMachineValue;
        // The label follows sortType: "流水号" (serial number) for SERIAL_NO, and "仪器编号" (instrument
        // number) for any other type.
        viewHolder.textViewItemSerialMachineValue.setText(sortType == HomeActivity.FileSortType.SERIAL_NO ? "流水号" : "仪器编号");
        // A null or empty key value shows "未知" (unknown).
        if(serialMachineValue == null || serialMachineValue.equals("")) {
            viewHolder.tvItemMachineId.setText("未知");
        } else {
            viewHolder.tvItemMachineId.setText(serialMachineValue);
        }
        viewHolder.tvItemTotalData.setText(String.valueOf(mSerialInfoList.get(position).totalData));
        viewHolder.tvItemUploaded.setText(String.valueOf(mSerialInfoList.get(position).uploadedData));
        viewHolder.tvItemNotUpload.setText(String.valueOf(mSerialInfoList.get(position).notUpload));
        viewHolder.tvItemFailedUpload.setText(String.valueOf(mSerialInfoList.get(position).failedUpload));

        // These defaults apply when totalData is 0. They draw a full uploaded ring labelled "100%"
        // and also avoid dividing by zero.
        float percent1 = 1, percent2 = 0, percent3 = 0;

        // Each share is its count divided by the total. For example, a total of 8 with 6 uploaded,
        // 1 not uploaded and 1 failed gives 0.75, 0.125 and 0.125.
        if(mSerialInfoList.get(position).totalData > 0) {
            percent1 = (float) mSerialInfoList.get(position).uploadedData / (float) mSerialInfoList.get(position).totalData;
            percent2 = (float) mSerialInfoList.get(position).notUpload / (float) mSerialInfoList.get(position).totalData;
            percent3 = (float) mSerialInfoList.get(position).failedUpload / (float) mSerialInfoList.get(position).totalData;
        }
        // The label truncates instead of rounding. For example, 2 of 3 uploaded gives 0.666…,
        // which shows as "66%".
        viewHolder.circlePercentViewItemPercent.setData(new CirclePercentView.Element(percent1, UPLOADED_COLOR), new CirclePercentView.Element(percent2, NOT_UPLOAD_COLOR), new CirclePercentView.Element(percent3, UPLOAD_FAILED_COLOR), String.valueOf((int)(percent1 * 100))+"%");

        return convertView;
    }
}
