/*
 * Acts as a singleton front end that lets an app find an instrument over Bluetooth or Wi-Fi,
 * connect to it, receive its files and turn those files into JSON for callbacks. The public calls
 * (search, connect, connectBlue, connectWifi, close) record connectType, machineId and workType
 * and stop the previous helpers. They then either start the new work at once or, when a live
 * communication thread was just set idle, leave it to the handler's message 24 branch. The helpers
 * and threads are given handler, whose switch caches found devices, creates the Bluetooth or Wi-Fi
 * communication thread, reconnects after a drop and routes file progress and results to onStart,
 * onReceiving and onFinished. GPS state lives in gpsInfo, which is shared with each communication
 * thread and mirrored to an optional outside listener.
 */
package cn.com.quavilia.rs_normal_upload;

import app.comm.callback.TransferCallback;
import app.comm.model.BjdUploader;
import app.comm.model.DataBlock;
import app.comm.model.GpsInfo;
import app.comm.model.PileRecord;
import app.comm.model.SoundFile;
import app.comm.protocol.BluetoothManager;
import app.comm.protocol.DateUtil;
import app.comm.protocol.GpsLocator;
import app.comm.protocol.JsonExport;
import app.comm.protocol.SocketManager;
import app.comm.protocol.TimeSync;
import app.comm.ConnectedThread;
import app.comm.TransportThread;
import app.comm.WifiThread;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.com.quavilia.rs_normal_upload.domain.BjdInfo;
import cn.com.quavilia.rs_normal_upload.listener.GpsListener;
import cn.com.quavilia.rs_normal_upload.listener.RsConnectListener;
import cn.com.quavilia.rs_normal_upload.listener.RsReceivedListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.DatagramSocket;
import java.util.HashMap;

/**
 * 入口类
 */
public class RsUploadClient implements TransferCallback {
    /**
     * 本类的实体对象
     */
    public static RsUploadClient instance = null;
    /**
     * 用于线程安全的对象，对应了 synchronized(obj)
     */
    public final static Object obj = new Object();
    /**
     * 外部参数，连接回调对象
     *
     */
    public RsConnectListener connectListener;
    /**
     * 外部参数，数据接收回调对象
     */
    public RsReceivedListener receivedListener = null;
    /**
     * 当前的通讯线程
     */
    public TransportThread communicationThread = null;
    /**
     * 上下文对象
     */
    public final Context context;
    /**
     * 当前工作类型：搜索设备、搜索后连接或直接连接
     */
    public WorkType workType;
    /**
     * GPS 定位数据
     */
    public final GpsInfo gpsInfo;
    /**
     * GPS 外部变化接口回调
     */
    public GpsListener gpsOutListener = null;
    /**
     * BJD 上传数据
     */
    public final BjdUploader bjd;
    /**
     * 缓存已搜索到的蓝牙设备
     */
    public final HashMap<String, BluetoothDevice> bluetoothDevices;
    /**
     * 当前连接类型：0:未知类型;1:表示蓝牙连接;2:表示wifi连接
     */
    public int connectType;
    /**
     * 当前待连接或已经连接的设备名称
     */
    public String machineId;
    /**
     * 当前设备类型
     */
    public final int MACHINE_LOWSTRAIN = 1;
    /**
     * Machine type codes stored in machineTypePackage and passed as the first argument of
     * onRsmReceived; onFinished sets 1 for low-strain files (types 0x41 and 0x44) and 2 for
     * ultrasonic files (type 0x61).
     */
    public final int MACHINE_SONICWAVE = 2;


    /**
     * Content codes passed as the second argument of onRsmReceived. In onFinished, a low-strain
     * file sends 10 and then 19. An ultrasonic file sends 20, then 23 once per section, then 29.
     */
    public final int CONTENT_LOWSTRAIN = 10;
    public final int CONTENT_LOWSTRAIN_DATA = 11;
    public final int CONTENT_LOWSTRAIN_END = 19;
    public final int CONTENT_SONICWAVE = 20;
    public final int CONTENT_SONICWAVE_FACE = 21;
    public final int CONTENT_SONICWAVE_DATA = 22;
    public final int CONTENT_SONICWAVE_FACEDATA = 23;
    public final int CONTENT_SONICWAVE_END = 29;

    /**
     * Starts as MACHINE_LOWSTRAIN and is overwritten by each low-strain or ultrasonic file in
     * onFinished before parsing, so it changes even when the parse then fails.
     */
    public int machineTypePackage = MACHINE_LOWSTRAIN;

