/*
 * Drives the start screen, the server settings screen and the FlashAir screen under Robolectric
 * against a ServerStandIn in a temporary folder, and checks what their background server jobs
 * leave behind. Setup points HostSetting.host at the ServerStandIn and resets the stored servers
 * and the static WebServiceUtil fields, so each test begins with no downloaded list, no main
 * server and no additional servers. Each test starts a screen, then polls with await until a
 * static field, a view or the app's file store shows work done off the main looper. Teardown
 * clears the static host and equipment before stopping the ServerStandIn.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.domain.ApEquipment;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerImpl;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.standin.ServerStandIn;
import cn.com.quavilia.rsmultipleserverupload.utils.CryptUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.FlashAirUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The server jobs of the start and settings screens, against the server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A fresh one is created in each setup and stopped in teardown; tests write files into its
     * lists and card folders and count files in its received folder.
     */
    private ServerStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = new ServerStandIn(folder.getRoot()).start(0, 0);
        // Points the app at the ServerStandIn; teardown sets it back to null.
        HostSetting.host = standIn.host();
        // Called with null for both arguments before each test, so servers stored by an earlier
        // test (test two stores a main server with this same call) don't carry over.
        ServerImpl.getInstance(RuntimeEnvironment.getApplication()).insertServerList(null, null);
        // These statics outlive a test, and several tests wait for serverListDownloaded or
        // mainServer to become non-null, so they must start as null or the wait would pass at
        // once.
        WebServiceUtil.serverListDownloaded = null;
        WebServiceUtil.mainServer = null;
        WebServiceUtil.additionalServers.clear();
    }

    @After
    public void stopStandIn() {
        // Set only by the FlashAir test; clearing it keeps that card out of later tests.
        FlashAirUtil.equipment = null;
        HostSetting.host = null;
        standIn.stop();
    }

    /**
     * Polls up to 300 rounds: each advances the main looper's clock by 100 ms, running posted and
     * delayed callbacks, then sleeps 50 ms so worker threads progress, about 15 s of real time at
     * most. The final assertTrue fails the test if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A low-strain .sss (one channel) as an instrument writes it. */
    public static byte[] sss(String pileNo) throws Exception {
        // A 792-byte buffer (720 + 64 + 8) with fields at fixed offsets; bytes not written stay
        // zero.
        byte[] d = new byte[720 + 64 + 8];
        // The second string is encoded as GB2312, the others in the platform default charset, each
        // copied at full length; pileNo starts at 148, and the int written at 168 later overwrites
        // anything past 20 bytes.
        byte[][] at = {"RS-V2.01(WP)".getBytes(), "一号工地".getBytes("GB2312"), "SN-1".getBytes(), pileNo.getBytes()};
        int[] pos = {0, 20, 52, 148};
        for (int i = 0; i < at.length; i++) System.arraycopy(at[i], 0, d, pos[i], at[i].length);
        short[] time = {2024, 3, 2, 5, 14, 7, 9, 0};
        // Each of the eight 2-byte time values is written twice, into the block at 176 and the
        // block at 740; for example the third value, 2, lands at 180 and at 744.
        for (int i = 0; i < 8; i++) {
            System.arraycopy(BitConverter.GetBytes(time[i]), 0, d, 176 + i * 2, 2);
            System.arraycopy(BitConverter.GetBytes(time[i]), 0, d, 740 + i * 2, 2);
        }
        System.arraycopy(BitConverter.GetBytes(800), 0, d, 168, 4);
        System.arraycopy("WP-001".getBytes(), 0, d, 209, 6);
        System.arraycopy(BitConverter.GetBytes(3800f), 0, d, 341, 4);
        System.arraycopy(BitConverter.GetBytes((short) 1), 0, d, 345, 2);
        System.arraycopy(BitConverter.GetBytes(20f), 0, d, 724, 4);
        System.arraycopy(BitConverter.GetBytes((short) 4), 0, d, 728, 2);
        return d;
    }

    @Test
    public void startScreenDownloadsTheServerListFromTheStandIn() throws Exception {
        Robolectric.buildActivity(FlashActivity.class).setup();
        // Opening FlashActivity starts the server list download; the TreeSet sorts and
        // de-duplicates the ServerType values, so the string comparison does not depend on list
        // order.
        await(() -> WebServiceUtil.serverListDownloaded != null);
        TreeSet<Integer> types = new TreeSet<>();
        for (Server s : WebServiceUtil.serverListDownloaded) types.add(s.ServerType);
        assertEquals("[-4, -3, 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21]", types.toString());
        // The downloaded address is built on the ServerStandIn's own host, which shows the list
        // was fetched from it.
        assertEquals("http://" + standIn.host() + "/t8", WebServiceUtil.getServer("浙江交通监管").ServerIP);
    }

    @Test
    public void restartInTheDongguanVersionLoadsTheStoredServers() throws Exception {
        Server main = new Server();
        main.RegionName = "东莞平台";
        main.ServerType = Server.SERVER_TYPE_DGSW;
        // Seeds a stored main server and the Dongguan version in preferences before launch, so the
        // start screen takes its main server from storage.
        ServerImpl.getInstance(RuntimeEnvironment.getApplication()).insertServerList(null, main);
        new RsPreference().putIntAndCommit(RSApplication.VERSION_SP, RSApplication.VERSION_DONGGUAN_SHUIWU);
        try {
            Robolectric.buildActivity(FlashActivity.class).setup();
            await(() -> WebServiceUtil.mainServer != null);
            assertEquals("东莞平台", WebServiceUtil.mainServer.RegionName);
        } finally {
            // APP_VERSION is static and outlives the test; the finally puts it back to the
            // standard version even when the wait or the assertion fails.
            RSApplication.APP_VERSION = RSApplication.VERSION_STANDARD;
        }
    }

    @Test
    public void serverConnectionTestReportsEachServerReachedOrNot() throws Exception {
        ServerConfigActivity screen = Robolectric.buildActivity(ServerConfigActivity.class).setup().get();
        await(() -> WebServiceUtil.serverListDownloaded != null);
        // One reachable main server from the downloaded list and one additional server on a port
        // with nothing listening; the expected text has one newline-led line per server, main
        // server first.
        WebServiceUtil.mainServer = WebServiceUtil.getServer("本机平台19");
        Server down = new Server();
        down.RegionName = "停机平台";
        down.ServerIP = "http://127.0.0.1:1/t19";
        down.ServerType = Server.SERVER_TYPE_RSM_API;
        WebServiceUtil.additionalServers.add(down);
        screen.testServerConnectInfo(null);
        TextView debug = screen.findViewById(R.id.textViewDebug);
        // Waits for the second server's line, since both results arrive off the main thread.
        await(() -> debug.getText().toString().contains("停机平台"));
        assertEquals("\n本机平台19：连接成功\n停机平台：连接失败", debug.getText().toString());
    }

    @Test
    public void serverSettingsSaveAMainServerAfterItsLoginAndAnAdditionalServer() throws Exception {
        standIn.lists.mkdirs();
        // Writes the account for the /t19/api/login path before the screen opens; at the end the
        // test checks that exactly one received file ends in _t19_api_login.txt.
        Files.write(new File(standIn.lists, "accounts.json").toPath(),
                "[{\"path\":\"/t19/api/login\",\"loginName\":\"tester\",\"password\":\"secret\"}]".getBytes("UTF-8"));
        ServerConfigActivity screen = Robolectric.buildActivity(ServerConfigActivity.class).setup().get();
        await(() -> WebServiceUtil.serverListDownloaded != null);
        // Choosing the type-19 server brings up a login dialog; after filling and confirming it,
        // the test waits until mainServer is that type-19 server.
        screen.chooseMainServer(null);
        pick("本机平台19");
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.et_server_config_verify_username)).setText("tester");
        ((EditText) login.findViewById(R.id.et_server_config_verify_password)).setText("secret");
        login.findViewById(R.id.btn_server_config_verify_confirm).performClick();
        await(() -> WebServiceUtil.mainServer != null && WebServiceUtil.mainServer.ServerType == 19);
        screen.chooseNotMainServer(null);
        pick("本机平台0");

        // Clears the statics and reloads them from storage, so the assertions check what the
        // screen saved, not what it left in memory.
        WebServiceUtil.mainServer = null;
        WebServiceUtil.additionalServers.clear();
        ServerImpl.getInstance(screen).getServerListToWebServiceUtil();
        assertEquals("本机平台19 tester", WebServiceUtil.mainServer.RegionName + " " + WebServiceUtil.mainServer.UserName);
        assertEquals("本机平台0", WebServiceUtil.additionalServers.get(0).RegionName);
        assertTrue(standIn.received.list((dir, name) -> name.endsWith("_t19_api_login.txt")).length == 1);
    }

    /** Chooses a server in the server dialog. */
    private static void pick(String regionName) throws InterruptedException {
        // Waits until the dialog's spinner has an adapter, selects the entry equal to regionName
        // (the last match wins if it appears twice; nothing changes if absent), confirms, then
        // idles the looper so the click's posted work runs.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        await(() -> ((Spinner) dialog.findViewById(R.id.spinnerDialogServer)).getAdapter() != null);
        Spinner servers = dialog.findViewById(R.id.spinnerDialogServer);
        for (int i = 0; i < servers.getCount(); i++) {
            if (servers.getItemAtPosition(i).equals(regionName)) servers.setSelection(i);
        }
        dialog.findViewById(R.id.buttonConfirmSelected).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flashAirScreenSyncsTheCardsTestFilesIntoTheApp() throws Exception {
        // Places K3.PTE, built by sss, in a machine folder on the ServerStandIn's card; the
        // equipment's machine id is read from the card host's reply, passed through
        // CryptUtil.Jiemi and parsed as JSON.
        File machine = new File(standIn.card, "PIT-07");
        machine.mkdirs();
        Files.write(new File(machine, "K3.PTE").toPath(), sss("K3"));
        ApEquipment card = new ApEquipment();
        card.setIP(standIn.cardHost());
        String par = FlashAirUtil.getInstance().getMachinedIdByIP(standIn.cardHost());
        card.setMachineId(new JSONObject(CryptUtil.Jiemi(par)).getString("MachineId"));

        FlashAirActivity screen = Robolectric.buildActivity(FlashAirActivity.class).setup().get();
        // searchPit starts an activity for result; the test sets the equipment, then delivers that
        // result with isChanged true and waits until a file record with pile number K3 appears in
        // the app's store.
        screen.searchPit(null);
        FlashAirUtil.equipment = card;
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0,
                new Intent().putExtra("isChanged", true));
        FileInfoImpl files = FileInfoImpl.getInstance(RuntimeEnvironment.getApplication());
        await(() -> files.getAllFileInfoSimply().stream().anyMatch(f -> "K3".equals(f.getPileNo())));
    }
}
