/*
 * Runs the three-page home screen that connects to a test instrument over Bluetooth or WiFi, saves
 * the files the instrument sends, and shows and manages the upload records kept in the local
 * database. onCreate calls findViews, which inflates the left, middle and right pages, builds
 * listeners and registers the upload-status receiver, and then initViews, which wires the pager,
 * the RsUploadClient callbacks, FileSave and the settings controls using the objects findViews
 * made. Received data goes from RsUploadClient to FileSave, whose callbacks put rows at the front
 * of fileSaveItemList, and upload broadcasts then update those rows by file id. Background work
 * runs on a three-thread pool and returns to the UI through mHandler, while static fields hold the
 * task selected for the regional variant given by RSApplication.APP_VERSION.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import cn.com.quavilia.rs_normal_upload.RsUploadClient;
import cn.com.quavilia.rs_normal_upload.listener.GpsListener;
import cn.com.quavilia.rs_normal_upload.listener.RsConnectListener;
import cn.com.quavilia.rs_normal_upload.listener.RsReceivedListener;
import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.task.TaskDgswActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.task.TaskHsyzActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.task.TaskNbdjActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.task.TaskScpyActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.task.TaskXmhmActivity;
import cn.com.quavilia.rsmultipleserverupload.adapter.FileSaveAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.HomePageAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.MachineDataAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.MachineRecordAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.broadcast.DownloadCompleteReceiver;
import cn.com.quavilia.rsmultipleserverupload.broadcast.UpdateReceiver;
import cn.com.quavilia.rsmultipleserverupload.broadcast.UploadResultReceiver;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.FileSaveItem;
import cn.com.quavilia.rsmultipleserverupload.domain.MachineRecord;
import cn.com.quavilia.rsmultipleserverupload.domain.SerialInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.TaskDgsw;
import cn.com.quavilia.rsmultipleserverupload.domain.TaskScpy;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.LogInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.MachineRecordImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.OriginFileImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadUtil;
import cn.com.quavilia.rsmultipleserverupload.upload.hang_shao_yong_zhuang.HsyzProjectPost;
import cn.com.quavilia.rsmultipleserverupload.upload.hang_shao_yong_zhuang.HsyzService;
import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.NbUploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmBridge;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmContract;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmPile;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmProject;
import cn.com.quavilia.rsmultipleserverupload.utils.AppSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.FileSave;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;
import cn.com.quavilia.rsmultipleserverupload.views.FunTextView;
import cn.com.quavilia.rsmultipleserverupload.views.RadioGroupList;
import cn.com.quavilia.rsmultipleserverupload.views.TipTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 主页
 */
public class HomeActivity extends BaseActivity {

    /**
     * The three pager pages, inflated in findViews and handed to HomePageAdapter in initViews in
     * left, middle, right order, which is also the index order the radio group and the page
     * listener use.
     */
    private View leftView = null;
    private View middleView = null;
    private View rightView = null;
    /**
     * Strip shown while a server upload runs; onBegin of mUploadActivityListener makes it visible
     * and onEnd hides it again and clears its text.
     */
    private LinearLayout linearLayoutServerInfoStatus = null;

    private LayoutInflater inflater;
    private List<View> viewList;

    private AppSetting appSetting = null;
    /**
     * Upload worker obtained from UploadUtil.getInstance together with mUploadActivityListener;
     * the auto-upload toggle opens or closes it, and onDestroy closes it.
     */
    private UploadUtil uploadThread = null;

    /**
     * Progress callbacks from the upload worker; each one switches to the UI thread before it
     * touches any view.
     */
    private RsListener mUploadActivityListener = null;

    /**
     * Key-value store for the last machine id, connection mode and file sort type, so these are
     * restored on the next start.
     */
    private RsPreference rsPreference = null;

    private TextView textViewUploadServerInfoStatus = null;
    private ProgressBar progressServerInfoUploadProgress = null;
    private ViewPager viewPageHomePages;
    private RadioGroupList radioGroupListHomePage;
    private TextView textViewAppName = null;

    // 当前(最新)连接的测试仪终端号
    private String machineId = "";
    /**
     * Connection mode: 1 means Bluetooth and 2 means WiFi, matching showMachineIdAndConnectType
     * and the radio buttons of the connect dialog.
     */
    private int connectType = 1;
    private RsUploadClient rsUploadClient = null;
    private ImageView imageViewLeftPitModeGo = null;
    private FunTextView funTextViewStatusTip = null;
    private TipTextView tipTextViewShowConnectTip = null;


    private FileSave fileSave = null;
    /**
     * Turns FileSave results into rows of the left page's status list, newest first. Failed saves
     * get fileId -1, and the upload receiver ignores negative ids, so broadcasts never change a
     * failed row.
     */
    private FileSave.OnFileSaveListener listener = new FileSave.OnFileSaveListener() {
        @Override
        public void onSaveFailed(String fileName, String fail) {
            FileSaveItem fileSaveItem = new FileSaveItem();
            fileSaveItem.fileId = -1;
            fileSaveItem.fileName = fileName;
            fileSaveItem.message = fail;
            fileSaveItem.fileStatus = FileSaveItem.STATUS_SAVE_FAIL;
            // Both branches leave the new item at the front; on an empty list add and add(0, item)
            // give the same result.
            if (fileSaveItemList.size() > 0) {
                fileSaveItemList.add(0, fileSaveItem);
            } else {
                fileSaveItemList.add(fileSaveItem);
            }
            fileSaveAdapter.notifyDataSetChanged();
        }

        @Override
        public void onSaveSuccess(long fileId, String fileName) {
            // Keeps the database id FileSave assigned; uploadResultReceiver later matches it
            // against the FileInfoId extra to move the row to uploading, uploaded or failed.
            FileSaveItem fileSaveItem = new FileSaveItem();
            fileSaveItem.fileId = fileId;
            fileSaveItem.fileName = fileName;
            fileSaveItem.fileStatus = FileSaveItem.STATUS_SAVE_SUCCESS;
            if (fileSaveItemList.size() > 0) {
                fileSaveItemList.add(0, fileSaveItem);
            } else {
                fileSaveItemList.add(fileSaveItem);
            }
            fileSaveAdapter.notifyDataSetChanged();
        }
    };
    private TextView textViewLeftViewConnectType = null;
    private TextView textViewLeftViewMachineIdTittle = null;
    private TextView textViewLeftViewMachineId = null;
    private TextView textViewLeftViewGpsStatus = null;
    private ImageView ivShowEmptyTip;
    /**
     * Rows of the left page, index 0 being the latest save; the adapter wraps this list directly,
     * so changes only need notifyDataSetChanged.
     */
    private List<FileSaveItem> fileSaveItemList = new ArrayList<>();
    private FileSaveAdapter fileSaveAdapter;
    /**
     * Labels from R.array.file_sort_type; index 0 maps to FileSortType.SERIAL_NO and any other
     * index to MACHINE_ID.
     */
    private String[] fileSortType = null;
    private UploadResultReceiver uploadResultReceiver = null;
    private FileInfoImpl fileInfoImpl;
    private LogInfoImpl logInfoImpl;
    private ServerInfoImpl serverInfoImpl;
    private OriginFileImpl originFileImpl;
    /**
     * Countdown switch for oneKeyClear: set true just before the countdown task is queued and
     * false by the cancel button, which ends the loop early.
     */
    private boolean waitThreadRun = true;
    /**
     * Delete button of the most recent clear dialog, kept in a field so the 201 handler message
     * can update its label and enable it.
     */
    private TextView deleteButton;
    /**
     * Shared by the grouped-list refresh, the clear job and the clear-dialog countdown, so up to
     * three of these run at the same time; shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private ListView listViewFileSaveUploadStatus = null;
    private TextView textViewHomeRightDelaySecondsShow;
    private TextView textViewRightTaskVersionName = null;    // 设置应用类型
    private ToggleButton toggleButtonAutoUpload = null;

    private TextView buttonFilePageFileSortType;
    private SwipeRefreshLayout srlSerialNoMachineDataLayout;
    private ListView lvSerialMachineDataList;
    /**
     * Groups shown on the middle page; replaced on the UI thread after refreshesList and shortened
     * by the long-press delete.
     */
    private List<SerialInfo> mSerialInfoList;
    private MachineDataAdapter mMachineDataAdapter;
    /**
     * Request codes for the task pickers; onActivityResult switches on them to refresh the
     * matching task panel.
     */
    public static final int REQUEST_HSYZ_PROJECT_SELECT = 101;
    public static final int REQUEST_NBDJ_PROJECT_SELECT = 102;
    public static final int REQUEST_DGSW_PROJECT_SELECT = 103;
    public static final int REQUEST_SCPY_PROJECT_SELECT = 104;
    public static final int REQUEST_XMHM_PROJECT_SELECT = 105;
    /**
     * Set to the current activity at the start of findViews and used as the Context for
     * RsUploadClient, FileSave and several dialogs.
     */
    public static HomeActivity instance;