    /**
     * 指定蓝牙直接连接，所指定的直接连接设备对象
     */
    public BluetoothDevice bleDirectDevice;
    /**
     * GPS 定位帮助类
     */
    public GpsLocator gpsHelper = null;
    /**
     * 蓝牙协助帮助类
     */
    public BluetoothManager blueConnectUtil = null;
    /**
     * WiFi 连接帮助类
     */
    public SocketManager wifiConnectUtil = null;
    /**
     * 构造器
     */
    public RsUploadClient(final Context context) {
        // gpsInfo must exist before the GpsLocator listener below is registered, because every
        // callback writes into it.
        this.gpsInfo = new GpsInfo();
        this.bjd = new BjdUploader();
        this.bluetoothDevices = new HashMap<>();
        // 0 means no connection type is chosen yet; search and connect later set it to 1 for
        // Bluetooth or 2 for Wi-Fi.
        this.connectType = 0;
        this.context = context;
        // The client starts in SEARCH mode, so a message 24 that arrives before any connect call
        // restarts device searching.
        this.workType = WorkType.SEARCH;
        this.bleDirectDevice = null;

        // handler is a field initializer, and Java runs field initializers before the constructor
        // body, so it is already non-null here even though it is declared further down.
        blueConnectUtil = BluetoothManager.getInstance(context, handler);
        wifiConnectUtil = SocketManager.getInstance(handler);
        gpsHelper = GpsLocator.getInstance(context, new GpsListener() {
            // Each callback first updates the shared gpsInfo and then forwards the event to
            // gpsOutListener, if one is set, so an outside listener sees the same state that
            // setGpsListener would replay.
            @Override
            public void onNoGpsPermission() {
                // gpsInfo.status codes used by setGpsListener: -1 no permission, -2 service
                // disabled, 0 location not supported, 1 valid fix, 2 service available.
                gpsInfo.status = GpsInfo.STATUS_NO_PERMISSION;
                // Coordinates are zeroed in every non-fix state, so gpsInfo, which the handler
                // hands to each communication thread, holds 0,0 rather than an earlier fix
                // whenever the status is not a valid fix.
                gpsInfo.longitude = 0;
                gpsInfo.latitude = 0;
                if (gpsOutListener != null) gpsOutListener.onNoGpsPermission();
            }

            @Override
            public void onGpsServiceDisable() {
                gpsInfo.status = GpsInfo.STATUS_DISABLED;
                gpsInfo.longitude = 0;
                gpsInfo.latitude = 0;
                if (gpsOutListener != null) gpsOutListener.onGpsServiceDisable();
            }

            @Override
            public void onGpsServiceAvailable() {
                // The status is written as the bare literal 2, and setGpsListener matches the same
                // literal when it replays this state.
                gpsInfo.status = 2;
                gpsInfo.longitude = 0;
                gpsInfo.latitude = 0;
                if (gpsOutListener != null) gpsOutListener.onGpsServiceAvailable();
            }

            @Override
            public void onNotSupportLocation() {
                gpsInfo.status = GpsInfo.STATUS_NOT_SUPPORTED;
                gpsInfo.longitude = 0;
                gpsInfo.latitude = 0;
                if (gpsOutListener != null) gpsOutListener.onNotSupportLocation();
            }

            @Override
            public void onGps(double longitude, double latitude) {
                // The only callback that stores real coordinates; setGpsListener replays them only
                // while the status is still STATUS_VALID.
                gpsInfo.status = GpsInfo.STATUS_VALID;
                gpsInfo.longitude = longitude;
                gpsInfo.latitude = latitude;
                if (gpsOutListener != null) gpsOutListener.onGps(longitude, latitude);
            }
        });
        // Location updates begin as soon as the client is built, before any listener is attached;
        // setGpsListener later replays whatever state was reached.
        gpsHelper.start();
        //同步设备时间
        TimeSync.syncAsync();
    }

