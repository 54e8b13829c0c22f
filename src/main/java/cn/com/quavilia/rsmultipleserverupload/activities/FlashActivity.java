/*
 * Splash screen that fixes the app version, fetches server lists in the background and then routes
 * to the next screen. A single-thread executor downloads the lists, loads or stores them per
 * version, waits so the splash lasts at least 1.4 seconds, and posts two messages to mHandler: 0
 * hides the progress bar, and 1 navigates 300 ms later. Because initVersionInfo runs before this
 * work, the version switch and the routing both see the stored version.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerImpl;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rs_webservice.ShRsService;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlashActivity extends BaseActivity {

    private ServerImpl serverImpl;
    private RsPreference preference;

    private ProgressBar progressBarDownloadServers;

    /**
     * Created on the UI thread in the field initializer, so its callback runs there and may touch
     * views and start activities, which the worker thread cannot.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressBarDownloadServers.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    if (RSApplication.APP_VERSION == RSApplication.VERSION_NINGBO) {
                        toLoginActivity();
                    } else {
                        // Builds other than Ningbo reload the customer ID from preferences,
                        // keeping the current value as the default when none is saved.
                        ShRsService.customerId = preference.getString("rs_set_sh_customer_id", ShRsService.customerId);
                        toHome();
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏显示
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_flash);

        // 初始化版本信息
        initVersionInfo();

        findViews();
        initViews();
    }

    /**
     * On first launch -1 means nothing is saved, so the built-in APP_VERSION is stored; on later
     * launches the saved value overwrites APP_VERSION, so the version fixed on first run wins.
     */
    private void initVersionInfo() {
        RsPreference preference = new RsPreference();
        int versionInfo = preference.getInt("save_version_info", -1);
        if (versionInfo == -1) {
            versionInfo = RSApplication.APP_VERSION;
            preference.putIntAndCommit("save_version_info", versionInfo);
        }
        RSApplication.APP_VERSION = versionInfo;
    }

    @Override
    public void findViews() {
        preference = new RsPreference();
        serverImpl = ServerImpl.getInstance(this);
        progressBarDownloadServers = (ProgressBar) findViewById(R.id.progressBarDownloadServers);
    }

    @Override
    public void initViews() {
        // Work starts right away in initViews, after findViews has set the preference and the
        // progress bar that the handler uses.
        handleSwitch();
    }

    private void handleSwitch() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long timeMillis = System.currentTimeMillis();
                // When the cloud download reports failure, two fallback queries fill the lists
                // instead.
                if (!WebServiceUtil.downloadServersFromCloud()) {
                    WebServiceUtil.queryShServers();
                    WebServiceUtil.queryCustomServers();
                }
                // Version 2 sets the main server and stores both lists; the others load the stored
                // ones. Unknown values skip this step.
                switch (RSApplication.APP_VERSION) {
                    case RSApplication.VERSION_STANDARD:
                    case RSApplication.VERSION_NINGBO:
                    case RSApplication.VERSION_DONGGUAN_SHUIWU:
                    case RSApplication.VERSION_SICHUAN_PENGYE:
                    case RSApplication.VERSION_XIAMEN_HAIMAI:
                        ServerImpl.getInstance(FlashActivity.this).getServerListToWebServiceUtil();
                        break;
                    case RSApplication.VERSION_HANGSHAO_YONGZHUANG:
                        WebServiceUtil.setHsyzAsMainServer();
                        serverImpl.insertServerList(WebServiceUtil.additionalServers, WebServiceUtil.mainServer);
                        break;
                    default:
                        break;
                }

                // The deadline is counted from when the task started: if the network work took 500
                // ms the thread sleeps the remaining 900 ms, and if it took over 1400 ms there is
                // no sleep.
                long endTimeMillis = timeMillis + 1400L;

                // 保证启动页的最短显示时长
                try {
                    long residueTime = endTimeMillis - System.currentTimeMillis();
                    if (residueTime > 0) {
                        Thread.sleep(residueTime);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 隐藏下载进度条
                mHandler.sendEmptyMessage(0);

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Sent in finally so the move to the next screen still happens if the 300 ms
                    // pause is interrupted.
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
        // shutdown lets the queued task finish and then ends the thread; it does not wait for the
        // task.
        executor.shutdown();
    }

    private void toServerConfigOrHome() {
        startActivity(new Intent(FlashActivity.this, ServerConfigActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
    }

    private void toHome() {
        startActivity(new Intent(FlashActivity.this, HomeActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
    }

    private void toLoginActivity() {
        startActivity(new Intent(FlashActivity.this, NbLoginActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
