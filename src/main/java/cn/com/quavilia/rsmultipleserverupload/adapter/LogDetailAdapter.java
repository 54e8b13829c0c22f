/*
 * Lists log entries as numbered rows. Each row shows a LogInfo's pile number, machine id, failure
 * reason and result code, each with a label in front. The row's text views are looked up once per
 * inflated row, kept in a ViewHolder in the view tag, and filled again on every getView call.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.LogInfo;

import java.util.List;

public class LogDetailAdapter extends BaseAdapter {
    private final String TAG = "LogDetailAdapter";
    private Context context;
    private List<LogInfo> logInfoList;

    public LogDetailAdapter(Context context, List<LogInfo> logInfoList){
        this.context = context;
        this.logInfoList = logInfoList;

    }
    /**
     * Holds the five text views of one row so that recycled rows skip findViewById.
     */
    class ViewHolder{
        TextView tv_item_loginfo_detail_num ;
        TextView tv_item_loginfo_detail_pileno;
        TextView  tv_item_loginfo_detail_machineId;
        TextView tv_item_loginfo_detail_message;
        TextView tv_item_loginfo_detail_resultcode;
    }
    @Override
    public int getCount() {
        return logInfoList.size();
    }

    @Override
    public Object getItem(int i) {
        return logInfoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_serverinfo_detail_lv, null);
            viewHolder.tv_item_loginfo_detail_num = (TextView)convertView.findViewById(R.id.tv_item_loginfo_detail_num);
            viewHolder.tv_item_loginfo_detail_pileno = (TextView)convertView.findViewById(R.id.tv_item_loginfo_detail_pileno);
            viewHolder.tv_item_loginfo_detail_machineId = (TextView)convertView.findViewById(R.id.tv_item_loginfo_detail_machineId);
            viewHolder.tv_item_loginfo_detail_message = (TextView)convertView.findViewById(R.id.tv_item_loginfo_detail_message);
            viewHolder.tv_item_loginfo_detail_resultcode = (TextView)convertView.findViewById(R.id.tv_item_loginfo_detail_resultcode);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The row number is 1-based, so position 0 shows "1".
        viewHolder.tv_item_loginfo_detail_num.setText(String.valueOf(position + 1));
        // The Chinese prefixes label the pile number, id, failure reason and result code. Values
        // are appended as they are, so a null returned by a getter prints as "null".
        viewHolder.tv_item_loginfo_detail_pileno.setText("桩号:"+logInfoList.get(position).getPileNo());
        viewHolder.tv_item_loginfo_detail_machineId.setText("编号:"+logInfoList.get(position).getMachineId());
        viewHolder.tv_item_loginfo_detail_message.setText("失败原因:"+logInfoList.get(position).getMessage());
        viewHolder.tv_item_loginfo_detail_resultcode.setText("结果码:"+logInfoList.get(position).getResultCode());

        return convertView;
    }
}