    /**
     * 检测权限是否集合要求，如果不能满足则提醒反馈回调
     *
     * @return 权限判断结果，true：满足使用条件，false：需要进一步操作才能顺利使用
     */
    private boolean checkPermissionValid() {
        //蓝牙操作权限检测
        if (this.context.checkCallingOrSelfPermission("android.permission.BLUETOOTH_ADMIN") != PackageManager.PERMISSION_GRANTED
                || this.context.checkCallingOrSelfPermission("android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
            // Checks run in order and stop at the first missing permission, so only one onFail(2,
            // ...) is reported even if several are missing. connectListener must already be set,
            // because it is called directly here.
            this.connectListener.onFail(2, "蓝牙权限不足");
            return false;
        }
        //位置操作权限检测
        if (this.context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            this.connectListener.onFail(2, "定位权限不足");
            return false;
        }
        //网络操作权限检测
        if (this.context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            this.connectListener.onFail(2, "网络权限不足");
            return false;
        }
        // Reached only when BLUETOOTH_ADMIN, BLUETOOTH, ACCESS_FINE_LOCATION and INTERNET are all
        // granted.
        return true;
    }

    /**
     * 终止所有启动的线程
     *
     * @return 是否成功终止备选线程事务
     */
    private boolean closePreviousConnect() {
        // Both helpers are stopped whatever connectType is, so switching from Wi-Fi to Bluetooth
        // or back leaves no earlier helper running.
        blueConnectUtil.stop();
        wifiConnectUtil.onStop();
        // A true result tells search, connect and connectBlue not to start the new work
        // themselves. In that case the shown code starts the work for the recorded workType only
        // in the handler's message 24 branch.
        if (communicationThread != null && communicationThread.isAlive()) {
            communicationThread.onIdle();
            return true;
        }
        return false;
    }

    /**
     * 用于正式的专项测试阶段连接已选设备
     */
    private void connectAfterSearchWork() {
        // Dispatches on connectType, which connect and search set before calling here; the
        // handler's message 24 branch also calls this when workType is CONNECT_SEARCH.
        switch (this.connectType) {
            //wifi 连接
            case 2:
                this.connectMachineByWifi();
                break;
            //蓝牙连接
            case 1:
                // connect already returns -5 for a null Bluetooth id, so this branch throws only
                // when it is reached through the message 24 path or a reconnect with machineId
                // still null.
                if (this.machineId == null) {
                    Toast.makeText(this.context, "在蓝牙连接模式时不允许设备编号为空", Toast.LENGTH_SHORT).show();
                    throw new IllegalArgumentException("在蓝牙连接模式时不允许设备编号为空");
                }
                this.connectMachineByBlue(this.machineId);
                break;
            // Any other connectType, including the initial 0, shows a toast and reports onFail
            // with code 1 instead of throwing.
            default:
                Toast.makeText(this.context, "未知的连接模式（connectType=" + this.connectType + "）", Toast.LENGTH_SHORT).show();
                this.connectListener.onFail(1, "未知的连接模式（" + this.connectType + "）");
                break;
        }
        return;
    }

    /**
     * 启动直接连接工作
     */
    private void connectDirectWork() {
        // Used for CONNECT_DIRECT work: Wi-Fi resets the socket helper, and Bluetooth connects
        // straight to the cached bleDirectDevice without searching by name.
        switch (this.connectType) {
            //wifi 连接
            case 2:
                this.wifiConnectUtil.reset();
                break;
            //蓝牙连接指定设备
            case 1:
                // bleDirectDevice is set only by connectBlue, from the bluetoothDevices cache,
                // just before this path runs.
                blueConnectUtil.connectTo(this.bleDirectDevice);
                break;
            default:
                Toast.makeText(this.context, "未知的连接模式（connectType=" + this.connectType + "）", Toast.LENGTH_SHORT).show();
                this.connectListener.onFail(1, "未知的连接模式（" + this.connectType + "）");
        }
    }

    /**
     * 通过蓝牙连接指定名称的设备
     *
     * @param machineId 设备显示名称或MAC地址
     */
    private void connectMachineByBlue(final String machineId) {
        // machineId may be a display name or a MAC address, matching how message 21 keys
        // bluetoothDevices by name or, when the name is null, by address.
        blueConnectUtil.connectByName(machineId);
    }

    /**
     * 通过 wifi 连接设备
     */
    private void connectMachineByWifi() {
        wifiConnectUtil.start();
    }

    /**
     * 帮助获取文件类型码对应的文件类型描述信息
     *
     * @param fileType 文件类型码
     *
     * @return 文件类型描述信息
     */
    private String getFileTypeName(byte fileType) {
        // The hex constants are cast to byte because byte is signed. For example, (byte) 0x83 is
        // -125, which is the value a received 0x83 type byte carries.
        switch (fileType) {
            case (byte) 0x41:
                return "动测文件";
            case (byte) 0x45:
                return "钢筋笼文件";
            case (byte) 0x61:
                return "超声波文件";
            case (byte) 0x44:
                return "动测单锤数据";
            case (byte) 0x83:
                return "沉渣文件";
            case (byte) 0x81:
                return "成孔文件";
            // Unknown codes are printed as signed decimals, so a type byte 0x90 appears as
            // "未知(-112)".
            default:
                return "未知(" + fileType + ")";
        }
    }

    /**
     * 根据 SH 检测项目名称获取检测类型编号
     *
     * @param name 检测项目名称
     *
     * @return 检测类型编号
     */
    private String getShTestType(String name) {
        // The order of checks decides mixed names: a name containing both "声波" and "低应变" maps to
        // "3", because the ultrasonic check runs first. The name must not be null.
        if (name.contains("声波")) {
            return "3";
        } else if (name.contains("低应变")) {
            return "1";
        } else if (name.contains("高应变")) {
            return "2";
        } else if (name.contains("静载")) {
            return "4";
        } else  {
            return "1";
        }
    }

    /**
     * 将 Rsm 的检测类型转换为检测类型编号
     *
     * @param type Rsm 的检测类型
     * @return 检测类型编号
     */
    private String getRsmTestType(int type) {
        // Maps Rsm codes to BJD codes: 1 gives "4", 2 gives "2", 3 gives "1", and every other
        // value, including 0, gives "3".
        switch (type) {
            case 1:
                return "4";
            case 2:
                return "2";
            case 3:
                return "1";
            default:
                return "3";
        }
    }

    /**
     * 开始进行搜索设备：无连接间隔重新搜索
     */
    private void searchWork() {
        // The found-device cache is emptied on every search, so message 21 reports each device
        // again as newly found.
        this.bluetoothDevices.clear();
        //如果是蓝牙连接方式，则搜索所有设备
        if (connectType == 1) {
            blueConnectUtil.connectAny();
        }
        //wifi 连接，准备等待连接
        else {
            wifiConnectUtil.openSocket();
        }
    }

    /**
     * 开始搜索设备，此动作会自动重置上次连接
     *
     * @param type 搜索类型：1：蓝牙；2：wifi UDP
     */
    public void search(int type) {
        // workType is set before closing the old connection, so if closePreviousConnect idles a
        // live thread, the later message 24 restarts searching rather than the previous connect
        // mode.
        workType = WorkType.SEARCH;
        this.connectType = type;
        if (!closePreviousConnect()) searchWork();
    }

    /**
     * 全局回调消息管理，包括：
     * RsConnectListener 连接回调
     * TransportThread 线程通讯回调
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The two parts are joined as text, not added: msg.what 24 logs "18" (24/16 = 1, 24%16
            // = 8), and msg.what 7 logs "07".
            Log.i("Handler Code", "" + msg.what / 16 + msg.what % 16);
            switch (msg.what) {
                //寻找到一台设备
                case 21:
                    // A Bluetooth device is keyed by its name, or by its address when the name is
                    // null. A key already in the cache is ignored, so onMachineFound fires once
                    // per key until searchWork clears the cache.
                    if (msg.obj == null) return true;
                    String machine = null;
                    if (((BluetoothDevice) msg.obj).getName() != null)
                        machine = ((BluetoothDevice) msg.obj).getName();
                    else machine = ((BluetoothDevice) msg.obj).getAddress();
                    if (!bluetoothDevices.containsKey(machine)) {
                        bluetoothDevices.put(machine, (BluetoothDevice) msg.obj);
                        connectListener.onMachineFound(1, machine);
                    }
                    break;
                //停止自动搜索设备
                case 25:
                    connectListener.onNormal(25, "未连接");
                    break;
                //发现了指定的设备
                case 22:
                    if (msg.obj == null) return true;
                    // The found device's id replaces machineId, which message 7 then passes to the
                    // new ConnectedThread.
                    machineId = msg.obj.toString();
                    connectListener.onSuccess(machineId);
                    break;
                //开始启动寻找指定设备
                case 26:
                    connectListener.onSearchStart();
                    break;
                //启动蓝牙通讯线程
                case 7:
                    // Replaces communicationThread with a Bluetooth thread that shares gpsInfo and
                    // bjd; machineId is passed to its constructor here, while the Wi-Fi thread
                    // gets it through setMachineId.
                    communicationThread = new ConnectedThread(handler, (BluetoothSocket) msg.obj, gpsInfo, bjd, machineId);
                    communicationThread.start();
                    break;
                //连接断开后重新连接
                case 9:
                    connectListener.onFail(9, "连接断开");
                    // Reconnects with the current connectType and machineId through connect, which
                    // also switches workType to CONNECT_SEARCH. A negative result from connect,
                    // such as missing permission, is ignored here.
                    RsUploadClient.this.connect(connectType, machineId);
                    break;
                //启动 wifi 通讯线程
                case 17:
                    // The Wi-Fi thread receives machineId after construction. connectWifi can also
                    // update it later through setMachineId while this thread exists.
                    communicationThread = new WifiThread(handler, context, (DatagramSocket) msg.obj, gpsInfo, bjd);
                    communicationThread.setMachineId(machineId);
                    communicationThread.start();
                    break;
                //根据线程变化，判断文件传输开始
                case 18:
                    if (msg.obj != null) onStart(msg.obj.toString());
                    break;
                case 16:
                case 27:
                    if (msg.obj != null) connectListener.onLogMessage(msg.obj.toString());
                    break;
                //根据线程变化，接收到新文件后进行反馈
                case 20:
                    if (msg.obj == null) return true;
                    // The DataBlock's name, payload and type are passed on unchanged, so
                    // onFinished decides the parsing from the type byte.
                    onFinished(((DataBlock) msg.obj).name, ((DataBlock) msg.obj).payload, ((DataBlock) msg.obj).type);
                    break;
                //根据线程变化，接收文件变化情况反馈
                case 19:
                    // arg1 carries the amount received so far and arg2 the total file size,
                    // matching onReceiving's parameters.
                    onReceiving(msg.arg1, msg.arg2);
                    break;
                //当前设备不支持蓝牙
                case 3:
                    connectListener.onFail(3, "设备不支持蓝牙");
                    break;
                //当前设备存在蓝牙，但无法使用
                case 4:
                    connectListener.onFail(4, "蓝牙无法开启");
                    break;
                //建立连接失败
                case 6:
                    connectListener.onFail(6, "连接失败");
                    break;
                //需要同时开启蓝牙功能、位置服务
                case 8:
                    connectListener.onFail(8, "蓝牙和定位需同时开启");
                    break;
                //断开连接
                case 13:
                    connectListener.onFail(13, "断开连接");
                    break;
                case 12:
                    connectListener.onFail(12, "仪器未响应");
                    break;
                case 11:
                    connectListener.onFail(11, "无法获取流");
                    break;
                case 24:
                    if (msg.obj != null) connectListener.onLogMessage(msg.obj.toString());
                    // Restarts the work recorded in workType. Each branch then reports
                    // onNormal(25, "未连接"); the last else is reached only when workType is null.
                    if (workType == WorkType.SEARCH) {
                        searchWork();
                        connectListener.onNormal(25, "未连接");
                    } else if (workType == WorkType.CONNECT_SEARCH) {
                        connectAfterSearchWork();
                        connectListener.onNormal(25, "未连接");
                    } else if (workType == WorkType.CONNECT_DIRECT) {
                        connectDirectWork();
                        connectListener.onNormal(25, "未连接");
                    } else
                        connectListener.onNormal(25, "未连接");
                    break;
                //发现一台 wifi 设备
                case 28:
                    // Wi-Fi devices are not cached in bluetoothDevices. Each message 28 reports
                    // onMachineFound with type 2, with no duplicate filtering.
                    if (msg.obj != null) connectListener.onMachineFound(2, msg.obj.toString());
                    break;
            }
            return true;
        }
    });

    /**
     * 依据传入的连接类型数据在设备之间建立连接
     *
     * @param type      指定连接类型：1：蓝牙连接；2：wifi UDP 连接
     * @param addressId 待连接的设备名称字符串，注意蓝牙连接模式时本参数不能为空
     *
     * @return 返回值说明：
     * -1     ：权限不足，具体信息查看 onFail方法反馈
     * -2     ：指定连接类型错误，请检查输入参数
     * -3     ：连接回调接口（RsConnectListener connectListener）尚未设置值，请检查
     * -4     ：数据接收回调接口（RsReceivedListener receivedListener）尚未设置值，请检查
     * -5     ：蓝牙连接模式时待连接设备编号不能为 null，请检查输入参数
     *   0     ：退出当前连接并且正常启动连接线程
     * 如果有外部事项影响并不能正常启动连接事务，系统会提前给与回调文字反馈；
     * 连接失败、连接成功、异常反馈等连接事务会在连接回调对象（RsConnectListener connectListener）中反馈。
     */
    public int connect(int type, String addressId) {
        // workType is switched even when a validation check below returns early.
        workType = WorkType.CONNECT_SEARCH;

        // connectListener is checked before the permission test because checkPermissionValid
        // reports through it. For example, with permissions granted, type 3 returns -2 before
        // receivedListener is checked for -4.
        if (this.connectListener == null) return -3;
        if (!checkPermissionValid()) return -1;
        if (type != 2 && type != 1) return -2;
        if (receivedListener == null) return -4;
        if (type == 1 && addressId == null) return -5;

        // State is recorded only after every check passes, so a rejected call leaves connectType
        // and machineId unchanged.
        this.connectType = type;
        this.machineId = addressId;

        // 0 is returned in both cases; when a live thread was set idle, the actual connect is left
        // to the message 24 branch, with workType CONNECT_SEARCH.
        if (!closePreviousConnect()) connectAfterSearchWork();
        return 0;
    }

    /**
     * 开始执行蓝牙设备连接事务：已搜索到的设备直接连接，否则先搜索再连接至指定名称的设备，此动作会自动重置上次连接
     *
     * @param name 当前要连接的设备名称
     */
    public void connectBlue(String name) {
        workType = WorkType.CONNECT_DIRECT;
        if (!checkPermissionValid()) return;

        // A name not yet in the cache falls back to connect(1, name), which searches by name and
        // overrides workType with CONNECT_SEARCH.
        if (!this.bluetoothDevices.containsKey(name)) {
            this.connectType = 1;
            this.connect(1, name);
            return;
        }

        this.machineId = name;
        this.connectType = 1;
        // Stores the cached device so that connectDirectWork, run now or from message 24, connects
        // to it directly.
        this.bleDirectDevice = this.bluetoothDevices.get(name);

        if (closePreviousConnect()) return;
        connectDirectWork();
        return;
    }

    /**
     * 开始执行 wifi 连接事务，记录设备名称并传递给当前通讯线程
     *
     * @param name 设备名称
     */
    public void connectWifi(String name) {
        // Only records the id and type; no helper is stopped or started here. The id reaches an
        // existing communication thread at once, and a later WifiThread gets it through message
        // 17.
        workType = WorkType.CONNECT_DIRECT;
        this.machineId = name;
        this.connectType = 2;

        if (this.communicationThread != null) {
            this.communicationThread.setMachineId(this.machineId);
        }
    }

    /**
     * 中断现在的连接事务
     */
    public void close() {
        // Same steps as closePreviousConnect, without reporting whether a live thread was set
        // idle.
        blueConnectUtil.stop();
        wifiConnectUtil.onStop();
        if (this.communicationThread != null && this.communicationThread.isAlive()) {
            this.communicationThread.onIdle();
        }
    }

    /**
     * 传递本地 BJD 记录
     *
     * @param info BJD 对象，几乎所有的上传信息在该参数中被上传
     */
    public void setBJD(BjdInfo info) {
        // The BJD record is passed to bjd as info's toString text, so the content depends on how
        // BjdInfo formats itself. bjd is the same object given to each communication thread.
        bjd.recordResult(info.toString());
    }

    /**
     * 设置、获取单例连接类
     *
     * @param context       当前环境上下文
     * @param assistantName 协助检测单位名称
     *
     * @return 本类的实体对象
     */
    public static RsUploadClient getInstance(Context context, String assistantName) {
        // The assistant name is written on every call, even after the singleton exists, while
        // context is used only by the first call that creates the instance.
        TransportThread.ASSISTANT_NAME = assistantName;
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (obj) {
                if (instance == null) instance = new RsUploadClient(context);
            }
        }
        return instance;
    }

