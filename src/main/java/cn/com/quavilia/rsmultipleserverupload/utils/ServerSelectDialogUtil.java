/*
 * Drives a multi-step server pick for the main (type 0) or an additional (type 1) upload server.
 * The caller's context, listener and type are kept in static fields; the server list is downloaded
 * if needed and shown as province and region spinners, and the chosen server then passes a
 * duplicate check, a unit code and credential prompt for ServerType 9, and an account login.
 * Downloads and logins run one at a time on a single background thread, and their outcomes come
 * back as numbered messages to the handler, which closes the wait dialog and notifies the
 * listener.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.SearchServerActivity;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ShServer;
import cn.com.quavilia.rsmultipleserverupload.impl.ShServerImpl;
import cn.com.quavilia.rsmultipleserverupload.upload.fo_shan_shi_zhan_yuan_xiang.FsUploadLogin;
import cn.com.quavilia.rsmultipleserverupload.upload.nan_ning_kan_cha_yuan.NnkcyLogin;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.api.RsApiLogin;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.api.GdShService;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_luoyang.LyUploadLogin;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmLogin;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.api.RsmApiLogin;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.nb.RsmNbLogin;
import cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.lowstrain.RSMBJTKService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerSelectDialogUtil {

    public static final int MESSAGE_TOAST = 0X200;
    public static final int MESSAGE_GETTING_SERVER_LIST = 0X201;
    public static final int MESSAGE_GETTING_SERVER_LIST_SUCCESS = 0X202;
    public static final int MESSAGE_GETTING_SERVER_LIST_FAIL = 0X203;
    public static final int MESSAGE_START_CHECK = 0X204;
    public static final int MESSAGE_CHECK_SUCCESS = 0X205;
    public static final int MESSAGE_CHECK_FAIL = 0X206;
    public static final int MESSAGE_MAIN_SERVER_HAS_EXIST = 0X207;
    public static final int MESSAGE_OTHER_SERVER_HAS_EXIST = 0X208;

    public static final int REQUEST_CODE_SERVER_CONFIG = 0x1001;
    public static final int REQUEST_CODE_UTIL_ACTIVITY = 0x1002;
    public static final int REQUEST_CODE_MACHINE_DATA = 0x1003;

    /**
     * Kept so the confirm, cancel and search buttons can close the list dialog; each
     * showServerListDialog call replaces it.
     */
    private static AlertDialog mServersDialog;
    /**
     * Written on the background thread from the verify dialog's fields just before the login call.
     */
    private static String mUserName;
    private static String mUserPass;

    /**
     * Selects which existing servers the duplicate check compares against, and is copied into
     * IsMainServer on a successful login.
     */
    private static int type;

    private static ISelectServerListener selectListener;

    /**
     * Starts the duplicate check and login chain for a server picked outside the list dialog. It
     * uses the context, listener and type from the latest showServersDialog call, so that call
     * must come first or appContext and selectListener are still null.
     */
    public static void backServer(Server server) {
        clickToChooseOne(server, appContext);
    }

    private static Context appContext;

    /**
     * One worker thread runs list downloads and logins in turn, so a second login request waits
     * until the first one finishes.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Codes: 1 shows the login wait dialog, 2 hands a verified server to the listener, 3 reports a
     * failed login, 0 opens the list after a download, and -1 reports a failed download. Every
     * code except 1 dismisses the wait dialog first.
     */
    private static final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    DialogUtil.wait(appContext, "登录中...");
                    break;
                case 2:
                    DialogUtil.dismissWait();
                    Server server = (Server) msg.obj;
                    selectListener.onSelected(server);
                    break;
                case 3:
                    DialogUtil.dismissWait();
                    ToastUtil.showDarkToast(appContext, "登录失败");
                    break;
                case 0:
                    DialogUtil.dismissWait();
                    // The list dialog is shown with appContext, the context given when the
                    // download started.
                    showServerListDialog(appContext);
                    break;
                case -1:
                    DialogUtil.dismissWait();
                    ToastUtil.showDarkToast(appContext, "无法获取服务器列表，请检查网络设置");
                    break;
                default:
                    DialogUtil.dismissWait();
                    break;
            }
            return true;
        }
    });

    public interface ISelectServerListener {
        void onSelected(Server server);
    }

    //    type 0表示主服务器 1 表示附加服务器
    public static void showServersDialog(int type, Context context, ISelectServerListener listener) {
        // These statics are overwritten on every call, so later callbacks use the most recent
        // caller's context, listener and type.
        ServerSelectDialogUtil.appContext = context;
        ServerSelectDialogUtil.selectListener = listener;
        ServerSelectDialogUtil.type = type;

        // A missing list, or one with 10 or fewer entries, is downloaded again: 10 entries trigger
        // a download, while 11 are shown at once without contacting the network.
        if (WebServiceUtil.serverListDownloaded == null || WebServiceUtil.serverListDownloaded.size() <= 10) {
            // Network availability is taken to mean that NetUtil.getIPAddress returns a non-null
            // address.
            if (!isNetAvailable(appContext)) {
                ToastUtil.showDarkToast(appContext, "无法获取服务器列表，请检查网络设置");
                return;
            }
            DialogUtil.wait(appContext, "正在下载服务器列表，请稍后");
            // The download blocks the worker thread; success posts 0 and failure posts -1, and the
            // handler then closes the wait dialog.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (WebServiceUtil.downloadServersFromCloud()) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(-1);
                    }
                }
            });
        } else {
            showServerListDialog(appContext);
        }
    }

    private static boolean isNetAvailable(Context context) {
        return NetUtil.getIPAddress(context) != null;
    }

    private static void showServerListDialog(final Context context) {
        // provinceExist only records provinces already seen (its values are null), so provinceList
        // holds each province once, in the order first met in the list.
        final Map<String, Object> provinceExist = new HashMap<>();
        final List<String> provinceList = new ArrayList<>();

        for (int i = 0; i < WebServiceUtil.serverListDownloaded.size(); i++) {
            if (!provinceExist.containsKey(WebServiceUtil.serverListDownloaded.get(i).Province)) {
                provinceExist.put(WebServiceUtil.serverListDownloaded.get(i).Province, null);
                provinceList.add(WebServiceUtil.serverListDownloaded.get(i).Province);
            }
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_server_select, null);
        final Spinner spinnerDialogProvince = view.findViewById(R.id.spinnerDialogProvince);
        final Spinner spinnerDialogServer = view.findViewById(R.id.spinnerDialogServer);
        Button buttonConfirm = view.findViewById(R.id.buttonConfirmSelected);
        Button buttonCancel = view.findViewById(R.id.buttonCancelSelected);
        ImageView imSearch = view.findViewById(R.id.imageViewServerSearch);
        spinnerDialogProvince.setAdapter(new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, provinceList));
        spinnerDialogProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a province rebuilds the region spinner with the RegionName of every
                // server in that province, in list order.
                String selectedProvince = provinceList.get(position);
                List<String> serverList = new ArrayList<>();
                for (int i = 0; i < WebServiceUtil.serverListDownloaded.size(); i++) {
                    if (selectedProvince.equals(WebServiceUtil.serverListDownloaded.get(i).Province)) {
                        serverList.add(WebServiceUtil.serverListDownloaded.get(i).RegionName);
                    }
                }
                spinnerDialogServer.setAdapter(new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, serverList));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedString;
                // The region spinner must hold a selected item; its text is matched back to a
                // server by RegionName.
                selectedString = spinnerDialogServer.getSelectedItem().toString();
                int selectedIndex = -1;
                // The loop does not stop at a match, so if two servers share a RegionName the
                // later one is chosen.
                for (int i = 0; i < WebServiceUtil.serverListDownloaded.size(); i++) {
                    if (selectedString.equals(WebServiceUtil.serverListDownloaded.get(i).RegionName)) {
                        selectedIndex = i;
                    }
                }
                // The dialog closes before the chosen server is processed, and also when no region
                // matched, which ends the flow with no message.
                if (mServersDialog != null && mServersDialog.isShowing()) {
                    mServersDialog.dismiss();
                }
                if (selectedIndex != -1) {
                    clickToChooseOne(WebServiceUtil.serverListDownloaded.get(selectedIndex), context);
                }
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServersDialog != null && mServersDialog.isShowing()) {
                    mServersDialog.dismiss();
                }
            }
        });
        imSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServersDialog != null && mServersDialog.isShowing()) {
                    mServersDialog.dismiss();
                }
                // The context must be a BaseActivity here; the cast fails otherwise.
                Intent intent = new Intent(context, SearchServerActivity.class);
                ((BaseActivity) context).startActivity(intent);
            }
        });
        // A new dialog is built on each call, so its spinners reflect the list as it is at that
        // moment.
        mServersDialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();
        mServersDialog.show();
    }

    private static void clickToChooseOne(Server inputServer, Context context) {
        checkDuplicateServer(inputServer, context);
    }

    /**
     * Type 0 flags a duplicate when the server's RegionName equals the main server's, type 1 when
     * it equals any additional server's, and other types are never flagged. A duplicate asks for
     * confirmation, and cancelling ends the flow.
     */
    private static void checkDuplicateServer(Server server, Context context) {
        boolean isDuplicated = false;
        String tip;
        switch (type) {
            case 0:
                tip = "所选服务器与主服务器重复，是否继续？";
                if (WebServiceUtil.mainServer != null && WebServiceUtil.mainServer.RegionName.equals(server.RegionName)) {
                    isDuplicated = true;
                }
                break;
            case 1:
                tip = "所选服务器与附加服务器重复，是否继续？";
                for (int i = 0; i < WebServiceUtil.additionalServers.size(); i++) {
                    if (WebServiceUtil.additionalServers.get(i).RegionName.equals(server.RegionName)) {
                        isDuplicated = true;
                        break;
                    }
                }
                break;
            default:
                tip = "所选服务器与附加服务器重复，是否继续？";
                break;
        }

        if (isDuplicated) {
            DialogUtil.confirm(context, tip, "继续", "取消", new DialogUtil.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Confirming a duplicate continues exactly as a non-duplicate would.
                    checkShApiCustomerId(server, context);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            checkShApiCustomerId(server, context);
        }
    }

    private static void checkShApiCustomerId(final Server server, final Context context) {
        // Only ServerType 9 needs the unit code and credential prompt; every other type goes
        // straight to the account check.
        if (server.ServerType != 9) {
            checkUserAccount(server, context);
            return;
        }
        // A record saved earlier for this region pre-fills both inputs; without one they start
        // empty.
        ShServerImpl shServerImpl = ShServerImpl.getInstance(context);
        ShServer shServer = shServerImpl.queryShServerByRegionName(server.RegionName);
        String strCustomId = "";
        String strETPId = "";
        if (shServer != null) {
            strCustomId = shServer.customId;
            strETPId = shServer.etpId;
        }
        DialogUtil.inputDouble(context, InputType.TYPE_CLASS_TEXT, "单位编码", strCustomId, "接口凭证", strETPId, "", "", "确定", "取消", new DialogUtil.InputDoubleListener() {
            @Override
            public void onConfirm(String customId, String etpId) {
                // Both inputs are stripped of punctuation and spaces, and a null result is stored
                // as an empty string.
                customId = inputValidCheck(customId);
                etpId = inputValidCheck(etpId);
                ShServer shServer = new ShServer();
                shServer.regionName = server.RegionName;
                shServer.customId = customId == null ? "" : customId;
                shServer.etpId = etpId == null ? "" : etpId;
                shServer.province = server.Province;
                shServer.IP = server.ServerIP;
                ShServerImpl shServerImpl = ShServerImpl.getInstance(context);
                shServerImpl.deleteByRegionName(server.RegionName);
                shServerImpl.saveShServer(shServer);
                // The credential (etpId) is passed before the unit code (customId).
                GdShService.addApiTicket(server.RegionName, etpId, customId);
                // Saving the record and registering the ticket happen before the login, so they
                // remain even if the login that follows fails or is cancelled.
                checkUserAccount(server, context);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private static void checkUserAccount(Server server, Context context) {
        // Servers with IsNeedCheck false go to the listener at once, on the calling thread, with
        // no login and no IsMainServer update.
        if (!server.IsNeedCheck) {
            selectListener.onSelected(server);
            return;
        }
        // Stored credentials pre-fill the dialog: first those of a main server with the same
        // RegionName, then those of a matching additional server, which win if both exist.
        if (WebServiceUtil.mainServer != null && WebServiceUtil.mainServer.RegionName.equals(server.RegionName)) {
            server.UserName = WebServiceUtil.mainServer.UserName;
            server.Password = WebServiceUtil.mainServer.Password;
        }
        for (int i = 0; i < WebServiceUtil.additionalServers.size(); i++) {
            if (WebServiceUtil.additionalServers.get(i).RegionName.equals(server.RegionName)) {
                server.UserName = WebServiceUtil.additionalServers.get(i).UserName;
                server.Password = WebServiceUtil.additionalServers.get(i).Password;
                break;
            }
        }
        View viewUP = LayoutInflater.from(context).inflate(R.layout.dialog_server_verify, null);
        TextView titleTV = viewUP.findViewById(R.id.tv_server_config_verify_title);
        EditText editTextUN = viewUP.findViewById(R.id.et_server_config_verify_username);
        EditText editTextUP = viewUP.findViewById(R.id.et_server_config_verify_password);
        Button buttonVerify = viewUP.findViewById(R.id.btn_server_config_verify_confirm);
        Button buttonVerifyCancel = viewUP.findViewById(R.id.btn_server_config_verify_cancel);
        // 弹出账号验证窗口，点击确认后在后台线程登录验证
        final AlertDialog finalDialogUP = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setView(viewUP)
                .create();
        // Cancelling the verify dialog ends the flow with no message to the handler or listener.
        buttonVerifyCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalDialogUP != null && finalDialogUP.isShowing()) {
                    finalDialogUP.dismiss();
                }
            }
        });


        if (finalDialogUP != null) {
            titleTV.setText(String.format("%s-账号验证", server.RegionName));
            // With no stored user name both fields stay empty, even if a password is stored.
            if (server.UserName == null || server.UserName.length() == 0) {
            } else {
                editTextUN.setText(server.UserName);
                editTextUP.setText(server.Password);
            }
            finalDialogUP.show();
        }

        // The queued login task waits 300 ms before reading the fields, while this click handler
        // closes the dialog and posts code 1 to show the wait spinner.
        buttonVerify.setOnClickListener(v -> {
            executor.execute(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mUserName = editTextUN.getText().toString();
                mUserPass = editTextUP.getText().toString();
                // Types 6 and 16 are accepted without a remote login, and type 8 succeeds only
                // when RsApiLogin returns 0. Unlisted types are reported as a failed login.
                switch (server.ServerType) {
                    // Each branch hands its login result string to handleServer, which treats only
                    // the exact string "true" as success.
                    case 1: {
                        String result = new RSMBJTKService(true).login(mUserName, mUserPass);
                        handleServer(server, type, result, mUserName, mUserPass);
                    }
                    break;
                    case 21: {
                        String result = new XmhmLogin(server.RegionName).login(mUserName, mUserPass);
                        handleServer(server, type, result, mUserName, mUserPass);
                    }
                    break;
                    case 18: {//南宁
                        String result = new NnkcyLogin(server).login(mUserName, mUserPass);
                        handleServer(server, type, result, mUserName, mUserPass);
                    }
                    break;
                    case 5: {
                        String result = new RsmNbLogin(server).login(mUserName, mUserPass);
                        handleServer(server, type, result, mUserName, mUserPass);
                    }
                    break;
                    case 19: {
                        String result = new RsmApiLogin(server.RegionName).login(mUserName, mUserPass);
                        handleServer(server, type, result, mUserName, mUserPass);
                    }
                    break;
                    case 10: {
                        String result = new LyUploadLogin().login(mUserName, mUserPass, server);
                        handleServer(server, type, result, mUserName, mUserPass);
                    }
                    break;
                    case 11: {
                        String result = new FsUploadLogin().login(mUserName, mUserPass, server);
                        handleServer(server, type, result, mUserName, mUserPass);
                    }
                    break;
                    case 6: {
                        handleServer(server, type, "true", mUserName, mUserPass);
                    }
                    break;
                    case 16: {
                        handleServer(server, type, "true", mUserName, mUserPass);
                    }
                    break;
                    case 8: {
                        // RsApiLogin reports success as 0; its int result is turned into the
                        // "true" or failure string that handleServer expects.
                        int result = new RsApiLogin(mUserName, mUserPass).login(server);
                        if (result == 0) {
                            handleServer(server, type, "true", mUserName, mUserPass);
                        } else {
                            handleServer(server, type, "失败", mUserName, mUserPass);
                        }
                    } break;
                    default:
                        handleServer(server, type, "失败", mUserName, mUserPass);
                        break;
                }

            });
            if (finalDialogUP != null) {
                if (finalDialogUP.isShowing()) {
                    finalDialogUP.dismiss();
                }
            }
            handler.sendEmptyMessage(1);
        });
    }


    /**
     * Removes every character in the ASCII and full-width punctuation set, trims, then deletes the
     * remaining spaces: " a!b c " becomes "abc". Hyphens and underscores are kept, and a null
     * input stays null.
     */
    private static String inputValidCheck(String value) {
        if (value == null) {
            return null;
        }
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(value);
        String result = m.replaceAll("").trim().replace(" ", "");
        return result;
    }

    /**
     * Runs on the worker thread and posts its outcome, so the listener is called from the handler
     * rather than here; result must not be null. On "true" the typed credentials are copied into
     * the server when both are non-null, IsMainServer gets type, and code 2 carries the server;
     * anything else posts code 3.
     */
    private static void handleServer(final Server server, final int type, String result, String userName, String userPass) {
        Message msg = new Message();
        if (result.equals("true")) {
            if (userName != null && userPass != null) {
                server.UserName = userName;
                server.Password = userPass;
            }
            // When reached through showServersDialog with type 0 or 1, IsMainServer holds 0 for a
            // main server and 1 for an additional one.
            server.IsMainServer = type;
            msg.what = 2;
            msg.obj = server;
            msg.arg1=type;
        } else {
            msg.what = 3;
        }
        handler.sendMessage(msg);
    }
}