    private String downloadUrl = null;//下载链接
    private DownloadCompleteReceiver downloadCompleteReceiver = null;

    private TextView textViewNbdjSelect;

    private LinearLayout linearLayoutTaskArea; // 任务信息区域
    private LinearLayout linearLayoutNbProjectsInfo; // 任务信息区域
    private TextView textViewNbdjRwbh; // 任务编号
    private TextView textViewNbdjYpbh; // 样品编号

    private LinearLayout linearLayoutDgswProjectsInfo; // 任务信息区域
    private TextView textViewLeftDgswSerialNo;
    private TextView textViewLeftDgswPlanNo;
    private TextView textViewLeftDgswTestMethod;
    private TextView textViewDgswSelect;
    /**
     * Last plan returned by the Dgsw picker; it is kept when the picker comes back without an
     * Intent.
     */
    public TaskDgsw dgswPlan = null;

    private LinearLayout linearLayoutHsyzProjectsInfo; // 任务信息区域
    private TextView textViewHsyzProjectBw;
    private TextView textViewHsyzProjectRwbh;
    private TextView textViewHsyzProjectName;
    private TextView textViewHsyzSelect;

    private LinearLayout linearLayoutScpyProjectsInfo; // 任务信息区域
    private TextView textViewLeftScpyPlanNo;
    private TextView textViewLeftScpyPileNo;
    private TextView textViewLeftScpyPileName;
    /**
     * Selected task of the Scpy variant, replaced only when its picker returns a task.
     */
    public static TaskScpy taskScpy;
    private TextView textViewScpySelect;

    private LinearLayout linearLayoutXmhmProjectsInfo; // 任务信息区域
    private TextView textViewLeftXmhmProjectName;
    private TextView textViewLeftXmhmBridgeName;
    private TextView textViewLeftXmhmPileNo;
    /**
     * Xmhm selection; onActivityResult reads these static fields instead of the result Intent, and
     * the pile field is also set by the pile dialog on the left page.
     */
    public static List<XmhmPile> xmhmPileList;
    public static XmhmProject xmhmProject;
    public static XmhmBridge xmhmBridge;
    public static XmhmPile xmhmPile;
    public static XmhmContract xmhmContract;
    private TextView textViewXmhmSelect;


    private TextView textViewLeftLogOut;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // findViews has to run before initViews, because initViews attaches listeners to the
        // views, lists and client that findViews creates.
        findViews();
        initViews();