    /**
     * 设置连接监听回调
     *
     * @param connectListener 连接监听回调对象，不能为空
     */
    public void setConnectListener(RsConnectListener connectListener) {
        // The field is assigned before the null check, so a null argument clears any earlier
        // listener and then throws.
        this.connectListener = connectListener;
        if (connectListener == null)
            throw new IllegalArgumentException("参数连接回调对象 RsConnectListener connectListener 为空");
    }

    /**
     * 设置接收回调
     *
     * @param receivedListener 连接监听回调对象，不能为空
     */
    public void setReceiveListener(RsReceivedListener receivedListener) {
        // As with setConnectListener, a null argument replaces the stored listener before the
        // exception is thrown.
        this.receivedListener = receivedListener;
        if (receivedListener == null)
            throw new IllegalArgumentException("参数连接回调对象 RsShReceivedListener rsReceivedListener 为空");
    }

    /**
     * 设置 GPS 回调，设置后会立即反馈当前的 GPS 状态
     *
     * @param gpsListener 如果有外部关注 GPS 变化的需求，外部变量可以通过本方法进行关注
     */
    public void setGpsListener(GpsListener gpsListener) {
        gpsOutListener = gpsListener;
        // Passing null detaches the outside listener; from then on the GPS callbacks update only
        // gpsInfo.
        if (gpsListener == null) return;
        // The current GPS state is replayed to a newly set listener at once. Status 0 and any other
        // unlisted value are reported as onNotSupportLocation.
        switch (gpsInfo.status) {
            case GpsInfo.STATUS_DISABLED:
                gpsListener.onGpsServiceDisable();
                break;
            case GpsInfo.STATUS_NO_PERMISSION:
                gpsListener.onNoGpsPermission();
                break;
            case GpsInfo.STATUS_VALID:
                gpsListener.onGps(gpsInfo.longitude, gpsInfo.latitude);
                break;
            case 2:
                gpsListener.onGpsServiceAvailable();
                break;
            default:
                gpsListener.onNotSupportLocation();
                break;
        }
    }

