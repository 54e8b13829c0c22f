/*
 * Runs one background polling loop that, about once a second, runs a join step on the server-info
 * table, uploads any queued manual requests and then, while auto upload is on, every stored server
 * entry whose delay has passed. For each entry it loads the stored file record, picks an uploader
 * class from the entry's server type and file type, and hands it the shared inner listener. That
 * inner listener is where results land. It writes upload status and the latest log row to the
 * database and broadcasts start and result intents. The activity listener gets begin, progress and
 * a closing call for each entry. The class is a lazily created singleton, and its settings object
 * must exist before its constructor runs.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.base;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.LogInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Task;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.LogInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.TaskImpl;
import cn.com.quavilia.rsmultipleserverupload.upload.fo_shan_shi_zhan_yuan_xiang.FsUploadDc;
import cn.com.quavilia.rsmultipleserverupload.upload.fo_shan_shi_zhan_yuan_xiang.FsUploadSb;
import cn.com.quavilia.rsmultipleserverupload.upload.gui_zhou_gao_su.GjggsFile;
import cn.com.quavilia.rsmultipleserverupload.upload.hang_shao_yong_zhuang.HsyzDc;
import cn.com.quavilia.rsmultipleserverupload.upload.hang_shao_yong_zhuang.HsyzSb;
import cn.com.quavilia.rsmultipleserverupload.upload.jian_ke_yuan.GdData;
import cn.com.quavilia.rsmultipleserverupload.upload.nan_ning_kan_cha_yuan.NnCk;
import cn.com.quavilia.rsmultipleserverupload.upload.nan_ning_kan_cha_yuan.NnCz;
import cn.com.quavilia.rsmultipleserverupload.upload.nan_tong_rao_cheng_gao_su.NtjtDc;
import cn.com.quavilia.rsmultipleserverupload.upload.nan_tong_rao_cheng_gao_su.NtjtSb;
import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.NbUploadDc;
import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.NbUploadSb;
import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.NbUploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.api.RsApiDc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.api.RsApiMt;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.api.RsApiSb;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.udp.RsUdpDc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.udp.RsUdpSb;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.api.ShDc;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.api.ShSb;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rs_webservice.ShRsDc;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rs_webservice.ShRsSb;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan.DgswDy;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan.DgswGy;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan.DgswSb;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_luoyang.LyUploadDc;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_luoyang.LyUploadSb;
import cn.com.quavilia.rsmultipleserverupload.upload.si_chuan_peng_ye.ScpyRs;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmFile;
import cn.com.quavilia.rsmultipleserverupload.upload.xin_hua_tong.XHTDc;
import cn.com.quavilia.rsmultipleserverupload.upload.xin_hua_tong.XHTSb;
import cn.com.quavilia.rsmultipleserverupload.upload.zhe_jiang_gong_lu_shui_yun.ZjglsyDc;
import cn.com.quavilia.rsmultipleserverupload.upload.zhe_jiang_gong_lu_shui_yun.ZjglsySb;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_nan_an_quan.ZnaqData;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_ruan.ZrGzDc;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_ruan.ZrGzSb;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.api.RsmApiDc;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.api.RsmApiSb;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.tc.TcDc;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.zw.hb.ZWHBSb;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.zw.hb.ZwHbDc;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.lowstrain.RsmDc;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.lowstrain.RsmSb;
import cn.com.quavilia.rsmultipleserverupload.utils.AppSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance per process, held in the static field. All uploads run one after another on the
 * find thread, so fileInfo and serverInfoList are only touched there. uploadInfoList is the one
 * structure shared with callers, and every access to it locks the list itself.
 */
public class UploadUtil {

    private final String TAG = UploadUtil.class.getSimpleName();

    private static UploadUtil instance = null;

