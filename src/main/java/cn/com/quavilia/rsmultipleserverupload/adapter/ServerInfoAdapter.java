/*
 * Binds a list of ServerInfo records to list rows, each showing pile, file, project, region,
 * serial number, test type, pile length, GPS validity, test, receive and upload times, and an
 * upload status icon. updateListView swaps in new records and getView fills recycled rows through
 * a ViewHolder cached in the row's tag. switchSelectedStatus turns a checkbox selection mode on or
 * off, and checkbox taps flip the record's selected flag and then ask the host activity to refresh
 * its count. The context is cast to MachineDataDetailActivity for wave viewing and checkbox taps,
 * so the adapter must be created with that activity. Taps on the failure icon fetch a LogInfo for
 * the record's id through LogInfoImpl.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.MachineDataDetailActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.LogInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.impl.LogInfoImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ServerInfoAdapter extends BaseAdapter {

    private Context context;
    /**
     * Owned by the adapter: updateListView copies the caller's elements into it, so later changes
     * to the caller's list show only after the next update.
     */
    private List<ServerInfo> serverInfoList = new ArrayList<>();
    /**
     * Selection mode flag, off at start; getView reads it to show or hide every row's checkbox.
     */
    private boolean mShowCheckBox = false;
    /**
     * Shared formatter for the receive and upload time columns.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Obtained once through LogInfoImpl.getInstance and used only when a failure icon is tapped.
     */
    private LogInfoImpl logInfoImpl;

    public ServerInfoAdapter(Context context) {
        this.context = context;
        logInfoImpl = LogInfoImpl.getInstance(context);
    }


    /**
     * Clears before adding so the rows show exactly the new records; a null argument makes addAll
     * throw after the old records have already been removed.
     */
    public void updateListView(List<ServerInfo> serverInfos) {

        this.serverInfoList.clear();
        this.serverInfoList.addAll(serverInfos);

        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return serverInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return serverInfoList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; its child lookups are done
        // once and kept in the tag for later binds.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_serverinfo_regionname_lv, null);

            viewHolder.textViewItemServerInfoNo = (TextView) convertView.findViewById(R.id.textViewItemServerInfoNo);
            viewHolder.textViewItemServerInfoPileNo = (TextView) convertView.findViewById(R.id.textViewItemServerInfoPileNo);
            viewHolder.textViewItemServerInfoFileName = (TextView) convertView.findViewById(R.id.textViewItemServerInfoFileName);
            viewHolder.textViewItemSerialInfoProjectNameTittle = (ImageView) convertView.findViewById(R.id.textViewItemSerialInfoProjectNameTittle);
            viewHolder.textViewItemSerialInfoProjectName = (TextView) convertView.findViewById(R.id.textViewItemSerialInfoProjectName);
            viewHolder.textViewItemServerInfoRegionName = (TextView) convertView.findViewById(R.id.textViewItemServerInfoRegionName);
            viewHolder.textViewItemSerialInfoSerialNo = (TextView) convertView.findViewById(R.id.textViewItemSerialInfoSerialNo);
            viewHolder.textViewItemSerialInfoTestType = (TextView) convertView.findViewById(R.id.textViewItemSerialInfoTestType);
            viewHolder.textViewItemSerialInfoPileLength = (TextView) convertView.findViewById(R.id.textViewItemSerialInfoPileLength);
            viewHolder.textViewItemSerialInfoGpsValid = (TextView) convertView.findViewById(R.id.textViewItemSerialInfoGpsValid);
            viewHolder.textViewItemSerialInfoLookWave = (ImageView) convertView.findViewById(R.id.textViewItemSerialInfoLookWave);
            viewHolder.textViewItemSerialInfoTestTime = (TextView) convertView.findViewById(R.id.textViewItemSerialInfoTestTime);
            viewHolder.textViewItemSerialInfoReceiveTime = (TextView) convertView.findViewById(R.id.textViewItemSerialInfoReceiveTime);
            viewHolder.textViewItemServerInfoUploadTime = (TextView) convertView.findViewById(R.id.textViewItemServerInfoUploadTime);
            viewHolder.textViewItemServerInfoSuccess = (ImageView) convertView.findViewById(R.id.textViewItemServerInfoSuccess);
            viewHolder.textViewItemServerInfoFailure = (ImageView) convertView.findViewById(R.id.textViewItemServerInfoFailure);
            viewHolder.textViewItemServerInfoWait = (ImageView) convertView.findViewById(R.id.textViewItemServerInfoWait);

            viewHolder.checkBoxItemServerInfoSelected = (CheckBox) convertView.findViewById(R.id.checkBoxItemServerInfoSelected);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Row numbers are 1-based: position 0 shows "1".
        viewHolder.textViewItemServerInfoNo.setText(String.valueOf(position + 1));
        viewHolder.textViewItemServerInfoPileNo.setText(serverInfoList.get(position).getPileNo());
        viewHolder.textViewItemServerInfoFileName.setText(serverInfoList.get(position).getFileName());
        viewHolder.textViewItemSerialInfoProjectName.setText(serverInfoList.get(position).getProjectName());
        viewHolder.textViewItemServerInfoRegionName.setText(serverInfoList.get(position).getRegionName());
        viewHolder.textViewItemSerialInfoSerialNo.setText(serverInfoList.get(position).getSerialNo());
        viewHolder.textViewItemSerialInfoTestType.setText(getFileType(serverInfoList.get(position).getFileType()));
        // Two decimal places in the default locale, e.g. a length of 12.5 shows as "12.50".
        viewHolder.textViewItemSerialInfoPileLength.setText(String.format("%.2f", serverInfoList.get(position).getPileLength()));

        // Only 0 is shown as invalid in the invalid colour; any other value counts as valid. Both
        // the text and the colour are set in each branch so a recycled row never keeps the other
        // state.
        if (serverInfoList.get(position).getGpsValid() == 0) {
            viewHolder.textViewItemSerialInfoGpsValid.setText("无效");
            viewHolder.textViewItemSerialInfoGpsValid.setTextColor(context.getResources().getColor(R.color.invalid_text_color));
        } else {
            viewHolder.textViewItemSerialInfoGpsValid.setText("有效");
            viewHolder.textViewItemSerialInfoGpsValid.setTextColor(context.getResources().getColor(R.color.normal_text_color));
        }

        // The listener is replaced on every bind so it captures this row's position instead of the
        // one a recycled view was first built for.
        viewHolder.textViewItemSerialInfoLookWave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MachineDataDetailActivity) context).showWave(position);
            }
        });

        viewHolder.textViewItemSerialInfoTestTime.setText(serverInfoList.get(position).getTestTime());
        viewHolder.textViewItemSerialInfoReceiveTime.setText(sdf.format(serverInfoList.get(position).getReceiveTime()));

        // The upload time is shown only when positive; otherwise the text is cleared so a recycled
        // row does not keep another record's time.
        if (serverInfoList.get(position).getUploadTime() > 0) {
            viewHolder.textViewItemServerInfoUploadTime.setText(sdf.format(serverInfoList.get(position).getUploadTime()));
        } else {
            viewHolder.textViewItemServerInfoUploadTime.setText("");
        }

        // Status codes are 0 for success, 1 for waiting and -1 for failure; any other value hides
        // all three icons. Each branch sets all three visibilities because a recycled row may
        // still show an icon from an earlier record.
        switch (serverInfoList.get(position).getIsUploaded()) {
            case 0:     //上传成功
                viewHolder.textViewItemServerInfoWait.setVisibility(View.GONE);
                viewHolder.textViewItemServerInfoFailure.setVisibility(View.GONE);
                viewHolder.textViewItemServerInfoSuccess.setVisibility(View.VISIBLE);
                viewHolder.textViewItemServerInfoSuccess.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context, "该数据已上传成功", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case 1:     //等待上传
                viewHolder.textViewItemServerInfoFailure.setVisibility(View.GONE);
                viewHolder.textViewItemServerInfoSuccess.setVisibility(View.GONE);
                viewHolder.textViewItemServerInfoWait.setVisibility(View.VISIBLE);
                viewHolder.textViewItemServerInfoWait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context, "等待上传中", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case -1:    //上传失败
                viewHolder.textViewItemServerInfoWait.setVisibility(View.GONE);
                viewHolder.textViewItemServerInfoSuccess.setVisibility(View.GONE);
                viewHolder.textViewItemServerInfoFailure.setVisibility(View.VISIBLE);
                viewHolder.textViewItemServerInfoFailure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The log is looked up when the icon is tapped, not when the row is bound,
                        // so a log saved after the row was drawn is still found. With a log, a
                        // long toast shows the pile number, message and result code; without one,
                        // a short fallback message appears.
                        final LogInfo logInfo = logInfoImpl.getLogInfoByServerId(serverInfoList.get(position).getId());
                        if (logInfo != null) {
                            Toast.makeText(context,"桩   号："+serverInfoList.get(position).getPileNo()+"\n失败原因："+logInfo.getMessage() + "\n失败代码："+logInfo.getResultCode(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "失败原因未知", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            default:
                viewHolder.textViewItemServerInfoFailure.setVisibility(View.GONE);
                viewHolder.textViewItemServerInfoSuccess.setVisibility(View.GONE);
                viewHolder.textViewItemServerInfoWait.setVisibility(View.GONE);
                break;
        }

        // The checked state is read back from the record on each bind because a recycled checkbox
        // keeps whatever state it last had.
        if (mShowCheckBox) {
            viewHolder.checkBoxItemServerInfoSelected.setVisibility(View.VISIBLE);
            try {
                viewHolder.checkBoxItemServerInfoSelected.setChecked(serverInfoList.get(position).isSelected());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A click listener is used here because the setChecked call above does not fire it, so
            // binding never flips a record's flag by itself; only a user tap toggles the flag and
            // then refreshes the activity's selected count.
            viewHolder.checkBoxItemServerInfoSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        serverInfoList.get(position).setSelected(!serverInfoList.get(position).isSelected());
                        ((MachineDataDetailActivity)context).notifySelectedCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {

            // In normal mode the checkbox is hidden, so its listener from an earlier bind cannot
            // be reached.
            viewHolder.checkBoxItemServerInfoSelected.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Flips the mode and redraws every row. Entering selection mode clears the flag on all records
     * so a selection starts empty; leaving it keeps the flags. Returns the new mode.
     */
    public boolean switchSelectedStatus() {

        mShowCheckBox = !mShowCheckBox;

        if (mShowCheckBox) {
            for (ServerInfo serverInfo : serverInfoList) {
                serverInfo.setSelected(false);
            }
        }

        notifyDataSetChanged();

        return mShowCheckBox;
    }

    public boolean getSelectedStatus() {
        return mShowCheckBox;
    }

    /**
     * Maps FileInfo type constants to display labels; any value not listed falls to the default
     * label.
     */
    private String getFileType(int fileType) {

        String result;
        switch (fileType) {
            case FileInfo.FILE_TYPE_SB:
                result = "声波";
                break;
            case FileInfo.FILE_TYPE_DC_HIG:
                result = "高应变";
                break;
            case FileInfo.FILE_TYPE_DC_LOW:
                result = "低应变";
                break;
            case FileInfo.FILE_TYPE_DC_PIT:
                result = "低应变(PIT)";
                break;
            case FileInfo.FILE_TYPE_MT:
                result = "钢筋笼";
                break;
            case FileInfo.FILE_TYPE_CK:
                result = "成孔";
                break;
            case FileInfo.FILE_TYPE_CZ:
                result = "沉渣";
                break;
            default:
                result = "未知";
                break;
        }

        return result;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the record id, so ids are not stable across
        // updateListView calls.
        return position;
    }

    /**
     * Caches each row's child views so getView does not repeat findViewById on recycled rows.
     */
    static class ViewHolder {

        TextView textViewItemServerInfoNo;
        TextView textViewItemServerInfoPileNo;
        TextView textViewItemServerInfoFileName;
        ImageView textViewItemSerialInfoProjectNameTittle;
        TextView textViewItemSerialInfoProjectName;
        TextView textViewItemServerInfoRegionName;
        TextView textViewItemSerialInfoSerialNo;
        TextView textViewItemSerialInfoTestType;
        TextView textViewItemSerialInfoPileLength;
        TextView textViewItemSerialInfoGpsValid;
        ImageView textViewItemSerialInfoLookWave;
        TextView textViewItemSerialInfoTestTime;
        TextView textViewItemSerialInfoReceiveTime;
        TextView textViewItemServerInfoUploadTime;
        ImageView textViewItemServerInfoSuccess;
        ImageView textViewItemServerInfoFailure;
        ImageView textViewItemServerInfoWait;
        CheckBox checkBoxItemServerInfoSelected;
    }

}