    /**
     * 将 Rsm 的报检单 JSON 内容转换为铁路 BJD 格式的 JSON 内容
     *
     * @param oldText 原有 Rsm 报检单 JSON 内容
     *
     * @return 转换以后的 JSON 内容
     */
    private String switchRsmToRailwayBjd(String oldText) {
        // Expects an Rsm JSON object. testType and verifyStatus are read as Integer and unboxed,
        // so both keys must be present, and pileInfo must hold at least inspectionNum entries.
        JSONObject originObject = JSON.parseObject(oldText);
        //获取 Rsm 上传头部信息
        String innerId = originObject.getString("id");
        String inspection = originObject.getString("inspection");
        String pierNum = originObject.getString("name");
        // This local reads mileagePile and shadows the machineId field; it is written to both
        // pierNum and centerMile below.
        String machineId = originObject.getString("mileagePile");
        String flowNo = originObject.getString("flowNo");
        int testType = originObject.getInteger("testType");
        int verifyStatus = originObject.getInteger("verifyStatus");
        int pileNum = originObject.getIntValue("inspectionNum");
        String testTime = originObject.getString("testTime");
        //Rsm 上传桩头信息
        String[] pileId = new String[pileNum];
        float[] testDiameter = new float[pileNum];
        float[] planHeight = new float[pileNum];
        float[] testHeight = new float[pileNum];
        float[] testWeight = new float[pileNum];
        float[] pileHeight = new float[pileNum];
        String[] collar = new String[pileNum];
        String[] grade = new String[pileNum];
        String[] castingTime = new String[pileNum];
        String[] excavationMethods = new String[pileNum];
        float[] startHeight = new float[pileNum];
        float[] endHeight = new float[pileNum];
        float[] testDepth = new float[pileNum];
        int[] verification = new int[pileNum];
        JSONArray pileInfo = originObject.getJSONArray("pileInfo");
        // Copies each of the first pileNum entries into parallel arrays indexed by pile, so entry
        // i of every array belongs to the same pile.
        for (int i = 0; i < pileNum; i++) {
            JSONObject onePile = (JSONObject) pileInfo.get(i);
            pileId[i] = onePile.getString("pileNo");
            testDiameter[i] = onePile.getFloatValue("diameterPile");
            planHeight[i] = onePile.getFloatValue("designPile");
            testHeight[i] = onePile.getFloatValue("designBottom");
            testWeight[i] = onePile.getFloatValue("testLength");
            pileHeight[i] = onePile.getFloatValue("actualPile");
            collar[i] = onePile.getString("flankDesc");
            grade[i] = onePile.getString("betonStrength");
            castingTime[i] = onePile.getString("castingDate");
            excavationMethods[i] = onePile.getString("remarks");
            startHeight[i] = onePile.getFloatValue("flankElevation");
            endHeight[i] = onePile.getFloatValue("actualElevation");
            testDepth[i] = onePile.getFloatValue("needDepth");
            verification[i] = onePile.getIntValue("pileType");
        }
        //开始组装转换后的 JSON 内容
        String idString = "" + System.currentTimeMillis();
        JSONObject result = new JSONObject();
        result.put("id", idString);
        result.put("number", flowNo);
        result.put("applyTime", DateUtil.currentDateTime());
        result.put("structName", pierNum);
        result.put("pierNum", machineId);
        result.put("centerMile", machineId);
        result.put("applyMethod", getRsmTestType(testType));
        result.put("pileNum", "" + pileNum);
        result.put("applicantName", "rs");
        result.put("applicantTel", "11111111111");
        result.put("stressType", "1");
        // Only the first pile supplies pileDiameter and concreteStrength; with pileNum 0 they
        // become "0.0"... rather "0" and an empty string.
        result.put("pileDiameter", "" + (pileNum > 0 ? testDiameter[0] : 0));
        result.put("holeMethod", "1");
        result.put("concreteStrength", pileNum > 0 ? grade[0] : "");
        result.put("receiver", "rs");
        result.put("constructionOrg", "WHRS1");
        result.put("supervisionOrg", "WHRS2");
        result.put("designOrg", "WHRS3");
        result.put("inspectionOrg", "WHRS4");
        result.put("sectId", "" + idString);
        result.put("sectName", "sec_name_test");
        result.put("siteId", "" + idString);
        result.put("siteName", "site_name_test");
        JSONArray pileList = new JSONArray();
        for (int i = 0; i < pileNum; i++) {
            JSONObject onePile = new JSONObject();
            onePile.put("pileId", "" + System.currentTimeMillis());
            onePile.put("pileNo", pileId[i]);
            onePile.put("date", castingTime[i]);
            // The BJD pile length comes from testLength, the bottom height from designBottom and
            // the top height from designPile, each written as text; for example, 12.5f becomes
            // "12.5".
            onePile.put("desPileLength", "" + testWeight[i]);
            onePile.put("desVolume", "12");
            onePile.put("pileBottomH", "" + testHeight[i]);
            onePile.put("pileTopH", "" + planHeight[i]);
            onePile.put("actualvolume", "13");
            pileList.add(onePile);
        }
        result.put("pileList", pileList);
        return result.toString();
    }