    /**
     * Loop condition of the polling task. It starts true and is checked once per pass, before each
     * cycle of join, manual, auto and sleep.
     */
    private boolean isGoOn = true;
    /**
     * Written by open and close on caller threads and read on the find thread. volatile makes a
     * change visible at the next read, both before the eligible-entry query and after each auto
     * upload.
     */
    private volatile boolean isAutoUpload = true;
    /**
     * Outer listener from the first getInstance call. uploadData skips entries while it is null,
     * and the inner listener forwards progress to it.
     */
    private RsListener mUploadActivityListener = null;
    private ServerInfoImpl serverInfoImpl = null;
    private FileInfoImpl fileInfoImpl = null;
    private LogInfoImpl logInfoImpl = null;
    private TaskImpl taskImpl = null;

    /**
     * Shared result of getFileInfoByServerInfo, read by uploadFileInfo for the same entry. It is
     * safe to reuse only because one thread handles one entry at a time.
     */
    private FileInfo fileInfo;

    /**
     * Per-step work buffer owned by the find thread. Each step fills it, uploads its items and
     * clears it, so every step starts with it empty.
     */
    private List<ServerInfo> serverInfoList = new ArrayList<>();//待上传列表
    /**
     * Manual requests shared with caller threads. Drained entries are flagged complete but stay in
     * the list, and later passes skip them.
     */
    private List<UploadInfo> uploadInfoList = new ArrayList<>();//手动上传列表

    /**
     * Assigned in initializeInstance before the constructor runs, because the constructor reads
     * the auto-upload default from it and every auto step reads the delay time from it.
     */
    private static AppSetting appSetting = null;

    /**
     * Single-thread executor that hosts the endless polling task. Because one thread does all
     * uploads, entries go out one at a time in list order.
     */
    private ExecutorService mFindThread;
    private ExecutorService mQuickUploadThread;
    private RsListener uploadInnerListener = null;

    private Context mContext = null;

    /**
     * Order matters here. The DAO singletons, the inner listener and the auto flag must be ready
     * before startUploadThread, because the first pass may use serverInfoImpl and
     * uploadInnerListener at once.
     */
    private UploadUtil(final RsListener listener, Context context) {

        mFindThread = Executors.newSingleThreadExecutor();
        mQuickUploadThread = Executors.newFixedThreadPool(4);

        // create listener instance
        this.mUploadActivityListener = listener;
        // Kept for sending the start and result broadcasts from the inner listener.
        this.mContext = context;
        // create database operation instance
        this.serverInfoImpl = ServerInfoImpl.getInstance(context);
        this.fileInfoImpl = FileInfoImpl.getInstance(context);
        this.logInfoImpl = LogInfoImpl.getInstance(context);

        // Used only by the server-type -2 branch, to look up a Task by file id.
        this.taskImpl = TaskImpl.getInstance(context);

        // Built before the thread starts, since uploadData calls uploadInnerListener.onBegin on
        // the first entry it handles.
        createListener();

        // Seeds the auto-upload switch from saved settings before the loop starts. appSetting is
        // non-null here only because initializeInstance assigns it first.
        isAutoUpload = appSetting.getAutoUpload();

        // start upload thread
        startUploadThread();
    }

    /*
     * Initialize DAO Instances
     */

    private static void initializeInstance(RsListener listener, Context context) {
        // Settings are created before the instance because the constructor dereferences
        // appSetting. Both assignments are skipped when already set, so repeated calls build
        // nothing new.
        if (appSetting == null) {
            appSetting = AppSetting.getInstance(context);
        }
        if (instance == null) {
            instance = new UploadUtil(listener, context);
        }
    }

    /**
     * Synchronized, so concurrent first calls create exactly one instance and one polling thread.
     * The listener and context matter only on the first call. Later calls return the existing
     * instance and ignore both arguments, so the first listener stays the activity listener for
     * the life of the instance.
     */
    public static synchronized UploadUtil getInstance(RsListener listener, Context context) {
        if (instance == null)
            initializeInstance(listener, context);

        return instance;
    }


