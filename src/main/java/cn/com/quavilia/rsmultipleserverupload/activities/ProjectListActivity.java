/*
 * Lists locally stored files grouped by serial number and shows totals for files, machines, serial
 * groups and files not yet downloaded. `doFileListNotify` rebuilds the groups from `fileInfoList`.
 * Every change queues message 0 on `handler`, which redraws the counters and the adapter from the
 * shared fields on the main thread. A long press enters selection mode by showing checkboxes and
 * an action bar. From there the selected groups can be exported, deleted or have their selection
 * changed, and `downloadBack` leaves the mode again. Pull-to-refresh reloads rows on a background
 * executor, but all list mutation happens on the main thread.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.FileInfoAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SerialNoFileInfo;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.DownloadFileUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 项目列表
 */
public class ProjectListActivity extends BaseActivity {

    /**
     * Pull-to-refresh is only enabled while the list's first row is the first visible item; see
     * the scroll listener.
     */
    private SwipeRefreshLayout SRLFileList;//下拉刷新
    private ListView mFileListListView = null;//主列表
    /**
     * Action bar for the selection mode, animated in on a long press and out in `downloadBack`.
     */
    private LinearLayout llFileHandle = null;//文件操作
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Raw rows from the database, replaced wholesale after a refresh or a delete and read by the
     * download and delete loops to find the files of a serial number.
     */
    private List<FileInfo> fileInfoList = null;//本地数据库文件列表

    /**
     * One entry per distinct serial number, holding a file count and a selection flag; this same
     * list is handed to the adapter, so list positions index into it.
     */
    private List<SerialNoFileInfo> serialNoFileInfos = new ArrayList<>();
    private FileInfoImpl fileInfoImpl = null;
    private ServerInfoImpl serverInfoImpl = null;
    private FileInfoAdapter mFileInfoAdapter = null;