    /**
     * 将 SH 数据转换为铁路 BJD 格式的 JSON 内容
     *
     * @param oldText 原有 sh JSON 数据
     *
     * @return 转换以后的 JSON 内容
     */
    private String switchShToRailwayBjd(String oldText) {
        // Expects an object with serialNo, projectName, gcNum and a pileList array; a missing
        // pileList makes the size calls below fail.
        JSONObject originObject = JSON.parseObject(oldText);
        String shNumber = originObject.getString("serialNo");
        String shProjectName = originObject.getString("projectName");
        String shPierNum = originObject.getString("gcNum");
        JSONArray shPileList = originObject.getJSONArray("pileList");
        String shTestType = "1";
        // The test type comes from the first pile's xmName through getShTestType; an empty list
        // keeps the default "1".
        if (shPileList.size() > 0) {
            JSONObject shPileOne = (JSONObject)shPileList.get(0);
            String shType = shPileOne.getString("xmName");
            shTestType = getShTestType(shType);
        }

        //下面开始组装转换后的 JSON 内容
        String idString = "" + System.currentTimeMillis();
        JSONObject result = new JSONObject();
        result.put("id", idString);
        result.put("number", shNumber);
        result.put("applyTime", DateUtil.currentDateTime());
        result.put("structName", shProjectName);
        result.put("pierNum", shPierNum);
        result.put("centerMile", shPierNum);
        result.put("applyMethod", shTestType);
        result.put("pileNum", "" + shPileList.size());
        result.put("applicantName", "");
        result.put("applicantTel", "");
        result.put("stressType", "1");
        result.put("pileDiameter", "");
        result.put("holeMethod", "1");
        result.put("concreteStrength", "");
        result.put("receiver", "rs");
        result.put("constructionOrg", "");
        result.put("supervisionOrg", "");
        result.put("designOrg", "");
        result.put("inspectionOrg", "");
        result.put("sectId", "" + idString);
        result.put("sectName", "  ");
        result.put("siteId", "" + idString);
        result.put("siteName", "  ");
        JSONArray pileList = new JSONArray();
        // Only pileId and pileNo are copied from each SH pile; the other pile fields are written
        // as empty strings or "0".
        for (int i = 0; i < shPileList.size(); i++) {
            JSONObject onePile = new JSONObject();
            JSONObject shPileOne = (JSONObject)shPileList.get(i);
            onePile.put("pileId", shPileOne.getString("pileId"));
            onePile.put("pileNo", shPileOne.getString("pileNo"));
            onePile.put("date", "");
            onePile.put("desPileLength", "");
            onePile.put("desVolume", "0");
            onePile.put("pileBottomH", "");
            onePile.put("pileTopH", "");
            onePile.put("actualvolume", "0");
            pileList.add(onePile);
        }
        result.put("pileList", pileList);
        return result.toString();
    }

