/*
 * Runs screens whose work passes through outside code: the barcode scanner, the VPN service and
 * VNC session, the share SDK, and Bugly's upgrade check. Each test builds the screen and feeds it
 * the result, service start or socket traffic those parts would give. It then asserts on the
 * toast, dialog, started intent or bytes that follow. Work off the main thread is awaited with
 * waitMain. The monitor tests share startMonitor with the @After method, which clears
 * HostSetting.host and destroys any monitor that was started.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.tencent.bugly.beta.Beta;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.RemoteDevice;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.zxing.CustomCaptureActivity;
import wang.switchy.hin2n.service.N2NService;

@RunWith(RobolectricTestRunner.class)
public class OutsideSdkTest {

    /**
     * Set only by startMonitor. JUnit builds a new test instance for each test, so this stays null
     * in tests that never open the monitor, and leaveMonitor then skips the destroy.
     */
    private ActivityController<MonitorActivity> monitorController;

    /**
     * Polls done up to 200 times, each round sleeping 50 ms and then running everything queued on
     * the main looper, so it gives up after about 10 seconds. It returns quietly on timeout and
     * leaves the caller's own assertions to fail. done is checked before each sleep, so a
     * condition that is already true costs no wait.
     */
    private static void waitMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The same code is scanned twice: the first result adds a row, and the second is refused with
     * a toast. The list must therefore grow by exactly one.
     */
    @Test
    public void scanResultAddsADeviceOnce() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.listViewRemoteDevice);
        int before = devices.getAdapter().getCount();
        Intent result = new Intent().putExtra(Intents.Scan.RESULT, "RS-QR-1");
        for (int i = 0; i < 2; i++) {
            list.addRemoteDeviceByScan(null);
            // Each request must start CustomCaptureActivity; receiveResult then hands that same
            // intent back with RESULT_OK and the scanned text, as the scanner would on return.
            Intent scan = shadowOf(list).getNextStartedActivity();
            assertEquals(CustomCaptureActivity.class.getName(), scan.getComponent().getClassName());
            shadowOf(list).receiveResult(scan, Activity.RESULT_OK, result);
        }
        assertEquals(before + 1, devices.getAdapter().getCount());
        assertEquals("仪器 RS-QR-1 已经在列表中", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the monitor from the device list and brings up its VPN stand-in; the VNC host is this machine. */
    private MonitorActivity startMonitor(Intent monitorIntent) {
        // The host is cleared again in leaveMonitor, since it is static and would otherwise carry
        // over to later tests.
        HostSetting.host = "127.0.0.1";
        monitorController = Robolectric.buildActivity(MonitorActivity.class, monitorIntent).setup();
        MonitorActivity monitor = monitorController.get();
        // Lets main-looper work posted up to 200 ms ahead run before the monitor's started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The activity the monitor started is answered RESULT_OK with no data. Robolectric only
        // records started services, so the application's next started service is then built as
        // N2NService, created and given one start command.
        shadowOf(monitor).receiveResult(shadowOf(monitor).getNextStartedActivity(), Activity.RESULT_OK, null);
        Robolectric.buildService(N2NService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        return monitor;
    }

    @After
    public void leaveMonitor() {
        HostSetting.host = null;
        if (monitorController != null) {
            monitorController.destroy();
        }
    }

    @Test
    public void monitorStartsThroughVpnAndReportsMissingVncServer() throws Exception {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.connectToRemoteDevice(new RemoteDevice("RS-MON"));
        Intent monitorIntent = shadowOf(list).getNextStartedActivity();
        MonitorActivity monitor = startMonitor(monitorIntent);   // nothing listens on port 5900 here
        // Waits until the monitor finishes on its own after its connection attempt fails.
        waitMain(monitor::isFinishing);

        // Hands the monitor's result code and data back to the device list, as the system would on
        // return, which makes the list show its error dialog.
        shadowOf(list).receiveResult(monitorIntent, shadowOf(monitor).getResultCode(), shadowOf(monitor).getResultIntent());
        TextView tip = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogTipDialogTip);
        assertEquals("无法连接目标设备的远程控制服务！", tip.getText().toString());
    }

    @Test
    public void tapReachesTheVncSession() throws Exception {
        // Listens with a backlog of one on the loopback port the monitor connects to.
        // try-with-resources closes the socket however the test ends.
        try (ServerSocket vnc = new ServerSocket(5900, 1, InetAddress.getLoopbackAddress())) {
            DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
            list.connectToRemoteDevice(new RemoteDevice("RS-TAP"));
            MonitorActivity monitor = startMonitor(shadowOf(list).getNextStartedActivity());
            // Both accept and the read below throw SocketTimeoutException after 5 s if the monitor
            // never connects or never sends, instead of hanging the run.
            vnc.setSoTimeout(5000);
            Socket session = vnc.accept();
            session.setSoTimeout(5000);
            Thread.sleep(200);
            long t = SystemClock.uptimeMillis();
            // A down event and an up event at (0, 0), 50 ms apart, make one tap. It must reach the
            // session as exactly the twelve bytes checked below, and readFully blocks until all
            // twelve have arrived.
            monitor.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
            monitor.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
            byte[] pointer = new byte[12];
            new DataInputStream(session.getInputStream()).readFully(pointer);
            assertArrayEquals(new byte[]{5, 1, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0}, pointer);
        }
    }

    @Test
    public void shareSendsTheSelectedFileToWeChat() throws Exception {
        RSApplication app = (RSApplication) RuntimeEnvironment.getApplication();
        // WeChat as the SDK knows it: the package with the certificate the SDK checks
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        // The field is not accessible from outside the SDK, so it is read reflectively. Installing
        // a package under that name with that certificate lets the SDK's installed-app check pass.
        cert.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) cert.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);

        // A stored file plus an upload record pointing at its id, both under serial SN-WX, give
        // the detail screen exactly one row to share.
        FileInfo file = new FileInfo();
        file.setSerialNo("SN-WX");
        file.setMachineId("RS-WX");
        file.setPileNo("P1");
        file.setTestTime("2024-05-06 07:08:09");
        file.setFileName("P1.sss");
        file.setData(new byte[]{1, 2, 3});
        ServerInfo record = new ServerInfo();
        // The id that saveCommonFileInfo returns links the record to the file.
        record.setFileId(FileInfoImpl.getInstance(app).saveCommonFileInfo(file));
        record.setSerialNo("SN-WX");
        record.setMachinedId("RS-WX");
        record.setFileName("P1.sss");
        record.setTestTime("2024-05-06 07:08:09");
        record.setRegionName("");
        ServerInfoImpl.getInstance(app).saveServerInfo(Collections.singletonList(record));

        MachineDataDetailActivity detail = Robolectric.buildActivity(MachineDataDetailActivity.class,
                new Intent(app, MachineDataDetailActivity.class).putExtra("serialMachineValue", "SN-WX")).setup().get();
        ListView files = detail.findViewById(R.id.listViewFileStatusOnType);
        // The list fills off the main thread, so the test waits for its single row before touching
        // it.
        waitMain(() -> files.getAdapter().getCount() == 1);
        // A long press on row 0 selects it. shareTo then opens the target dialog, and item 1 in
        // that dialog is picked.
        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        detail.shareTo(null);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // The share leaves as an activity start aimed at the SDK's package, carrying the file name
        // as its title extra.
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("P1.sss", sent.getStringExtra("_wxobject_title"));
    }

    /**
     * Robolectric's process has no /proc entry, so the SDK names it "0" and Beta, which starts only in the process it
     * is told, would stay down; Bugly starts once per JVM, so Beta is started here when an earlier test started Bugly.
     */
    public static class BetaProcessApp extends RSApplication {
        @Override
        public void onCreate() {
            Beta.initProcessName = String.valueOf(android.os.Process.myPid());
            super.onCreate();
            Beta.init(this, false);
        }
    }

    @Test
    @Config(application = BetaProcessApp.class)
    public void upgradeCheckAnswersOnScreen() throws Exception {
        // Runs under BetaProcessApp so Beta is up. Either of Beta's two toasts, latest version or
        // check error, counts as an answer, since each shows that the check reached the screen.
        VersionInfoActivity version = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
        version.checkNewUpdate(null);
        java.util.List<String> answers = Arrays.asList(Beta.strToastYourAreTheLatestVersion, Beta.strToastCheckUpgradeError);
        waitMain(() -> answers.contains(ShadowToast.getTextOfLatestToast()));
        assertTrue(answers.contains(ShadowToast.getTextOfLatestToast()));
    }
}