    private int mFileQuantity = 0;
    private int mNotDownloadFileQuantity = 0;
    /**
     * Used as a set of machine ids: only the keys matter, the values are null, and `size()` gives
     * the machine total.
     */
    private HashMap<String,String> mMachineQuantity = null;
    private TextView tvTotalSerial,tvTotalFile,tvTotalMachine,tvTotalNotDownload,textViewOpenPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_list);
        findViews();
        initViews();
    }

    @Override
    public void findViews() {

        SRLFileList = findViewById(R.id.srl_file_list);

        mFileListListView = findViewById(R.id.lvDBFileList);
        llFileHandle = findViewById(R.id.llFileHandle);

        fileInfoImpl = FileInfoImpl.getInstance(this);
        serverInfoImpl = ServerInfoImpl.getInstance(this);

        //加载本地文件列表
        fileInfoList = fileInfoImpl.getAllFileInfoSimply();

        // The first load runs on the main thread here, before `initViews` builds the groups from
        // it.
        mFileInfoAdapter = new FileInfoAdapter(this);

        tvTotalSerial = findViewById(R.id.tvTotalSerial);
        tvTotalFile = findViewById(R.id.tvTotalFile);
        tvTotalMachine = findViewById(R.id.tvTotalMachine);
        tvTotalNotDownload = findViewById(R.id.tvTotalNotDownload);
        textViewOpenPath = findViewById(R.id.textViewOpenPath);
    }

    @Override
    public void initViews() {

        //下划线
        textViewOpenPath.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        mFileListListView.setAdapter(mFileInfoAdapter);

        // Builds the groups and counters from the rows loaded in `findViews`.
        doFileListNotify();

        // `position` indexes `serialNoFileInfos` directly, relying on the adapter showing that
        // list in the same order.
        mFileListListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                //选中长按的行
                serialNoFileInfos.get(position).setSelected(true);
                handler.sendEmptyMessage(0);

                //更改为可见
                mFileInfoAdapter.setCheckBoxVisible(FileInfoAdapter.CheckBoxVisible.VISIBLE);

                //显示文件操作列
                Animation animation = AnimationUtils.loadAnimation(ProjectListActivity.this, R.anim.view_visible);
                // The bar is made visible only when the fade-in animation ends, and the animation
                // is cleared so it does not stay applied to the view.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        llFileHandle.clearAnimation();
                        llFileHandle.invalidate();
                        llFileHandle.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                llFileHandle.startAnimation(animation);
                return true;
            }
        });

        SRLFileList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The database query runs on the executor, and the result is posted back so that
                // `fileInfoList` and the groups are only changed on the main thread.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<FileInfo> list = fileInfoImpl.getAllFileInfoSimply();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                fileInfoList = list;
                                doFileListNotify();
                                // This extra message also stops the refresh spinner once the list
                                // is rebuilt.
                                handler.sendEmptyMessage(0);
                            }
                        });
                    }
                });
            }
        });

        mFileListListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // `i` is the first visible item index, so a swipe refreshes only when the list is
                // scrolled to its top.
                if(i == 0){//滑动到顶部
                    SRLFileList.setEnabled(true);//允许刷新
                }else{
                    SRLFileList.setEnabled(false);//不允许刷新
                }
            }
        });
    }

    /**
     * Message 0 is the only redraw request. Messages run after the current main-thread task
     * returns, so a burst of them all show the state at the end of that task.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {

                tvTotalFile.setText(String.valueOf(mFileQuantity));
                // `mMachineQuantity` is first assigned in `doFileListNotify`, so this redraw
                // depends on that method having run at least once.
                tvTotalMachine.setText(String.valueOf(mMachineQuantity.size()));
                tvTotalSerial.setText(String.valueOf(serialNoFileInfos.size()));
                tvTotalNotDownload.setText(String.valueOf(mNotDownloadFileQuantity));

                // `updateListView` receives the live `serialNoFileInfos` list, so changes to
                // selection flags show up on the next redraw.
                if (mFileInfoAdapter != null) {
                    mFileInfoAdapter.updateListView(serialNoFileInfos);
                }

                if (SRLFileList.isRefreshing()) {
                    SRLFileList.setRefreshing(false);
                }
            }
            return false;
        }
    });

    /**
     * 刷新列表
     */
    private void doFileListNotify(){

        // With no rows loaded, the previous groups and counters are kept unchanged.
        if(fileInfoList == null) { return;}

        //刷新本地列表
        serialNoFileInfos.clear();
        // The group list is cleared before regrouping; the queued redraw runs only after this
        // method returns, so it never shows the half-built list.
        handler.sendEmptyMessage(0);

        mFileQuantity = fileInfoList.size();

        mMachineQuantity = new HashMap<>();
        mNotDownloadFileQuantity = 0;

        // Groups rows by serial number with a linear search per row. Example: serials A, B, A give
        // group A with 2 files and group B with 1 file, 3 files in total.
        for (int i = 0; i < fileInfoList.size(); i++) {

            int isContainSerial = -1;

            // The group list holds each serial at most once, so at most one index matches and
            // `isContainSerial` stays -1 for a new serial.
            for (int j = 0; j < serialNoFileInfos.size(); j++) {

                if (fileInfoList.get(i).getSerialNo().equals(serialNoFileInfos.get(j).getSerialNo())) {
                    isContainSerial = j;
                }
            }

            if (isContainSerial != -1) {

                int num = serialNoFileInfos.get(isContainSerial).getFileQuantity() + 1;
                serialNoFileInfos.get(isContainSerial).setFileQuantity(num);
                handler.sendEmptyMessage(0);

            } else {
                SerialNoFileInfo serialNoFileInfo = new SerialNoFileInfo();
                serialNoFileInfo.setSerialNo(fileInfoList.get(i).getSerialNo());
                serialNoFileInfo.setFileQuantity(1);
                serialNoFileInfos.add(serialNoFileInfo);
                handler.sendEmptyMessage(0);
            }

            //当前机器Id若不包含
            if(!mMachineQuantity.containsKey(fileInfoList.get(i).getMachineId())){
                // The key alone marks the machine as seen; repeated machine ids do not raise the
                // count.
                mMachineQuantity.put(fileInfoList.get(i).getMachineId(),null);
            }

            //统计未下载的文件
            if (fileInfoList.get(i).getIsDownload() == 0) {
                mNotDownloadFileQuantity = mNotDownloadFileQuantity + 1;
            }
        }

        handler.sendEmptyMessage(0);
    }

    /**
     * 返回按钮
     *
     * @param view view
     */
    public void fileListBack(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    /**
     * 点击返回时
     */
    @Override
    public void doKeyBack() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    /**
     * 全选
     *
     * @param view view
     */
    public void downloadChooseAll(View view) {

        // Only flags change here; the queued redraw passes them to the adapter.
        for (int i = 0; i < serialNoFileInfos.size(); i++) {
            serialNoFileInfos.get(i).setSelected(true);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * 反选
     *
     * @param view view
     */
    public void downloadNeChoose(View view) {

        // Inverts each group's flag, so selected groups become unselected and the others selected.
        for (int i = 0; i < serialNoFileInfos.size(); i++) {
            boolean isSelected = serialNoFileInfos.get(i).isSelected();
            serialNoFileInfos.get(i).setSelected(!isSelected);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * 重置
     *
     * @param view view
     */
    public void downloadReChoose(View view) {

        for (int i = 0; i < serialNoFileInfos.size(); i++) {
            serialNoFileInfos.get(i).setSelected(false);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * 下载
     *
     * @param view View
     */
    public void downloadClick(View view) {

        // `selected` counts chosen groups and `success` counts exported files; every file of a
        // chosen serial is exported on the main thread.
        int selected = 0;//选中组
        int success = 0;//导出成功

        for (int i = 0; i < serialNoFileInfos.size(); i++) {

            if (serialNoFileInfos.get(i).isSelected()) {

                selected = selected + 1;
                String serial = serialNoFileInfos.get(i).getSerialNo();

                for (int j = 0; j < fileInfoList.size(); j++) {
                    if (serial.equals(fileInfoList.get(j).getSerialNo())) {
                        //存在关联
                        if(DownloadFileUtil.downloadFileByFileId(fileInfoList.get(j).getFileId(),fileInfoImpl) != null){
                            success = success + 1;
                        }
                    }
                }
            }
        }

        // Both toasts can appear, and the method always leaves selection mode afterwards, even
        // when nothing was chosen.
        if(selected == 0){
            ToastUtil.showDarkToast(this,"未选中任何流水号");
        }

        if(success != 0){
            ToastUtil.showDarkToast(this, "导出" + success + "个数据");
        }

        downloadBack(view);
    }

    /**
     * 删除选中信息
     *
     * @param view View
     */
    public void downloadDelete(View view) {

        // The first pass only counts: it adds up the pending-upload counts of all files in the
        // chosen groups and deletes nothing.
        DialogUtil.wait(this,"正在删除...");

        int noUpdate = 0;//被关联
        int selected = 0;//选中组,0未选中
        for (int i = 0; i < serialNoFileInfos.size(); i++) {

            if (serialNoFileInfos.get(i).isSelected()) {

                selected = selected + 1;
                String serial = serialNoFileInfos.get(i).getSerialNo();

                for (int j = 0; j < fileInfoList.size(); j++) {
                    if (serial.equals(fileInfoList.get(j).getSerialNo())) {

                        //检测关联信息
                        noUpdate = noUpdate + serverInfoImpl.getNoUploadServerInfoCountByFileId(fileInfoList.get(j).getFileId());
                    }
                }
            }
        }

        // With no group chosen, nothing is deleted and the list is not reloaded.
        if(selected == 0){
            ToastUtil.showDarkToast(this,"未选中任何流水号");
            DialogUtil.dismissWait();
            return;
        }

        // Both are fields because the dialog listeners read them after this method has returned.
        deleteChooseType = 0;
        dialogDelete = null;

        // When files are still waiting for upload, a non-cancelable dialog asks how to proceed,
        // and the chosen action runs in its dismiss listener.
        if(noUpdate != 0){//检测到被关联项

            @SuppressLint("InflateParams") View view2 = LayoutInflater.from(this).inflate(R.layout.dialog_delete_layout,null);
            TextView tvDialogDeleteTip = view2.findViewById(R.id.tvDialogDeleteTip);
            TextView tvDialogDeleteContinue = view2.findViewById(R.id.tvDialogDeleteContinue);
            TextView tvDialogDeleteUploaded = view2.findViewById(R.id.tvDialogDeleteUploaded);
            TextView tvDialogDeleteCancel = view2.findViewById(R.id.tvDialogDeleteCancel);

            tvDialogDeleteTip.setText("删除的文件中，有 "+noUpdate+" 文件会在某些服务器上传时使用到，是否删除？");

            dialogDelete = new AlertDialog.Builder(this).setView(view2).setCancelable(false).create();
            tvDialogDeleteContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 0 deletes every file of the chosen groups, including those still waiting for
                    // upload.
                    deleteChooseType = 0;
                    if(dialogDelete != null){if(dialogDelete.isShowing()){dialogDelete.dismiss();}}
                }
            });

            tvDialogDeleteUploaded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 1 deletes only files with no pending upload and keeps the others.
                    deleteChooseType = 1;
                    if(dialogDelete != null){if(dialogDelete.isShowing()){dialogDelete.dismiss();}}
                }
            });

            tvDialogDeleteCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 matches no case in the dismiss switch, so nothing is deleted, though
                    // selection mode still ends and the list is reloaded.
                    deleteChooseType = -1;
                    if (dialogDelete != null) {
                        if(dialogDelete.isShowing()){dialogDelete.dismiss();}
                    }
                }
            });

            dialogDelete.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    // Any button leads here, because each button sets the choice before dismissing
                    // the dialog.
                    switch (deleteChooseType){
                        case 0:{

                            for (int i = 0; i < serialNoFileInfos.size(); i++) {

                                //单组选中
                                if (serialNoFileInfos.get(i).isSelected()) {

                                    String serial = serialNoFileInfos.get(i).getSerialNo();

                                    for (int j = 0; j < fileInfoList.size(); j++) {
                                        if (serial.equals(fileInfoList.get(j).getSerialNo())) {
                                            fileInfoImpl.deleteFileAndServerByFileId(fileInfoList.get(j).getFileId());
                                        }
                                    }
                                }
                            }

                            ToastUtil.showDarkToast(ProjectListActivity.this,"删除成功");
                            break;
                        }
                        case 1:{

                            for (int i = 0; i < serialNoFileInfos.size(); i++) {

                                //单组选中
                                if (serialNoFileInfos.get(i).isSelected()) {

                                    String serial = serialNoFileInfos.get(i).getSerialNo();

                                    for (int j = 0; j < fileInfoList.size(); j++) {
                                        if (serial.equals(fileInfoList.get(j).getSerialNo())) {

                                            // The pending count is checked again per file, so only
                                            // files with zero pending uploads are removed in this
                                            // mode.
                                            if(serverInfoImpl.getNoUploadServerInfoCountByFileId(fileInfoList.get(j).getFileId()) == 0) {

                                                fileInfoImpl.deleteFileAndServerByFileId(fileInfoList.get(j).getFileId());
                                            }
                                        }
                                    }
                                }
                            }

                            ToastUtil.showDarkToast(ProjectListActivity.this,"删除成功");
                            break;
                        }
                    }

                    // After the dialog closes, selection mode ends and the rows are reloaded so
                    // that deleted files leave the list.
                    downloadBack(view);
                    fileInfoList = fileInfoImpl.getAllFileInfoSimply();
                    doFileListNotify();
                }
            });

            dialogDelete.show();
            DialogUtil.dismissWait();
            // Returns early so the reload below is not run twice; this branch reloads in the
            // dismiss listener.
            return;

        }else{//未检测到项

            // With no pending uploads, every file of the chosen groups is deleted directly,
            // without asking.
            for (int i = 0; i < serialNoFileInfos.size(); i++) {

                //单组选中
                if (serialNoFileInfos.get(i).isSelected()) {

                    String serial = serialNoFileInfos.get(i).getSerialNo();

                    for (int j = 0; j < fileInfoList.size(); j++) {
                        if (serial.equals(fileInfoList.get(j).getSerialNo())) {
                            fileInfoImpl.deleteFileAndServerByFileId(fileInfoList.get(j).getFileId());
                        }
                    }
                }
            }

            ToastUtil.showDarkToast(this,"删除成功");
            downloadBack(view);
        }

        DialogUtil.dismissWait();
        // Reloads from the database and rebuilds groups and counters to reflect the deletions.
        fileInfoList = fileInfoImpl.getAllFileInfoSimply();
        doFileListNotify();
    }

    /**
     * Holds the dialog choice: 0 delete all, 1 delete only files that are already uploaded, -1
     * cancel.
     */
    private byte deleteChooseType = 0;
    private AlertDialog dialogDelete = null;

    /**
     * 存储所有查询到的文件
     *
     * @param view view
     */
    public void oneKeyDownload(View view) {

        DialogUtil.wait(this, "正在导出...");

        // Exports every file id in the database, regardless of the current selection or grouping.
        List<Long> fileIdList = fileInfoImpl.getAllFileIdList();

        //判断导出目录是否存在
        File file = new File(Environment.getExternalStorageDirectory(), File.separator + "QuaviLia");

        //检测目录是否存在，创建
        if (!file.exists()) {
            // A missing export folder is created first, and a failure to create it is reported as
            // missing storage permission.
            if (!file.mkdirs()) {
                ToastUtil.showDarkToast(this, "无存储权限,请检查权限设置");
                DialogUtil.dismissWait();
                return;
            }
        }

        int success = 0;
        // Each export runs on the main thread, one file at a time, while the wait dialog is shown.
        for (int i = 0; i < fileIdList.size(); i++) {

            if(DownloadFileUtil.downloadFileByFileId(fileIdList.get(i),fileInfoImpl) != null){
                success = success + 1;
            }
        }

        DialogUtil.dismissWait();

        // The count is shown even when it is 0.
        ToastUtil.showDarkToast(ProjectListActivity.this, "导出" + success + "个数据");
    }

    /**
     * 返回，隐藏文件操作
     *
     * @param view view
     */
    public void downloadBack(View view) {

        // Clears all selection flags and hides the checkboxes, then animates the action bar out
        // and sets it to `GONE` when the animation ends.
        if(serialNoFileInfos == null){return;}

        //重置数据
        for (int i = 0; i < serialNoFileInfos.size(); i++) {
            serialNoFileInfos.get(i).setSelected(false);
            handler.sendEmptyMessage(0);
        }

        mFileInfoAdapter.setCheckBoxVisible(FileInfoAdapter.CheckBoxVisible.GONE);//更改为隐藏

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.view_gone);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llFileHandle.clearAnimation();
                llFileHandle.invalidate();
                llFileHandle.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        llFileHandle.startAnimation(animation);
    }

    /**
     * 点击了文件路径，提示用文件管理打开
     *
     * @param view view
     */
    public void openDownloadPath(View view) {

        // No file manager is launched; the user only gets a hint to open the folder themselves.
        ToastUtil.showDarkToast(this, "请用系统的【文件管理】打开");
    }

    @Override
    protected void onDestroy() {
        // Stops the executor from taking new refresh tasks; a query that is already running may
        // still post its result.
        executor.shutdown();
        super.onDestroy();
    }
}
