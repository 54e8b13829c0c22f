/*
 * Drives one low-strain upload per test from file save to the HTTP or SOAP request a local
 * MockWebServer records, then checks the request bodies and the rows left in the database. setUp
 * resets the UploadUtil singleton, binds a fresh one to this test's application and opens it, and
 * routes each request path to a canned reply. A test sets WebServiceUtil.mainServer and
 * additionalServers, saves a generated .sss file, and polls the server rows until none is still
 * pending. The rows' isUploaded values and the recorded requests are then asserted, and tearDown
 * stops the server and clears the shared singleton and server lists.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.base;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.LogInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.upload.fo_shan_shi_zhan_yuan_xiang.FsUploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_luoyang.LyUploadService;
import cn.com.quavilia.rsmultipleserverupload.utils.AppSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.FileSave;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A received low-strain file goes through FileSave and the UploadUtil that HomeActivity starts, to
 * a local server of each HTTP and SOAP transport, and what arrived is checked (UDP and TCP: StandInUploadTest).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadUtilTest {
    /**
     * Six samples, including both short extremes, written into each channel of the generated file
     * at two bytes each.
     */
    private static final short[] WAVE = {0, 100, -200, 32767, -32768, 5};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every HTTP and SOAP server in these tests points at this one instance, whose dispatcher
     * answers by path.
     */
    private final MockWebServer web = new MockWebServer();
    private UploadUtil uploadUtil;

    @Before
    public void setUp() throws Exception {
        // The stored servers load into WebServiceUtil on first use, as at the app's start, before a test sets its own.
        ServerImpl.getInstance(app);
        // Each test gets its own UploadUtil, bound to this test's application.
        stopUploadUtil();
        // The listener's callbacks do nothing, so outcomes are read from the stored rows and from
        // LogInfoImpl instead.
        uploadUtil = UploadUtil.getInstance(new RsListener() {
            public void onBegin(String regionName, String serverType, long raftLength) {}
            public void onProgress(int percent) {}
            public void onEnd(ServerInfo serverInfo, FileInfo fileItem, int resultCode, String resultString) {}
        }, app);
        // The delay setting is zeroed before open(), which starts the upload work the tests wait
        // on.
        AppSetting.getInstance(app).setDelayTimes(0);
        uploadUtil.open();
        // Replies are chosen by path: /api/login gives token LT, /API/Obtaintoken gives FT,
        // sendLowStrainMsg gives serialNo dyb-7, paths starting /soap get a SOAP envelope, and
        // anything else gets {"code":0}. For example, /soap-fault gets status 500 and a Fault
        // whose faultstring the SOAP test expects in the log.
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String p = r.getPath();
                String body = p.endsWith("/api/login") ? "{\"code\":0,\"data\":{\"expireDate\":\"2099-01-01\",\"token\":\"LT\"}}"
                        : p.endsWith("/API/Obtaintoken") ? "{\"success\":\"true\",\"data\":\"FT\"}"
                        : p.contains("sendLowStrainMsg") ? "{\"code\":0,\"serialNo\":\"dyb-7\"}"
                        : p.startsWith("/soap") ? "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                        + (p.endsWith("fault") ? "<s:Fault><faultcode>s:Server</faultcode><faultstring>账号未授权</faultstring></s:Fault>"
                        : "<n:uploadAttachResponse xmlns:n=\"http://ws.whrsm.com\"><return>0</return></n:uploadAttachResponse>")
                        + "</s:Body></s:Envelope>"
                        : "{\"code\":0}";
                return new MockResponse().setResponseCode(p.endsWith("fault") ? 500 : 200).setBody(body);
            }
        });
        // Port 0 takes any free loopback port, so server URLs in the tests must come from web.url.
        web.start(InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void tearDown() throws Exception {
        // The UploadUtil is stopped after the web server, so the next test starts with no
        // singleton and no configured servers.
        web.shutdown();
        stopUploadUtil();
    }

    /**
     * Reaches the private static instance by reflection: it clears the old instance's isGoOn flag
     * and drops the reference, so the next getInstance builds a new one. The main and additional
     * servers are cleared even when no instance exists.
     */
    static void stopUploadUtil() throws Exception {
        Field field = UploadUtil.class.getDeclaredField("instance");
        field.setAccessible(true);
        if (field.get(null) != null) {
            Field goOn = UploadUtil.class.getDeclaredField("isGoOn");
            goOn.setAccessible(true);
            goOn.set(field.get(null), false);
            field.set(null, null);
        }
        WebServiceUtil.mainServer = null;
        WebServiceUtil.additionalServers.clear();
    }

    @Test
    public void httpJsonUploadLogsInAndPostsTheLowStrainData() throws Exception {
        // A null token forces a login, so the first recorded request must be /api/login.
        LyUploadService.token = null;
        // web.url("") ends with "/", which is stripped here so the service's own paths join to it
        // without a double slash.
        WebServiceUtil.mainServer = server("洛阳", Server.SERVER_TYPE_LY, web.url("").toString().replaceAll("/$", ""), "");

        List<ServerInfo> rows = saveAndAwait("P-JSON", "WP2-JSON");

        // isUploaded reads 1 while pending (see await), 0 after success and -1 after failure, as
        // the other tests assert.
        assertEquals(0, rows.get(0).getIsUploaded());
        RecordedRequest login = web.takeRequest();
        assertEquals("/api/login", login.getPath());
        // The login body carries the account that server() puts on every Server.
        assertEquals("user", new JSONObject(login.getBody().readUtf8()).getString("loginName"));
        RecordedRequest data = web.takeRequest();
        assertEquals("/api/lowData", data.getPath());
        // The data request carries the token LT from the login reply in a header.
        assertEquals("LT", data.getHeader("token"));
        assertEquals("P-JSON", new JSONObject(data.getBody().readUtf8()).getString("pileNo"));
        // The first broadcast marks the start of the upload and names the file record by its id.
        Intent start = Shadows.shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("cn.com.quavilia.rsmultipleserverupload.broadcast.uploadstart", start.getAction());
        assertEquals(rows.get(0).getFileId(), start.getLongExtra("FileInfoId", -1));
    }

    @Test
    public void formAndMultipartUploadsCarryTheTokenAndTheFile() throws Exception {
        FsUploadService.token = null;
        String url = web.url("").toString();
        // The first server() call becomes the main server because mainServer is still null when it
        // runs. The Foshan URL loses its trailing slash while this one keeps it.
        WebServiceUtil.mainServer = server("南通", Server.SERVER_TYPE_NTJT, url, "");
        WebServiceUtil.additionalServers.add(server("佛山", Server.SERVER_TYPE_FOSHAN, url.replaceAll("/$", ""), ""));
        // Built once so the same bytes can be searched for inside the multipart body.
        byte[] file = sssFile("P-FORM", "WP2-FORM");

        // The bridge name is the record's remark, set by hand, so these go as a manual upload.
        List<ServerInfo> rows = uploadByHand(file, "P-FORM", "WP2-FORM", "长江大桥");

        for (ServerInfo row : rows)
            assertEquals(row.getRegionName(), 0, row.getIsUploaded());
        List<RecordedRequest> sent = new ArrayList<>();
        // A zero timeout makes takeRequest return null once the queue is empty. All requests from
        // both platforms are collected and then found by path, because the two platforms' requests
        // may interleave.
        for (RecordedRequest r; (r = web.takeRequest(0, TimeUnit.SECONDS)) != null; )
            sent.add(r);
        RecordedRequest fileUpload = find(sent, "/lowstrain/uploadFiles");
        // The serialNo returned by sendLowStrainMsg goes back as a query parameter of the file
        // upload.
        assertTrue(fileUpload.getPath().contains("serialNo=dyb-7"));
        assertTrue(fileUpload.getHeader("Content-Type").startsWith("multipart/form-data"));
        // ISO-8859-1 maps each byte to exactly one char, so the binary file can be found as text
        // inside the multipart body.
        assertTrue(fileUpload.getBody().readString(ISO_8859_1).contains(new String(file, ISO_8859_1)));
        assertEquals("dyb-7", new JSONObject(find(sent, "sendLowChannelMsg").getBody().readUtf8()).getString("serialNo"));
        assertEquals("account=user&password=pass", find(sent, "/API/Obtaintoken").getBody().readUtf8());
        String form = find(sent, "/API/UploadReportDetail").getBody().readUtf8();
        // SY_NUM is the serial number that sssFile writes at offset 52, and Token is FT from the
        // Obtaintoken reply.
        assertTrue(form, form.startsWith("Token=FT&XM_NUM=ZXDYB_GROU&SY_NUM=SN-2024&DataJson="));
    }

    @Test
    public void soapUploadSendsTheModelAndReadsResultOrFault() throws Exception {
        // Two servers of one type: the main one gets a normal reply and the additional one a 500
        // fault.
        WebServiceUtil.mainServer = server("广东建科院", Server.SERVER_TYPE_JKY_ORIGIN, web.url("/soap-ok").toString(), "");
        WebServiceUtil.additionalServers.add(server("广东建科院2", Server.SERVER_TYPE_JKY_ORIGIN, web.url("/soap-fault").toString(), ""));

        List<ServerInfo> rows = saveAndAwait("P-SOAP", "WP2-SOAP");

        for (ServerInfo row : rows) {
            if (row.getRegionName().equals("广东建科院")) {
                assertEquals(0, row.getIsUploaded());
            } else {
                assertEquals(-1, row.getIsUploaded());
                // The faultstring of the SOAP fault is stored as the log message of the failed
                // row.
                assertEquals("账号未授权", LogInfoImpl.getInstance(app).getLogInfoByServerId(row.getId()).getMessage());
            }
        }
        RecordedRequest ok = web.takeRequest();
        assertEquals("/soap-ok", ok.getPath());
        assertTrue(ok.getHeader("Content-Type").startsWith("text/xml"));
        String xml = ok.getBody().readUtf8();
        // The pile number comes from offset 148 of the file, and the latitude 30.25 from the
        // second double, written at offset 201.
        assertTrue(xml, xml.contains("<pileNo i:type=\"d:string\">P-SOAP</pileNo>"));
        assertTrue(xml, xml.contains("<gpsLatitude i:type=\"d:float\">30.25</gpsLatitude>"));
        assertTrue(xml, xml.contains("<testMethod i:type=\"d:int\">0</testMethod>"));
    }

    @Test
    public void rockSeaApiUploadToAnUnreachablePlatformIsNotMarkedUploaded() throws Exception {
        // A saved ticket still valid, so no login: the data package itself cannot connect (closed port).
        new RsPreference().putStringAndCommit("岩海-RsApiBase-ticket", "T");
        // The preference keys start with the region name, which matches the server created below.
        new RsPreference().putStringAndCommit("岩海-RsApiBase-expire_time", "2099-01-01 00:00:00");
        // Nothing listens on port 1, so the data package cannot connect.
        WebServiceUtil.mainServer = server("岩海", Server.SERVER_TYPE_RS_API, "http://127.0.0.1:1", "");

        assertEquals(-1, saveAndAwait("P-RSAPI", "WP2-RSAPI").get(0).getIsUploaded());
    }

    @Test
    public void recordWhoseFileIsGoneIsLoggedAsMissingOnly() throws Exception {
        WebServiceUtil.mainServer = server("洛阳", Server.SERVER_TYPE_LY, web.url("").toString(), "");
        // A pending row (isUploaded 1) whose fileId has no saved file record.
        ServerInfo orphan = new ServerInfo();
        orphan.setFileId(987654);
        orphan.setRegionName("洛阳");
        orphan.setServerType(Server.SERVER_TYPE_LY);
        orphan.setFileType(2);
        orphan.setIsUploaded(1);
        orphan.setMachinedId("WP2-GONE");
        ServerInfoImpl.getInstance(app).saveServerInfo(Collections.singletonList(orphan));

        ServerInfo row = await("WP2-GONE").get(0);

        // The run logs -4 for the row and sends no request to the server.
        assertEquals(-4, LogInfoImpl.getInstance(app).getLogInfoByServerId(row.getId()).getResultCode());
        assertEquals(0, web.getRequestCount());
    }

    @Test
    public void zwHbPiecesThatCannotBeJoinedAreKept() throws Exception {
        // Two pieces of one pile for the Zhengwan platform, received long ago; the second is shorter than a file header.
        ServerInfoImpl rows = ServerInfoImpl.getInstance(app);
        List<Long> fileIds = new ArrayList<>();
        for (int size : new int[]{1000, 300}) {
            FileInfo piece = new FileInfo();
            piece.setMachineId("WP2-JOIN");
            piece.setSerialNo("SN-JOIN");
            piece.setPileNo("P-JOIN");
            // The test times differ by piece index: 14:00 for the first piece and 14:01 for the
            // second.
            piece.setTestTime("2024-03-05 14:0" + fileIds.size());
            piece.setFileType(2);
            // The data is all zeros, 1000 and 300 bytes long.
            piece.setData(new byte[size]);
            long fileId = FileInfoImpl.getInstance(app).saveCommonFileInfo(piece);
            fileIds.add(fileId);
            ServerInfo row = new ServerInfo();
            row.setFileId(fileId);
            row.setMachinedId("WP2-JOIN");
            row.setSerialNo("SN-JOIN");
            row.setPileNo("P-JOIN");
            row.setFileType(2);
            row.setServerType(Server.SERVER_TYPE_ZW_HB);
            row.setIsUploaded(1);
            rows.saveServerInfo(Collections.singletonList(row));
        }

        // The current time is passed so that both pieces count as received earlier.
        rows.jointZwHbDcData(System.currentTimeMillis());

        // Both rows and both file records still exist after the join attempt.
        assertEquals(2, rows.getServerInfoByMachineIdOnAll("WP2-JOIN").size());
        for (long fileId : fileIds) assertEquals(fileId, FileInfoImpl.getInstance(app).getFileInfoByFileId(fileId).getFileId());
    }

    /**
     * IsMainServer is worked out when this method is called, not when the result is assigned. In
     * the two-server tests the first call, made while mainServer is still null, gives MAIN_SERVER
     * and the second gives NOT_MAIN_SERVER.
     */
    private static Server server(String name, int type, String ip, String port) {
        Server server = new Server();
        server.RegionName = name;
        server.ServerType = type;
        server.ServerIP = ip;
        server.ServerPort = port;
        server.UserName = "user";
        server.Password = "pass";
        server.IsMainServer = WebServiceUtil.mainServer == null ? Server.MAIN_SERVER : Server.NOT_MAIN_SERVER;
        return server;
    }

    private List<ServerInfo> saveAndAwait(String pileNo, String machineId) throws Exception {
        return saveAndAwait(pileNo, machineId, sssFile(pileNo, machineId));
    }

    private List<ServerInfo> saveAndAwait(String pileNo, String machineId, byte[] file) throws Exception {
        // saveFile must report success, or no server rows appear and await would time out.
        assertTrue(FileSave.getInstance(app, null).saveFile((byte) 65, file, pileNo + ".sss", ""));
        return await(machineId);
    }

    /** Waits until no record of the machine is left pending. */
    private List<ServerInfo> await(String machineId) throws InterruptedException {
        // Polls at most 600 times, 100 ms apart, so an upload gets about 60 seconds.
        for (int i = 0; i < 600; i++) {
            List<ServerInfo> rows = ServerInfoImpl.getInstance(app).getServerInfoByMachineIdOnAll(machineId);
            // An empty list means the save has not yet produced rows, so it does not count as
            // finished.
            if (!rows.isEmpty() && rows.stream().noneMatch(r -> r.getIsUploaded() == 1))
                return rows;
            Thread.sleep(100);
        }
        fail("upload of " + machineId + " did not end");
        return null;
    }

    private List<ServerInfo> uploadByHand(byte[] file, String pileNo, String machineId, String remark) throws Exception {
        // With automatic uploading closed, the rows saved next are sent only through the manual
        // UploadInfo built here.
        uploadUtil.close();
        FileSave.getInstance(app, null).saveFile((byte) 65, file, pileNo + ".sss", "");
        UploadUtil.UploadInfo manual = new UploadUtil.UploadInfo();
        for (ServerInfo row : ServerInfoImpl.getInstance(app).getServerInfoByMachineIdOnAll(machineId)) {
            // The remark is written both to the database and to the row objects that are queued.
            ServerInfoImpl.getInstance(app).changeServerInfoRemark(row, remark);
            row.setRemark(remark);
            manual.toUploadServerInfoList.add(row);
        }
        uploadUtil.putToUploadServerInfos(manual);
        List<ServerInfo> rows = await(machineId);
        // Reopened so the UploadUtil is left as setUp left it.
        uploadUtil.open();
        return rows;
    }

    private static RecordedRequest find(List<RecordedRequest> sent, String path) {
        // get() throws when no request matches, which fails the test.
        return sent.stream().filter(r -> r.getPath().contains(path)).findFirst().get();
    }

    /**
     * Copies each part right after the one before it, starting at pos.
     */
    private static void put(byte[] d, int pos, byte[]... parts) {
        for (byte[] p : parts) {
            System.arraycopy(p, 0, d, pos, p.length);
            pos += p.length;
        }
    }

    /** A two-channel low-strain file of the instrument's WP format. */
    static byte[] sssFile(String pileNo, String machineId) throws Exception {
        // 720 header bytes plus two channels of a 64-byte channel header and 6 two-byte samples:
        // 720 + 2 × 76 = 872 bytes.
        byte[] d = new byte[720 + 2 * (64 + WAVE.length * 2)];
        byte[] time = new byte[16];
        short[] t = {2024, 3, 2, 5, 14, 7, 9, 0};
        // Eight shorts of two bytes each fill the 16-byte time block.
        for (int i = 0; i < 8; i++) put(time, i * 2, BitConverter.GetBytes(t[i]));
        put(d, 0, "RS-V2.01(WP)".getBytes("GB2312"));
        put(d, 52, "SN-2024".getBytes("GB2312"));
        put(d, 148, pileNo.getBytes("GB2312"));
        // Two shorts, two ints and the 16-byte time fill offsets 164 to 191, so the byte at 192 is
        // set next.
        put(d, 164, BitConverter.GetBytes((short) 30), BitConverter.GetBytes((short) 1), BitConverter.GetBytes(800),
                BitConverter.GetBytes(600), time);
        d[192] = 1;
        // Longitude, latitude, then the machine id starting at offset 209.
        put(d, 193, BitConverter.doubleToBytes(120.5), BitConverter.doubleToBytes(30.25), machineId.getBytes("GB2312"));
        put(d, 337, BitConverter.GetBytes(12.5f), BitConverter.GetBytes(3800f), BitConverter.GetBytes((short) 2));
        // Channels start at 720 and 796; each holds two floats and the sample count, then the time
        // at +20 and the samples at +64.
        for (int c = 0, pos = 720; c < 2; c++, pos += 64 + WAVE.length * 2) {
            put(d, pos, BitConverter.GetBytes(1f), BitConverter.GetBytes(20f), BitConverter.GetBytes((short) WAVE.length));
            put(d, pos + 20, time);
            for (int n = 0; n < WAVE.length; n++) put(d, pos + 64 + n * 2, BitConverter.GetBytes(WAVE[n]));
        }
        return d;
    }
}
