/*
 * Shows the upload records of one serial number or machine id, taken from the launching intent,
 * and lets the user filter, select and act on them. A single-thread executor loads the records
 * from the database and posts them to the main-thread handler. That handler first rebuilds the
 * date or region chips (refreshDateInfoListBySortType) and then the visible rows
 * (refreshServerInfoList), in that order, because the row filter reads the chip chosen by
 * mSelectedDatePosition. Rows come from mQueryServerList, narrowed by chip, upload-status tab and
 * pile-number text, and numbered handler messages push each change to the two adapters.
 * Long-pressing a row enters selection mode; the bottom-bar actions (upload, delete, change
 * server, serial number or remark, share) work on the selected rows and usually end with
 * cancelHandle, which reloads and leaves selection mode.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.DateListAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.ServerInfoAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.DateInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.MtData;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsDataShow;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsDataType;
import cn.com.quavilia.rsmultipleserverupload.fileshow.TabView;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.LogInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadUtil;
import cn.com.quavilia.rsmultipleserverupload.upload.gui_zhou_gao_su.GjggsResult;
import cn.com.quavilia.rsmultipleserverupload.upload.gui_zhou_gao_su.ResultInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.si_chuan_peng_ye.ScpyRs;
import cn.com.quavilia.rsmultipleserverupload.utils.AppSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.DownloadFileUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ServerSelectDialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.views.TipTextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MachineDataDetailActivity extends BaseActivity {
    /**
     * Used both when the WeChat API object is created and when it is re-registered on the refresh
     * broadcast, so both calls see the same id.
     */
    private final static String APP_ID_WX = "YOUR_WX_APP_ID"; // 微信APPID

    private LinearLayout linearLayoutPileNoSearch;              //桩号查询的搜素框外层布局
    private EditText editTextPileNoToSearched;                  //桩号查询的输入框
    private TextView tvDataDetailMachineId;                     //桩号查询机器号即标题
    private ListView listViewFileStatusOnType;                  //文件列表
    private RecyclerView recycleViewDateList;                   //日期列表
    private DateListAdapter mDateListAdapter;                   //日期列表适配器

    private TabView tabViewUploadStatusType;                    //已传 未传 全部
    private LinearLayout linearLayoutHandle;                    //列表底部的操作按钮布局
    private SwipeRefreshLayout srlFileStatusOnType;             //文件列表02 下拉布局

    private ServerInfoAdapter mServerInfoAdapter;               //文件列表01 适配器
    private TextView tvMachineDataFileCount;                    //列表数量
    private TextView tvMachineDataFileSelectedCount;            //已选中数量
    private ImageView imageViewSortType;                        //文件排序方式

    /**
     * Sort modes are bytes so they can be stored through AppSetting and passed to the date
     * adapter; changeSortType cycles them 0 → 1 → 2 → 0.
     */
    private final static byte SORT_TYPE_BY_TESTTIME = 0x00;     //按施测时间
    private final static byte SORT_TYPE_BY_UPLOADTIME = 0x01;   //按上传时间
    private final static byte SORT_TYPE_BY_REGION = 0x02;       //按地区名
    private byte mCurrentSortType = SORT_TYPE_BY_TESTTIME;      //默认依据时间

    /**
     * These values equal the tab indices set in initViews (0 全部, 1 未上传, 2 已上传, 3 上传失败), and
     * mCurrentType is also passed to the database delete in deleteServerInfoByDateInfo.
     */
    private final static int TYPE_ALL = 0;                      //文件类型 全部
    private final static int TYPE_NOT = 1;                      //文件类型 未上传
    private final static int TYPE_ED = 2;                       //文件类型 已上传
    private final static int TYPE_FAILED = 3;                   //文件类型 上传失败
    private int mCurrentType = TYPE_ALL;                        //默认显示所有值

    private ServerInfoImpl serverInfoImpl;                      //数据库工具
    private FileInfoImpl fileInfoImpl;
    private LogInfoImpl logInfoImpl;

    /**
     * Stays null until the first background query posts its result; refreshDateInfoListBySortType
     * and refreshServerInfoList iterate it, and deleteDirectly removes deleted rows from it.
     */
    private List<ServerInfo> mQueryServerList;                  //获取到的当前机器号下的所有文件
    /**
     * Rebuilt in place by refreshServerInfoList and handed to the list adapter; selection flags
     * live on these ServerInfo objects, so every bulk action scans this list for isSelected.
     */
    private final List<ServerInfo> mShowServerInfoList = new ArrayList<>();     //最终需要显示在列表View中的
    /**
     * Intermediate result: the records matching the chosen date or region chip, before the
     * upload-status and pile-number filters are applied.
     */
    private final List<ServerInfo> mSelectedDateAllServerInfoList = new ArrayList<>();  //用来获取不同日期下的所有文件
    /**
     * Empty means no pile filter; otherwise rows whose pile number does not contain this text are
     * dropped, e.g. "12" keeps "A12" and "120" but drops "A3".
     */
    private String inputPileNo = "";                            //用来查询桩号
    /**
     * Either a serial number or a machine id, as decided by sortType; onCreate stops before
     * setting up any views when it is missing.
     */
    private String serialMachineValue = null;
    private HomeActivity.FileSortType sortType = HomeActivity.FileSortType.SERIAL_NO;

    /**
     * Index 0 is the synthetic (-1,-1,-1) entry meaning all records; later entries are the
     * distinct dates or regions, in the order they are first met in mQueryServerList.
     */
    private final List<DateInfo> mDateInfoList = new ArrayList<DateInfo>();//Date列表
    /**
     * Index into mDateInfoList; 0 selects every record. It is clamped after each chip rebuild so
     * it never points past the end.
     */
    private int mSelectedDatePosition = 0;                           //当前选中的Date位置

    /**
     * One worker thread, so database queries and remote end-task calls run one at a time in
     * submission order; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Instance obtained from UploadUtil.getInstance; upload() hands it the selected rows as one
     * batch.
     */
    private final UploadUtil uploadUtil = UploadUtil.getInstance(null, null);

    //微信分享
    private IWXAPI wx;
    /**
     * Kept so onDestroy can unregister it; it stays null when onCreate returned before
     * registering.
     */
    private BroadcastReceiver wxReceiver = null;

    //用于文件类型为动静测数据时的跳转
    private RsDataShow rsDataShow = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_data_detail);

        // The fileSortType extra picks the query: 0 or an absent extra queries by serial number,
        // and any other value queries by machine id.
        Intent intent = getIntent();
        if(intent != null) {
            this.serialMachineValue = intent.getStringExtra("serialMachineValue");
            this.sortType = intent.getIntExtra("fileSortType",0) == 0 ? HomeActivity.FileSortType.SERIAL_NO : HomeActivity.FileSortType.MACHINE_ID;
        } else {
            return;
        }

        // With no value to query there is nothing to show, so the WeChat registration, view lookup
        // and first load are all skipped.
        if(this.serialMachineValue == null) {
            return;
        }

        registerWxApp();//注册微信

        findViews();//实例化控件
        initViews();//初始化界面
    }

    // 注册微信分享
    private void registerWxApp() {
        // 通过WXAPifactory工厂，获取IWXApI的示例
        wx = WXAPIFactory.createWXAPI(this, APP_ID_WX, true);
        // 将应用的appid注册到微信
        wx.registerApp(APP_ID_WX);
        // Registers the app id again each time the broadcast named below arrives, keeping the API
        // object registered for sharing.
        wxReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                wx.registerApp(MachineDataDetailActivity.APP_ID_WX);
            }
        };
        registerReceiver(wxReceiver,new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    //推出时注销微信注册
    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in registerWxApp, which a screen opened without a serial or
        // machine value skips.
        if (wxReceiver != null) {
            unregisterReceiver(wxReceiver);
        }
        // Stops the worker from taking new tasks; a query or end-task call already queued still
        // runs.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void findViews() {
        tvDataDetailMachineId = (TextView) findViewById(R.id.tvDataDetailMachineId);            //机器号
        linearLayoutPileNoSearch = (LinearLayout) findViewById(R.id.linearLayoutPileNoSearch);  //桩号查询面板
        editTextPileNoToSearched = (EditText) findViewById(R.id.editTextPileNoToSearched);      //查询面板输入框
        imageViewSortType = (ImageView) findViewById(R.id.imageViewSortType);    //排序方式

        srlFileStatusOnType = (SwipeRefreshLayout) findViewById(R.id.srlFileStatusOnType); //下拉文件列表
        listViewFileStatusOnType = (ListView) findViewById(R.id.listViewFileStatusOnType);  //文件列表
        tabViewUploadStatusType = (TabView) findViewById(R.id.tabViewUploadStatusType);         //顶部已上传选择器
        tvMachineDataFileCount = (TextView) findViewById(R.id.tvMachineDataFileCount);          //列表项数量
        tvMachineDataFileSelectedCount = (TextView) findViewById(R.id.tvMachineDataFileSelectedCount); //选中项数量

        recycleViewDateList = (RecyclerView) findViewById(R.id.recycleViewDateList);

        linearLayoutHandle = (LinearLayout) findViewById(R.id.linearLayoutHandle);

        // The database helpers are obtained here because initViews starts the first query, which
        // needs serverInfoImpl.
        serverInfoImpl = ServerInfoImpl.getInstance(this);
        fileInfoImpl = FileInfoImpl.getInstance(this);
        logInfoImpl = LogInfoImpl.getInstance(this);

        rsDataShow = RsDataShow.getInstance(MachineDataDetailActivity.this);

        //获取排序方式并设置对应的标识
        mCurrentSortType = AppSetting.getInstance(this).getSortType();
        setImageViewBySortType();
    }

    @Override
    public void initViews() {
        //绑定顶部已上传选择器选项值
        tabViewUploadStatusType.setItems(new String[]{"全部","未上传","已上传","上传失败"});
        //初始化顶部已上传选择的颜色
        tabViewUploadStatusType.setThemeColor(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.click_text_color),
                Color.parseColor("#029F5C"));
        // Each tab sets the TYPE_ constant of the same index and re-filters the records already
        // loaded, without touching the database; any exception is only printed.
        tabViewUploadStatusType.setOnSelectedChangedListener((index) -> {
                switch (index) {
                    case 0:
                        mCurrentType = TYPE_ALL;
                        try {
                            refreshServerInfoList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        mCurrentType = TYPE_NOT;
                        try {
                            refreshServerInfoList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        mCurrentType = TYPE_ED;
                        try {
                            refreshServerInfoList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        mCurrentType = TYPE_FAILED;
                        try {
                            refreshServerInfoList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            });

        //初始化时间列表
        this.mDateListAdapter = new DateListAdapter(this.mDateInfoList,(selectedPosition) -> {
                this.mSelectedDatePosition = selectedPosition;
                this.mDateListAdapter.setSelectedPosition(selectedPosition,mCurrentSortType);
                try {
                    refreshServerInfoList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            },(parent, view, position, id) -> {
                deleteServerInfoByDateInfo(mDateInfoList.get(position));
                return true;
            },mCurrentSortType);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recycleViewDateList.setLayoutManager(linearLayoutManager);

        this.recycleViewDateList.setAdapter(this.mDateListAdapter);

        //列表滑动监听器
        listViewFileStatusOnType.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only while the first row is at the top, so a downward
                // drag inside a scrolled list scrolls it instead of starting a reload.
                if (firstVisibleItem == 0) {
                    srlFileStatusOnType.setEnabled(true);
                } else {
                    srlFileStatusOnType.setEnabled(false);
                }
            }
        });

        //文件列表下拉S事件
        srlFileStatusOnType.setOnRefreshListener(this::queryServersFromDbAndSortRecorder);

        //文件列表初始化
        mServerInfoAdapter = new ServerInfoAdapter(this);
        listViewFileStatusOnType.setAdapter(mServerInfoAdapter);
        listViewFileStatusOnType.setOnItemLongClickListener(new ServerInfoItemLongClickListener());
        listViewFileStatusOnType.setOnItemClickListener(new ServerInfoItemClickListener());


        if(this.serialMachineValue != null) {
            tvDataDetailMachineId.setText(serialMachineValue);
        }

        TipTextView tipTextView = (TipTextView) this.findViewById(R.id.tipTextViewInfo);
        tipTextView.setTips(new String[]{"点击顶部流水号可按桩号搜索数据",
                "长按单个数据可对数据进行其他操作",
                "“流水号”操作仅针对KS机型",
                "“服务器”操作可以修改数据上传的目标服务器",
                "“上传”操作可以对数据进行重试或重复上传",
                "“分享至”操作可将单个数据分享至微信或QQ",
                "“删除”操作仅删除上传记录，不会删除文件",
                "采集无需上传的数据时建议关闭仪器的自动上传",
        });

        // Starts the first asynchronous load; the list stays empty until the handler posts the
        // result back.
        this.queryServersFromDbAndSortRecorder();

    }

    /**
     * Any unknown stored value falls back to the test-time icon, matching the default branches
     * used elsewhere for sorting.
     */
    private void setImageViewBySortType() {
        switch (mCurrentSortType) {
            case SORT_TYPE_BY_REGION://施测地点排序
                imageViewSortType.setImageResource(R.drawable.machine_data_activity_by_regionname);
                break;
            case SORT_TYPE_BY_TESTTIME://施测时间排序
            default:
                imageViewSortType.setImageResource(R.drawable.machine_data_activity_by_testtime);
                break;
            case SORT_TYPE_BY_UPLOADTIME://上传时间排序
                imageViewSortType.setImageResource(R.drawable.machine_data_activity_by_uploadtime);
                break;
        }
    }

    /**
     * Builds the label used in the delete confirmation: in region mode the region name; otherwise
     * year -1 (the all chip) gives 【全部】, year 0 gives 【未知】, and any other year formats month, day
     * and year, e.g. month 5, day 3 as 【5月3日】 followed by the year.
     */
    private String getDateByDateInfo(DateInfo dateInfo) {
        if(mCurrentSortType == SORT_TYPE_BY_REGION) {
            return "【" + dateInfo.regionName + "】地区";
        }

        switch (dateInfo.year) {
            case -1:
                return "【全部】";
            case 0:
                return "【未知】";
            default:
                return String.format(Locale.CHINA,"【%d月%d日】(%d年)日期下",
                        dateInfo.month,
                        dateInfo.day,
                        dateInfo.year);
        }
    }

    /**
     * Reached by long-pressing a chip; the database delete is scoped to this screen's serial or
     * machine value, the current upload-status tab and sort mode, and the chip's region and date
     * fields.
     */
    public void deleteServerInfoByDateInfo(DateInfo dateInfo) {
        DialogUtil.confirm(MachineDataDetailActivity.this,
                "是否删除所有" +
                getDateByDateInfo(dateInfo) +
                "下的数据",
                "删除",
                "取消",
                new DialogUtil.ConfirmListener() {
            @Override
            public void onConfirm() {
                if(serverInfoImpl != null) {
                    boolean delResult = serverInfoImpl.deleteByUploadStatusAndTestDate(serialMachineValue,
                            mCurrentType,
                            mCurrentSortType,
                            dateInfo.regionName,
                            dateInfo.year,
                            dateInfo.month,
                            dateInfo.day);

                    // On success the whole screen reloads from the database, because the deleted
                    // records are still held in mQueryServerList; a failed delete shows nothing.
                    if(delResult) {
                        Toast.makeText(MachineDataDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        MachineDataDetailActivity.this.queryServersFromDbAndSortRecorder();
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void queryServersFromDbAndSortRecorder() {
        // Runs the query off the main thread and posts the result back, so the lists the adapters
        // use are only changed on the main thread.
        executor.execute(()-> {
            final List<ServerInfo> list;
            if (sortType == HomeActivity.FileSortType.SERIAL_NO) {
                list = serverInfoImpl.getServerInfoBySerialNoOnAll(serialMachineValue);
            } else {
                list = serverInfoImpl.getServerInfoByMachineIdOnAll(serialMachineValue);
            }

            // The lists the adapters show are rebuilt on the main thread.
            handler.post(() -> {
                mQueryServerList = list;
                try {
                    refreshDateInfoListBySortType();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    /**
     * Rebuilds the chips from mQueryServerList for the current sort mode, then clamps the selected
     * chip and filters the rows; it runs on the main thread because the adapters share these
     * lists.
     */
    private void refreshDateInfoListBySortType() {
            this.mDateInfoList.clear();
            // The synthetic all entry goes first, which is why refreshServerInfoList treats
            // position 0 as no date or region filter.
            this.mDateInfoList.add(new DateInfo(-1,-1,-1));
            this.handler.sendEmptyMessage(0);
            for(ServerInfo tempServerInfo : mQueryServerList) {
                switch (this.mCurrentSortType) {
                    case SORT_TYPE_BY_REGION://施测地点排序
                        boolean isAdded_r = false;
                        // Linear scan for an existing chip, so each region, test date or upload
                        // date appears once; e.g. three records from two test days give the chips
                        // all, first day, second day.
                        for(DateInfo tempDateInfo : this.mDateInfoList) {
                            if(tempDateInfo.regionName.equals(tempServerInfo.getRegionName())) {
                                isAdded_r = true;
                                break;
                            }
                        }
                        if(!isAdded_r){
                            this.mDateInfoList.add(new DateInfo(tempServerInfo.getRegionName()));
                            handler.sendEmptyMessage(2);
                        }
                        break;
                    case SORT_TYPE_BY_TESTTIME://施测时间排序
                    default:
                        boolean isAdded_t = false;
                        for(DateInfo tempDateInfo : this.mDateInfoList){
                            if(tempDateInfo.year == tempServerInfo.getTestYear() &&
                                    tempDateInfo.month == tempServerInfo.getTestMonth() &&
                                    tempDateInfo.day == tempServerInfo.getTestDay()){
                                isAdded_t = true;
                                break;
                            }
                        }
                        if(!isAdded_t) {
                            this.mDateInfoList.add(new DateInfo(tempServerInfo.getTestYear(),tempServerInfo.getTestMonth(),tempServerInfo.getTestDay()));
                            handler.sendEmptyMessage(2);
                        }
                        break;
                    case SORT_TYPE_BY_UPLOADTIME://上传时间排序
                        boolean isAdded_u = false;
                        for(DateInfo tempDateInfo : this.mDateInfoList){
                            if(tempDateInfo.year == tempServerInfo.getUploadYear() &&
                                    tempDateInfo.month == tempServerInfo.getUploadMonth() &&
                                    tempDateInfo.day == tempServerInfo.getUploadDay()){
                                isAdded_u = true;
                                break;
                            }
                        }
                        if(!isAdded_u) {
                            this.mDateInfoList.add(new DateInfo(tempServerInfo.getUploadYear(),tempServerInfo.getUploadMonth(),tempServerInfo.getUploadDay()));
                            handler.sendEmptyMessage(2);
                        }
                        break;
                }
            }

            // mDateInfoList always holds the all entry here, so the clamp lands on a valid index,
            // e.g. a selected position 4 with only 3 chips becomes 2.
            if(this.mSelectedDatePosition >= this.mDateInfoList.size()) {
                this.mSelectedDatePosition = this.mDateInfoList.size() - 1;
            }
            // Message 1 re-marks the clamped chip in the date adapter.
            this.handler.sendEmptyMessage(1);

            // Rows are filtered after the chips are final, because the filter reads the chip at
            // mSelectedDatePosition.
            this.refreshServerInfoList();

    }

    /***
     * 根据制定的日期下来排序
     */
    private void refreshServerInfoList() {
        // The shown list is cleared and refilled in place; each message 0 redraws the whole list
        // and updates the record count.
        mShowServerInfoList.clear();
        handler.sendEmptyMessage(0);

        this.mSelectedDateAllServerInfoList.clear();
        switch (mCurrentSortType) {
            case SORT_TYPE_BY_TESTTIME:
            default:
                // Position 0 is the all chip; any other position keeps the records whose test
                // year, month and day all equal the chip's.
                if(this.mSelectedDatePosition == 0) {
                    this.mSelectedDateAllServerInfoList.addAll(this.mQueryServerList);
                } else {
                    int nowYear = this.mDateInfoList.get(this.mSelectedDatePosition).year;
                    int nowMonth = this.mDateInfoList.get(this.mSelectedDatePosition).month;
                    int nowDay = this.mDateInfoList.get(this.mSelectedDatePosition).day;
                    for(ServerInfo tempData : this.mQueryServerList) {
                        if(tempData.getTestYear() == nowYear &&
                            tempData.getTestMonth() == nowMonth &&
                            tempData.getTestDay() == nowDay) {
                            this.mSelectedDateAllServerInfoList.add(tempData);
                        }
                    }
                }
                break;
            case SORT_TYPE_BY_REGION:
                if(this.mSelectedDatePosition == 0) {
                    this.mSelectedDateAllServerInfoList.addAll(this.mQueryServerList);
                }else {
                    // Region matching is exact string equality with the chip's region name.
                    String nowRegion = this.mDateInfoList.get(this.mSelectedDatePosition).regionName;
                    for(ServerInfo tempData : this.mQueryServerList) {
                        if(tempData.getRegionName().equals(nowRegion)) {
                            this.mSelectedDateAllServerInfoList.add(tempData);
                        }
                    }
                }
                break;
            case SORT_TYPE_BY_UPLOADTIME:
                if(this.mSelectedDatePosition == 0) {
                    this.mSelectedDateAllServerInfoList.addAll(this.mQueryServerList);
                } else {
                    // Same as the test-time branch, but compared against each record's upload
                    // year, month and day.
                    int nowYear = this.mDateInfoList.get(this.mSelectedDatePosition).year;
                    int nowMonth = this.mDateInfoList.get(this.mSelectedDatePosition).month;
                    int nowDay = this.mDateInfoList.get(this.mSelectedDatePosition).day;
                    for(ServerInfo tempData : this.mQueryServerList) {
                        if(tempData.getUploadYear() == nowYear &&
                                tempData.getUploadMonth() == nowMonth &&
                                tempData.getUploadDay() == nowDay) {
                            this.mSelectedDateAllServerInfoList.add(tempData);
                        }
                    }
                }
                break;
        }


        // The status filter compares getIsUploaded with one fixed code per tab: 1 for 未上传, 0 for
        // 已上传, -1 for 上传失败; e.g. records with codes 1, 1, 0, -1, 0 show two rows under 未上传, two
        // under 已上传 and one under 上传失败.
        switch (mCurrentType) {
            case TYPE_ALL://加入全部文件
                this.mShowServerInfoList.addAll(this.mSelectedDateAllServerInfoList);
                handler.sendEmptyMessage(0);
                break;
            case TYPE_NOT://加入未上传
                for(int i = 0; i < this.mSelectedDateAllServerInfoList.size(); i++) {
                    if(this.mSelectedDateAllServerInfoList.get(i).getIsUploaded() == 1) {
                        this.mShowServerInfoList.add(this.mSelectedDateAllServerInfoList.get(i));
                        handler.sendEmptyMessage(0);
                    }
                }
                break;
            case TYPE_ED://加入已上传
                for(int i = 0; i < this.mSelectedDateAllServerInfoList.size(); i++) {
                    if(this.mSelectedDateAllServerInfoList.get(i).getIsUploaded() == 0) {
                        this.mShowServerInfoList.add(this.mSelectedDateAllServerInfoList.get(i));
                        handler.sendEmptyMessage(0);
                    }
                }
                break;
            case TYPE_FAILED://加入上传失败
                for(int i = 0; i < this.mSelectedDateAllServerInfoList.size(); i++) {
                    if(this.mSelectedDateAllServerInfoList.get(i).getIsUploaded() == -1) {
                        this.mShowServerInfoList.add(this.mSelectedDateAllServerInfoList.get(i));
                        handler.sendEmptyMessage(0);
                    }
                }
                break;
        }

        // The pile text filter is a substring match, applied last on top of the chip and tab
        // filters.
        if(!inputPileNo.equals("")) {
            Iterator<ServerInfo> iterator = this.mShowServerInfoList.iterator();
            while (iterator.hasNext()) {
                ServerInfo serverInfo = iterator.next();
                if(!serverInfo.getPileNo().contains(inputPileNo)) {
                    iterator.remove();
                }
            }
        }

        // Every refresh clears the selection flags of the shown rows, so a selection never
        // survives a filter change or reload.
        for(ServerInfo tempItem : mShowServerInfoList) {//初始化为未选中状态
            tempItem.setSelected(false);
            handler.sendEmptyMessage(0);
        }
    }

    /***
     *  返回按钮事件
     */
    @Override
    public void doKeyBack() {
        // In selection mode Back flips the adapter's selection state instead of leaving; outside
        // it, Back starts HomeActivity.
        if (this.mServerInfoAdapter.getSelectedStatus()) {
            boolean isChooseAll = this.mServerInfoAdapter.switchSelectedStatus();
            if (isChooseAll) {
                linearLayoutHandle.setVisibility(View.VISIBLE);
                tvMachineDataFileSelectedCount.setText("已选0个");
                tvMachineDataFileSelectedCount.setVisibility(View.VISIBLE);
            } else {
                linearLayoutHandle.setVisibility(View.GONE);
                tvMachineDataFileSelectedCount.setVisibility(View.INVISIBLE);
            }
        } else {
            this.backToHome(null);
        }
    }

    /***
     *  返回Home上传页面
     */
    public void backToHome(View view) {
        // Starts HomeActivity with a slide animation; this screen is not finished here.
        Intent intent = new Intent(MachineDataDetailActivity.this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_left_in,R.anim.push_right_out);
    }

    /***
     *  全选按钮事件
     */
    public void chooseAll(View view) {
        // Selection lives on the ServerInfo objects, so setting the flags and handing the same
        // list back to the adapter is enough to redraw the checks.
        for (ServerInfo tempItem : mShowServerInfoList) {
            tempItem.setSelected(true);
        }
        this.mServerInfoAdapter.updateListView(mShowServerInfoList);
    }

    /***
     * 反选按钮事件
     */
    public void reverseChoose(View view) {
        // Inverts each shown row's flag; rows hidden by the current filters are not touched.
        for (ServerInfo tempItem : mShowServerInfoList) {
            tempItem.setSelected(!tempItem.isSelected());
        }
        this.mServerInfoAdapter.updateListView(mShowServerInfoList);
    }

    /***
     * 重选按钮事件
     */
    public void rechoose(View view) {
        for (ServerInfo tempItem : mShowServerInfoList) {
            tempItem.setSelected(false);
        }
        this.mServerInfoAdapter.updateListView(mShowServerInfoList);
    }

    /***
     *  上传按钮事件
     */
    public void upload(View view) {
        // Collects the selected rows into one UploadInfo for the upload queue; with none selected
        // only a toast appears and selection mode stays on.
        UploadUtil.UploadInfo uploadInfo = new UploadUtil.UploadInfo();
        for (ServerInfo tempItem : mShowServerInfoList) {
            if (tempItem.isSelected()) {
                uploadInfo.toUploadServerInfoList.add(tempItem);
            }
        }
        if (uploadInfo.toUploadServerInfoList.size() > 0) {
            this.uploadUtil.putToUploadServerInfos(uploadInfo);
            Toast.makeText(this, "加入上传成功", Toast.LENGTH_SHORT).show();
            // After queuing, cancelHandle reloads from the database and leaves selection mode.
            cancelHandle(null);
        } else {
            Toast.makeText(this, "未选择任何记录", Toast.LENGTH_SHORT).show();
        }
    }

    /***
     * 删除按钮事件
     */
    public void delete(View view) {
        // Index 0 deletes the selected rows; index 1 deletes by a typed list of pile numbers and
        // ignores the selection.
        DialogUtil.select(this, new String[]{"直接删除", "筛选删除"}, new DialogUtil.SelectListener() {
            @Override
            public void onSelect(int selectedIndex) {
                switch (selectedIndex) {
                    case 0:
                        deleteDirectly();
                        break;
                    case 1:
                        deleteOnCondition();
                        break;
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Runs on the main thread behind a wait dialog; a selected row is removed from the lists only
     * when its database delete succeeds, and its log records are deleted too.
     */
    private void deleteDirectly() {
        DialogUtil.wait(MachineDataDetailActivity.this);

        Iterator<ServerInfo> iterator = this.mShowServerInfoList.iterator();
        while (iterator.hasNext()) {
            ServerInfo tempItem = iterator.next();
            if (tempItem.isSelected()){
                if (serverInfoImpl.deleteItemById(tempItem.getId())) {
                    logInfoImpl.deleteLogInfo(tempItem.getId());
                    tempItem.setSelected(false);
                    iterator.remove();
                    // Also dropped from mQueryServerList so a local re-filter before the reload
                    // arrives cannot bring the row back.
                    this.mQueryServerList.remove(tempItem);
                }
            }
        }

        this.mServerInfoAdapter.updateListView(mShowServerInfoList);
        this.tvMachineDataFileCount.setText(String.format(Locale.CHINA,"共%d个记录",mShowServerInfoList.size()));
        // The count is set directly here, then cancelHandle reloads from the database and leaves
        // selection mode.
        cancelHandle(null);
        DialogUtil.dismissWait();
    }

    private void deleteOnCondition() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_on_condition,null);
        // Non-cancelable dialog: the first radio deletes the listed piles, the other radio deletes
        // every shown row that is not listed.
        final AlertDialog a = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        a.show();

        final RadioButton radioButtonDialogDeleteThesePiles = view.findViewById(R.id.radioButtonDialogDeleteThesePiles);
        final RadioButton radioButtonDialogDeleteOthers = view.findViewById(R.id.radioButtonDialogDeleteOthersExceptThesePiles);
        final EditText editTextDialogThesePiles = view.findViewById(R.id.editTextDialogThesePiles);
        final Button buttonSure = view.findViewById(R.id.buttonDialogPilesSure);
        final Button buttonCancel = view.findViewById(R.id.buttonDialogPilesCancel);

        buttonSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isDeleteChoosedPiles = radioButtonDialogDeleteThesePiles.isChecked();
                String pileNoToChoose = editTextDialogThesePiles.getText().toString();

                // Empty input closes the dialog with nothing deleted and selection mode unchanged.
                if (pileNoToChoose.isEmpty()) {
                    a.dismiss();
                    return;
                }

                // Full-width commas become ASCII commas before splitting, so "A1，A2,A3" yields A1,
                // A2 and A3; empty parts such as those from ",," are skipped below.
                String[] pileNoList = pileNoToChoose.replace('，',',').split(",");

                Iterator<ServerInfo> iterator = mShowServerInfoList.iterator();
                while (iterator.hasNext()) {
                    ServerInfo tempItem = iterator.next();
                    boolean isInChoosedPileList = false;

                    for(String pileNo : pileNoList) {
                        if(!pileNo.isEmpty()) {
                            // Pile numbers must match exactly, unlike the search box's substring
                            // match.
                            if (pileNo.equals(tempItem.getPileNo())) {
                                isInChoosedPileList = true;
                                break;
                            }
                        }
                    }

                    // Equality of the two flags picks the rows: deleting listed piles removes
                    // matches, deleting others removes non-matches; e.g. list A1, A2 with the
                    // second radio removes A3 and keeps A1 and A2.
                    if(isDeleteChoosedPiles == isInChoosedPileList) {
                        // Rows deleted here stay in mQueryServerList until the reload started by
                        // cancelHandle replaces it.
                        if (serverInfoImpl.deleteItemById(tempItem.getId())) {
                            logInfoImpl.deleteLogInfo(tempItem.getId());
                            tempItem.setSelected(false);
                            iterator.remove();
                        }
                    }

                }
                mServerInfoAdapter.updateListView(mShowServerInfoList);
                tvMachineDataFileCount.setText(String.format(Locale.CHINA,"共%d个记录",mShowServerInfoList.size()));
                cancelHandle(null);
                a.dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.dismiss();
            }
        });

    }

    /***
     * 取消按钮事件
     */
    public void cancelHandle(View view) {
        // The reload is asynchronous, so the selection toggle below happens before the new rows
        // arrive.
        doHandleCancel();
        // switchSelectedStatus flips the adapter's selection mode; its return value decides
        // whether the action bar and the selected-count label are shown.
        boolean isChooseAll = mServerInfoAdapter.switchSelectedStatus();
        if (isChooseAll) {
            linearLayoutHandle.setVisibility(View.VISIBLE);
            tvMachineDataFileSelectedCount.setText("已选0个");
            tvMachineDataFileSelectedCount.setVisibility(View.VISIBLE);
        } else {
            linearLayoutHandle.setVisibility(View.GONE);
            tvMachineDataFileSelectedCount.setVisibility(View.INVISIBLE);
        }
    }

    private void doHandleCancel() {
        queryServersFromDbAndSortRecorder();
    }

    /***
     * 刷新已选数量
     */
    public void notifySelectedCount() {
        // Counts selected rows among those currently shown only, and writes the total into the
        // selected-count label.
        int count = 0;
        for (ServerInfo tempItem : mShowServerInfoList) {
            if (tempItem.isSelected()) {
                count++;
            }
        }
        this.tvMachineDataFileSelectedCount.setText(String.format(Locale.CHINA,"已选%d个",count));
    }

    /***
     * 更改排序方式
     */
    public void changeSortType(View view) {
        // Cycles test time → upload time → region → test time; an unknown value restarts at test
        // time.
        switch (mCurrentSortType) {
            case SORT_TYPE_BY_TESTTIME:
                mCurrentSortType = SORT_TYPE_BY_UPLOADTIME;
                break;
            case SORT_TYPE_BY_UPLOADTIME:
                mCurrentSortType = SORT_TYPE_BY_REGION;
                break;
            case SORT_TYPE_BY_REGION:
            default:
                mCurrentSortType = SORT_TYPE_BY_TESTTIME;
                break;
        }

        // The chip position is reset because positions mean different chips in each mode; the new
        // mode is saved so the next launch starts with it.
        this.mSelectedDatePosition = 0;
        this.mDateListAdapter.setSelectedPosition(0,mCurrentSortType);
        AppSetting.getInstance(this).setSortType(mCurrentSortType);

        setImageViewBySortType();
        try{
            // Rebuilds chips and rows from the records already loaded, without a new database
            // query.
            MachineDataDetailActivity.this.refreshDateInfoListBySortType();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * 修改服务器
     */
    public void changeServer(View view) {
        ServerSelectDialogUtil.showServersDialog(0, this,new ServerSelectDialogUtil.ISelectServerListener(){
            @Override
            public void onSelected(Server chooseServer) {
                // A null choice leaves everything unchanged, including selection mode.
                if(chooseServer == null)
                    return;

                DialogUtil.dismissWait();

                // Every selected shown row gets the chosen server in the database; the reload
                // started by cancelHandle shows the change.
                for(ServerInfo tempItem : mShowServerInfoList) {
                    if(tempItem.isSelected()) {
                        serverInfoImpl.changeServerInfo(chooseServer,tempItem.getId());
                    }
                }

                mServerInfoAdapter.updateListView(mShowServerInfoList);

                cancelHandle(null);
            }
        });
    }

    /***
     * 更改流水号事件
     */
    public void changeSerialNo(View view) {

        View viewChangeSerialNo = LayoutInflater.from(MachineDataDetailActivity.this).inflate(R.layout.dialog_change_serialno,null);
        EditText editTextDialogNewSerialNo = viewChangeSerialNo.findViewById(R.id.editTextDialogNewSerialNo);
        Button buttonDialogNewSerialNoSure = viewChangeSerialNo.findViewById(R.id.buttonDialogNewSerialNoSure);
        Button buttonDialogNewSerialNoCancle = viewChangeSerialNo.findViewById(R.id.buttonDialogNewSerialNoCancle);

        // The dialog cannot be dismissed by tapping outside; both buttons end with cancelHandle.
        final AlertDialog alertDialog = new AlertDialog.Builder(MachineDataDetailActivity.this)
                .setView(viewChangeSerialNo)
                .setCancelable(false)
                .create();

        buttonDialogNewSerialNoSure.setOnClickListener(v -> {
            String newSerialNo = editTextDialogNewSerialNo.getText().toString();

            int updateCount = 0;
            String chooseSerialNo = null;

            for(ServerInfo tempServerInfo : mShowServerInfoList) {
                if(tempServerInfo.isSelected()) {
                    if(chooseSerialNo == null) {
                        // The new serial number is computed once, at the first selected row, with
                        // every "RS-" removed, e.g. "RS-0012" becomes "0012"; the same value is
                        // written to all selected rows.
                        chooseSerialNo = newSerialNo.replace("RS-","");
                    }

                    // A row counts as updated only when both the upload record and its file record
                    // change, so the toast can report fewer rows than were selected.
                    boolean changeServerResult = serverInfoImpl.changeSerialNo(tempServerInfo.getId(),chooseSerialNo);
                    boolean changeFileResult = fileInfoImpl.changeSerialNo(tempServerInfo.getFileId(),chooseSerialNo);

                    if(changeServerResult && changeFileResult) {
                        updateCount++;
                    }
                }
            }

            this.mServerInfoAdapter.updateListView(mShowServerInfoList);

            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            Toast.makeText(this, updateCount +"个文件记录操作成功",Toast.LENGTH_SHORT).show();
            cancelHandle(null);

        });

        buttonDialogNewSerialNoCancle.setOnClickListener(v -> {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            cancelHandle(null);
        });

        alertDialog.show();


    }

    /***
     * 分享到事件
     */
    public void shareTo(View view) {
        // Exactly one row must be selected; clickItemId keeps the index of the last selected row
        // seen, which is the only one once the count check passes.
        int count = 0;
        int clickItemId = -1;
        for (int i = 0; i < mShowServerInfoList.size(); i++) {
            if (mShowServerInfoList.get(i).isSelected()) {
                count++;
                clickItemId = i;
            }
        }

        if (count < 1) {
            ToastUtil.showDarkToast(MachineDataDetailActivity.this, "请选择要分享的文件");
            return;
        } else {
            if (count > 1) {
                ToastUtil.showDarkToast(MachineDataDetailActivity.this, "请最多选择一个文件");
                return;
            }
        }

        final int selectedIndex = clickItemId;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Items 0 and 1 fetch the file by its file id and hand it to QQ or WeChat; item 2 only
        // cancels, and every choice ends with cancelHandle.
        DialogInterface.OnClickListener itemClickListener = (dialog, which) -> {
            //which == 2 为取消
            if (which == 0 || which == 1) {
                File shareFile;

                shareFile = DownloadFileUtil.downloadFileByFileId(mShowServerInfoList.get(selectedIndex).getFileId(),fileInfoImpl);

                // A null file means it could not be obtained by file id, so only a toast is shown.
                if(shareFile == null) {
                    ToastUtil.showDarkToast(MachineDataDetailActivity.this,"无法通过FileID下载对应文件");
                } else {
                    if (which == 0) {
                        sendToQQ(shareFile);
                    } else {
                        sendToWX(shareFile);
                    }
                }

            }
            cancelHandle(null);
        };

        builder.setItems(new String[]{"分享至QQ", "分享至微信", "取消"}, itemClickListener).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /***
     * 分享至QQ
     */
    private void sendToQQ(File toSend) {
        //qq文件分享
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // An explicit component targets the QQ app's entry activity, and the intent is still
        // wrapped in a chooser before starting.
        intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
        // The extra carries the file's absolute path as a string.
        intent.putExtra(Intent.EXTRA_STREAM, toSend.getAbsolutePath());
        intent.setType("*/*");
        startActivity(Intent.createChooser(intent, "发送"));
    }

    /***
     * 分享至微信
     */
    private void sendToWX(File toSend) {
        WXFileObject wxFileObject = new WXFileObject();
        // The limit is 1024 × 1024 × 100 = 104,857,600 bytes, which is 100 MB, for the file
        // object.
        wxFileObject.setContentLengthLimit(1024 * 1024 * 100);
        wxFileObject.setFilePath(toSend.getAbsolutePath());

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = wxFileObject;
        mediaMessage.title = toSend.getName();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = mediaMessage;
        // The session scene sends the file to a single chat chosen in WeChat.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        wx.sendReq(req);
    }


    /***
     * 显示数据波形
     */
    public void showWave(int nowIndex) {
        // Out-of-range indices return silently; the index is a position in mShowServerInfoList.
        if(nowIndex < 0 || nowIndex >= mShowServerInfoList.size()) {
            return;
        }

        ServerInfo tempServerInfo = mShowServerInfoList.get(nowIndex);
        if(tempServerInfo == null) {
            return;
        } else {
            // Only SB, the three DC kinds and MT can be viewed; any other type shows a toast and
            // stops before any data is read.
            switch (tempServerInfo.getFileType()) {
                case FileInfo.FILE_TYPE_SB:
                case FileInfo.FILE_TYPE_DC_HIG:
                case FileInfo.FILE_TYPE_DC_LOW:
                case FileInfo.FILE_TYPE_DC_PIT:
                case FileInfo.FILE_TYPE_MT:
                    break;
                default:
                    ToastUtil.showDarkToast(MachineDataDetailActivity.this, "该类型数据暂不支持查看");
                    return;
            }
        }

        String fileName = tempServerInfo.getFileName();
        byte[] data;

        try{
            // Raw bytes come from the file record; a missing record or missing data throws and is
            // reported as no original data.
            data = fileInfoImpl.getFileInfoByFileId(tempServerInfo.getFileId()).getData((byte) 0);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showDarkToast(MachineDataDetailActivity.this, "没有对应文件的原始数据");
            return;
        }


        switch (tempServerInfo.getFileType()) {

            case FileInfo.FILE_TYPE_DC_HIG:
            case FileInfo.FILE_TYPE_DC_LOW:
            // All three dynamic-test kinds parse as SssDoc; a parse failure shows a toast instead
            // of opening the viewer.
            case FileInfo.FILE_TYPE_DC_PIT://动测数据
                SssDoc sssDoc;
                try {
                    sssDoc = new SssDoc(data, fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showDarkToast(MachineDataDetailActivity.this, "非标准格式动测文件，无法展示");
                    return;
                }
                rsDataShow.showRsData(sssDoc.toRsFileShowJson(),RsDataType.DC);
                break;
            case FileInfo.FILE_TYPE_SB://SBE数据
                // SbeDoc is built outside a try block, so an exception while parsing it is not
                // caught in this method.
                SbeDoc sbeDoc = new SbeDoc(data);
                rsDataShow.showRsData(sbeDoc.toRsFileShowJson(),RsDataType.SB);
                break;

            case FileInfo.FILE_TYPE_MT://钢筋笼数据 MT3
                MtData mtData;

                try{
                    mtData = new MtData(data,fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showDarkToast(MachineDataDetailActivity.this, "非标准格式钢筋笼文件，无法展示");
                    return;
                }

                // Each branch converts the document to the viewer's JSON and passes the matching
                // RsDataType to rsDataShow.
                rsDataShow.showRsData(mtData.toRsFileShowJson(), RsDataType.MT3);


                break;

            default:
                ToastUtil.showDarkToast(MachineDataDetailActivity.this,
                        "文件类型未知，无法展示");
                return;

        }
    }

    /***
     * 桩基查询
     */
    public void findFileByPileNo(View view) {
        // Swaps the title for the search bar; each text change stores the text in inputPileNo and
        // re-filters the loaded records locally.
        tvDataDetailMachineId.setVisibility(View.GONE);
        linearLayoutPileNoSearch.setVisibility(View.VISIBLE);

        // The box is cleared before the watcher below is attached.
        editTextPileNoToSearched.setText("");
        editTextPileNoToSearched.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-filters from mQueryServerList, and refreshServerInfoList also
                // clears row selection.
                MachineDataDetailActivity.this.inputPileNo = s.toString();
                try{
                    MachineDataDetailActivity.this.refreshServerInfoList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /*
        关闭查找桩基窗口
    */
    public void closeSearch(View view) {
        // Restores the title, clears inputPileNo and re-filters so every row matching the chip and
        // tab shows again.
        linearLayoutPileNoSearch.setVisibility(View.GONE);
        tvDataDetailMachineId.setVisibility(View.VISIBLE);

        inputPileNo = "";
        try{
            MachineDataDetailActivity.this.refreshServerInfoList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *  添加备注方法
     */
    public void addRemark(View view){
        //初始化
        View viewAddRemark = LayoutInflater.from(MachineDataDetailActivity.this).inflate(R.layout.dialog_add_remark, null);

        AlertDialog alertDialog = new AlertDialog.Builder( MachineDataDetailActivity.this)
                .setCancelable(true)
                .setView(viewAddRemark)
                .create();

        EditText editTextRemark = viewAddRemark.findViewById(R.id.editTextDialogAllRemark);

        Button buttonRemarkSure = viewAddRemark.findViewById(R.id.buttonDialogRemarkSure);
        buttonRemarkSure.setOnClickListener(v->{
            String remarkText = editTextRemark.getText().toString();

            // all counts the selected rows and success counts those the database accepted; the
            // in-memory remark is set on every selected row either way.
            int all = 0;
            int success = 0;
            for(ServerInfo tempItemInfo : mShowServerInfoList){
                if(tempItemInfo.isSelected()){
                    boolean result = serverInfoImpl.changeServerInfoRemark(tempItemInfo,remarkText);
                    if(result)
                        success++;

                    all++;

                    tempItemInfo.setRemark(remarkText);
                }
            }

            // The toast depends on the counts: 3 of 3 gives 成功3个, 2 of 3 gives 成功2个，失败1个, 0 of 3
            // gives 操作失败; with no selected rows no toast appears.
            if(all != 0) {
                if(all == success) {
                    ToastUtil.showDarkToast(MachineDataDetailActivity.this, "操作完成（成功" + success +"个）");
                }

                if(success != 0 && success < all) {
                    ToastUtil.showDarkToast(MachineDataDetailActivity.this, "操作完成（成功" + success +"个，失败" + (all - success) + "个）");
                }

                if(success == 0) {
                    ToastUtil.showDarkToast(MachineDataDetailActivity.this, "操作失败");
                }
            }

            if(alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            cancelHandle(null);

        });

        Button buttonRemarkCancel = viewAddRemark.findViewById(R.id.buttonDialogRemarkCancel);
        buttonRemarkCancel.setOnClickListener(v -> {
            if(alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            cancelHandle(null);
        });

        alertDialog.show();

    }


    /**
     * Long-press flips selection mode; entering it selects only the pressed row and shows 已选1个,
     * and leaving it hides the action bar.
     */
    class ServerInfoItemLongClickListener implements AdapterView.OnItemLongClickListener{
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean isChooseAll = mServerInfoAdapter.switchSelectedStatus();
            if (isChooseAll) {
                linearLayoutHandle.setVisibility(View.VISIBLE);
                tvMachineDataFileSelectedCount.setText("已选1个");
                tvMachineDataFileSelectedCount.setVisibility(View.VISIBLE);

                for(int i = 0 ; i < mShowServerInfoList.size() ;i++) {
                    // position is the row index in mShowServerInfoList, the list the adapter
                    // shows.
                    mShowServerInfoList.get(i).setSelected(i == position);
                }
                mServerInfoAdapter.updateListView(mShowServerInfoList);
            } else {
                linearLayoutHandle.setVisibility(View.GONE);
                tvMachineDataFileSelectedCount.setVisibility(View.INVISIBLE);
            }

            return true;
        }
    }

    class ServerInfoItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //贵州高速服务器：提交检测结果
            if(mShowServerInfoList.get(position).getServerType() == 12) {
                ServerInfo nowServerInfo = mShowServerInfoList.get(position);
                View viewSubmitGjgResult = LayoutInflater.from(MachineDataDetailActivity.this).inflate(R.layout.dialog_submit_gjg_result,null);

                final AlertDialog alertDialog = new AlertDialog.Builder( MachineDataDetailActivity.this)
                        .setCancelable(true)
                        .setView(viewSubmitGjgResult)
                        .create();

                TextView textViewDialogGjgSerialNo = viewSubmitGjgResult.findViewById(R.id.textViewDialogGjgSerialNo);
                textViewDialogGjgSerialNo.setText(nowServerInfo.getSerialNo());

                TextView textViewDialogGjgMachineId = viewSubmitGjgResult.findViewById(R.id.textViewDialogGjgMachineId);
                textViewDialogGjgMachineId.setText(nowServerInfo.getMachinedId());

                TextView textViewDialogGjgPileNo = viewSubmitGjgResult.findViewById(R.id.textViewDialogGjgPileNo);
                textViewDialogGjgPileNo.setText(nowServerInfo.getPileNo());

                // One-element array so the spinner listener can write it; it stays 0 until the
                // spinner reports a selection.
                final int[] integrity = {0};
                Spinner spinnerDialogGjgIntegrity = viewSubmitGjgResult.findViewById(R.id.spinnerDialogGjgIntegrity);

                spinnerDialogGjgIntegrity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Stored as position plus one, so the first spinner entry is sent as 1.
                        integrity[0] = 1 + position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                Button buttonDialogGjgSure = viewSubmitGjgResult.findViewById(R.id.buttonDialogGjgSure);
                buttonDialogGjgSure.setOnClickListener(v -> {
                    EditText editTextDialogGjgRemark = viewSubmitGjgResult.findViewById(R.id.editTextDialogGjgRemark);

                    String remarkNow = editTextDialogGjgRemark.getText().toString();

                    // A remark longer than 50 characters keeps the dialog open and shows a toast.
                    if(remarkNow.length() > 50) {
                        ToastUtil.showDarkToast(MachineDataDetailActivity.this, "备注不能超过50字");
                        return;
                    }

                    float avgVel;

                    try{
                        EditText editTextDialogGjgAvgVel = viewSubmitGjgResult.findViewById(R.id.editTextDialogGjgAvgVel);
                        // Empty or non-numeric text throws and is reported; negative values are
                        // rejected, while 0 is accepted.
                        avgVel = Float.parseFloat(editTextDialogGjgAvgVel.getText().toString());

                        if(avgVel < 0) {
                            ToastUtil.showDarkToast(MachineDataDetailActivity.this, "平均波速请输入正的数字");
                            return;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showDarkToast(MachineDataDetailActivity.this, "平均波速请输入数字");
                        return;
                    }

                    int typeNow = integrity[0];

                    // The form closes before submission, and the wait dialog stays until the
                    // upload callback reports success or failure.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }

                    ResultInfo resultInfo = new ResultInfo();

                    resultInfo.TestCode = nowServerInfo.getSerialNo();
                    resultInfo.EquipmentCode = nowServerInfo.getMachinedId();
                    resultInfo.PileCode = nowServerInfo.getPileNo();
                    resultInfo.Reamrk = remarkNow;
                    resultInfo.Type = typeNow;
                    resultInfo.AvgSpeed = avgVel;

                    DialogUtil.wait(MachineDataDetailActivity.this,"提交中...");

                    GjggsResult gjggsResult = new GjggsResult(nowServerInfo);
                    gjggsResult.uploadResultInfo(resultInfo,result -> {
                        ToastUtil.showDarkToast(MachineDataDetailActivity.this,result ? "提交成功" : "提交失败！");
                        DialogUtil.dismissWait();
                    });

                });


                Button buttonDialogGjgCancel = viewSubmitGjgResult.findViewById(R.id.buttonDialogGjgCancel);
                buttonDialogGjgCancel.setOnClickListener(v -> {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            } else if(mShowServerInfoList.get(position).getServerType() == 17){
                //四川鹏业服务器：结束任务
                DialogUtil.wait(MachineDataDetailActivity.this,"正在结束该任务，请稍后");

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The task to end comes from the static HomeActivity.taskScpy, not from
                        // this row. Without a task chosen there, nothing is sent: the wait dialog is
                        // closed and the user is asked, on the main thread.
                        if(HomeActivity.taskScpy == null) {
                            handler.post(() -> {
                                DialogUtil.dismissWait();
                                ToastUtil.showDarkToast(MachineDataDetailActivity.this,"请在仪器上传页面选择任务");
                            });
                            return;
                        }

                        // Runs on the executor thread; the row's region name is given to ScpyRs,
                        // and the machine id and check serial number come from
                        // HomeActivity.taskScpy.
                        ServerInfo thisServerInfo = mShowServerInfoList.get(position);
                        ScpyRs scpyRs = new ScpyRs(thisServerInfo.getRegionName());

                        boolean result = scpyRs.sendEndData(HomeActivity.taskScpy.machineId,
                                HomeActivity.taskScpy.CheckSerialNo);

                        // Results return as handler messages after 200 ms: 3 closes the wait
                        // dialog with success, -1 with failure; success also sets this record's
                        // upload status to 0 in the database.
                        if(result) {
                            handler.sendEmptyMessageDelayed(3,200);
                            serverInfoImpl.updateServerInfoUploadStatus(mShowServerInfoList.get(position).getId(),0);
                        } else {
                            handler.sendEmptyMessageDelayed(-1,200);
                        }

                        return;

                    }
                });
            }
        }
    }

    /**
     * Created with the activity on the main thread and bound to that looper, so every message and
     * posted block runs on the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler(new android.os.Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            /*识别列表刷新组件并停止刷新动画*/
            if (srlFileStatusOnType.isRefreshing()) {//判断刷新控件是否在刷新中
                srlFileStatusOnType.setRefreshing(false);
            }

            // Codes: 0 redraws rows and count, 1 re-marks the selected chip, 2 redraws the chips,
            // 3 and -1 end the task-end wait dialog, and 512 toasts the text of msg.obj.
            switch (msg.what) {
                case 512:
                    Toast.makeText(MachineDataDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    mServerInfoAdapter.updateListView(mShowServerInfoList);
                    tvMachineDataFileCount.setText(String.format("共%d个记录",mShowServerInfoList.size()));
                    break;
                case 1:
                    mDateListAdapter.setSelectedPosition(mSelectedDatePosition,mCurrentSortType);
                    break;
                case 2:
                    mDateListAdapter.notifyDataSetChanged();
                    break;
                case -1:
                    DialogUtil.dismissWait();
                    ToastUtil.showDarkToast(MachineDataDetailActivity.this,"结束失败");
                    break;
                case 3:
                    DialogUtil.dismissWait();
                    ToastUtil.showDarkToast(MachineDataDetailActivity.this,"结束成功");
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     *  接收选择的服务器结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent is ignored.
        if(data == null) {
            return;
        }

        switch (requestCode) {
            //选择服务器
            case 4099:
                // The returned Server is applied only to the first selected row, because of the
                // break; a null server changes nothing, and selection mode is then left through
                // cancelHandle.
                Server server = (Server) data.getSerializableExtra("Server");
                DialogUtil.dismissWait();

                for(ServerInfo tempItem : mShowServerInfoList) {
                    if(tempItem.isSelected()) {
                        if(server != null) {
                            serverInfoImpl.changeServerInfo(server,tempItem.getId());
                        }
                        break;
                    }
                }

                mServerInfoAdapter.updateListView(mShowServerInfoList);

                cancelHandle(null);

                break;
            default:
                break;
        }

    }

    public void wxTest(View view) {
    }


}
