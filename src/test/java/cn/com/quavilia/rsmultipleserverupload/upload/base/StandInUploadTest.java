/*
 * Runs the upload path end to end against a ServerStandIn rooted in a temporary folder. The app's
 * host is pointed at it and its server list downloaded, a test file is saved through FileSave, and
 * the rows that saving creates are handed to UploadUtil on request. Results are read by polling
 * the server-info rows until their upload state leaves 1, then by looking at what the
 * ServerStandIn wrote into its received folder. serveOnly, or the same steps inline, must run
 * before scpyTask and upload. stop tears down the host setting, the ServerStandIn and UploadUtil
 * after each test.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.StandInServerJobsTest;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.standin.ServerStandIn;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.upload.si_chuan_peng_ye.ScpyPilePost;
import cn.com.quavilia.rsmultipleserverupload.utils.AppSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.FileBytes;
import cn.com.quavilia.rsmultipleserverupload.utils.FileSave;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A received test file uploaded through UploadUtil to one platform of each transport the server
 * stand-in serves: UDP, TCP, SOAP, HTTP JSON, HTTP multipart and HTTPS form.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInUploadTest {
    /**
     * A fresh root for the ServerStandIn in each test, holding both the lists it serves and the
     * requests it receives.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by serveOnly or by the last test. stop() dereferences it, so every test must start the
     * ServerStandIn.
     */
    private ServerStandIn standIn;

    @After
    public void stop() throws Exception {
        // The host is cleared first so that nothing in the next test reaches this ServerStandIn.
        HostSetting.host = null;
        standIn.stop();
        // The next test starts with no servers and its own UploadUtil, as UploadUtilTest does.
        UploadUtilTest.stopUploadUtil();
    }

    /** The stand-in started and its server list taken; the named platform is the app's only server. */
    private Application serveOnly(String name) throws Exception {
        standIn = new ServerStandIn(folder.getRoot()).start(0, 0);
        // The app's host now names the ServerStandIn, so the server list download below goes to
        // it.
        HostSetting.host = standIn.host();
        ServerStandIn.trust();
        Application app = RuntimeEnvironment.getApplication();
        // With auto upload off, the sending the test waits for is the one it requests in upload().
        AppSetting.getInstance(app).setAutoUpload(false);
        // This is static state that outlives a single test. It is cleared so the list comes from
        // this test's ServerStandIn.
        WebServiceUtil.serverListDownloaded = null;
        assertTrue(WebServiceUtil.downloadServersFromCloud());
        // The named platform becomes the main server. Stored with the additional servers, it
        // yields one row per server when the file is saved.
        WebServiceUtil.mainServer = WebServiceUtil.getServer(name);
        ServerImpl.getInstance(app).insertServerList(WebServiceUtil.additionalServers, WebServiceUtil.mainServer);
        return app;
    }

    /** Sichuan's pile task WP-001, taken from the stand-in's list as the task screen does. */
    private void scpyTask() throws Exception {
        // The lists folder may not exist yet. The pile list written into it is what getPileInfo
        // fetches.
        standIn.lists.mkdirs();
        Files.write(new File(standIn.lists, "scpy_piles.json").toPath(),
                "[{\"DeviceId\":\"WP-001\",\"CheckSerialNo\":\"LS-1\",\"CheckItemNo\":\"JC-1\",\"CheckItemName\":\"完整性\"}]".getBytes("UTF-8"));
        // The lookup is by device id WP-001, the machine id every file in these tests carries.
        // machineId is set again after the lookup.
        HomeActivity.taskScpy = new ScpyPilePost("本机平台17").getPileInfo("WP-001");
        HomeActivity.taskScpy.machineId = "WP-001";
    }

    /** The file saved as FileSave does and sent on request; gives its row's upload state once done (0 uploaded, -1 failed). */
    private int upload(Application app, byte type, byte[] file, String name, String pileNo, String remark) throws Exception {
        // saveFile must succeed; otherwise no rows exist and the size check below fails.
        assertTrue(FileSave.getInstance(app, null).saveFile(type, file, name, ""));
        ServerInfoImpl rows = ServerInfoImpl.getInstance(app);
        UploadUtil.UploadInfo manual = new UploadUtil.UploadInfo();
        // Rows are picked by machine WP-001 and pile number. With a single server configured,
        // exactly one must match.
        for (ServerInfo row : rows.getServerInfoByMachineIdOnAll("WP-001")) {
            if (row.getPileNo().equals(pileNo)) manual.toUploadServerInfoList.add(row);
        }
        assertEquals(1, manual.toUploadServerInfoList.size());
        // The remark travels with the row into the upload. The Nantong and Dongguan tests pass
        // one, and the others pass an empty string.
        manual.toUploadServerInfoList.get(0).setRemark(remark);
        // The listener callbacks are empty because the result is read from the database rows, not
        // from onEnd.
        UploadUtil.getInstance(new RsListener() {
            public void onBegin(String regionName, String serverType, long raftLength) {}
            public void onProgress(int percent) {}
            public void onEnd(ServerInfo serverInfo, FileInfo fileItem, int resultCode, String resultString) {}
        }, app).putToUploadServerInfos(manual);
        // Up to 600 polls 100 ms apart, about 60 s. The first state other than 1 found for the
        // pile is returned.
        for (int i = 0; i < 600; i++) {
            Thread.sleep(100);
            for (ServerInfo row : rows.getServerInfoByMachineIdOnAll("WP-001")) {
                if (row.getPileNo().equals(pileNo) && row.getIsUploaded() != 1) return row.getIsUploaded();
            }
        }
        // A timeout returns 1, so the caller's assertEquals(0, …) fails with the pending state
        // instead of hanging.
        return 1;
    }

    /** A high-strain .sss: UploadUtilTest's two-channel file with the test type of a high-strain test. */
    private static byte[] highStrain(String pileNo) throws Exception {
        byte[] d = UploadUtilTest.sssFile(pileNo, "WP-001");
        d[16] = 2;
        return d;
    }

    /** An edition-3 sound-wave file (.sbe) of one section 1-2 with a node at 5 m and one at 4.8 m, their first arrivals at the given times. */
    private static byte[] sbe(String pileNo, float... times) {
        FileBytes fb = new FileBytes();
        fb.Save("RS-ST01E", 10);
        fb.Save((byte) 3);
        for (String s : new String[]{"SN-3", "", "WP-001", pileNo, "2024-03-05 14:07:09", "2024-03-05", "C35"}) fb.Save(s);
        fb.Save(new byte[17]); // GPS: not valid, longitude, latitude
        for (int v : new int[]{1200, 25000, 0, 0}) fb.Save(v); // diameter, length, start and least depth (mm)
        fb.Save(new byte[]{2, 0, 0, 0, 0, 0, 16}); // tubes, angle, pile type, step
        fb.Save(0f); // system zero time
        fb.Save(1); // sections
        fb.Save((byte) 0); // sensor type
        fb.Save(60f);
        fb.Save(2f);
        fb.Save("1-2");
        fb.Save(new byte[9]); // test mode, height difference, start depth
        fb.Save((short) 800); // tube distance (mm)
        fb.Save(0.5f); // sample interval
        fb.Save(new byte[]{0, 16, 0}); // 512 samples, step, direction
        // The node count, followed by one record per arrival time.
        fb.Save(times.length);
        for (int n = 0; n < times.length; n++) {
            fb.Save(new byte[8]);
            fb.Save(0.5f); // sample interval
            fb.Save(new byte[15]); // 512 samples, no delay, gain 1
            for (float v : new float[]{times[n], 1f, 35000f}) fb.Save(v); // first arrival, amplitude, frequency
            fb.Save(800);
            // Node 0 lies at 5000 mm and node 1 at 4800 mm, the 4.8 m the Nantong test checks.
            fb.Save(5000 - 200 * n); // depth (mm)
            // 512 one-byte samples, all zero.
            fb.Save(new byte[512]);
        }
        return fb.ToBytes();
    }

    @Test
    public void aPlusInThePileNumberReachesSichuanIntact() throws Exception {
        Application app = serveOnly("本机平台17");
        scpyTask();
        // In a form-encoded body a '+' would decode as a space. The ServerStandIn keeps the
        // begin-data request in a file named after its path, and that JSON must hold the file name
        // with the '+' as sent.
        assertEquals(0, upload(app, (byte) 65, highStrain("K1+200"), "K1+200.sss", "K1+200", ""));
        String begin = Arrays.stream(standIn.received.list()).filter(n -> n.contains("_t17_UploadCheckBeginData")).findFirst().get();
        String body = new String(Files.readAllBytes(new File(standIn.received, begin).toPath()), "UTF-8");
        assertTrue(body, body.contains("\"FileName\":\"K1+200.sss\""));
    }

    @Test
    public void aSoundWaveNodeWithNoArrivalTimeStillUploadsToSichuan() throws Exception {
        Application app = serveOnly("本机平台17");
        scpyTask();
        // The second node's arrival is 0, yet the upload must still end in state 0.
        assertEquals(0, upload(app, (byte) 97, sbe("K5", 200f, 0f), "K5.sbe", "K5", ""));
    }

    @Test
    public void aSoundWaveNodeWithNoArrivalTimeGoesToNantongWithVelocity0() throws Exception {
        Application app = serveOnly("本机平台13");
        assertEquals(0, upload(app, (byte) 97, sbe("K7", 200f, 0f), "K7.sbe", "K7", "长江大桥"));
        String data = Arrays.stream(standIn.received.list()).filter(n -> n.contains("sendsonicDataMsg")).findFirst().get();
        String log = new String(Files.readAllBytes(new File(standIn.received, data).toPath()), "UTF-8");
        // The kept request: its first line, the sections array, then the answer.
        JSONObject node = new JSONArray(log.substring(log.indexOf('\n') + 1, log.indexOf("\n--- answer")))
                .getJSONObject(0).getJSONArray("curve").getJSONObject(1);
        // Curve entry 1 is the second node, so 4800 mm gives depth 4.8. optDouble defaults to −1,
        // so a missing v fails, and an arrival of 0 must give v 0.
        assertEquals(4.8, node.getDouble("depth"), 1e-6);
        assertEquals(0, node.optDouble("v", -1), 0);
        assertTrue(node.has("waveData"));
    }

    @Test
    public void aLowStrainFileWithNoChannelsStillUploadsToZhengwan() throws Exception {
        Application app = serveOnly("郑万高铁河南段");
        byte[] sss = UploadUtilTest.sssFile("K4", "WP-001");
        sss[345] = 0; // channel count 0
        assertEquals(0, upload(app, (byte) 65, sss, "K4.sss", "K4", ""));
    }

    @Test
    public void aDongguanUploadCompletesUnderACommaLocale() throws Exception {
        Application app = serveOnly("本机平台-4");
        Locale was = Locale.getDefault();
        // German formatting writes a decimal comma, e.g. 1,5 for 1.5, and the upload must still
        // finish in state 0. The finally restores the locale so later tests format as before.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(0, upload(app, (byte) 65, highStrain("K6"), "K6.sss", "K6", "JH-1_1_P1"));
        } finally {
            Locale.setDefault(was);
        }
    }

    @Test
    public void aReceivedFileReachesAPlatformOfEachTransport() throws Exception {
        standIn = new ServerStandIn(folder.getRoot()).start(0, 0);
        HostSetting.host = standIn.host();
        ServerStandIn.trust();
        Application app = RuntimeEnvironment.getApplication();
        // The TCP upload port is read from the preferences under "PORT", pointed here at the
        // ServerStandIn's TCP port.
        new RsPreference().putIntAndCommit("PORT", standIn.tcpPort());
        AppSetting.getInstance(app).setAutoUpload(false);
        WebServiceUtil.serverListDownloaded = null;
        assertTrue(WebServiceUtil.downloadServersFromCloud());
        scpyTask();
        // The ServerStandIn accepts this account at /t8/api/Ticket, and the same name and password
        // are set on the matching platform below.
        Files.write(new File(standIn.lists, "accounts.json").toPath(),
                "[{\"path\":\"/t8/api/Ticket\",\"AccountId\":\"rs-user\",\"AccountSecret\":\"rs-pw\"}]".getBytes("UTF-8"));
        ServerImpl servers = ServerImpl.getInstance(app);
        WebServiceUtil.mainServer = WebServiceUtil.getServer("本机平台0");
        // The main server plus five additional ones give the six rows for K9 checked below.
        for (String name : new String[]{"本机平台4", "本机平台15", "浙江交通监管", "本机平台12", "本机平台17"}) WebServiceUtil.additionalServers.add(WebServiceUtil.getServer(name));
        WebServiceUtil.getServer("浙江交通监管").UserName = "rs-user";
        WebServiceUtil.getServer("浙江交通监管").Password = "rs-pw";
        servers.insertServerList(WebServiceUtil.additionalServers, WebServiceUtil.mainServer);
        byte[] sss = StandInServerJobsTest.sss("K9");
        assertTrue(FileSave.getInstance(app, null).saveFile((byte) 65, sss, "K9.sss", ""));

        // Sent on request, as the data screen does: the automatic pass leaves type 4 (TCP) rows out.
        ServerInfoImpl rows = ServerInfoImpl.getInstance(app);
        UploadUtil.UploadInfo manual = new UploadUtil.UploadInfo();
        for (ServerInfo row : rows.getServerInfoByMachineIdOnAll("WP-001")) {
            if (row.getPileNo().equals("K9")) manual.toUploadServerInfoList.add(row);
        }
        assertEquals(6, manual.toUploadServerInfoList.size());
        UploadUtil.getInstance(new RsListener() {
            public void onBegin(String regionName, String serverType, long raftLength) {
            }

            public void onProgress(int percent) {
            }

            public void onEnd(ServerInfo serverInfo, FileInfo fileItem, int resultCode, String resultString) {
            }
        }, app).putToUploadServerInfos(manual);

        List<String> states = new ArrayList<>();
        // Polls up to 600 times at 100 ms while no row has been seen yet or any row still reads
        // state 1.
        for (int i = 0; i < 600 && (states.isEmpty() || states.stream().anyMatch(s -> s.endsWith(" 1"))); i++) {
            Thread.sleep(100);
            states.clear();
            for (ServerInfo row : rows.getServerInfoByMachineIdOnAll("WP-001")) {
                if (row.getPileNo().equals("K9")) states.add(row.getServerType() + " " + row.getIsUploaded());
            }
        }
        // As strings, "4 0" sorts after "17 0", hence the order of the expected list. Each of the
        // six server types must end in state 0.
        states.sort(null);
        assertEquals("[0 0, 12 0, 15 0, 17 0, 4 0, 8 0]", states.toString());
        String[] got = standIn.received.list();
        String all = String.join("|", got);
        // Each transport leaves its own trace in received: a UDP and a TCP message, logged
        // requests named after their paths, and the file itself.
        for (String part : new String[]{"udp WP-001", "tcp mission", "_t15_sendDcDetail", "_t8_api_DyData", "K9.sss", "_t17_UploadCheckEndData"}) {
            assertTrue(part + " in " + all, all.contains(part));
        }
        for (String name : got) {
            // The UDP payload and the file received under " K9.sss" must equal the saved bytes
            // exactly.
            if (name.contains("udp WP-001") || name.endsWith(" K9.sss")) assertArrayEquals(sss, Files.readAllBytes(new File(standIn.received, name).toPath()));
        }
    }
}
