/*
 * Lets the user pick one main server and any number of additional servers, keeps the selection in
 * the shared static fields of WebServiceUtil, and saves it through ServerImpl after each change.
 * On start it loads the saved list into those fields and binds the additional list to an adapter
 * that reads the same list object. Downloading the cloud server list and testing connections run
 * on one background thread. Results come back to the UI thread as numbered messages to mHandler.
 * Every exit path saves first, then works out an app type from the chosen server types, then opens
 * HomeActivity.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.AddedServerAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerImpl;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.ServerSelectDialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;
import cn.com.quavilia.rsmultipleserverupload.views.CirclePercentView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerConfigActivity extends BaseActivity {

    /**
     * Request code that setSerialNo passes to startActivityForResult when it opens
     * SerialRelationActivity.
     */
    private final int SERIAL_RELATION_RESULT = 100;

    private String mUserName = null;
    private String mPassword = null;

    private RsPreference preference;

    private final String ACCOUNT_NEED_CHECK = "郑万高铁河南段";

    /**
     * Collects every line passed to showToast, so the debug TextView shows the whole history of
     * connection results and not just the latest one.
     */
    StringBuilder sb = new StringBuilder();
    private TextView textViewDebug;

    private LinearLayout mLinearLayoutNullServerListTip = null;

    /**
     * A single worker thread, so the cloud download and any connection tests run one after
     * another, in the order they were queued.
     */
    private ExecutorService mSingleThread = Executors.newSingleThreadExecutor();

    private TextView mTextViewServerConfigMainServer;
    private ListView mListViewServerConfigAdditionalServer;

    private AddedServerAdapter mAddedServerAdapter = null;
    private ServerImpl mServerImpl = null;
    private AlertDialog mServersDialog = null;
    private CirclePercentView cpvTest = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sever_config);
        findViews();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets tasks already queued finish but rejects new ones, so a running connection
        // test can still post to mHandler after this.
        mSingleThread.shutdown();
        super.onDestroy();
    }

    @Override
    public void findViews() {
        mTextViewServerConfigMainServer = (TextView) findViewById(R.id.tv_server_config_main_server);
        mListViewServerConfigAdditionalServer = (ListView) findViewById(R.id.lv_server_config_additional_server);
        mLinearLayoutNullServerListTip = (LinearLayout) findViewById(R.id.linearLayoutNullServerListTip);
        mServerImpl = ServerImpl.getInstance(this);

        textViewDebug = (TextView) findViewById(R.id.textViewDebug);
        preference = new RsPreference();

    }

    @Override
    public void initViews() {
        // Fills WebServiceUtil.mainServer and additionalServers from storage before they are read
        // below, so this call has to come first.
        mServerImpl.getServerListToWebServiceUtil();
        if (WebServiceUtil.mainServer != null) {
            mTextViewServerConfigMainServer.setText(WebServiceUtil.mainServer.RegionName);//设置主服务器名字
        }

        // The adapter gets the same list object that chooseNotMainServer and deleteServer change,
        // so notifyDataSetChanged is enough to refresh it.
        mAddedServerAdapter = new AddedServerAdapter(WebServiceUtil.additionalServers, ServerConfigActivity.this);
        mListViewServerConfigAdditionalServer.setAdapter(mAddedServerAdapter);

        mSingleThread.execute(new Runnable() {
            @Override
            public void run() {
                // A list that is already downloaded is reused, so only the first opening in a
                // process goes to the network, and no 514 or 515 message is sent on later
                // openings.
                if (WebServiceUtil.serverListDownloaded != null && WebServiceUtil.serverListDownloaded.size() > 0) {
                    return;
                }

                boolean b =  WebServiceUtil.downloadServersFromCloud();//下载
                if (b){
                    // 514 and 515 both dismiss the wait dialog; 515 also shows a failure toast.
                    mHandler.sendEmptyMessage(514);
                }else {
                    mHandler.sendEmptyMessage(515);
                }
            }
        });

        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.CHANGE_NETWORK_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_LOGS,
                        Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.READ_EXTERNAL_STORAGE},
                1001);

    }

    public void chooseMainServer(View v) {
        //点击设置主服务器
        ServerSelectDialogUtil.showServersDialog(0, this, new ServerSelectDialogUtil.ISelectServerListener() {
            @Override
            public void onSelected(Server server) {
                // A null selection leaves the current main server, the screen and the stored list
                // unchanged.
                if (server == null) {
                    return;
                }
                WebServiceUtil.mainServer = server;
                mTextViewServerConfigMainServer.setText(WebServiceUtil.mainServer.RegionName);
                mServerImpl.insertServerList(WebServiceUtil.additionalServers,WebServiceUtil.mainServer);
                DialogUtil.dismissWait();
                saveToDb();
                setServerTip(server);
            }
        });
    }

    //根据服务器类型弹出特别提示
    private void setServerTip(Server server){

        // Only types 2, -4, 15, 13 and 21 show a tip; any other type shows nothing. -4 and 15
        // share the same tip.
        switch (server.ServerType) {
            case 2:
                DialogUtil.tip(ServerConfigActivity.this, null, "针对" + server.RegionName + "平台有以下特别提示：\n" +
                        "可以设置一个上岗证号，到【设置】——【接口设置】——【上岗证号】处配置，如未配置，默认使用仪器上填写的上岗证号");
                break;
            case -4:
            case 15:
                DialogUtil.tip(ServerConfigActivity.this, null, "针对" + server.RegionName + "平台有以下特别提示：\n" +
                        "您需要手动配置和验证机构ID（格式类似于：44u000001），请到【设置】页——【接口设置】——【配置验证三和机构ID】处配置。");
                break;
            case 13://设置桥名直接上传
                DialogUtil.tip(ServerConfigActivity.this, null, "针对" + server.RegionName + "平台有以下特别提示：\n"
                        + "1.必须上传桥名，可通过以下两种途径设置数据桥名（二者任选其一）：\n" +
                        "  途径一：将数据传到本APP，然后到本程序【文件管理】界面，进入对应的数据，长按数据，批量选中，添加【备注】，输入桥名，再行上传（备注按钮在数据列表下方）;\n" +
                        "  途径二：在仪器的流水号输入框中输入桥名（需要仪器支持中文输入才可以这样操作），APP自动将流水号作为桥名上传；\n" +
                        "2.本程序优先读取【备注】内容作为桥名，如果备注为空（用户未设置），就会把流水号作为桥名上传");
                break;
            case 21://多基桩管理平台
                DialogUtil.tip(ServerConfigActivity.this, null, "针对" + server.RegionName + "平台有以下特别提示：\n" +
                        "1.请在当前界面下方的附加服务器列表中添加您单位内部的基桩数据管理平台（如果没有该平台，请联系示例科技帮助您安装一个；如果附加服务器有多个，APP以第一个为准）；\n" +
                        "2.上传数据以桥梁为单位，即检测完一个桥梁后，应当把数据上传到服务器上；\n" +
                        "3.请保持本APP【自动上传】设置为开启状态。");
                break;
        }

    }

    //点击设置附加服务器
    public void chooseNotMainServer(View v) {
        ServerSelectDialogUtil.showServersDialog(1, this, new ServerSelectDialogUtil.ISelectServerListener() {
            @Override
            public void onSelected(final Server server) {

                // Duplicates are detected by RegionName alone, so a server is rejected if its name
                // matches one already in the additional list.
                if (WebServiceUtil.haveSameAddedServer(server.RegionName)) {
                    ToastUtil.showDarkToast(ServerConfigActivity.this, "服务器重复选择");
                } else {
                    // The server is added to the shared list first, so the adapter refresh and
                    // saveToDb that follow both include it.
                    WebServiceUtil.additionalServers.add(server);
                    mAddedServerAdapter.notifyDataSetChanged();
                    DialogUtil.dismissWait();
                    saveToDb();
                    setServerTip(server);
                }
            }
        });
    }

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each case runs on the UI thread. 512 carries a text in msg.obj, which is shown as a
            // toast and also appended to the debug view.
            switch (msg.what) {
                case 513:
                    DialogUtil.wait(ServerConfigActivity.this, "获取服务器列表中...");
                    break;
                case 514:
                    DialogUtil.dismissWait();
                    break;
                case 515:
                    DialogUtil.dismissWait();
                    Toast.makeText(ServerConfigActivity.this, "获取服务器列表失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                    break;
                case 512:
                    Toast.makeText(ServerConfigActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    showToast(msg.obj.toString());
                    break;
                case 520://主服务器和附加服务器不可以相同
                    Toast.makeText(ServerConfigActivity.this, "所选服务器与附加服务器重复", Toast.LENGTH_SHORT).show();
                    break;
                case 519://主服务器和附加服务器不可以相同
                    Toast.makeText(ServerConfigActivity.this, "所选服务器与主服务器重复", Toast.LENGTH_SHORT).show();
                    break;
                case 516:
                    DialogUtil.wait(ServerConfigActivity.this, "登陆中...");
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }
    });

    public void serverConfigBack(View v) {
        saveDBAndToHomeActivity();
    }

    @Override
    public void doKeyBack() {
        saveDBAndToHomeActivity();
    }

    public void serverConfigSure(View v) {
        saveDBAndToHomeActivity();
    }

    private void showToast(String info) {
        sb.append("\n" + info);
        textViewDebug.setText(sb.toString());
    }

    /**
     * Without a main server it only shows a toast; otherwise the adapter position goes to
     * SerialRelationActivity as the "index" extra.
     */
    public void setSerialNo(final int position) {
        if (WebServiceUtil.mainServer == null) {
            Toast.makeText(this, "请先设置主服务器", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, SerialRelationActivity.class);
        intent.putExtra("index",position);
        startActivityForResult(intent, SERIAL_RELATION_RESULT);
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);

    }

    public void deleteServer(int position) {
        // The name is read before the list entry is removed, because after remove(position) that
        // index points to a different server or to none.
        mServerImpl.deleteSingleServer(WebServiceUtil.additionalServers.get(position).RegionName);
        WebServiceUtil.additionalServers.remove(position);
        mAddedServerAdapter.notifyDataSetChanged();
    }

    /**
     * Order matters: the selection is saved and the app type is stored before HomeActivity starts,
     * so the next screen reads the new values.
     */
    private void saveDBAndToHomeActivity() {
        saveToDb();
        hasSpecialServer();
        startActivity(new Intent(this, HomeActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    //判断是不是有特殊的服务器
    private void hasSpecialServer() {

        RsPreference preference = new RsPreference();

        // With no servers at all, the stored app type and RSApplication.APP_VERSION stay
        // unchanged.
        if (WebServiceUtil.haveNoServers()) return;

        int appType = 0;


        List<Server> servers = WebServiceUtil.getServers();

        // Types -3, -4 and 17 end the loop at once; 21 only sets 5 and keeps looking, so a later
        // -3, -4 or 17 overrides it. For example, types [21, -3] give 2, [21] gives 5, and no
        // matching type leaves 0.
        for (Server server : servers) {
            if (server.ServerType == -3) {
                appType = 2;
                break;
            } else if (server.ServerType == -4) {
                appType = 3;
                break;
            } else if (server.ServerType == 17) {
                appType = 4;
                break;
            } else if (server.ServerType == 21) {        //多基桩管理平台
                appType = 5;
            }
        }

        preference.putIntAndCommit("save_version_info", appType);
        RSApplication.APP_VERSION = appType;
        // Asks the existing HomeActivity instance to refresh its task area for the new app type
        // before the new HomeActivity is started.
        HomeActivity.instance.showTaskAreaInfo();
    }

    private void saveToDb() {
        // Writes the main server and the full additional list together, so the store always
        // matches the shared fields after each change.
        mServerImpl.insertServerList(WebServiceUtil.additionalServers,WebServiceUtil.mainServer);
    }

    //测试域名
    public void testServerConnectInfo(View v) {
        // The main server comes first, so results are posted in the order main server, then
        // additional servers.
        List<Server> servers = new ArrayList<>();
        if(WebServiceUtil.mainServer != null){
            servers.add(WebServiceUtil.mainServer);
        }
        if(WebServiceUtil.additionalServers != null){
            servers.addAll(WebServiceUtil.additionalServers);
        }
        if(servers.size() == 0){
            ToastUtil.showDarkToast(this,"未选择任何服务器");
            return;
        }

        mSingleThread.execute(new Runnable() {
            @Override
            public void run() {
                // ServerIP is either a URL (its port, else the scheme's) or a host beside ServerPort.
                for (Server server : servers) {
                    boolean reached;
                    try {
                        URI uri = new URI(server.ServerIP.contains("://") ? server.ServerIP : "tcp://" + server.ServerIP);
                        if (server.ServerType == Server.SERVER_TYPE_RS) { // UDP: no connection to make
                            reached = InetAddress.getByName(uri.getHost()).isReachable(3000);
                        } else {
                            int port = uri.getPort() != -1 ? uri.getPort() : !server.ServerPort.isEmpty()
                                    ? Integer.parseInt(server.ServerPort) : "https".equals(uri.getScheme()) ? 443 : 80;
                            Socket socket = new Socket();
                            // Both the connect and the ping are limited to 3000 ms, so each server
                            // adds at most about 3 seconds to the sequential loop.
                            socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
                            socket.close();
                            reached = true;
                        }
                    } catch (Exception e) {
                        // Any failure counts as unreachable: a bad URI, an unknown host, a
                        // non-numeric ServerPort or a timeout.
                        reached = false;
                    }
                    // Each server's result is sent as its own 512 message, so toasts and debug
                    // lines appear as each test finishes.
                    mHandler.obtainMessage(512, server.RegionName + (reached ? "：连接成功" : "：连接失败")).sendToTarget();
                }
            }

        });

    }
}