    /**
     * 开始接收文件时的提示
     *
     * @param text 上传信息说明
     */
    @Override
    public void onStart(String text) {
        // Forwarded only when a receive listener is set; message 18 calls this with the thread's
        // text.
        if (this.receivedListener != null) this.receivedListener.onStart(text);
    }

    /**
     * 文件接收进度提示
     *
     * @param dataBlock     已接收的数据量
     * @param fileTotalSize 文件总大小
     */
    @Override
    public void onReceiving(int dataBlock, int fileTotalSize) {
        if (this.receivedListener != null)
            this.receivedListener.onReceiving(dataBlock, fileTotalSize);
    }

    /**
     * 接收到文件以后会返回提示，并解析低应变或超声波文件
     */
    @Override
    public void onFinished(String filename, byte[] data, byte type) {
        // connectListener must be set, since the log line is sent before any null check.
        this.connectListener.onLogMessage("接收到新文件！ 文件名： " + filename + "，文件大小：" + data.length + "字节，文件类型：" + getFileTypeName(type));
        if (this.receivedListener != null)
            this.receivedListener.onFinished(filename, data, type);

        // 65 and 68 are 0x41 and 0x44, the low-strain file and single-hammer codes in
        // getFileTypeName, and both are parsed as PileRecord.
        if (type == 65 || type == 68) {
            machineTypePackage = MACHINE_LOWSTRAIN;
            PileRecord sssEntity = null;
            try {
                sssEntity = new PileRecord(data, filename);
            } catch (Exception ex) {
                ex.printStackTrace();
                // On a parse failure onError(1, ...) is reported, and the null check below then
                // returns before any onRsmReceived call.
                this.receivedListener.onError(1, "解析低应变文件时出错");
            }
            if (sssEntity == null) return;
            // The full document is sent first and the header last, so CONTENT_LOWSTRAIN_END marks
            // the end of one low-strain file.
            this.receivedListener.onRsmReceived(machineTypePackage,CONTENT_LOWSTRAIN,JsonExport.sssDocToJson(sssEntity));
            this.receivedListener.onRsmReceived(machineTypePackage,CONTENT_LOWSTRAIN_END,JsonExport.sssHeaderJson(sssEntity));
        } else if (type == 97) {
            machineTypePackage = MACHINE_SONICWAVE;
            SoundFile sbeEntity = null;
            try {
                sbeEntity = new SoundFile(data);
            } catch (Exception ex) {
                ex.printStackTrace();
                this.receivedListener.onError(1, "解析超声波文件时出错");
            }
            if (sbeEntity == null) return;
            this.receivedListener.onRsmReceived(machineTypePackage,CONTENT_SONICWAVE,JsonExport.sbeDocToJson(sbeEntity));
            // One face-data message is sent per section, in index order. For example, sectionCount
            // 3 gives five calls: 20, then 23 three times, then 29; a count of 0 sends only 20 and
            // 29.
            for (int i = 0; i < sbeEntity.sectionCount; i++) {
                this.receivedListener.onRsmReceived(machineTypePackage,CONTENT_SONICWAVE_FACEDATA,JsonExport.sectionToJson(sbeEntity,i));
            }
            this.receivedListener.onRsmReceived(machineTypePackage,CONTENT_SONICWAVE_END,JsonExport.sbeHeaderJson(sbeEntity));
        }
    }

    /**
     * 工作类型
     */
    public enum WorkType {
        /**
         * SEARCH repeats the device search, CONNECT_SEARCH connects by connectType and machineId,
         * and CONNECT_DIRECT connects to a cached device; message 24 chooses what to restart from
         * these.
         */
        SEARCH,
        CONNECT_SEARCH,
        CONNECT_DIRECT;

        WorkType() {

        }
    }
}
