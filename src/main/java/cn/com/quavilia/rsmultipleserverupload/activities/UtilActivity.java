/*
 * Maintenance screen that scans a fixed storage directory for measurement files, lists them with
 * checkboxes, and lets the user delete, extract, save to the database or patch fields inside the
 * selected files. Scanning, deleting and saving run one at a time on a single-thread executor that
 * never touches views. Instead it posts Messages to UtilHandler, whose what code decides the
 * result: 0 and 2 add a log line, 1 also moves fileListTemp into fileList, and 3 also starts a new
 * scan. Field edits and directory clearing run synchronously on the UI thread and log through
 * addRecorder. findViews must run before initViews, because it creates the handler, service
 * singletons and adapters that initViews and every worker use.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.FoundFilesListAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.OperationRecordListAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.RecordInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.FileSave;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.SdcUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ServerSelectDialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UtilActivity extends BaseActivity {

    /**
     * Fixed absolute root used by the scan and the directory clear, and as the target folder for
     * extracted archives.
     */
    public static final String DIR_PATH = "/storage/emulated/0/Rocksea";

    /**
     * Button handler: empties DIR_PATH but keeps the directory itself.
     */
    public void clearQuaviLiaDirectory(View v) {
        clearAllFilesOnPath(DIR_PATH);
    }

    /**
     * Deletes everything beneath p, then logs how many entries remain, so failed deletes show up
     * as a nonzero count. A missing path returns with no log line at all. If listFiles() returns
     * null after the delete, that is logged as an unknown outcome rather than counted as zero.
     */
    public void clearAllFilesOnPath(String p) {
        File root = new File(p);
        if (!root.exists()) return;
        deleteAllFilesOnFile(root);
        File[] allSubFiles = root.listFiles();
        if (allSubFiles != null) {
            addRecorder(0, "清空情况，仍含有的文件（夹）数量：" + allSubFiles.length, RecordInfo.TYPE_NORMAL);
        } else {
            addRecorder(0, "清空情况未知（根目录列举的子目录为空）", RecordInfo.TYPE_NORMAL);
        }
    }

    /**
     * Deletes depth-first: a directory's children are removed before the directory itself, because
     * File.delete() fails on a non-empty directory. The root directory passed in is emptied but
     * not deleted; a plain file passed as root is deleted. Failed deletes are ignored here and
     * only appear in the caller's remaining count.
     */
    static void deleteAllFilesOnFile(File root) {
        if (root == null) return;
        if (root.isDirectory()) {
            File[] subFiles = root.listFiles();
            if (subFiles == null) return;
            for (File subFile : subFiles) {
                if (subFile.isDirectory()) deleteAllFilesOnFile(subFile);
                subFile.delete();
            }
        } else {
            root.delete();
        }
    }

    private ListView listViewOperationRecord;//操作记录列表
    private ListView listViewFoundFiles;//查找到的文件列表

    private CheckBox radioButtonSc, radioButtonDc, radioButtonMt, radioButtonJy;//查找时的文件类型过滤选项
    private TextView textViewParamChangedTittle;//参数修改区标签
    private LinearLayout linearLayoutParamChangedArea;//参数修改区

    /**
     * Type filters read by getAllFile on the worker thread: sc covers sbe, dc covers sss/pte, mt
     * covers mt3 and jy covers rar/zip. They change only through the checkbox listeners, so these
     * initial values must match the checkboxes' initial state in the layout.
     */
    private boolean scChecked = true;
    private boolean dcChecked = true;
    private boolean mtChecked = true;
    private boolean jyChecked = false;

    private OperationRecordListAdapter operationRecordListAdapter = null;//操作记录列表适配器
    private FoundFilesListAdapter foundFilesListAdapter = null;//查找到的文件列表适配器

    private ServerImpl serverImpl;
    /**
     * Operation log shown by operationRecordListAdapter; it is changed only on the UI thread,
     * through addRecorder, clearRecords and handler messages.
     */
    private final List<RecordInfo> recorders = new ArrayList<>();//操作记录列表数据源
    /**
     * Row model for the found-files list: the file plus its selection flag, which starts true so
     * every newly found file is selected for the next bulk operation.
     */
    public class FileStatus{
        public File file;//查找到的文件
        public boolean checked = true;//文件是否是打勾的

        public FileStatus(File file) {
            this.file = file;
        }
    }
    /**
     * Static, so both lists outlive a single activity instance. The worker appends here during a
     * scan, and the handler's what=1 case moves the batch into fileList on the UI thread, so the
     * adapter's list is not grown from the worker.
     */
    private final static List<FileStatus> fileListTemp = new ArrayList<>();//查找过程中暂存的文件
    /**
     * Data source of foundFilesListAdapter and the input of every bulk operation, each of which
     * acts only on entries whose checked flag is set.
     */
    private final static List<FileStatus> fileList = new ArrayList<>();//查找到的文件列表数据源


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_util);
        findViews();
        initViews();

        // The launching intent selects start-up behaviour: isFromInner 2 starts a scan at once,
        // while 1 or a missing extra (-1) does nothing. Any userType other than 1, including the
        // -1 default, hides the parameter label and its container. With no intent at all, nothing
        // is hidden.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            int isFromInner = startIntent.getIntExtra("isFromInner", -1);//是否从内部启动
            int userType = startIntent.getIntExtra("userType", -1);//用户类型
            if (isFromInner == 1) {
            } else if (isFromInner == 2) {
                //查找文件
                findFiles(DIR_PATH);
            }
            if (userType != 1) {
                textViewParamChangedTittle.setVisibility(View.GONE);
                linearLayoutParamChangedArea.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public void findViews() {
        RsPreference rsPreference = new RsPreference();
        // Both adapters wrap the recorders and fileList instances directly, so later changes to
        // those lists only need notifyDataSetChanged.
        handler = new UtilHandler(this);
        FileInfoImpl fileInfoImpl = FileInfoImpl.getInstance(this);
        ServerInfoImpl serverInfoImpl = ServerInfoImpl.getInstance(this);
        serverImpl = ServerImpl.getInstance(this);

        operationRecordListAdapter = new OperationRecordListAdapter(this, recorders);
        listViewOperationRecord = (ListView) findViewById(R.id.listViewOperationRecord);

        foundFilesListAdapter = new FoundFilesListAdapter(this, fileList);
        listViewFoundFiles = (ListView) findViewById(R.id.listViewFoundFiles);

        radioButtonSc = (CheckBox) findViewById(R.id.radioButtonSc);
        radioButtonDc = (CheckBox) findViewById(R.id.radioButtonDc);
        radioButtonMt = (CheckBox) findViewById(R.id.radioButtonMt);
        radioButtonJy = (CheckBox) findViewById(R.id.radioButtonJy);

        editTextMainServerName = (TextView) findViewById(R.id.editTextMainServerName);
        textViewParamChangedTittle = (TextView) findViewById(R.id.textViewParamChangedTittle);
        linearLayoutParamChangedArea = (LinearLayout) findViewById(R.id.linearLayoutParamChangedArea);
    }

    @Override
    public void initViews() {
        // Called before the mainServer check at the end of this method, so the label shows
        // whatever main server this call leaves in WebServiceUtil.
        serverImpl.getServerListToWebServiceUtil();
        listViewOperationRecord.setAdapter(operationRecordListAdapter);
        listViewOperationRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes recorders directly because the adapter was built on that same
                // list; the same holds for fileList below.
                Toast.makeText(UtilActivity.this, recorders.get(position).record, Toast.LENGTH_SHORT).show();
            }
        });

        listViewFoundFiles.setAdapter(foundFilesListAdapter);
        listViewFoundFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(UtilActivity.this, fileList.get(position).file.getName(), Toast.LENGTH_SHORT).show();
            }
        });

        // Each checkbox only mirrors its state into a field; a filter takes effect on the next
        // scan and does not change files already listed.
        radioButtonSc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scChecked = isChecked;
            }
        });
        radioButtonDc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dcChecked = isChecked;
            }
        });
        radioButtonMt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mtChecked = isChecked;
            }
        });
        radioButtonJy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                jyChecked = isChecked;
            }
        });
        if (WebServiceUtil.mainServer != null) {
            editTextMainServerName.setText(WebServiceUtil.mainServer.RegionName);
        }
    }

    /**
     * Static, holding the activity through a WeakReference, so a queued message does not keep a
     * destroyed activity alive. Message protocol: obj is the log text, arg1 the indent level and
     * arg2 the RecordInfo type.
     */
    static class UtilHandler extends Handler {

        WeakReference<UtilActivity> utilActivityWeakReference;

        UtilHandler(UtilActivity utilActivity) {
            utilActivityWeakReference = new WeakReference<>(utilActivity);
        }

        @Override
        public void handleMessage(Message message) {
            UtilActivity utilActivity = utilActivityWeakReference.get();
            switch (message.what) {
                // Toast-only message; no code in this class posts this code.
                case 512:
                    Toast.makeText(utilActivity, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                // End of a scan or delete: logs the summary, then appends the files collected in
                // fileListTemp and clears it, so results appear in a single adapter refresh.
                case 1:
                    utilActivity.addRecorder(message.arg1, message.obj.toString(), message.arg2);
                    utilActivity.fileList.addAll(fileListTemp);
                    fileListTemp.clear();
                    utilActivity.foundFilesListAdapter.notifyDataSetChanged();
                    break;
                case 2:
                case 0:
                    utilActivity.addRecorder(message.arg1, message.obj.toString(), message.arg2);
                    break;
                // Posted after a successful extraction so the extracted files get listed; each
                // extracted archive triggers its own rescan.
                case 3:
                    utilActivity.addRecorder(message.arg1, message.obj.toString(), message.arg2);
                    utilActivity.findFiles(DIR_PATH);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indents a log line with one "——" per level; for example, level 2 turns "x" into "————x", and
     * level 0 leaves it unchanged. It notifies the adapter, so it must run on the UI thread, which
     * is why workers go through the handler.
     */
    private void addRecorder(int level, String record, int state) {
        for (byte i = 0; i < level; i++) {
            record = "——" + record;
        }
        recorders.add(new RecordInfo(state, record));
        operationRecordListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns to HomeActivity explicitly with a slide animation, unlike the back key, which only
     * finishes.
     */
    public void close(View v) {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    @Override
    public void doKeyBack() {
        finish();
    }

    /**
     * Single worker thread, so scans, deletes and saves queue behind each other instead of
     * overlapping on fileListTemp and fileList.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Assigned in findViews; workers use it to reach the UI thread.
     */
    private Handler handler = null;

    public void findFilesInDir(View v) {
        findFiles(DIR_PATH);
    }

    public void saveCurrentFilesToDB(View v) {
        saveFiles();
    }

    public void clearRecords(View v) {
        recorders.clear();
        operationRecordListAdapter.notifyDataSetChanged();
    }

    public void clearFiles(View v) {
        // Clears the pending temp batch too, so its entries are not merged by a later what=1
        // message.
        fileListTemp.clear();
        fileList.clear();
        foundFilesListAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread and patches each checked file in place. The whole file is read into
     * memory, SdcUtil.rewrite returns the modified bytes, and the file is deleted and recreated
     * with them. Files with any other suffix are logged as failures and left untouched. An
     * exception during read, rewrite or write is logged as a read failure, and the loop moves on
     * to the next file.
     */
    public void changeSerialNo(View v) {
        addRecorder(0, "开始修改流水号", RecordInfo.TYPE_NORMAL);
        String newSerialNo = ((EditText)findViewById(R.id.editTextNewSerialNo)).getText().toString();
        if (newSerialNo.isEmpty()) {
            Toast.makeText(this, "新流水号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        for (FileStatus fileStatus : fileList) {
            if (!fileStatus.checked) continue;
            String fileName = fileStatus.file.getName().toLowerCase();
            byte[] fileBriefs;
            try {
                FileInputStream fileInputStream = new FileInputStream(fileStatus.file);
                // The buffer is sized by available() and filled with a single read() call.
                fileBriefs = new byte[fileInputStream.available()];
                fileInputStream.read(fileBriefs);
                fileInputStream.close();
                if (fileName.endsWith("sss")) {
                    // For sss files the field position is fixed, with the arguments 52 and 32; for
                    // sbe files it depends on the version byte.
                    fileBriefs = SdcUtil.rewrite(newSerialNo, fileBriefs, 52, 32);
                } else if (fileName.endsWith("sbe")) {
                    byte t;
                    int length;
                    // If byte 10 is 6 or 7, the field starts at 44; any other value puts it at 11.
                    // For example, a version-7 file is rewritten from 44.
                    t = fileBriefs[10];//版本号决定数据起始位置
                    if (t == 6 || t == 7) {
                        length = 44;
                    } else {
                        length = 11;
                    }
                    fileBriefs = SdcUtil.rewrite(newSerialNo, fileBriefs, length);
                } else {
                    addRecorder(1, "文件后缀不对：" + fileName, RecordInfo.TYPE_FAIL);
                    continue;
                }
                // The file is deleted only after the new bytes are fully built, so an exception in
                // rewrite leaves the original file in place.
                fileStatus.file.delete();
                try (FileOutputStream fileOutputStream = new FileOutputStream(fileStatus.file)) {
                    fileOutputStream.write(fileBriefs);
                }
                addRecorder(1, "修改成功：" + fileName, RecordInfo.TYPE_SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
                addRecorder(1, "读取失败：" + fileName, RecordInfo.TYPE_FAIL);
            }

        }
    }

    public void selectAllFoundFile(View v) {
        // Changes only the checked flags; notifyDataSetChanged redraws the checkboxes.
        for (FileStatus fileStatus : fileList) {
            fileStatus.checked = true;
        }
        foundFilesListAdapter.notifyDataSetChanged();
    }

    public void cancelSelectAllFoundFile(View v) {
        for (FileStatus fileStatus : fileList) {
            fileStatus.checked = false;
        }
        foundFilesListAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes checked files on the executor and removes each successful one from fileList through
     * the iterator, so the list shrinks in place; files that fail stay listed and checked. Each
     * file gets a what=0 log line, then a what=1 summary refreshes the found-files view. For
     * example, three checked files with one failure log 成功2个，失败1个.
     */
    public void deleteSelectedFiles(View v) {
        addRecorder(0, "开始删除文件", RecordInfo.TYPE_NORMAL);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int successCount = 0;
                int unSuccessCount = 0;
                Iterator<FileStatus> itr = fileList.iterator();
                while (itr.hasNext()) {
                    FileStatus fileStatus = itr.next();
                    if (fileStatus.checked) {
                        if (fileStatus.file.delete()) {
                            Message message = new Message();
                            message.what = 0;
                            message.arg1 = 1;
                            message.arg2 = RecordInfo.TYPE_SUCCESS;
                            message.obj = "删除--" + fileStatus.file.getName() + ":成功";
                            handler.sendMessage(message);
                            itr.remove();
                            successCount++;
                        } else {
                            Message message = new Message();
                            message.what = 0;
                            message.arg1 = 1;
                            message.arg2 = RecordInfo.TYPE_FAIL;
                            message.obj = "删除--" + fileStatus.file.getName() + ":失败，原因未知";
                            handler.sendMessage(message);
                            unSuccessCount++;
                        }
                    }
                }
                Message message = new Message();
                message.what = 1;
                message.arg1 = 0;
                message.arg2 = RecordInfo.TYPE_SUM;
                message.obj = "删除完成文件个数！ 成功" + successCount + "个，失败" + unSuccessCount + "个";
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Same read, patch and recreate flow as changeSerialNo, writing the pile number instead. For
     * sss files it uses the fixed arguments 148 and 16; for sbe files the start is found by
     * skipping fields.
     */
    public void changePileNo(View v) {
        addRecorder(0, "开始修改桩号", RecordInfo.TYPE_NORMAL);
        String newPileNo = ((EditText)findViewById(R.id.editTextNewPileNo)).getText().toString();
        if (newPileNo.isEmpty()) {
            Toast.makeText(this, "新桩号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        for (FileStatus fileStatus : fileList) {
            if (!fileStatus.checked) continue;
            String fileName = fileStatus.file.getName().toLowerCase();
            byte[] fileBriefs;
            try {
                FileInputStream fileInputStream = new FileInputStream(fileStatus.file);
                fileBriefs = new byte[fileInputStream.available()];
                fileInputStream.read(fileBriefs);
                fileInputStream.close();
                if (fileName.endsWith("sss")) {
                    fileBriefs = SdcUtil.rewrite(newPileNo, fileBriefs, 148, 16);
                } else if (fileName.endsWith("sbe")) {
                    byte t;
                    int length;
                    t = fileBriefs[10];//版本号决定数据起始位置
                    if (t == 6 || t == 7) {
                        length = 44;
                    } else {
                        length = 11;
                    }
                    //依次跳过带4字节长度前缀的字段
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    fileBriefs = SdcUtil.rewrite(newPileNo, fileBriefs, length);
                } else {
                    addRecorder(1, "文件后缀不对：" + fileName, RecordInfo.TYPE_FAIL);
                    continue;
                }
                fileStatus.file.delete();
                try (FileOutputStream fileOutputStream = new FileOutputStream(fileStatus.file)) {
                    fileOutputStream.write(fileBriefs);
                }
                addRecorder(1, "修改成功：" + fileName, RecordInfo.TYPE_SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
                addRecorder(1, "读取失败：" + fileName, RecordInfo.TYPE_FAIL);
            }

        }
    }

    /**
     * Recursive scan run on the executor thread: directories are descended, files are kept by
     * suffix and the matching type flag, and kept files go into fileListTemp. A file removed by a
     * filter gets a failure log line; files with any other suffix are dropped silently. Suffixes
     * are matched case-insensitively on the end of the name, without a dot.
     */
    private void getAllFile(File root) {
        if ((root == null)) return;
        if (root.isDirectory()){
            File[] subFiles = root.listFiles();
            if (subFiles == null) return;
            for (File subFile : subFiles) {
                getAllFile(subFile);
            }
        } else {
            // sss and pte follow dcChecked, sbe follows scChecked, rar and zip both follow
            // jyChecked, and mt3 follows mtChecked.
            if (root.getName().toLowerCase().endsWith("sss") || root.getName().toLowerCase().endsWith("pte")) {
                if (!dcChecked) {
                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = 1;
                    message.arg2 = RecordInfo.TYPE_FAIL;
                    message.obj = "查找--" + root.getName() + ":过滤去除";
                    handler.sendMessage(message);
                    return;
                }
            } else if (root.getName().toLowerCase().endsWith("sbe")) {
                if (!scChecked) {
                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = 1;
                    message.arg2 = RecordInfo.TYPE_FAIL;
                    message.obj = "查找--" + root.getName() + ":过滤去除";
                    handler.sendMessage(message);
                    return;
                }
            } else if (root.getName().toLowerCase().endsWith("rar")) {
                if (!jyChecked) {
                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = 1;
                    message.arg2 = RecordInfo.TYPE_FAIL;
                    message.obj = "查找--" + root.getName() + ":过滤去除";
                    handler.sendMessage(message);
                    return;
                }
            } else if (root.getName().toLowerCase().endsWith("mt3")) {
                if (!mtChecked) {
                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = 1;
                    message.arg2 = RecordInfo.TYPE_FAIL;
                    message.obj = "查找--" + root.getName() + ":过滤去除";
                    handler.sendMessage(message);
                    return;
                }
            } else if (root.getName().toLowerCase().endsWith("zip")) {
                if (!jyChecked) {
                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = 1;
                    message.arg2 = RecordInfo.TYPE_FAIL;
                    message.obj = "查找--" + root.getName() + ":过滤去除";
                    handler.sendMessage(message);
                    return;
                }
            } else {
                return;
            }
            // Per-file lines are posted as what=0, so nothing is merged until findFiles posts its
            // what=1 summary.
            fileListTemp.add(new FileStatus(root));
            Message message = new Message();
            message.what = 0;
            message.arg1 = 1;
            message.arg2 = RecordInfo.TYPE_SUCCESS;
            message.obj = "查找--" + root.getName() + ":成功";
            handler.sendMessage(message);
        }
    }

    /**
     * Clears fileList and refreshes it on the UI thread before queuing the scan, so old results
     * disappear at once. The worker then fills fileListTemp and posts a what=1 summary that merges
     * it. A missing path is logged and no scan is queued. With the single-thread executor, a
     * second call's clear happens immediately, but its scan runs only after the first scan
     * finishes.
     */
    public void findFiles(String path) {
        addRecorder(0, "开始查找", RecordInfo.TYPE_NORMAL);
        File rootDir =  new File(path);
        if (!rootDir.exists()) {
            addRecorder(0, "路径不存在：" + path, RecordInfo.TYPE_FAIL);
            return;
        }
        fileList.clear();
        foundFilesListAdapter.notifyDataSetChanged();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                getAllFile(rootDir);
                int findFiles = fileListTemp.size();
                Message message = new Message();
                message.what = 1;
                message.arg1 = 0;
                message.arg2 = RecordInfo.TYPE_SUM;
                message.obj = "查找到的文件个数：" + findFiles;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * The machine id is read from its input field here on the UI thread before queuing, and an
     * empty id is passed on unchanged. On the executor, each checked file of type sbe ('a'),
     * sss/pte ('A') or mt3 ('E') is read whole and handed to FileSave with its name and that id.
     */
    private void saveFiles() {
        newMachineId = ((EditText)findViewById(R.id.editTextNewMachineId)).getText().toString();
        addRecorder(0, "开始保存", RecordInfo.TYPE_NORMAL);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int successCount = 0;
                int unSuccessCount = 0;
                // The reported total is the full list size, including unchecked files and skipped
                // suffixes, so it can exceed success plus failure. For example, 5 listed, 3
                // checked, 2 saved and 1 failed reports total 5, success 2, fail 1.
                int fileCount = fileList.size();
                for (int i = 0; i < fileList.size(); i++) {
                    if (fileList.get(i).checked) {
                        File file = null;
                        try {
                            file = fileList.get(i).file;
                            if (file.isDirectory()) continue;
                            byte type;
                            byte[] fileBriefs;
                            if (file.getName().toLowerCase().endsWith("sbe")) {
                                type = 'a';
                            } else if (file.getName().toLowerCase().endsWith("sss")
                                    || file.getName().toLowerCase().endsWith("pte")) {
                                type = 'A';
                            } else if (file.getName().toLowerCase().endsWith("mt3")) {
                                type = 'E';
                            } else {
                                continue;
                            }
                            FileInputStream fileInputStream = new FileInputStream(file);
                            fileBriefs = new byte[fileInputStream.available()];
                            fileInputStream.read(fileBriefs);
                            fileInputStream.close();
                            if (FileSave.getInstance(UtilActivity.this, null).saveFile(type, fileBriefs, file.getName(), newMachineId)) {
                                successCount++;
                            } else {
                                Message message = new Message();
                                message.what = 0;
                                message.arg1 = 1;
                                message.arg2 = RecordInfo.TYPE_FAIL;
                                // For a refused save, the log shows the first 10 bytes as text and
                                // byte 10 as the version, the same header byte the edit methods
                                // inspect.
                                message.obj = "保存失败：" + file.getName() + "  文件标识：" + BitConverter.BytesToString(fileBriefs, 0, 10) + "，版本：" + fileBriefs[10];
                                handler.sendMessage(message);
                                unSuccessCount++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (file != null) {
                                Message message = new Message();
                                message.what = 0;
                                message.arg1 = 1;
                                message.arg2 = RecordInfo.TYPE_FAIL;
                                message.obj = "文件读取失败：" + file.getName();
                                handler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = 0;
                                message.arg1 = 1;
                                message.arg2 = RecordInfo.TYPE_FAIL;
                                message.obj = "文件读取失败：未知文件名";
                                handler.sendMessage(message);
                            }
                            unSuccessCount++;
                        }
                    }
                }
                // The summary is posted as what=0, so unlike scan and delete it leaves the
                // found-files list alone.
                Message message = new Message();
                message.what = 0;
                message.arg1 = 0;
                message.arg2 = RecordInfo.TYPE_SUM;
                message.obj = "保存结果--总数：" + fileCount + "  成功：" + successCount + "  失败：" + unSuccessCount;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Shared by saveFiles and changeMachineId; each overwrites it from the input field before use.
     */
    private String newMachineId = null;//新仪器编号
    /**
     * Patches the machine id in checked files like changeSerialNo, using fixed arguments 209 and
     * 16 for sss files and 214 and 16 for mt3 files. For sbe files, it skips two length-prefixed
     * fields after the version-dependent start of 44 or 11.
     */
    public void changeMachineId(View v) {
        addRecorder(0, "开始修改仪器编号", RecordInfo.TYPE_NORMAL);
        newMachineId = ((EditText)findViewById(R.id.editTextNewMachineId)).getText().toString();
        if (newMachineId.isEmpty()) {
            Toast.makeText(this, "新仪器编号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        for (FileStatus fileStatus : fileList) {
            if (!fileStatus.checked) continue;
            String fileName = fileStatus.file.getName().toLowerCase();
            byte[] fileBriefs;
            try {
                FileInputStream fileInputStream = new FileInputStream(fileStatus.file);
                fileBriefs = new byte[fileInputStream.available()];
                fileInputStream.read(fileBriefs);
                fileInputStream.close();
                if (fileName.endsWith("sss")) {
                    fileBriefs = SdcUtil.rewrite(newMachineId, fileBriefs, 209, 16);
                } else if (fileName.endsWith("sbe")) {
                    byte t;
                    int length;
                    t = fileBriefs[10];//版本号决定数据起始位置
                    if (t == 6 || t == 7) {
                        length = 44;
                    } else {
                        length = 11;
                    }
                    //依次跳过带4字节长度前缀的字段
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    fileBriefs = SdcUtil.rewrite(newMachineId, fileBriefs, length);
                } else if (fileName.endsWith("mt3")) {
                    fileBriefs = SdcUtil.rewrite(newMachineId, fileBriefs, 214, 16);
                } else {
                    addRecorder(1, "文件后缀不对：" + fileName, RecordInfo.TYPE_FAIL);
                    continue;
                }
                fileStatus.file.delete();
                try (FileOutputStream fileOutputStream = new FileOutputStream(fileStatus.file)) {
                    fileOutputStream.write(fileBriefs);
                }
                addRecorder(1, "修改成功：" + fileName, RecordInfo.TYPE_SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
                addRecorder(1, "读取失败：" + fileName, RecordInfo.TYPE_FAIL);
            }

        }
    }

    /**
     * Parses the length as a float and rejects non-numeric or negative input before any file is
     * touched; zero is accepted. sss files receive the float itself, while sbe files receive an
     * integer scaled by 1000.
     */
    public void changePileLength(View v) {
        addRecorder(0, "开始修改桩长", RecordInfo.TYPE_NORMAL);
        String newPileLengthString = ((EditText)findViewById(R.id.editTextNewPileLength)).getText().toString();
        float newPileLength = 0;
        try {
            newPileLength = Float.parseFloat(newPileLengthString);
        } catch (Exception e) {
            Toast.makeText(this, "桩长不是数值，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPileLength < 0) {
            Toast.makeText(this, "新桩长不能为负值", Toast.LENGTH_SHORT).show();
            return;
        }

        for (FileStatus fileStatus : fileList) {
            if (!fileStatus.checked) continue;
            String fileName = fileStatus.file.getName().toLowerCase();
            byte[] fileBriefs;
            try {
                FileInputStream fileInputStream = new FileInputStream(fileStatus.file);
                fileBriefs = new byte[fileInputStream.available()];
                fileInputStream.read(fileBriefs);
                fileInputStream.close();
                if (fileName.endsWith("sss")) {
                    fileBriefs = SdcUtil.rewrite(newPileLength, fileBriefs, 337);
                } else if (fileName.endsWith("sbe")) {
                    byte t;
                    int length;
                    t = fileBriefs[10];//版本号决定数据起始位置
                    if (t == 6 || t == 7) {
                        length = 44;
                    } else {
                        length = 11;
                    }
                    //依次跳过带4字节长度前缀的字段
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    length += 4 + BitConverter.ToInt32(fileBriefs, length);
                    // After the seven skipped fields, the code moves a fixed 17 bytes, then 4 more
                    // for version 3 or 6 and 40 for any other version. Example: version 7, start
                    // 44, seven empty fields gives 44 + 7*4 = 72, then 89, then 129.
                    length += 17;
                    if (fileBriefs[10] == 3 || fileBriefs[10] == 6) {
                        length += 4;
                    } else {
                        length += 40;
                    }
                    // The (int) cast truncates toward zero, so 12.3456 becomes 12345.
                    fileBriefs = SdcUtil.rewrite((int) (1000.0F * newPileLength), fileBriefs, length);
                } else {
                    addRecorder(1, "文件后缀不对：" + fileName, RecordInfo.TYPE_FAIL);
                    continue;
                }
                fileStatus.file.delete();
                try (FileOutputStream fileOutputStream = new FileOutputStream(fileStatus.file)) {
                    fileOutputStream.write(fileBriefs);
                }
                addRecorder(1, "修改成功：" + fileName, RecordInfo.TYPE_SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
                addRecorder(1, "读取失败：" + fileName, RecordInfo.TYPE_FAIL);
            }
        }
    }

    /**
     * Starts one plain thread per checked file, outside the executor, so several archives extract
     * into DIR_PATH at the same time. Any exception is logged as a what=2 failure. Each success
     * posts what=3, which makes the handler log it and start a new scan, so n successful
     * extractions queue n scans.
     */
    public void jySelectedFiles(View v) {
        addRecorder(0, "开始解压文件", RecordInfo.TYPE_NORMAL);
        for (final FileStatus fileStatus : fileList) {
            if (!fileStatus.checked) continue;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ZipUtil.deCompress(fileStatus.file.getAbsolutePath(), DIR_PATH);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message message = new Message();
                        message.what = 2;
                        message.arg1 = 1;
                        message.arg2 = RecordInfo.TYPE_FAIL;
                        message.obj = "解压失败！" + fileStatus.file.getName();
                        handler.sendMessage(message);
                        return;
                    }
                    Message message = new Message();
                    message.what = 3;
                    message.arg1 = 1;
                    message.arg2 = RecordInfo.TYPE_SUCCESS;
                    message.obj = "解压成功！" + fileStatus.file.getName();
                    handler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * Label showing the current main server's region name; it is set in initViews and after each
     * selection.
     */
    private TextView editTextMainServerName = null;
    /**
     * The dialog callback ignores a null selection. Otherwise it closes the wait dialog, makes the
     * chosen server the static main server, stores it together with the current additional servers
     * through ServerImpl, and updates the label.
     */
    public void changeMainServer(View v) {
        ServerSelectDialogUtil.showServersDialog(-1, this, new ServerSelectDialogUtil.ISelectServerListener() {
            @Override
            public void onSelected(Server server) {
                if (server == null) return;
                DialogUtil.dismissWait();
                WebServiceUtil.mainServer = server;
                ServerImpl.getInstance(UtilActivity.this).insertServerList(WebServiceUtil.additionalServers, WebServiceUtil.mainServer);
                editTextMainServerName.setText(server.RegionName);
            }
        });
    }
}