    /**
     * 添加手动上传任务
     *
     * @param uploadInfo 手动上传信息
     */
    public void putToUploadServerInfos(UploadInfo uploadInfo) {
        // Locks the same monitor that addHandedServerInfoAndUpload uses. Fill
        // toUploadServerInfoList before enqueueing. The next pass drains it and marks the entry
        // complete, and anything added to it after that is never read.
        synchronized (uploadInfoList) {
            uploadInfoList.add(uploadInfo);
        }
    }

    /**
     * 开启上传线程
     */

    private void startUploadThread() {

        // A shut-down executor rejects new tasks, so a fresh single-thread executor replaces it.
        // Otherwise the existing one runs the loop.
        if (mFindThread.isShutdown()) {
            mFindThread = Executors.newSingleThreadExecutor();
        }

        // This task does not return while isGoOn stays true, so it holds the executor's only
        // thread for good.
        mFindThread.execute(new Runnable() {
            @Override
            public void run() {
                //循环检索数据库，将所有符合条件的内容加入上传列表
                while (isGoOn) {
                    // Runs before any upload in the pass, with the current time. The buffer is
                    // then cleared, so the manual step starts from an empty list whatever was left
                    // before.
                    handleDataCombined();
                    // 清空轮询容器
                    serverInfoList.clear();
                    // 手动上传优先
                    addHandedServerInfoAndUpload();
                    // 如果自动上传开关开着
                    addAutoServerInfoAndUpload();

                    // A one-second gap between passes. An entry whose delay ends just after a
                    // query is picked up about a second later. An interrupt is printed and
                    // swallowed, so the loop keeps running.
                    try {
                        Thread.sleep(1000);//检查数据库的循环间隔
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //添加手动上传的内容
    private void addHandedServerInfoAndUpload() {
        // Only the hand-off runs under the lock: entries are moved into serverInfoList, their
        // source lists cleared and the entries flagged complete. putToUploadServerInfos is
        // therefore not blocked during the slow uploads that follow.
        synchronized (uploadInfoList) {
            for (UploadInfo uploadInfo : uploadInfoList) {
                if (!uploadInfo.complete) {
                    // Example: two pending entries holding 3 and 2 server entries fill the buffer
                    // with 5, uploaded in that order. A complete entry adds nothing.
                    serverInfoList.addAll(uploadInfo.toUploadServerInfoList);
                    uploadInfo.toUploadServerInfoList.clear();
                    uploadInfo.complete = true;
                }
            }
        }
        // Uploads run outside the lock on the find thread, one after another. Each one reports its
        // own outcome through the inner listener.
        for (int i = 0; i < serverInfoList.size(); i++)
            uploadData(serverInfoList.get(i));
        //已取出的uploadInfo被标记为complete，不会重复上传
        serverInfoList.clear();
    }

    //添加自动上传的内容
    private void addAutoServerInfoAndUpload() {

        //查找所有的刚到达指定延时时间的内容
        if (isAutoUpload) {
            // auto add serverInfo to upload queue
            List<ServerInfo> tempServerInfoList = serverInfoImpl.getEligibleServerInfoList(appSetting.getDelayTime() * 1000L, System.currentTimeMillis());

            // The delay setting is in seconds and is turned into milliseconds with a long
            // multiply, so large values cannot overflow int. Example: a delay of 30 gives 30000,
            // and the DAO is asked, with the current time, for entries whose 30000 ms wait has
            // passed.
            if (tempServerInfoList.size() != 0) {
                for (int i = 0; i < tempServerInfoList.size(); i++) {
                    // Null rows in the query result are dropped here, so uploadData never gets a
                    // null entry from the auto path.
                    if (tempServerInfoList.get(i) != null)
                        serverInfoList.add(tempServerInfoList.get(i));
                }
            }
        }

        // upload data
        for (int i = 0; i < serverInfoList.size(); i++) {

            // At this point the buffer holds only eligible auto entries, because the manual step
            // cleared it before returning.
            uploadData(serverInfoList.get(i));

            // Checked after each upload, so close() on another thread stops the batch once the
            // entry in progress is done. The remaining entries are not uploaded in this pass and
            // are discarded by the clear below.
            if (!isAutoUpload) {
                break;
            }
        }

        // 清空待上传列表
        serverInfoList.clear();
    }

    /**
     * 拼接ZwHb动测数据
     */
    private void handleDataCombined() {
        // The DAO is assigned in the constructor, so this branch runs on every pass once the loop
        // is up. The current time is handed to the join step.
        if (serverInfoImpl != null) {
            serverInfoImpl.jointZwHbDcData(System.currentTimeMillis());
        }

    }

    /**
     * Per-entry driver. Both listeners get onBegin, and the inner one broadcasts the start with
     * the file id. The upload then runs synchronously, and the activity listener finally gets
     * onEnd. Without an activity listener the entry is skipped in this pass and nothing is written
     * for it.
     */
    private void uploadData(ServerInfo serverInfo) {
        if (mUploadActivityListener == null)
            return;

        // Region name, pile number and file id come straight from the entry. A null entry,
        // possible only from a manual list, would fail here before any result is recorded.
        mUploadActivityListener.onBegin(serverInfo.getRegionName(), serverInfo.getPileNo(), serverInfo.getFileId());
        uploadInnerListener.onBegin(serverInfo.getRegionName(), serverInfo.getPileNo(), serverInfo.getFileId());

        // 在此处选择上传方式
        handleUploadByServerInfo(serverInfo);

        // This call passes nulls and code 0 after every entry, whatever result the inner listener
        // received. The real result code reaches only the inner listener.
        mUploadActivityListener.onEnd(null, null, 0, null);
    }

    /**
     * fileInfo must be loaded first because every uploader is built from it. A missing record ends
     * with -4. An exception escaping the dispatch, for example from branches that call uploaders
     * without their own try, ends with -5.
     */
    private void handleUploadByServerInfo(ServerInfo serverInfo) {
        getFileInfoByServerInfo(serverInfo);
        if (fileInfo == null) {
            // fileInfo is null in this call, so the inner listener writes a log row without file
            // details and sends no result broadcast.
            uploadInnerListener.onEnd(serverInfo, fileInfo, -4, "无法从数据库提取原始文件");
            return;
        }
        try {
            uploadFileInfo(serverInfo);
        } catch (Exception e) {
            e.printStackTrace();
            uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "数据初始化失败，或上传异常");
        }
    }

    /**
     * 根据ServerInfo获取原始文件信息(FileInfo)
     *
     * @param serverInfo 服务器信息（具有FileId属性）
     */
    private void getFileInfoByServerInfo(ServerInfo serverInfo) {
        // Stores the result in the shared field instead of returning it. A lookup exception is
        // treated the same as a missing record.
        try {
            fileInfo = fileInfoImpl.getFileInfoByFileId(serverInfo.getFileId());
        } catch (Exception e) {
            e.printStackTrace();
            fileInfo = null;
        }
    }

    /**
     * 根据  服务器上传类型（ServerInfo.ServerType）和 文件数据类别（ServerInfo.FileType）  确定所需上传的类型
     * FileType：0 超声波，1-3 高低应变，4 钢筋笼，5 沉孔，6 沉渣
     *
     * @param serverInfo(上传目标服务器信息)
     */
    private void uploadFileInfo(ServerInfo serverInfo) {

        // Two-level dispatch: the outer switch is on server type, the inner one on file type. A
        // typical branch sends SB to one uploader and the three DC kinds to another, refuses MT,
        // CK and CZ with -6, and reports unknown file types with -5. A try around an uploader
        // turns its failure into -500. Branches without one rely on the -5 catch in
        // handleUploadByServerInfo.
        switch (serverInfo.getServerType()) {
            // Splits DC by kind. The high-strain kind has its own uploader, while the low and pit
            // kinds share a third, so this branch uses three uploaders in all.
            case -4:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        try {
                            new DgswSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                        try {
                            new DgswGy(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new DgswDy(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Typical shape: one uploader for SB and one shared by all three DC kinds, each
            // guarded so that failures report -500.
            case -3:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        try {
                            new HsyzSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new HsyzDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // The braces scope the local task variable to this case, since it is declared inside
            // the switch.
            case -2: {
                // 优先使用接收数据时选择的任务，否则使用上传时选择的任务
                Task task = taskImpl.queryTask(serverInfo.getFileId());
                // The Task stored for this file id wins. The static task held by NbUploadService
                // is the fallback, which picks up whatever that field holds at upload time.
                if (task == null) {
                    if (NbUploadService.task == null) {
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "接收数据时未选择任务(Task)，且上传时也未选择任务");
                        // This break sits outside the inner switch, so it leaves the whole
                        // server-type case and no uploader is built.
                        break;
                    }
                    task = NbUploadService.task;
                }
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        try {
                            // The resolved task is passed to both uploaders in this branch, in
                            // addition to the listener, file and entry.
                            new NbUploadSb(uploadInnerListener, fileInfo, serverInfo, task).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new NbUploadDc(uploadInnerListener, fileInfo, serverInfo, task).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }

                break;
            }

            // Neither uploader here has a local try, so any exception reaches
            // handleUploadByServerInfo and is reported as -5, not -500.
            case 0:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        new RsUdpSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        new RsUdpDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Refuses SB with -500, then falls through into case 1 for every other file type. Type
            // 7 therefore uses the same uploaders and refusals as type 1, minus SB.
            case 7:
                if (serverInfo.getFileType() == FileInfo.FILE_TYPE_SB) {
                    uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "服务器【" + serverInfo.getRegionName() + "】不支持超声波数据上传");
                    break;
                }
                // 其余数据类型按类型1处理
            case 1:
                // For FILE_TYPE_SB, RsmSb is called without a try, so its failures surface as -5
                // from handleUploadByServerInfo.
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        new RsmSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT: {
                        UploadService service;
                        // Only construction is guarded: a failure while building RsmDc reports
                        // -500 and breaks out. uploadFile is called outside the try, so its errors
                        // surface as -5.
                        try {
                            service = new RsmDc(uploadInnerListener, fileInfo, serverInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                            break;
                        }
                        service.uploadFile();
                        break;
                    }
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        break;
                }
                break;

            // One uploader, GdData, serves SB and all three DC kinds, and any failure in it is
            // reported as -500.
            case 2:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new GdData(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // XHTSb runs unguarded while XHTDc is guarded, so an SB failure is reported as -5 and
            // a DC failure as -500.
            case 3:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        new XHTSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new XHTDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Same split as case 3: ZWHBSb is unguarded and ZwHbDc is guarded, so SB errors give
            // -5 and DC errors give -500.
            case 4:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        new ZWHBSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new ZwHbDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Only the DC kinds are uploaded. SB is refused with -500, unlike the -6 used here for
            // MT, CK and CZ.
            case 6:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "服务器【" + serverInfo.getRegionName() + "】不支持超声波数据上传");
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new TcDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // The only branch that uploads MT, through RsApiMt. None of its three uploaders has a
            // local try, so their failures report -5. The default case may also move one region's
            // entries to this type.
            case 8:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        new RsApiSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        new RsApiDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        new RsApiMt(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Both uploaders are guarded, so a failure in either is reported as -500 with the
            // unrecognized-format message.
            case 9:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        try {
                            new ShSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new ShDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // LyUploadSb is unguarded and LyUploadDc is guarded, so failures give -5 for SB and
            // -500 for DC.
            case 10:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        new LyUploadSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new LyUploadDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Both uploaders are guarded, with the standard -6 refusals for MT, CK and CZ.
            case 11:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        try {
                            new FsUploadSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new FsUploadDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // A failure in the shared class is reported as -500 for any of the four file types it
            // serves.
            case 12:
                switch (serverInfo.getFileType()) {
                    //共用的上传类
                    case FileInfo.FILE_TYPE_SB:
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new GjggsFile(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Both uploaders are guarded. The SB and DC paths differ only in the class used.
            case 13:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        try {
                            new NtjtSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new NtjtDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }

                break;

            // Same guarded pair pattern as cases 11 and 13: -500 on uploader failure, -6 refusals
            // for MT, CK and CZ.
            case 14:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        try {
                            new ZjglsySb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new ZjglsyDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Guarded pair again, one uploader for SB and one for the three DC kinds.
            case 15:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        try {
                            new ShRsSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new ShRsDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Guarded pair: ZrGzSb for SB and ZrGzDc for the DC kinds, with failures reported as
            // -500.
            case 16:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        try {
                            new ZrGzSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        try {
                            new ZrGzDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // ScpyRs alone handles SB and all DC kinds, guarded so its failures report -500.
            case 17:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:

                        try {
                            new ScpyRs(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadInnerListener.onEnd(serverInfo, fileInfo, -500, "无法识别的文件格式");
                        }
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // The reverse of the usual mapping: SB and the DC kinds are refused with -6. Only CK
            // and CZ are uploaded, each by its own unguarded uploader, whose failures therefore
            // report -5.
            case 18:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持高低应变数据上传");
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                        new NnCk(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_CZ:
                        new NnCz(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Unguarded uploaders for SB and DC. CK and CZ are refused with separate messages
            // instead of the shared one used elsewhere.
            case 19:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                        new RsmApiSb(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        new RsmApiDc(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // No file-type check: ZnaqData receives every entry of this server type, including MT,
            // CK, CZ and unknown file types.
            case 20:
                new ZnaqData(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                break;

            // XmhmFile serves SB and all DC kinds without a try. MT, CK and CZ are each refused
            // with -6.
            case 21:
                switch (serverInfo.getFileType()) {
                    case FileInfo.FILE_TYPE_SB:
                    case FileInfo.FILE_TYPE_DC_HIG:
                    case FileInfo.FILE_TYPE_DC_LOW:
                    case FileInfo.FILE_TYPE_DC_PIT:
                        new XmhmFile(uploadInnerListener, fileInfo, serverInfo).uploadFile();
                        break;
                    case FileInfo.FILE_TYPE_MT:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持钢筋笼数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CK:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉孔数据上传");
                        break;
                    case FileInfo.FILE_TYPE_CZ:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -6, "服务器【" + serverInfo.getRegionName() + "】不支持沉渣数据上传");
                        break;
                    default:
                        uploadInnerListener.onEnd(serverInfo, fileInfo, -5, "文件类型错误（FileType:" + serverInfo.getFileType() + "）");
                        break;
                }
                break;

            // Unknown server types normally end with -7. For one specific region name, the DAO is
            // first asked to change the stored type to 8. If it reports success, the method
            // returns without onEnd, so no status or log row is written for the entry in this
            // pass.
            default:
                // 尝试将该服务器的类型改为8
                if (serverInfo.getRegionName().equals("浙江交通监管") && serverInfoImpl.tryAlterServerType(serverInfo.getId(), 8)) {
                    return;
                }
                uploadInnerListener.onEnd(serverInfo, fileInfo, -7, "暂不支持该服务器上传操作(ServerType=" + serverInfo.getServerType() + ")");
                break;
        }
    }

    /**
     * 开启自动上传
     */

    public void open() {
        // Takes effect at the next read on the find thread. The loop keeps running either way, so
        // nothing needs restarting.
        isAutoUpload = true;
    }


    /**
     * 关闭自动上传
     */
    public void close() {
        // Stops the current auto batch after the entry in progress and skips the eligible-entry
        // query on later passes. Manual requests are still uploaded while this is off.
        isAutoUpload = false;
    }

    // 创建对内的上传结果监听器（具体处理上传结果）
    private void createListener() {
        // Returns early if the listener already exists, so one inner listener instance is shared
        // by every uploader for the life of the object.
        if (uploadInnerListener != null) {
            return;
        }

        // 创建监听器
        uploadInnerListener = new RsListener() {
            @Override
            public void onBegin(String regionName, String pileNo, long fileId) {

                // The start broadcast carries only the file id, under the FileInfoId key. Region
                // name and pile number are not sent.
                Intent intent = new Intent("cn.com.quavilia.rsmultipleserverupload.broadcast.uploadstart");
                intent.putExtra("FileInfoId", fileId);
                mContext.sendBroadcast(intent);
            }

            @Override
            public void onProgress(int progress) {
                // Progress goes straight to the activity listener and is dropped when none is set.
                if (mUploadActivityListener == null)
                    return;
                mUploadActivityListener.onProgress(progress);
            }

            @Override
            public void onEnd(ServerInfo serverInfo, FileInfo fileInfo, int resultCode, String msg) {
                // Each outcome leaves at most one log row per server entry. Code 0 sets status 0
                // and deletes that entry's rows. Any other code sets status -1 and replaces the
                // rows with one new row. serverInfo is used without a null check, and every caller
                // in this file has already dereferenced it.
                Log.i("上传结果resultCode", resultCode + "");
                // 上传结果处理
                if (resultCode == 0) {
                    // 更新数据库状态
                    serverInfoImpl.updateServerInfoUploadStatus(serverInfo.getId(), 0);
                    // 删除旧的上传记录
                    logInfoImpl.deleteLogInfo(serverInfo.getId());
                } else {
                    // 1.更新数据库状态
                    // 2.在log表中添加上传记录
                    serverInfoImpl.updateServerInfoUploadStatus(serverInfo.getId(), -1);
                    // 仅保留最新上传记录
                    logInfoImpl.deleteLogInfo(serverInfo.getId());

                    // Server id, region name, message, code and the current time are recorded on
                    // every failure. File details are added only when the record was found, so a
                    // -4 failure is logged without machine id, file name, pile number or test
                    // time.
                    LogInfo logInfo = new LogInfo();
                    logInfo.setServerId(serverInfo.getId());
                    logInfo.setRegionName(serverInfo.getRegionName());
                    logInfo.setMessage(msg);
                    logInfo.setResultCode(resultCode);
                    logInfo.setUploadTime(TimeUtil.getCurrentTime());
                    if (fileInfo != null) {
                        logInfo.setMachineId(fileInfo.getMachineId());
                        logInfo.setFileName(fileInfo.getFileName());
                        logInfo.setPileNo(fileInfo.getPileNo());
                        logInfo.setTestTime(fileInfo.getTestTime());
                    }
                    logInfoImpl.saveLogInfo(logInfo);
                }
                // The result broadcast is keyed by the file record's id, so it is sent only when a
                // record exists. -4 failures are recorded in the database but not broadcast.
                if (fileInfo != null) {
                    Intent intent = new Intent("cn.com.quavilia.rsmultipleserverupload.broadcast.uploadresult");
                    intent.putExtra("UploadResult", resultCode);
                    intent.putExtra("FileInfoId", fileInfo.getFileId());
                    mContext.sendBroadcast(intent);
                    Log.i("广播--上传结果", "发送了广播");
                } else {
                    Log.i("广播--上传结果", "未发送了广播");
                }
            }
        };
    }

    /**
     * One manual request: a batch of server entries plus a flag the loop sets once the batch has
     * been taken. Its public fields are changed by the loop only while it holds the uploadInfoList
     * lock.
     */
    public static class UploadInfo {
        /**
         * Stays false until the next pass drains the entry. An entry enqueued with this already
         * true is never uploaded.
         */
        public boolean complete = false;

        /**
         * Emptied by the loop when taken, so the same server entries are not handed to uploadData
         * twice through this request.
         */
        public List<ServerInfo> toUploadServerInfoList = new ArrayList<>();
    }
}