        //禁止电池优化
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            // The battery-optimization query and request action exist from API 23 (M), hence the
            // version check around this call.
            handleBatteryIgnore();
        }


    }

    /**
     * Shows a one-button tip built from dialog_connect_tip; the button only dismisses the dialog.
     */
    private void showConnectTipDialog() {

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_connect_tip, null);
        Button btn = view.findViewById(R.id.buttonDialogConnectTipYes);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view).create();
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }


    //禁止后台优化
    private void handleBatteryIgnore() {
        // Returns at once when the package is already exempt, so the system prompt appears only
        // when it is needed.
        if (isIgnoringBatteryOptimizations()) {
            return;
        }
        requestIgnoreBatteryOptimizations();//申请忽略电池优化权限
        // Records BatteryIgnore as false once the prompt is launched; the user's answer is not
        // read here.
        rsPreference.putBooleanAndCommit("BatteryIgnore", false);
    }

    /**
     * Reports false when no PowerManager is available, which makes handleBatteryIgnore ask for the
     * exemption.
     */
    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return isIgnoring;
    }

    /**
     * Opens the system dialog asking to exempt this package; if the activity cannot be started the
     * exception is only printed.
     */
    public void requestIgnoreBatteryOptimizations() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void findViews() {
        // instance must be assigned before RsUploadClient.getInstance below, which receives it as
        // its Context.
        instance = this;
        appSetting = AppSetting.getInstance(this);

        rsPreference = new RsPreference();
        // A stored value of 0 selects serial-number grouping; any other value selects machine-id
        // grouping.
        int sortType = rsPreference.getInt("filesorttype");
        this.sortType = (sortType == 0 ? FileSortType.SERIAL_NO : FileSortType.MACHINE_ID);

        inflater = LayoutInflater.from(this);
        viewList = new ArrayList<>();
        viewPageHomePages = findViewById(R.id.vp_home_showTime);
        radioGroupListHomePage = findViewById(R.id.radioGroupListHomePage);
        linearLayoutServerInfoStatus = (LinearLayout) this.findViewById(R.id.linearLayoutServerInfoStatus);
        textViewUploadServerInfoStatus = (TextView) this.findViewById(R.id.textViewUploadServerInfoStatus);
        progressServerInfoUploadProgress = (ProgressBar) this.findViewById(R.id.progressServerInfoUploadProgress);
        textViewAppName = this.findViewById(R.id.textViewAppName);

        // Upload callbacks may arrive from a worker thread, so every view change inside them is
        // wrapped in runOnUiThread.
        mUploadActivityListener = new RsListener() {
            @Override
            public void onBegin(String uploadStatus, String ipAndPort, long fileLength) {
                runOnUiThread(() -> {
                    linearLayoutServerInfoStatus.setVisibility(android.view.View.VISIBLE);
                    // Shows the status text on one line and the server address in brackets on the
                    // next, and resets the bar to 0 for the new file.
                    textViewUploadServerInfoStatus.setText(String.format("%s\n[%s]", uploadStatus, ipAndPort));
                    progressServerInfoUploadProgress.setProgress(0);
                });
            }

            @Override
            public void onProgress(int progress) {
                runOnUiThread(() -> progressServerInfoUploadProgress.setProgress(progress));
            }

            @Override
            public void onEnd(ServerInfo serverInfo, FileInfo fileInfo, int result, String message) {
                runOnUiThread(() -> {
                    linearLayoutServerInfoStatus.setVisibility(android.view.View.INVISIBLE);
                    textViewUploadServerInfoStatus.setText("");
                });
            }
        };

        // Restores the last machine and mode; a stored mode other than 1 or 2 falls back to
        // Bluetooth (1).
        machineId = rsPreference.getString("rsmachineId");
        connectType = rsPreference.getInt("rsconnectType");
        if (connectType != 1 && connectType != 2) {
            connectType = 1;
        }

        // Client for the instrument link; its connect, receive and GPS listeners are attached in
        // initViews.
        rsUploadClient = RsUploadClient.getInstance(instance, "传输助手");

        // Left page: connection status, GPS state, the save and upload status list, and one task
        // panel per regional variant.
        leftView = inflater.inflate(R.layout.view_pager_home_left, null);
        imageViewLeftPitModeGo = this.leftView.findViewById(R.id.imageViewLeftPitModeGo);
        funTextViewStatusTip = leftView.findViewById(R.id.funTextViewStatusTip);
        tipTextViewShowConnectTip = leftView.findViewById(R.id.tipTextViewShowConnectTip);
        textViewLeftViewConnectType = leftView.findViewById(R.id.textViewLeftViewConnectType);
        textViewLeftViewMachineIdTittle = leftView.findViewById(R.id.textViewLeftViewMachineIdTittle);
        textViewLeftViewMachineId = leftView.findViewById(R.id.textViewLeftViewMachineId);
        textViewLeftViewGpsStatus = leftView.findViewById(R.id.textViewLeftViewGpsStatus);
        listViewFileSaveUploadStatus = leftView.findViewById(R.id.listViewFileSaveUploadStatus);
        linearLayoutTaskArea = leftView.findViewById(R.id.linearLayoutEspecialArea);
        linearLayoutNbProjectsInfo = leftView.findViewById(R.id.linearLayoutNbProjectsInfo);
        textViewNbdjRwbh = leftView.findViewById(R.id.textViewBluetoothRwbh);
        textViewNbdjYpbh = leftView.findViewById(R.id.textViewBluetoothYpbh);
        textViewNbdjSelect = leftView.findViewById(R.id.textViewNbChangedTaskClick);

        linearLayoutDgswProjectsInfo = leftView.findViewById(R.id.linearLayoutDgswProjectsInfo);
        textViewLeftDgswPlanNo = leftView.findViewById(R.id.textViewLeftDgswPlanNo);
        textViewLeftDgswTestMethod = leftView.findViewById(R.id.textViewLeftDgswTestMethod);
        textViewLeftDgswSerialNo = leftView.findViewById(R.id.textViewLeftDgswSerialNo);
        textViewDgswSelect = leftView.findViewById(R.id.textViewDgswSelect);

        linearLayoutHsyzProjectsInfo = leftView.findViewById(R.id.linearLayoutHsyzProjectsInfo);
        textViewHsyzProjectName = leftView.findViewById(R.id.textViewHsyzProjectName);
        textViewHsyzProjectBw = leftView.findViewById(R.id.textViewHsyzProjectBw);
        textViewHsyzProjectRwbh = leftView.findViewById(R.id.textViewHsyzProjectRwbh);
        textViewHsyzSelect = leftView.findViewById(R.id.textViewHsyzSelect);

        linearLayoutScpyProjectsInfo = leftView.findViewById(R.id.linearLayoutScpyProjectsInfo);
        textViewLeftScpyPlanNo = leftView.findViewById(R.id.textViewLeftScpyPlanNo);
        textViewLeftScpyPileNo = leftView.findViewById(R.id.textViewLeftScpyPileNo);
        textViewLeftScpyPileName = leftView.findViewById(R.id.textViewLeftScpyPileName);
        textViewScpySelect = leftView.findViewById(R.id.textViewScpySelect);

        linearLayoutXmhmProjectsInfo = leftView.findViewById(R.id.linearLayoutXmhmProjectsInfo);
        textViewLeftXmhmProjectName = leftView.findViewById(R.id.textViewLeftXmhmProjectName);
        textViewLeftXmhmBridgeName = leftView.findViewById(R.id.textViewLefttextViewLeftXmhmBridgeName);
        textViewLeftXmhmPileNo = leftView.findViewById(R.id.textViewLeftXmhmPileNo);
        textViewXmhmSelect = leftView.findViewById(R.id.textViewXmhmSelect);

        textViewLeftLogOut = leftView.findViewById(R.id.textViewLeftLogOut);

        // The adapter holds fileSaveItemList itself, so the FileSave listener and the upload
        // receiver only call notifyDataSetChanged after changing it.
        fileSaveAdapter = new FileSaveAdapter(this, fileSaveItemList);

        // Middle page: records grouped by serial number or machine id, with pull-to-refresh and an
        // empty-state image.
        middleView = inflater.inflate(R.layout.view_pager_home_middle, null);

        buttonFilePageFileSortType = middleView.findViewById(R.id.buttonFilePageFileSortType);
        lvSerialMachineDataList = this.middleView.findViewById(R.id.lvMachineDataList);
        ivShowEmptyTip = middleView.findViewById(R.id.ivShowEmptyTip);
        srlSerialNoMachineDataLayout = middleView.findViewById(R.id.srlMachineDataLayout);

        // Database helpers used by the grouped-list refresh, the long-press delete and
        // oneKeyClear.
        serverInfoImpl = ServerInfoImpl.getInstance(this);
        fileInfoImpl = FileInfoImpl.getInstance(this);
        logInfoImpl = LogInfoImpl.getInstance(this);
        originFileImpl = OriginFileImpl.getInstance(this);

        fileSortType = getResources().getStringArray(R.array.file_sort_type);

        // Right page: settings such as the delay seconds, the variant name and the auto-upload
        // toggle.
        rightView = inflater.inflate(R.layout.view_pager_home_right, null);
        textViewHomeRightDelaySecondsShow = rightView.findViewById(R.id.tv_home_right_delay_seconds_show);
        textViewRightTaskVersionName = rightView.findViewById(R.id.textViewRightTaskVersionName);
        toggleButtonAutoUpload = (ToggleButton) rightView.findViewById(R.id.tbAutoUpload);

        // Updates rows whose fileId equals the FileInfoId extra. The uploadresult action sets
        // success when UploadResult is 0 and failure for any other value, including -1 when the
        // extra is absent; uploadstart marks the row as uploading. A missing or negative id is
        // ignored, and every row with a matching id is updated.
        uploadResultReceiver = new UploadResultReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("cn.com.quavilia.rsmultipleserverupload.broadcast.uploadresult")) {
                    long fileId = intent.getLongExtra("FileInfoId", -1);
                    int uploadStatus = intent.getIntExtra("UploadResult", -1);
                    if (fileId < 0) return;
                    for (FileSaveItem fileSaveItem : fileSaveItemList) {
                        if (fileSaveItem.fileId == fileId) {
                            fileSaveItem.fileStatus =
                                    (uploadStatus == 0) ? FileSaveItem.STATUS_UPLOAD_SUCCESS : FileSaveItem.STATUS_UPLOAD_FAIL;
                        }
                    }
                    fileSaveAdapter.notifyDataSetChanged();
                } else if (intent.getAction().equals("cn.com.quavilia.rsmultipleserverupload.broadcast.uploadstart")) {
                    long fileId = intent.getLongExtra("FileInfoId", -1);
                    if (fileId < 0) return;
                    for (FileSaveItem fileSaveItem : fileSaveItemList) {
                        if (fileSaveItem.fileId == fileId) {
                            fileSaveItem.fileStatus = FileSaveItem.STATUS_UPLOAD_ING;
                        }
                    }
                    fileSaveAdapter.notifyDataSetChanged();
                }
            }
        };

        // Listens for both upload actions; the receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.com.quavilia.rsmultipleserverupload.broadcast.uploadstart");
        intentFilter.addAction("cn.com.quavilia.rsmultipleserverupload.broadcast.uploadresult");
        this.registerReceiver(uploadResultReceiver, intentFilter);
    }

    @Override
    public void initViews() {
        // A long press on the app name opens RarPasswordActivity with isFromInner set to 1.
        textViewAppName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(HomeActivity.this, RarPasswordActivity.class);
                intent.putExtra("isFromInner", 1);
                startActivity(intent);
                return true;
            }
        });

        // The add order fixes the page indices: 0 is left, 1 middle, 2 right.
        viewList.add(leftView);
        viewList.add(middleView);
        viewList.add(rightView);
        viewPageHomePages.setAdapter(new HomePageAdapter(viewList));
        viewPageHomePages.setOnPageChangeListener(new MyPagerChangeListener());
        // Pressed and normal icons are given in the same left, middle, right order as the pages.
        radioGroupListHomePage.setDrawable(new int[]{R.drawable.home_left_down, R.drawable.home_mid_down,
                        R.drawable.home_right_down},
                new int[]{R.drawable.home_left_normal, R.drawable.home_mid_normal,
                        R.drawable.home_right_normal},
                R.drawable.home_radio_button_back, R.drawable.home_radio_button_back);
        // Selecting a tab moves the pager, and whenever the grouped list is empty a refresh is
        // started, so the middle page gets filled without a manual pull.
        radioGroupListHomePage.setOnCheckedChangeListener(new RadioGroupList.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(int checkedIndex) {
                viewPageHomePages.setCurrentItem(checkedIndex);
                if (mSerialInfoList.size() == 0) {
                    refreshesList();
                }
            }
        });
        radioGroupListHomePage.setChecked(0);

        // Connection callbacks drive the status tip, the list in the connect dialog and the stored
        // machine records.
        rsUploadClient.setConnectListener(new RsConnectListener() {

            @Override
            public void onSearchStart() {

            }

            @Override
            public void onMachineFound(int connectType, String machineId) {
                // Found devices are added only while the connect dialog is open; one already
                // listed with the same id and connect type is skipped, and a new one gets id 0 and
                // status 0.
                if (connectDialog != null) {
                    boolean exist = false;
                    for (MachineRecord record : machineRecords) {
                        if (record.machineId.equals(machineId) && connectType == record.connectType) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        MachineRecord machineRecord = new MachineRecord();
                        machineRecord.id = 0;
                        machineRecord.machineId = machineId;
                        machineRecord.connectType = connectType;
                        machineRecord.lastConnectTime = System.currentTimeMillis();
                        machineRecord.status = 0;
                        machineRecords.add(machineRecord);
                        if (machineRecordAdapter != null) {
                            machineRecordAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            // Works on the record tapped in the connect dialog (the machineRecord field). A record
            // in status 1 is connecting for the first time: it becomes status 2, takes the current
            // time as id and is inserted; otherwise only its stored connect time is updated by
            // machine id. The id and mode are then shown and saved for the next start.
            @Override
            public void onSuccess(String machineId) {
                HomeActivity.this.machineId = machineId;
                connectedMachineRecord = machineRecord;
                // With no tapped record, the new machine id is kept in memory but nothing is
                // shown, saved or dismissed.
                if (machineRecord == null) return;
                machineRecord.lastConnectTime = System.currentTimeMillis();
                if (machineRecord.status == 1) {
                    machineRecord.status = 2;
                    machineRecord.id = System.currentTimeMillis();
                    machineRecord.machineId = machineId;
                    MachineRecordImpl.getInstance(HomeActivity.this).insertOne(machineRecord);
                } else {
                    MachineRecordImpl.getInstance(HomeActivity.this)
                            .updateConnectTime(machineRecord.machineId, machineRecord.lastConnectTime);
                }
                connectType = machineRecord.connectType;
                funTextViewStatusTip.success(HomeActivity.this.machineId);
                showMachineIdAndConnectType(connectType, HomeActivity.this.machineId);
                rsPreference.putStringAndCommit("rsmachineId", HomeActivity.this.machineId);
                rsPreference.putIntAndCommit("rsconnectType", connectType);
                closeConnectingDialog();
            }

            // Clears connectedMachineRecord, so the next connect dialog's adapter receives null,
            // shows the failure message and closes the connecting dialog.
            @Override
            public void onFail(int failCode, String message) {
                connectedMachineRecord = null;
                funTextViewStatusTip.isFailed();
                funTextViewStatusTip.fail(message);
                closeConnectingDialog();
            }

            @Override
            public void onNormal(int failCode, String message) {
                funTextViewStatusTip.normal("未连接");
            }

            @Override
            public void onLogMessage(String message) {
                Log.i("连接测试", message);
            }
        });
        rsUploadClient.setReceiveListener(new RsReceivedListener() {
            @Override
            public void onStart(String fileName) {
                funTextViewStatusTip.progress(0, fileName);
            }

            // Percent is current * 100 / size in integer arithmetic; for example 512 of 2048 bytes
            // gives 25. A size of 0 is skipped, which avoids dividing by zero.
            @Override
            public void onReceiving(int current, int size) {
                if (size > 0) {
                    funTextViewStatusTip.progress(current * 100 / size);
                }
            }

            // Hands the finished file to FileSave with the machine type byte and the current
            // machine id; the result returns through listener and adds a row to the left page.
            @Override
            public void onFinished(String fileName, byte[] data, byte machineType) {
                funTextViewStatusTip.success(machineId);
                fileSave.saveFile(machineType, data, fileName, machineId);
            }

            @Override
            public void onError(int status, String fileName) {
            }

            @Override
            public void onRsmReceived(int received, int receivedLength, String dataFormat) {
            }
        });
        // Maps each GPS state to a short label on the left page; a fix only shows as valid, and
        // the coordinates are not displayed.
        rsUploadClient.setGpsListener(new GpsListener() {
            @Override
            public void onNotSupportLocation() {
                textViewLeftViewGpsStatus.setText("不支持");
            }

            @Override
            public void onNoGpsPermission() {
                textViewLeftViewGpsStatus.setText("无权限");
            }

            @Override
            public void onGpsServiceAvailable() {
                textViewLeftViewGpsStatus.setText("定位中");
            }

            @Override
            public void onGpsServiceDisable() {
                textViewLeftViewGpsStatus.setText("无服务");
            }

            @Override
            public void onGps(double latitude, double longitude) {
                textViewLeftViewGpsStatus.setText("有效");
            }
        });

        // FileSave is fetched after listener exists; onResume sets the same listener again each
        // time the screen returns.
        fileSave = FileSave.getInstance(HomeActivity.instance, listener);

        APOnclickListener apOnclickListener = new APOnclickListener();
        imageViewLeftPitModeGo.setOnClickListener(apOnclickListener);
        tipTextViewShowConnectTip.setTips(new String[]{
                "点击“未连接”按钮可开始连接设备",
                "新设备新手机使用蓝牙建议先配对",
                "定位无效会导致蓝牙无法连接设备"
        });
        // With no target server configured, a confirm dialog offers to open server setup; choosing
        // cancel still opens the connect dialog.
        funTextViewStatusTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WebServiceUtil.haveNoServers()) {
                    DialogUtil.confirm(HomeActivity.this, "当前未配置任何目标服务器（接收数据前应该做的工作），是否去配置服务器？", "配置", "取消", new DialogUtil.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            toServerConfig(null);
                        }

                        @Override
                        public void onCancel() {
                            showConnectDialog();
                        }
                    });
                } else {
                    showConnectDialog();
                }
            }
        });

        listViewFileSaveUploadStatus.setAdapter(fileSaveAdapter);

        // Each task picker below opens only when APP_VERSION is its own variant; on any other
        // variant the click does nothing.
        textViewNbdjSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RSApplication.APP_VERSION != RSApplication.VERSION_NINGBO) {
                    return;
                }
                Intent intent = new Intent(HomeActivity.this, TaskNbdjActivity.class);
                startActivityForResult(intent, REQUEST_NBDJ_PROJECT_SELECT);
                overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
            }
        });

        // The Hsyz picker also receives its request code as the requestCode extra.
        textViewHsyzSelect.setOnClickListener(v -> {
            if (RSApplication.APP_VERSION != RSApplication.VERSION_HANGSHAO_YONGZHUANG) {
                return;
            }
            Intent intent = new Intent(this, TaskHsyzActivity.class);
            intent.putExtra("requestCode", REQUEST_HSYZ_PROJECT_SELECT);
            startActivityForResult(intent, REQUEST_HSYZ_PROJECT_SELECT);
        });

        textViewDgswSelect.setOnClickListener(v -> {
            if (RSApplication.APP_VERSION != RSApplication.VERSION_DONGGUAN_SHUIWU) {
                return;
            }
            Intent intent = new Intent(this, TaskDgswActivity.class);
            startActivityForResult(intent, REQUEST_DGSW_PROJECT_SELECT);
            overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
        });

        textViewScpySelect.setOnClickListener(v -> {
            if (RSApplication.APP_VERSION != RSApplication.VERSION_SICHUAN_PENGYE) {
                return;
            }
            Intent intent = new Intent(this, TaskScpyActivity.class);
            startActivityForResult(intent, REQUEST_SCPY_PROJECT_SELECT);
            overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
        });

        textViewXmhmSelect.setOnClickListener(v -> {
            if (RSApplication.APP_VERSION != RSApplication.VERSION_XIAMEN_HAIMAI) {
                return;
            }
            Intent intent = new Intent(this, TaskXmhmActivity.class);
            startActivityForResult(intent, REQUEST_XMHM_PROJECT_SELECT);
            overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
        });

        // 基桩选择
        textViewLeftXmhmPileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (xmhmPileList == null || xmhmPileList.size() == 0) {
                    ToastUtil.showDarkToast(instance, "该工程桥梁下没有基桩");
                    return;
                }
                int k = xmhmPileList.size();
                String[] fNumArray = new String[k];
                for (int i = 0; i < k; i++) {
                    fNumArray[i] = xmhmPileList.get(i).pileNo;
                }

                DialogUtil.select(instance, fNumArray, new DialogUtil.SelectListener() {
                    @Override
                    public void onSelect(int selectedIndex) {
                        xmhmPile = xmhmPileList.get(selectedIndex);
                        if (xmhmPile != null) {
                            textViewLeftXmhmPileNo.setText(xmhmPile.pileNo);
                        } else {
                            textViewLeftXmhmPileNo.setText("");
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                });
            }
        });

        // Shows the restored machine and mode, the variant task panel and the saved sort label
        // before any connection is made.
        showMachineIdAndConnectType(connectType, machineId);
        showTaskAreaInfo();
        // The label indexes fileSortType with the stored sort value, using 0 when none is read.
        buttonFilePageFileSortType.setText(String.format("%s    ▼", fileSortType[rsPreference.getInt("filesorttype",
                0)]));

        mSerialInfoList = new ArrayList<>();
        // The adapter starts with its own empty list; mSerialInfoList is handed to it later
        // through updateListView.
        mMachineDataAdapter = new MachineDataAdapter(new ArrayList<SerialInfo>(), this, sortType);
        // Pull-to-refresh is enabled only when the first row sits fully at the top, so dragging
        // down inside a scrolled list scrolls it instead of refreshing.
        lvSerialMachineDataList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 判断滚动到顶部
                if (view.getChildCount() > 0 && view.getFirstVisiblePosition() == 0
                        && view.getChildAt(0).getTop() >= view.getPaddingTop()) {
                    srlSerialNoMachineDataLayout.setEnabled(true);
                } else {
                    srlSerialNoMachineDataLayout.setEnabled(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        lvSerialMachineDataList.setAdapter(mMachineDataAdapter);
        srlSerialNoMachineDataLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                              public void onRefresh() {
                                                                  refreshesList();
                                                              }
                                                          }
        );
        // Opens the detail screen for the tapped group, passing its key and the sort type as 0 for
        // serial number or 1 for machine id.
        lvSerialMachineDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HomeActivity.this, MachineDataDetailActivity.class);
                intent.putExtra("serialMachineValue", mSerialInfoList.get(position).serialMachineValue);
                intent.putExtra("fileSortType", (sortType == FileSortType.SERIAL_NO) ? 0 : 1);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
            }
        });
        lvSerialMachineDataList.setOnItemLongClickListener(new MachineLongClickListener());

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();//手机屏幕的宽度
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (width * 0.2));
        if (appSetting.getDelayTime() == 0) {
            textViewHomeRightDelaySecondsShow.setText("关闭");
        } else {
            textViewHomeRightDelaySecondsShow.setText(String.format("%d秒", appSetting.getDelayTime()));
        }
        // Only variants 0 and 1 get their own label here; any higher APP_VERSION shows entry 0, so
        // version 3 shows APP_VERSION_TYPE[0].
        int versionPosition = RSApplication.APP_VERSION <= 1 ? RSApplication.APP_VERSION : 0;
        textViewRightTaskVersionName.setText(RSApplication.APP_VERSION_TYPE[versionPosition]);

        uploadThread = UploadUtil.getInstance(mUploadActivityListener, this);
        toggleButtonAutoUpload.setChecked(appSetting.getAutoUpload());
        // Saves the toggle state first, then opens or closes the upload worker to match it.
        toggleButtonAutoUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSetting.setAutoUpload(isChecked);
                if (isChecked && uploadThread != null) {
                    uploadThread.open();
                } else if (uploadThread != null) {
                    uploadThread.close();
                }
            }
        });
        registerDownloadBroadcast();


        // Starts the upload worker at launch when auto-upload was left switched on.
        if (appSetting.getAutoUpload()) {
            uploadThread.open();
        }
    }


    /**
     * Connect-dialog state: machineRecords and machineRecordAdapter exist only while the dialog is
     * open, machineRecord is the entry last tapped, and connectedMachineRecord is set on success
     * and cleared on failure.
     */
    private AlertDialog connectDialog = null;
    private MachineRecord machineRecord = null;
    private MachineRecord connectedMachineRecord = null;
    private List<MachineRecord> machineRecords = null;
    private MachineRecordAdapter machineRecordAdapter = null;
    private AlertDialog connectingDialog = null;

    /**
     * Builds the device list from stored records and lets the user delete, search or connect; each
     * call replaces the dialog, list and adapter fields.
     */
    private void showConnectDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_machine_connect, null);
        connectDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(true).create();

        machineRecords = MachineRecordImpl.getInstance(this).queryAll();
        machineRecordAdapter = new MachineRecordAdapter(this, machineRecords, connectedMachineRecord);
        final ProgressBar progressBarDialogSearching = view.findViewById(R.id.progressBarDialogSearching);
        ListView listViewDialogConnectMachines = view.findViewById(R.id.listViewDialogConnectMachines);
        listViewDialogConnectMachines.setAdapter(machineRecordAdapter);
        // A long press offers delete, which removes the record from the database by machine id and
        // from the list on screen.
        listViewDialogConnectMachines.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MachineRecord machineRecord = machineRecords.get(position);
                DialogUtil.select(HomeActivity.instance,
                        new String[]{"删除", "取消"},
                        new DialogUtil.SelectListener() {
                            @Override
                            public void onSelect(int index) {
                                if (index == 0) {
                                    MachineRecordImpl.getInstance(HomeActivity.this)
                                            .deleteById(machineRecord.machineId);
                                    machineRecords.remove(machineRecord);
                                    machineRecordAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                return true;
            }
        });
        listViewDialogConnectMachines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a record starts a connection. A searched record in status 0 is promoted
                // to 1; status 1 uses connectBlue or connectWifi according to its connect type,
                // and any other status uses connect with both values. The connect dialog then
                // closes and a connecting dialog stays up until onSuccess or onFail.
                if (machineRecords != null && machineRecords.size() > position) {
                    machineRecord = machineRecords.get(position);
                    if (machineRecord.status == 0) {
                        machineRecord.status = 1;
                    }
                    if (machineRecord.status == 1) {
                        if (machineRecord.connectType == 1) {
                            rsUploadClient.connectBlue(machineRecord.machineId);
                        } else {
                            rsUploadClient.connectWifi(machineRecord.machineId);
                        }
                    } else {
                        rsUploadClient.connect(machineRecord.connectType, machineRecord.machineId);
                    }
                    showMachineIdAndConnectType(machineRecord.connectType, machineRecord.machineId);
                    // Closing sets machineRecords to null and the dialog field to null, which
                    // stops onMachineFound from adding rows, while machineRecord keeps the tapped
                    // entry for onSuccess.
                    closeConnectDialog();
                    funTextViewStatusTip.active("连接中");
                    View view1 = LayoutInflater.from(HomeActivity.this).inflate(R.layout.dialog_machine_connecting, null);
                    ((TextView) view1.findViewById(R.id.textViewDialogConnectingTip))
                            .setText(String.format("正连接至 %s", machineRecord.machineId));
                    connectingDialog = new AlertDialog.Builder(HomeActivity.this).setCancelable(true).setView(view1).create();
                    connectingDialog.show();
                }
            }
        });
        Button buttonDialogConnectSearch = view.findViewById(R.id.buttonDialogConnectSearch);
        Button buttonDialogConnectNo = view.findViewById(R.id.buttonDialogConnectNo);
        RadioGroup radioGroupType = view.findViewById(R.id.radioGroupDialogMachineConnectType);
        RadioButton radioButtonDialogMachineConnectTypeBle = view.findViewById(R.id.radioButtonDialogMachineConnectTypeBle);
        RadioButton radioButtonDialogMachineConnectTypeWiFi = view.findViewById(R.id.radioButtonDialogMachineConnectTypeWiFi);
        // The radio buttons start on the current mode and write back 1 for Bluetooth or 2 for
        // WiFi, which the search button then passes to search.
        if (connectType == 1) {
            radioButtonDialogMachineConnectTypeBle.setChecked(true);
        } else {
            radioButtonDialogMachineConnectTypeWiFi.setChecked(true);
        }
        radioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                connectType = checkedId == R.id.radioButtonDialogMachineConnectTypeBle ?
                        1 : 2;
            }
        });
        buttonDialogConnectSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarDialogSearching.setVisibility(View.VISIBLE);
                rsUploadClient.search(connectType);
            }
        });
        buttonDialogConnectNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectDialog != null && connectDialog.isShowing()) {
                    connectDialog.dismiss();
                }
            }
        });
        connectDialog.show();
    }

    private void closeConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    /**
     * Also drops the list and adapter, so callbacks arriving after the dialog closes see
     * connectDialog as null.
     */
    private void closeConnectDialog() {
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
        }
        connectDialog = null;
        machineRecords = null;
        machineRecordAdapter = null;
    }

    /**
     * The machine id row is visible only in Bluetooth mode (1); in WiFi mode the id is still set
     * but hidden.
     */
    private void showMachineIdAndConnectType(int connectType, String machineId) {
        textViewLeftViewConnectType.setText(connectType == 1 ? "蓝牙" : "WiFi");
        textViewLeftViewMachineIdTittle.setVisibility(connectType == 1 ? android.view.View.VISIBLE : android.view.View.GONE);
        textViewLeftViewMachineId.setVisibility(
                connectType == 1 ? android.view.View.VISIBLE : android.view.View.GONE);
        textViewLeftViewMachineId.setText(machineId);
    }

    /**
     * Shows the task area and the panel for the current variant; Ningbo and Hsyz also fill their
     * labels from the static task objects, while the other variants are filled by
     * onActivityResult. Any unknown variant hides the whole area.
     */
    public void showTaskAreaInfo() {
        switch (RSApplication.APP_VERSION) {
            case RSApplication.VERSION_NINGBO:
                linearLayoutTaskArea.setVisibility(android.view.View.VISIBLE);
                linearLayoutNbProjectsInfo.setVisibility(android.view.View.VISIBLE);
                if (NbUploadService.task != null) {
                    textViewNbdjRwbh.setText(String.format("任务编号：%s", NbUploadService.task.getJy_rwbh()));
                    textViewNbdjYpbh.setText(String.format("样品编号：%s", NbUploadService.task.getJy_ypbh()));
                } else {
                    textViewNbdjRwbh.setText("");
                    textViewNbdjYpbh.setText("");
                }
                break;
            case RSApplication.VERSION_HANGSHAO_YONGZHUANG:
                linearLayoutTaskArea.setVisibility(android.view.View.VISIBLE);
                linearLayoutHsyzProjectsInfo.setVisibility(android.view.View.VISIBLE);
                if (HsyzProjectPost.project != null) {
                    textViewHsyzProjectName.setText(String.format("工程名称：%s", HsyzProjectPost.project.projectName));
                    textViewHsyzProjectBw.setText(String.format("工程部位：%s", HsyzProjectPost.project.sgbwName));
                    textViewHsyzProjectRwbh.setText(String.format("任务编号：%s", HsyzProjectPost.project.rwdno));
                } else {
                    textViewHsyzProjectName.setText("");
                    textViewHsyzProjectBw.setText("无");
                    textViewHsyzProjectRwbh.setText("");
                }
                break;
            case RSApplication.VERSION_DONGGUAN_SHUIWU:
                linearLayoutTaskArea.setVisibility(android.view.View.VISIBLE);
                linearLayoutDgswProjectsInfo.setVisibility(android.view.View.VISIBLE);
                break;
            case RSApplication.VERSION_SICHUAN_PENGYE:
                linearLayoutTaskArea.setVisibility(android.view.View.VISIBLE);
                linearLayoutScpyProjectsInfo.setVisibility(android.view.View.VISIBLE);
                break;
            case RSApplication.VERSION_XIAMEN_HAIMAI:
                linearLayoutTaskArea.setVisibility(android.view.View.VISIBLE);
                linearLayoutXmhmProjectsInfo.setVisibility(android.view.View.VISIBLE);
                break;
            default:
                linearLayoutTaskArea.setVisibility(android.view.View.GONE);
                break;
        }
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags; any exception yields false.
     */
    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens FlashAirActivity only when at least one target server is configured; otherwise a toast
     * asks for one.
     */
    class APOnclickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (WebServiceUtil.haveNoServers()) {
                ToastUtil.showDarkToast(HomeActivity.this, "请配置服务器");
                return;
            }
            Log.i(TAG, "选择 PIT模式");
            Intent intent = new Intent(HomeActivity.this, FlashAirActivity.class);
            startActivity(intent);

            overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
        }
    }

    /**
     * Public methods taking a View are click handlers from the layouts; most of them open one
     * screen, several with the slide-in animation.
     */
    public void toSbDelayCal(View view) {
        Intent intent = new Intent(HomeActivity.this, SbDelayCalActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
    }


    /**
     * Downloads the body of a URL with 10-second connect and read timeouts, returning null for any
     * status other than 200 or for a read error. The body is copied in 1024-byte chunks into
     * memory, so the whole response is held at once.
     */
    private byte[] getByteArray(String uri) {
        URL url = null;
        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);


        int responseCode = 0;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (responseCode != HttpURLConnection.HTTP_OK) {

            return null;
        }

        InputStream inStream = null;
        try {
            inStream = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        //关闭输入流
        try {
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outStream.toByteArray();
        Log.i("下载结果", data.length + "");
        return data;

    }

    /**
     * Reads QuaviLia/1401.uhdt from external storage into one buffer sized by the file length and
     * passes it to FileSave with machine type -127 and no machine id, so it shows in the status
     * list like a received file.
     */
    public void onTest(View view) {

        File file = new File(Environment.getExternalStorageDirectory(), "/QuaviLia/1401.uhdt");
        int length = (int) file.length();
        byte[] buffer = new byte[length];
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(buffer, 0, length);
            fileSave.saveFile((byte) -127, buffer, "1401.uhdt", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Variants 1 to 4 get an extra note saying a task must be chosen on this app's upload page
     * before sending data; every other value gets an empty string.
     */
    private String getAppVersionTip(int versionPosition) {
        switch (versionPosition) {
            case 1:
            case 2:
            case 3:
            case 4:
                return "\n本版本需要先在本APP【仪器上传】界面选择任务后，再将仪器数据上传到本APP";

        }
        return "";
    }

    /**
     * The picked index becomes APP_VERSION at once and is saved under save_version_info, and the
     * tip says the change takes effect after a restart. Picking the version already in use only
     * shows a toast.
     */
    public void checkOtherVersion(View view) {
        DialogUtil.select(instance, RSApplication.APP_VERSION_TYPE, new DialogUtil.SelectListener() {
            @Override
            public void onSelect(int position) {
                if (position == RSApplication.APP_VERSION) {
                    ToastUtil.showDarkToast(HomeActivity.instance, "版本一致");
                    return;
                }
                RsPreference preference = new RsPreference();
                RSApplication.APP_VERSION = position;
                preference.putIntAndCommit("save_version_info", position);
                textViewRightTaskVersionName.setText(RSApplication.APP_VERSION_TYPE[RSApplication.APP_VERSION]);
                DialogUtil.tip(HomeActivity.instance, "设置完成，重启生效" + getAppVersionTip(position));
            }

            @Override
            public void onCancel() {
            }
        });
    }


    public void toSbRemote(View view) {
        Intent intent = new Intent(HomeActivity.this, DeviceListActivity.class);
        startActivity(intent);
    }


    public void toSbVelCal(View view) {
        Intent intent = new Intent(HomeActivity.this, SbVelActivity.class);
        startActivity(intent);
    }

    /**
     * Choice 0 groups by serial number and any other by machine id; the choice is saved and the
     * grouped list is rebuilt.
     */
    public void setFileSortType(View view) {
        DialogUtil.select(this, fileSortType, new DialogUtil.SelectListener() {
            @Override
            public void onSelect(int position) {
                buttonFilePageFileSortType.setText(String.format("%s    ▼", fileSortType[position]));
                if (position == 0) {
                    sortType = FileSortType.SERIAL_NO;
                    rsPreference.putIntAndCommit("filesorttype", 0);
                } else {
                    sortType = FileSortType.MACHINE_ID;
                    rsPreference.putIntAndCommit("filesorttype", 1);
                }
                refreshesList();
            }

            @Override
            public void onCancel() {

            }
        });
    }


    public void toVersionInfo(View view) {
        Intent i = new Intent(this, VersionInfoActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
    }

    /**
     * Keeps refreshesList from running twice at once; volatile because the worker thread clears
     * it.
     */
    private volatile boolean isRefreshThreadRunning = false;

    /**
     * Key used to group records on the middle page, stored as 0 or 1 under filesorttype.
     */
    public enum FileSortType {
        SERIAL_NO, MACHINE_ID;
    }

    private FileSortType sortType = FileSortType.SERIAL_NO;

    /**
     * Main-thread handler for worker results: 4 shows the rebuilt list or the empty image, 5 only
     * re-renders, 201 updates the clear countdown and 301 confirms the clear.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    // Switches between list and empty image by the list size and stops the spinner
                    // started by pull-to-refresh.
                    if (mSerialInfoList.size() != 0) {
                        if (ivShowEmptyTip.getVisibility() == android.view.View.VISIBLE) {
                            ivShowEmptyTip.setVisibility(android.view.View.GONE);
                        }
                        if (lvSerialMachineDataList.getVisibility() == android.view.View.GONE) {
                            lvSerialMachineDataList.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (lvSerialMachineDataList.getVisibility() == android.view.View.VISIBLE) {
                            lvSerialMachineDataList.setVisibility(android.view.View.GONE);
                        }
                        if (ivShowEmptyTip.getVisibility() == android.view.View.GONE) {
                            ivShowEmptyTip.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    if (srlSerialNoMachineDataLayout.isRefreshing()) {
                        srlSerialNoMachineDataLayout.setRefreshing(false);
                    }

                    mMachineDataAdapter.updateListView(mSerialInfoList, sortType);
                    break;
                case 5:
                    mMachineDataAdapter.updateListView(mSerialInfoList, sortType);
                    break;
                case 201:
                    if (deleteButton != null) {
                        // arg1 holds the seconds left; at 0 the delete button is enabled and
                        // recoloured, otherwise it shows the count, for example 清除(2).
                        if (msg.arg1 == 0) {
                            deleteButton.setEnabled(true);
                            deleteButton.setTextColor(getResources().getColor(R.color.click_text_color));
                            deleteButton.setText("清除");
                        } else {
                            deleteButton.setText(String.format("清除(%d)", msg.arg1));
                        }
                    }
                    break;
                case 301:
                    Toast.makeText(HomeActivity.this, "清理成功", Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });

    /**
     * Compares a record with a group by serial number or machine id according to sortType; any
     * null counts as no match, so each record lacking the key forms its own group.
     */
    private boolean sameCompareValue(ServerInfo serverInfo, SerialInfo serialInfo) {
        if (serverInfo == null || serialInfo == null) return false;
        if (sortType == FileSortType.SERIAL_NO) {
            if (serverInfo.getSerialNo() == null || serialInfo.serialMachineValue == null) {
                return false;
            }
            return serverInfo.getSerialNo().equals(serialInfo.serialMachineValue);
        } else {
            if (serverInfo.getMachinedId() == null || serialInfo.serialMachineValue == null) {
                return false;
            }
            return serverInfo.getMachinedId().equals(serialInfo.serialMachineValue);
        }
    }

    /**
     * Rebuilds the grouped counts on the executor. The shown list is emptied at once; then each
     * ServerInfo joins the group with the same key, a group being created on first sight, and is
     * counted by upload status. Example: three records with serial A and statuses 0, -1 and 7 give
     * one group with uploaded 1, failed 1 and total 2, since an unknown status is skipped.
     */
    private void refreshesList() {
        if (isRefreshThreadRunning) return;
        isRefreshThreadRunning = true;
        mSerialInfoList.clear();
        this.mMachineDataAdapter.updateListView(mSerialInfoList, sortType);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<ServerInfo> serverInfoList = serverInfoImpl.getServerList();
                final List<SerialInfo> serialInfoList = new ArrayList<>();
                for (ServerInfo serverInfo : serverInfoList) {
                    SerialInfo serialInfo = null;
                    // Linear search over the groups built so far, so the cost grows with records
                    // times groups.
                    for (int i = 0; i < serialInfoList.size() && serialInfoList.size() > i; i++) {
                        if (sameCompareValue(serverInfo, serialInfoList.get(i))) {
                            serialInfo = serialInfoList.get(i);
                            break;
                        }
                    }
                    if (serialInfo == null) {
                        serialInfo = new SerialInfo();
                        serialInfo.serialMachineValue =
                                sortType == FileSortType.SERIAL_NO ? serverInfo.getSerialNo() : serverInfo.getMachinedId();
                    }

                    // 0：已上传，-1：上传失败，1：未上传
                    switch (serverInfo.getIsUploaded()) {
                        case 0:
                            serialInfo.uploadedData++;
                            break;
                        case -1:
                            serialInfo.failedUpload++;
                            break;
                        case 1:
                            serialInfo.notUpload++;
                            break;
                        default:
                            // continue skips both totalData and adding the group, so a new group
                            // whose only records have an unknown status never appears.
                            continue;
                    }
                    serialInfo.totalData++;
                    if (!serialInfoList.contains(serialInfo)) {
                        serialInfoList.add(serialInfo);
                    }
                }
                // The copy is posted before message 4 on the same handler, so it runs first and
                // message 4 renders the new list.
                mHandler.post(() -> {
                    mSerialInfoList.clear();
                    mSerialInfoList.addAll(serialInfoList);
                });
                mHandler.sendEmptyMessage(4);
                // Cleared on the worker right after queueing, so another refresh may start before
                // the UI has applied this one.
                isRefreshThreadRunning = false;
            }
        });
    }


    /**
     * A long press on a group offers delete, which deletes database records by the group's key
     * according to sortType and removes the row only when the delete reports success.
     */
    class MachineLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent,
                                       View view, final int position, long id) {
            new androidx.appcompat.app.AlertDialog.Builder(HomeActivity.this)
                    .setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The position is checked again because the list may have been rebuilt
                            // while the menu was open.
                            if (mSerialInfoList.size() <= position) {
                                return;
                            }
                            switch (which) {
                                case 0:
                                    if (sortType == FileSortType.SERIAL_NO) {
                                        if (serverInfoImpl.deleteItemBySerialNo(mSerialInfoList.get(
                                                position).serialMachineValue)) {
                                            mSerialInfoList.remove(position);
                                            mMachineDataAdapter.updateListView(mSerialInfoList, sortType);
                                        } else {
                                            Toast.makeText(HomeActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        if (serverInfoImpl.deleteItemByMachineId(mSerialInfoList.get(
                                                position).serialMachineValue)) {
                                            mSerialInfoList.remove(position);
                                            mMachineDataAdapter.updateListView(mSerialInfoList, sortType);
                                        } else {
                                            Toast.makeText(HomeActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    break;
                            }
                        }
                    }).create().show();
            return true;
        }
    }


    /**
     * Receiver for the system download-complete broadcast; unregistered in onDestroy.
     */
    private void registerDownloadBroadcast() {
        downloadCompleteReceiver = new DownloadCompleteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadCompleteReceiver, filter);
    }

    public void toServerConfig(View view) {
        startActivity(new Intent(this, ServerConfigActivity.class));
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
    }

    public void toLogInfo(View view) {
        startActivity(new Intent(this, LogInfoActivity.class));
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
    }


    /**
     * Edits the delay seconds in a dialog that cannot be cancelled by back or outside touch; the
     * field is prefilled only when a non-zero delay is set.
     */
    public void setDelay(View view) {
        View myView = inflater.inflate(R.layout.dialog_delay_layout, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false).setView(myView).create();

        final EditText et_home_right_dialog_seconds = myView.findViewById(R.id.et_home_right_dialog_seconds);
        TextView et_home_right_dialog_tittle = myView.findViewById(R.id.et_home_right_dialog_tittle);
        et_home_right_dialog_tittle.setText("设定延迟秒数");
        et_home_right_dialog_seconds.setHint("输入秒数");
        et_home_right_dialog_seconds.setInputType(InputType.TYPE_CLASS_NUMBER);


        final Button btn_home_right_dialog_sure = myView.findViewById(R.id.btn_home_right_dialog_sure);
        final Button btn_home_right_dialog_cancel = myView.findViewById(R.id.btn_home_right_dialog_cancel);
        TextView tv_home_right_dialog_title = myView.findViewById(R.id.tv_home_right_dialog_title);
        tv_home_right_dialog_title.setText("延迟秒数");
        TextView tv_home_right_dialog_unit = myView.findViewById(R.id.tv_home_right_dialog_unit);
        tv_home_right_dialog_unit.setText("秒");

        if (appSetting.getDelayTime() != 0) {
            et_home_right_dialog_seconds.setText(String.valueOf(appSetting.getDelayTime()));
        }

        btn_home_right_dialog_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or non-numeric input throws inside the try and is only printed; the dialog
                // closes either way. The label changes only when setDelayTimes accepts the value,
                // with 0 shown as closed.
                try {
                    int seconds = Integer.parseInt(et_home_right_dialog_seconds.getText().toString());

                    Log.i(TAG, "输入的秒数为" + seconds);
                    if (appSetting.setDelayTimes(seconds)) {
                        if (seconds == 0) {
                            textViewHomeRightDelaySecondsShow.setText("关闭");
                        } else {
                            textViewHomeRightDelaySecondsShow.setText(seconds + "秒");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
        btn_home_right_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });


        alertDialog.show();
    }

    public void toFileList(View view) {
        Intent intent = new Intent(HomeActivity.this, ProjectListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
    }

    public void toOtherSetting(View view) {
        Intent intent = new Intent(HomeActivity.this, OtherSettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
    }

    /**
     * Shows a clear dialog whose delete button counts down before it is enabled; delete empties
     * the record tables and the QuaviLia folder on the executor and confirms with message 301.
     */
    public void oneKeyClear(View view) {
        View myView = LayoutInflater.from(this).inflate(R.layout.dialog_clear_layout, null);
        deleteButton = (TextView) myView.findViewById(R.id.btn_home_right_clear_dialog_delete);
        TextView btn_home_right_clear_dialog_cancel = (TextView) myView.findViewById(R.id.btn_home_right_clear_dialog_cancel);

        final AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setView(myView);
        ab.setCancelable(false);
        final AlertDialog dialog = ab.create();


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除所有文件
                Toast.makeText(HomeActivity.this, "清理中....", Toast.LENGTH_SHORT).show();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Database tables are cleared first, then the storage folder's contents and
                        // the folder itself.
                        serverInfoImpl.delete();
                        logInfoImpl.delete();
                        fileInfoImpl.delete();
                        originFileImpl.delete();
                        File quaviLiaPath = new File(Environment.getExternalStorageDirectory(), File.separator +
                                "QuaviLia");
                        if (quaviLiaPath.exists()) {
                            UtilActivity.deleteAllFilesOnFile(quaviLiaPath);
                            quaviLiaPath.delete();
                        }
                        mHandler.sendEmptyMessage(301);
                    }
                });
                // The dialog closes at once while the clear job keeps running in the background.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        btn_home_right_clear_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the countdown loop so it sends no more updates to the closed dialog's
                // button.
                waitThreadRun = false;

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();

        // Reset after showing so a countdown stopped by an earlier cancel can run again.
        waitThreadRun = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Counts down 3000 ms in 100 ms steps and reports whole seconds: messages go out
                // at 3000, 2000, 1000 and 0 with arg1 3, 2, 1 and 0, so the button is enabled
                // after 31 sleeps, about 3.1 seconds.
                int i = 3000;        // 3秒倒计时
                Message msg;
                while (i >= 0 && waitThreadRun) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (i % 1000 == 0) {// 每秒更新一次按钮
                        msg = new Message();
                        msg.what = 201;
                        msg.arg1 = i / 1000;
                        mHandler.sendMessage(msg);
                    }
                    i -= 100;
                }
            }
        });

    }


    public void toHowUse(View view) {
        startActivity(new Intent(this, HowUseActivity.class));
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
    }

    /**
     * Asks for confirmation and calls oneKeyExit only when the user confirms.
     */
    public void exit(View view) {
        DialogUtil.confirm(instance, "是否退出APP", "退出", "取消", new DialogUtil.ConfirmListener() {
            @Override
            public void onConfirm() {
                oneKeyExit();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Releases what findViews and initViews started: the executor takes no new tasks while queued
     * ones still finish, the upload worker closes and both receivers are unregistered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        if (uploadThread != null) {
            uploadThread.close();
        }
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (uploadResultReceiver != null) {
            unregisterReceiver(uploadResultReceiver);
        }
    }

    /**
     * Points FileSave back at this screen's listener on every resume, so saves made while it is
     * visible add rows to its list.
     */
    @Override
    protected void onResume() {
        fileSave.setListener(listener);
        super.onResume();

    }

    /**
     * Posts notification 10010 using the notification_update layout; tapping its main area sends a
     * broadcast to UpdateReceiver with id and url extras, and the notification cancels itself when
     * tapped.
     */
    public void launchANotification(Context context, String title, String describe) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setTicker(getResources().getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.logo_rs);
        builder.setAutoCancel(true);
        Intent intent = new Intent(this, UpdateReceiver.class);
        intent.putExtra("id", 10010);
        intent.putExtra("url", "www.baidu.com");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = builder.build();
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_update);
        remoteViews.setTextViewText(R.id.tv_notidication_title, "有新版本（)");
        remoteViews.setTextViewText(R.id.tv_notidication_time, "更新时间");
        remoteViews.setTextViewText(R.id.tv_notidication_describe, "描述");
        remoteViews.setOnClickPendingIntent(R.id.ll_home_tip_layout, pendingIntent);
        notification.contentView = remoteViews;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(10010, notification);
    }

    /**
     * Keeps the tab icons in step with swiping; tab clicks go the other way through
     * onCheckedChanged.
     */
    class MyPagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            radioGroupListHomePage.setChecked(position);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * Refreshes the task panel for the picker that returned. Hsyz and Ningbo read static task
     * objects, Dgsw and Scpy read Serializable extras, Xmhm reads the static selections, and other
     * codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_HSYZ_PROJECT_SELECT:
                if (HsyzProjectPost.project != null) {
                    textViewHsyzProjectName.setText(String.format("工程名称：%s", HsyzService.project.projectName));
                    textViewHsyzProjectBw.setText(String.format("工程部位：%s", HsyzService.project.sgbwName));
                    textViewHsyzProjectRwbh.setText(String.format("任务编号：%s", HsyzService.project.rwdno));
                    break;
                }
                textViewHsyzProjectName.setText("");
                textViewHsyzProjectBw.setText("");
                textViewHsyzProjectRwbh.setText("");
                break;
            case REQUEST_NBDJ_PROJECT_SELECT:
                if (NbUploadService.task != null) {
                    textViewNbdjRwbh.setText(String.format("任务编号：%s", NbUploadService.task.getJy_rwbh()));
                    textViewNbdjYpbh.setText(String.format("样品编号：%s", NbUploadService.task.getJy_ypbh()));
                    break;
                }
                textViewNbdjRwbh.setText("");
                textViewNbdjYpbh.setText("");
                break;
            case REQUEST_DGSW_PROJECT_SELECT:
                // A null Intent keeps the previous dgswPlan; with a plan, its BJD info is handed
                // to rsUploadClient.setBJD and the plan number is saved under rs_sh_plan_num.
                if (data != null) {
                    dgswPlan = (TaskDgsw) data.getSerializableExtra("shPlan");
                }
                if (dgswPlan != null) {
                    textViewLeftDgswTestMethod.setText(dgswPlan.getTestMethodName());
                    textViewLeftDgswPlanNo.setText(dgswPlan.planNum);
                    textViewLeftDgswSerialNo.setText(dgswPlan.serialNo);
                    //同步到BJD
                    rsUploadClient.setBJD(dgswPlan.toBjdInfo(dgswPlan.testMethod));
                    rsPreference.putStringAndCommit("rs_sh_plan_num", dgswPlan.planNum);
                } else {
                    textViewLeftDgswTestMethod.setText("");
                    textViewLeftDgswPlanNo.setText("");
                    textViewLeftDgswSerialNo.setText("");
                }

                break;
            case REQUEST_SCPY_PROJECT_SELECT:
                // Labels change only when a task comes back, so cancelling the picker keeps the
                // old task shown.
                if (data != null) {
                    taskScpy = (TaskScpy) data.getSerializableExtra("taskScpy");
                    if (taskScpy != null) {
                        textViewLeftScpyPlanNo.setText(taskScpy.CheckSerialNo);
                        textViewLeftScpyPileNo.setText(taskScpy.CheckItemNo);
                        textViewLeftScpyPileName.setText(taskScpy.CheckItemName);
                    }
                }
                break;
            case REQUEST_XMHM_PROJECT_SELECT:
                if (xmhmProject != null) {
                    textViewLeftXmhmProjectName.setText(xmhmProject.engineeringName);
                } else {
                    textViewLeftXmhmProjectName.setText("");
                }
                if (xmhmBridge != null) {
                    textViewLeftXmhmBridgeName.setText(xmhmBridge.bridgetName);
                } else {
                    textViewLeftXmhmBridgeName.setText("");
                }
                if (xmhmPile != null) {
                    textViewLeftXmhmPileNo.setText(xmhmPile.pileNo);
                } else {
                    textViewLeftXmhmPileNo.setText("");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Dismisses both connection dialogs when the screen leaves the foreground; closing the connect
     * dialog also stops onMachineFound from adding rows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        closeConnectDialog();
        closeConnectingDialog();
    }
}
