/*
 * Connects to a Bluetooth device and reports progress to a Handler as integer message codes. The
 * device is either one handed in directly or the first one found by discovery whose name matches a
 * target. connectTo and connectByName both get the default adapter and cancel any running scan. If
 * the adapter is off, they ask to enable it and register stateReceiver, which resumes the pending
 * action once the adapter reports STATE_ON. Scan results reach discoveryReceiver, which either
 * forwards each device or calls connect on a name match. connect runs stop first and starts a
 * ConnectThread only when none is alive.
 */
package app.comm.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.comm.ConnectThread;

public class BluetoothManager {

    /**
     * Acts on two broadcast actions: ACTION_FOUND and ACTION_DISCOVERY_FINISHED. The other actions
     * in the filter reach this method but match neither branch. When targetName is null, every
     * found device is posted as what 21 with the BluetoothDevice itself as obj. Otherwise only a
     * device whose name equals the target goes further.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (targetName == null) {
                    //仅扫描
                    Message msg = handler.obtainMessage();
                    msg.what = 21;
                    msg.obj = device;
                    handler.sendMessage(msg);
                } else {
                    String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    // In targeted mode a device that arrives without a name cannot be compared
                    // with targetName, so it is skipped.
                    if (name == null) {
                        return;
                    }
                    if (name.equals(targetName)) {
                        Message msg = handler.obtainMessage();
                        msg.what = 16;
                        msg.obj = "搜索到设备 —— machineId:" + device.getName() + "  mac:" + device.getAddress();
                        handler.sendMessage(msg);
                        if (name.equals(targetName)) {
                            // Set before connect so that the DISCOVERY_FINISHED branch below will
                            // not restart scanning. connect also calls stop, which clears
                            // discovering.
                            connecting = true;
                            // connect returns false while an earlier ConnectThread is still alive.
                            // The matched device is then only reported as status text (what 16)
                            // and no new thread is started.
                            if (!connect(device)) {
                                Message msg1 = handler.obtainMessage();
                                msg1.what = 16;
                                msg1.obj = "启动蓝牙连接线程失败，正在尝试连接中";
                                handler.sendMessage(msg1);
                            }
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i("扫描结束", action);
                // A scan ends on its own after a while. Restarting it here while discovering is
                // still true and nothing is connecting keeps the scan running until stop runs or a
                // match is found.
                if (!connecting && discovering) {
                    Log.i("重新扫描", "startDiscovery");
                    adapter.startDiscovery();
                }
            }
        }
    };
    private final String TAG = "b";
    /**
     * True from startDiscoveryAndListen until stop. It decides whether a finished scan is
     * restarted.
     */
    private boolean discovering;
    private BluetoothDevice device;
    private BluetoothAdapter adapter = null;
    private Handler handler = null;
    /**
     * Null selects scan-only mode, in which every found device is posted and no connection is
     * started.
     */
    private String targetName = null;
    private boolean connecting = false;
    /**
     * Decides what stateReceiver does once the adapter turns on: connect to device (set by
     * connectTo) or start discovery (cleared by connectByName).
     */
    private boolean connectRequested = false;
    private IntentFilter filter = null;
    private Context context;
    private ConnectThread connectThread;
    /**
     * Registered only after adapter.enable() accepts the request. On STATE_ON it unregisters
     * itself, so later state changes no longer trigger it, then resumes the pending connect or
     * scan. STATE_OFF posts what 25; the other states are only logged. A missing EXTRA_STATE
     * defaults to 0, which matches no case.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (s) {
                case BluetoothAdapter.STATE_OFF:
                    Log.i(TAG, "蓝牙状态: 关闭");
                    handler.sendEmptyMessage(25);
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.i(TAG, "蓝牙状态: 开启");
                    try {
                        context.getApplicationContext().unregisterReceiver(this);
                    } catch (Exception e) {
                    }
                    if (connectRequested) {
                        connect(device);
                    } else {
                        startDiscoveryAndListen();
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.i(TAG, "蓝牙状态: 正关闭");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.i(TAG, "蓝牙状态: 正开启");
                    break;
                case BluetoothAdapter.STATE_CONNECTING:
                    Log.i(TAG, "蓝牙状态: 连接中");
                    break;
                case BluetoothAdapter.STATE_CONNECTED:
                    Log.i(TAG, "蓝牙状态: 已连接");
                    break;
                case BluetoothAdapter.STATE_DISCONNECTING:
                    Log.i(TAG, "蓝牙状态: 断开连接中");
                    break;
                case BluetoothAdapter.STATE_DISCONNECTED:
                    Log.i(TAG, "蓝牙状态: 已断开连接");
                    break;
            }
        }
    };
    private static BluetoothManager instance = null;
    private static final Object lock = new Object();

    /**
     * Lazily creates one shared instance under lock. Once it exists, the context and handler
     * passed to later calls are ignored.
     */
    public static BluetoothManager getInstance(Context context, Handler handler) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new BluetoothManager(context, handler);
                }
            }
        }
        return instance;
    }

    public BluetoothManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * A null device is ignored. A missing adapter posts what 3, and a refused enable request posts
     * what 4.
     */
    public void connectTo(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        this.connectRequested = true;
        this.device = device;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            handler.sendEmptyMessage(3);
            return;
        }
        // The running scan is cancelled first, since an active scan slows down a Bluetooth
        // connection.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (adapter.isEnabled()) {
            connect(device);
        } else {
            // enable() only starts turning the adapter on. When it returns true, the connect waits
            // for STATE_ON in stateReceiver.
            if (!adapter.enable()) {
                handler.sendEmptyMessage(4);
            } else {
                context.getApplicationContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
        }
    }

    /**
     * 传入null开始无目标扫描
     *
     * @param targetName 目标设备名
     */
    public void connectByName(String targetName) {
        // Both flags are reset so that a connecting flag left over from an earlier target does not
        // block restarting the scan.
        connectRequested = false;
        this.connecting = false;
        this.targetName = targetName;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            handler.sendEmptyMessage(3);
            return;
        }
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (adapter.isEnabled()) {
            startDiscoveryAndListen();
        } else {
            if (!adapter.enable()) {
                handler.sendEmptyMessage(4);
            } else {
                context.getApplicationContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
        }
    }

    /**
     * Posts what 26, then starts a scan unless one is already running. If startDiscovery fails, it
     * posts what 8 and returns before the receiver is registered.
     */
    private void startDiscoveryAndListen() {
        discovering = true;
        handler.sendEmptyMessage(26);
        if (adapter != null && !adapter.isDiscovering()) {
            if (!adapter.startDiscovery()) {
                handler.sendEmptyMessage(8);
                return;
            }
        }
        // Register the BroadcastReceiver
        filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        //搜索
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        //搜索完成
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        //配对状态改变
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        //扫描模式改变
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        //适配器状态改变
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context, the same context stop uses to unregister it.
        context.getApplicationContext().registerReceiver(discoveryReceiver, filter);

    }

    /**
     * discovering is cleared first, so a DISCOVERY_FINISHED broadcast caused by the cancel does
     * not restart the scan. unregisterReceiver throws when the receiver is not registered, and
     * that exception is swallowed here.
     */
    public void stop() {
        discovering = false;
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (discoveryReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ends any scan through stop, then returns true after starting a ConnectThread that reports
     * through handler. It returns false, without starting anything, while the previous thread is
     * alive.
     */
    private boolean connect(BluetoothDevice device) {
        stop();
        if (connectThread != null && connectThread.isAlive()) {
            return false;
        }
        connectThread = new ConnectThread(handler, device);
        connectThread.start();
        return true;
    }

    /**
     * Starts a scan with no target: every found device is posted and none is connected.
     */
    public void connectAny() {
        connectByName(null);
    }
}
