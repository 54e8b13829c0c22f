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
import cn.com.quavilia.rsmultipleserverupload.utils.FileSave;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerStandIn standIn;

    @After
    public void stop() {
        HostSetting.host = null;
        standIn.stop();
    }

    @Test
    public void aReceivedFileReachesAPlatformOfEachTransport() throws Exception {
        standIn = new ServerStandIn(folder.getRoot()).start(0, 0);
        HostSetting.host = standIn.host();
        ServerStandIn.trust();
        Application app = RuntimeEnvironment.getApplication();
        new RsPreference().putIntAndCommit("PORT", standIn.tcpPort());
        AppSetting.getInstance(app).setAutoUpload(false);
        WebServiceUtil.serverListDownloaded = null;
        assertTrue(WebServiceUtil.downloadServersFromCloud());
        standIn.lists.mkdirs();
        Files.write(new File(standIn.lists, "scpy_piles.json").toPath(),
                "[{\"DeviceId\":\"WP-001\",\"CheckSerialNo\":\"LS-1\",\"CheckItemNo\":\"JC-1\",\"CheckItemName\":\"完整性\"}]".getBytes("UTF-8"));
        Files.write(new File(standIn.lists, "accounts.json").toPath(),
                "[{\"path\":\"/t8/api/Ticket\",\"AccountId\":\"rs-user\",\"AccountSecret\":\"rs-pw\"}]".getBytes("UTF-8"));
        HomeActivity.taskScpy = new ScpyPilePost("本机平台17").getPileInfo("WP-001");
        HomeActivity.taskScpy.machineId = "WP-001";
        ServerImpl servers = ServerImpl.getInstance(app);
        WebServiceUtil.mainServer = WebServiceUtil.getServer("本机平台0");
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
        for (int i = 0; i < 600 && (states.isEmpty() || states.stream().anyMatch(s -> s.endsWith(" 1"))); i++) {
            Thread.sleep(100);
            states.clear();
            for (ServerInfo row : rows.getServerInfoByMachineIdOnAll("WP-001")) {
                if (row.getPileNo().equals("K9")) states.add(row.getServerType() + " " + row.getIsUploaded());
            }
        }
        states.sort(null);
        assertEquals("[0 0, 12 0, 15 0, 17 0, 4 0, 8 0]", states.toString());
        String[] got = standIn.received.list();
        String all = String.join("|", got);
        for (String part : new String[]{"udp WP-001", "tcp mission", "_t15_sendDcDetail", "_t8_api_DyData", "K9.sss", "_t17_UploadCheckEndData"}) {
            assertTrue(part + " in " + all, all.contains(part));
        }
        for (String name : got) {
            if (name.contains("udp WP-001") || name.endsWith(" K9.sss")) assertArrayEquals(sss, Files.readAllBytes(new File(standIn.received, name).toPath()));
        }
    }
}
