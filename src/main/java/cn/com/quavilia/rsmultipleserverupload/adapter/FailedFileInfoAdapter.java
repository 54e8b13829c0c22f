/*
 * Shows files that could not be handled, one row each, with a 1-based number, the file name, the
 * machine id and a reason text. getReason turns the byte returned by getHaveShowed into a fixed
 * Chinese message. The list is the caller's, held by reference, so its owner must notify the
 * adapter after changing it.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.FailedFileInfo;

import java.util.List;

public class FailedFileInfoAdapter extends BaseAdapter {

    private Context context;

    private List<FailedFileInfo> failedFileInfos;

    public FailedFileInfoAdapter(List<FailedFileInfo> failedFileInfos, Context context) {
        this.failedFileInfos = failedFileInfos;
        this.context = context;
    }

    @Override
    public int getCount() {
        return failedFileInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return failedFileInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.item_failed_file_list_lv, null);

            holder.img_failed_file_new = (TextView) convertView.findViewById(R.id.img_failed_file_new);
            holder.tv_failed_file_name = (TextView) convertView.findViewById(R.id.tv_failed_file_name);
            holder.tv_failed_file_id = (TextView) convertView.findViewById(R.id.tv_failed_file_id);
            holder.tv_failed_file_time = (TextView) convertView.findViewById(R.id.tv_failed_file_time);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The number is made into a String because setText with a plain int would be taken as a
        // string resource id; the first row shows "1".
        holder.img_failed_file_new.setText("" + (position + 1));
        holder.tv_failed_file_name.setText(failedFileInfos.get(position).getFilename());
        holder.tv_failed_file_id.setText(failedFileInfos.get(position).getMachineId());
        // The tv_failed_file_time view receives the reason text, not a time.
        holder.tv_failed_file_time.setText(getReason(failedFileInfos.get(position).getHaveShowed()));

        return convertView;
    }

    /**
     * The known codes are 0x05 (data initialization error), 0x06 (saving data failed), 0x07
     * (saving the selected server list failed) and 0x08 (no server selected). Every other byte,
     * including 0, yields 未知 (unknown).
     */
    private String getReason(byte b) {
        String reason;
        switch (b) {
            case (byte) 0x05:
                reason = "数据初始化（FileInfo）错误";
                break;
            case (byte) 0x06:
                reason = "保存数据时失败（FileInfo）";
                break;
            case (byte) 0x07:
                reason = "保存已选服务器列表时失败（ServerList）";
                break;
            case (byte) 0x08:
                reason = "未选择服务器(NoServers)";
                break;
            default:
                reason = "未知";
                break;
        }
        return reason;
    }

    class ViewHolder {
        TextView img_failed_file_new;
        TextView tv_failed_file_name;
        TextView tv_failed_file_id;
        TextView tv_failed_file_time;
    }
}
