/*
 * Lets the user pick a FlashAir device found on the local network and hands the choice back to
 * FlashAirActivity. On creation it registers its own DNS-SD service and sets up the list; pressing
 * search starts a background loop that restarts network discovery every 4 seconds. Each found
 * service is resolved, checked against an id and MAC fetched from the device, and added once per
 * MachineId to a shared list. mHandler applies list and progress changes to the views. The exit
 * methods stop the loop, and only setApEquipmentSure publishes the pick to FlashAirUtil.equipment.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.APEquipmentAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.ApEquipment;
import cn.com.quavilia.rsmultipleserverupload.utils.CryptUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.FlashAirUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchApDeviceActivity extends BaseActivity {
    private Button buttonStartSearchApDevice;
    private ListView lvEquipmentList;
    private TextView tvSelectedMachinedId;
    // 单线程的异步线程池
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Message codes for mHandler; NSD callbacks send these instead of touching the views
     * themselves.
     */
    private final int MESSAGE_GET_EQUIPMENTS = 1, MESSAGE_ADD_EQUIPMENTS = 2;
    // 本地设备搜索的实现
    private NsdManager mNsdManager = null;
    /**
     * Port, name and type of the service registered by registerService; SERVICETYPE is also the
     * type that searchApDevice discovers.
     */
    private final int PORT = 5003;
    private final String SERVICENAME = "FlashAirWithPIT";
    private final String SERVICETYPE = "_http._tcp.";

    private NsdManager.RegistrationListener mRegistrationListener = null;
    private ApEquipment equipment = null;
    /**
     * Resolve callbacks add to this list, while the adapter and the click handlers read it by
     * index; copy-on-write lets those reads run without a lock.
     */
    private List<ApEquipment> apEquipmentList = new CopyOnWriteArrayList<>();
    /**
     * Set true just before registration is requested and back to false by onRegistrationFailed;
     * onDestroy unregisters only while it is true.
     */
    private volatile boolean mServiceRegistered = false;
    /**
     * Listener of the current discovery round, or null when none is running; only read and
     * replaced inside the synchronized searchApDevice and stopSearchDiscovery.
     */
    private NsdManager.DiscoveryListener mActiveDiscovery = null;
    private APEquipmentAdapter mAdapter = null;
    private FlashAirUtil mFlashAirUtil = FlashAirUtil.getInstance();
    /**
     * Returned to FlashAirActivity as the "isChanged" extra by backTo.
     */
    private boolean isChanged = false;

    private final int MESSAGE_PROGRESS_VISIBLE = 3, MESSAGE_PROGRESS_GONE = 4;

    /**
     * Created with the activity, so it is bound to the main looper and runs view changes there,
     * whatever thread sent the message.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_GET_EQUIPMENTS:
                    break;
                case MESSAGE_ADD_EQUIPMENTS:
                    // The adapter is given the whole shared list, not just the new entry.
                    mAdapter.updateListView(apEquipmentList);
                    break;
                case MESSAGE_PROGRESS_VISIBLE:
                    ProgressBar progressBar = findViewById(R.id.progressBar7);
                    progressBar.setVisibility(View.VISIBLE);
                    buttonStartSearchApDevice.setVisibility(View.INVISIBLE);
                    break;
                case MESSAGE_PROGRESS_GONE:
                    ProgressBar progressBar2 = findViewById(R.id.progressBar7);
                    progressBar2.setVisibility(View.GONE);
                    buttonStartSearchApDevice.setVisibility(View.VISIBLE);
                    break;
            }
            return false;
        }
    });

    /**
     * Keeps the findDevice loop running; every exit path and onDestroy set it false, and nothing
     * sets it back, so search ends for good once it is cleared.
     */
    private volatile boolean searchThreadGoOn = true;

    private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.i("PIT设备搜索：", "启动搜索失败");
            mHandler.sendEmptyMessage(MESSAGE_PROGRESS_GONE);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.i("PIT设备搜索：", "停止搜索失败");
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.i("PIT设备搜索：", "开始搜索");
            mHandler.sendEmptyMessage(MESSAGE_PROGRESS_VISIBLE);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.i("PIT设备搜索：", "停止搜索");
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            Log.i("PIT设备搜索：", "找到了设备");
            mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    ApEquipment equipment_tmp = new ApEquipment();
                    equipment_tmp.setIP(serviceInfo.getHost().getHostAddress());
                    String[] subStrings = serviceInfo.getServiceName().split("_");
                    Log.i("PIT设备搜索：", "ServiceName = " + serviceInfo.getServiceName());
                    if (subStrings.length <= 1) {
                        Log.i("PIT设备搜索：", "未能解析出设备");
                        return;
                    }
                    String serverMac = subStrings[1];
                    Log.i("PIT设备搜索：", "设备名：" + serviceInfo.getServiceName() + ",IP地址:" + equipment_tmp.getIP());
                    String waitDecode = mFlashAirUtil.getMachinedIdByIP(equipment_tmp.getIP());
                    if (waitDecode == null) {
                        return;
                    }
                    String decodeMachineIdString = CryptUtil.Jiemi(waitDecode);
                    Log.i("PIT设备搜索", "解密的json" + decodeMachineIdString);
                    String MachineId, MAC;
                    try {
                        JSONObject jsnObj = new JSONObject(decodeMachineIdString);
                        MachineId = jsnObj.getString("MachineId");
                        MAC = jsnObj.getString("MAC");
                    } catch (JSONException e) {
                        return;
                    }
                    equipment_tmp.setMachineId(MachineId);
                    equipment_tmp.setMac(MAC);
                    if (!serverMac.toUpperCase().equals(MAC)) {
                        return;
                    }
                    for (int i = 0; i < apEquipmentList.size(); i++) {
                        if (equipment_tmp.getMachineId().equals(apEquipmentList.get(i).getMachineId())) {
                            return;
                        }
                    }
                    apEquipmentList.add(equipment_tmp);
                    mHandler.sendEmptyMessage(MESSAGE_ADD_EQUIPMENTS);
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            Log.i("PIT设备搜索：", "服务丢失");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findViews must run before initViews, because initViews attaches the adapter that
        // findViews creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_ap_device);
        findViews();
        initViews();
    }

    @Override
    public void findViews() {
        tvSelectedMachinedId = findViewById(R.id.tvSelectedMachinedId);
        buttonStartSearchApDevice = findViewById(R.id.buttonStartSearchApDevice);
        mAdapter = new APEquipmentAdapter(this);
        lvEquipmentList = findViewById(R.id.lvEquipmentList);
        mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        mRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Clearing the flag stops onDestroy from unregistering a listener that never
                // registered; confirming the dialog simply asks for registration again.
                mServiceRegistered = false;
                DialogUtil.confirm(SearchApDeviceActivity.this, "Bonjour服务未开启，是否开启", "开启", "取消",
                        new DialogUtil.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                registerService();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.i(TAG, "解注服务失败");
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                Log.i(TAG, "服务注册完成");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.i(TAG, "解注服务完成");
            }
        };
        // Tapping a row only records the pick in equipment and the text view; nothing is published
        // until setApEquipmentSure.
        lvEquipmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // While FlashAirActivity reports a transfer in progress, the user must confirm
                // before the selection changes.
                if (FlashAirActivity.IsOnTransfer) {
                    DialogUtil.confirm(SearchApDeviceActivity.this, "是否断开当前连接中的设备", "断开", "取消",
                            new DialogUtil.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    // The list may have been cleared by a new findDevice after the
                                    // row was drawn, so a stale position is ignored rather than
                                    // read out of range.
                                    if (position >= apEquipmentList.size()) {
                                        return;
                                    }
                                    equipment = apEquipmentList.get(position);
                                    tvSelectedMachinedId.setText(apEquipmentList.get(position).getMachineId());
                                    isChanged = true;
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                } else {
                    if (apEquipmentList.size() <= position) {
                        return;
                    }
                    equipment = apEquipmentList.get(position);
                    tvSelectedMachinedId.setText(apEquipmentList.get(position).getMachineId());
                    isChanged = true;
                }
            }
        });
        // 注册服务
        registerService();
    }

    @Override
    public void initViews() {
        lvEquipmentList.setAdapter(mAdapter);
        // Shows the device picked on an earlier visit, held in the static FlashAirUtil.equipment.
        if (FlashAirUtil.equipment != null) {
            tvSelectedMachinedId.setText(FlashAirUtil.equipment.getMachineId());
        }
    }

    // 注册一个服务
    private void registerService() {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setPort(PORT);
        serviceInfo.setServiceName(SERVICENAME);
        serviceInfo.setServiceType(SERVICETYPE);
        // The flag is set before the outcome is known; the asynchronous failure callback turns it
        // back to false.
        mServiceRegistered = true;
        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    }

    private void findDevice() {
        // Clearing happens once per search, not per round, so devices from earlier rounds stay
        // listed and deduplicated.
        apEquipmentList.clear();
        // Each call starts its own loop thread; since searchApDevice is synchronized, two loops
        // can never swap the discovery listener at the same time.
        new Thread(() -> {
            while (searchThreadGoOn) {
                searchApDevice();
                try {
                    // Each discovery round runs about 4 seconds before the next searchApDevice
                    // stops it and starts a fresh one.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop still exits only when searchThreadGoOn
                    // is false.
                    e.printStackTrace();
                }
            }

        }).start();
    }

    // 开始搜索设备
    private synchronized void searchApDevice() {
        // The previous round is stopped first, so at most one discovery is active.
        stopSearchDiscovery();
        // Checked after stopping and under the same lock as onDestroy's stop, so a round that was
        // waiting while the activity was torn down does not start a new discovery.
        if (!searchThreadGoOn) {
            return;
        }
        // A fresh listener is built each round because NsdManager rejects a listener that is still
        // in use.
        mActiveDiscovery = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.i("PIT设备搜索：", "启动搜索失败");
                // A failed start hides the progress bar and brings the search button back.
                mHandler.sendEmptyMessage(MESSAGE_PROGRESS_GONE);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.i("PIT设备搜索：", "停止搜索失败");
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.i("PIT设备搜索：", "开始搜索");
                // Hides the search button while discovery runs, so it cannot be pressed again
                // during the search.
                mHandler.sendEmptyMessage(MESSAGE_PROGRESS_VISIBLE);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i("PIT设备搜索：", "停止搜索");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.i("PIT设备搜索：", "找到了设备");
                // Only a resolved service carries the host address needed to contact the device.
                mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        ApEquipment equipment_tmp = new ApEquipment();
                        equipment_tmp.setIP(serviceInfo.getHost().getHostAddress());
                        // The text after the first underscore is taken as the device MAC, e.g.
                        // "Card_AABBCCDDEEFF" gives "AABBCCDDEEFF"; a name without an underscore
                        // splits into one piece and is skipped.
                        String[] subStrings = serviceInfo.getServiceName().split("_");
                        Log.i("PIT设备搜索：", "ServiceName = " + serviceInfo.getServiceName());
                        if (subStrings.length <= 1) {
                            Log.i("PIT设备搜索：", "未能解析出设备");
                            return;
                        }
                        String serverMac = subStrings[1];
                        Log.i("PIT设备搜索：", "设备名：" + serviceInfo.getServiceName() + ",IP地址:" + equipment_tmp.getIP());
                        // Asks the device at this IP for its encoded id string; null drops the
                        // service.
                        String waitDecode = mFlashAirUtil.getMachinedIdByIP(equipment_tmp.getIP());
                        if (waitDecode == null) {
                            return;
                        }
                        // The result of CryptUtil.Jiemi must be JSON with string keys MachineId
                        // and MAC; bad JSON or a missing key throws JSONException and the service
                        // is dropped.
                        String decodeMachineIdString = CryptUtil.Jiemi(waitDecode);
                        Log.i("PIT设备搜索", "解密的json" + decodeMachineIdString);
                        String MachineId, MAC;
                        try {
                            JSONObject jsnObj = new JSONObject(decodeMachineIdString);
                            MachineId = jsnObj.getString("MachineId");
                            MAC = jsnObj.getString("MAC");
                        } catch (JSONException e) {
                            return;
                        }
                        equipment_tmp.setMachineId(MachineId);
                        equipment_tmp.setMac(MAC);
                        // Only the name part is upper-cased, so the MAC from the device must
                        // already be upper-case: "aabbccddeeff" in the name matches
                        // "AABBCCDDEEFF", but not the other way round.
                        if (!serverMac.toUpperCase().equals(MAC)) {
                            return;
                        }
                        // Rediscovered devices come back every round, so a MachineId already
                        // listed is not added again.
                        for (int i = 0; i < apEquipmentList.size(); i++) {
                            if (equipment_tmp.getMachineId().equals(apEquipmentList.get(i).getMachineId())) {
                                return;
                            }
                        }
                        apEquipmentList.add(equipment_tmp);
                        // The list change reaches the views only through mHandler on the main
                        // thread.
                        mHandler.sendEmptyMessage(MESSAGE_ADD_EQUIPMENTS);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Log.i("PIT设备搜索：", "服务丢失");
            }
        };
        // Starts this round with the new listener; onDiscoveryStarted then switches the progress
        // bar on.
        mNsdManager.discoverServices(SERVICETYPE, NsdManager.PROTOCOL_DNS_SD, mActiveDiscovery);
    }

    // Stops the discovery started by the last searchApDevice call, if any.
    private synchronized void stopSearchDiscovery() {
        if (mActiveDiscovery == null) {
            return;
        }
        try {
            mNsdManager.stopServiceDiscovery(mActiveDiscovery);
        } catch (IllegalArgumentException e) {
            // The discovery already ended, for example it failed to start.
        }
        // Cleared so a second stop, e.g. from onDestroy after the loop ended, does nothing.
        mActiveDiscovery = null;
    }

    /**
     * Click handler taking a View; it stops the search loop whether or not a device is chosen.
     */
    public void setApEquipmentSure(View view) {
        searchThreadGoOn = false;
        if (this.equipment != null) {
            this.isChanged = true;
            // Only this path writes the choice to the static FlashAirUtil.equipment, where
            // FlashAirActivity and initViews read it.
            FlashAirUtil.equipment = this.equipment;
            backTo();
        } else {
            DialogUtil.confirm(this, "当前未选择任何设备，是否离开", "离开", "取消", new DialogUtil.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Leaving without a pick reports no change even if rows were tapped earlier.
                    isChanged = false;
                    backTo();
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    public void setApEquipmentBack(View view) {
        // Leaves without publishing; any tapped row is discarded and FlashAirUtil.equipment keeps
        // its old value.
        isChanged = false;
        searchThreadGoOn = false;
        backTo();
    }

    // 处理返回键操作
    @Override
    public void doKeyBack() {
        // The hardware back key behaves like setApEquipmentBack.
        isChanged = false;
        searchThreadGoOn = false;
        backTo();
    }

    // 返回FlashAir页面，并且传递是否修改参数
    private void backTo() {
        Intent intent = new Intent(this, FlashAirActivity.class);
        intent.putExtra("isChanged", isChanged);
        // FlashAirActivity.REQUEST_CODE_SEARCH_EQUIPMENT is passed as the result code, with the
        // change flag in the intent.
        setResult(FlashAirActivity.REQUEST_CODE_SEARCH_EQUIPMENT, intent);
        this.finish();
        this.overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    @Override
    protected void onDestroy() {
        // The loop flag is cleared before stopping discovery, so the next round sees it and does
        // not start again.
        searchThreadGoOn = false;
        stopSearchDiscovery();
        // Unregisters only when registration was not reported as failed.
        if (mServiceRegistered) {
            mNsdManager.unregisterService(mRegistrationListener);
        }
        super.onDestroy();
    }

    public void findApDevice(View view) {
        // The progress bar appears at once, before the discovery callback hides the search button.
        ProgressBar progressBar = findViewById(R.id.progressBar7);
        progressBar.setVisibility(View.VISIBLE);
        findDevice();
    }
}
