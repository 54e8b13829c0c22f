/*
 * Checks that the regional task, project and plan screens fill their lists from JSON files written
 * into the ServerStandIn's lists folder. Setup starts the server, points HostSetting.host at it,
 * downloads the server list and creates the lists folder. Each test writes its files with list,
 * chooses or logs in to a main server, opens the screen and polls until the ListView's adapter
 * holds exactly the expected row count. Teardown clears the host and main server before stopping
 * the server.
 */
package cn.com.quavilia.rsmultipleserverupload.activities.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.MachineScpy;
import cn.com.quavilia.rsmultipleserverupload.domain.TaskScpy;
import cn.com.quavilia.rsmultipleserverupload.impl.MachineScpyImpl;
import cn.com.quavilia.rsmultipleserverupload.standin.ServerStandIn;
import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.NbUploadLogin;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The task, project and plan lists of the regional screens, filled from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInTaskListsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = new ServerStandIn(folder.getRoot()).start(0, 0);
        HostSetting.host = standIn.host();
        WebServiceUtil.serverListDownloaded = null;
        WebServiceUtil.additionalServers.clear();
        // Several tests pick their main server from this list by region name, so a failed download
        // stops the test here rather than later.
        assertTrue(WebServiceUtil.downloadServersFromCloud());
        standIn.lists.mkdirs();
    }

    @After
    public void stopStandIn() {
        HostSetting.host = null;
        WebServiceUtil.mainServer = null;
        standIn.stop();
    }

    /** Writes lists/NAME.json: one row per values line, all fields text. */
    private void list(String name, String keys, String... rows) throws Exception {
        StringBuilder sb = new StringBuilder("[");
        for (String row : rows) {
            String[] k = keys.split(","), v = row.split(",", -1);
            // A length above 1 means an object already follows '[', so this one needs a leading
            // comma.
            sb.append(sb.length() > 1 ? ",{" : "{");
            for (int i = 0; i < k.length; i++) sb.append(i > 0 ? "," : "").append('"').append(k[i]).append("\":\"").append(v[i]).append('"');
            sb.append('}');
        }
        Files.write(new File(standIn.lists, name + ".json").toPath(), sb.append(']').toString().getBytes("UTF-8"));
    }

    /**
     * Polls up to 200 rounds of 100 ms looper time plus a 50 ms sleep until the count equals rows
     * exactly, then asserts it, so too many rows fail as well; the ListView must already have an
     * adapter after setup.
     */
    private static void awaitRows(Activity screen, int listId, int rows) throws InterruptedException {
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < 200 && list.getAdapter().getCount() != rows; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(rows, list.getAdapter().getCount());
    }

    @Test
    public void ningboTasksOfTheChosenTestItemFillAfterTheLogin() throws Exception {
        // The two tasks differ in jy_jcxmdm (200 and 201), yet one row is expected.
        list("nb_tasks", "jy_rwbh,jy_rwcjrq,jy_ypbh,jy_ypmc,jy_ypsl,jy_rwxqid,jy_rel_id,jy_jgbw,jc_gcxmmc,jy_jccs,jy_jcxmdm",
                "RW-1,2024-03-01,YP-1,桩1,1,X1,R1,承台,桥A,1,200", "RW-2,2024-03-02,YP-2,桩2,1,X2,R2,承台,桥A,1,201");
        list("accounts", "path,loginname,password", "/jtjc_iot/login,nb-user,pw");
        // A wrong password returns the login's error text, the right one the string "true"; the
        // task screen is opened only after that login.
        assertEquals("登录失败（用户名或密码错误）", new NbUploadLogin().login("nb-user", "wrong"));
        assertEquals("true", new NbUploadLogin().login("nb-user", "pw"));
        awaitRows(Robolectric.buildActivity(TaskNbdjActivity.class).setup().get(), R.id.listViewMissionFileList, 1);
    }

    @Test
    public void hangshaoProjectsFill() throws Exception {
        list("hsyz_projects", "sgbwName,sydate,departname,SYLX,createTime,projectName,rwdno",
                "承台,2024-03-01,检测部,低应变试验,2024-03-01,杭绍1,RW1", "墩,2024-03-02,检测部,低应变试验,2024-03-02,杭绍2,RW2");
        WebServiceUtil.setHsyzAsMainServer();
        awaitRows(Robolectric.buildActivity(TaskHsyzActivity.class).setup().get(), R.id.listViewHsyProjects, 2);
    }

    @Test
    public void dongguanPlansFill() throws Exception {
        // Written directly rather than with list because the plan nests a pileList array; one plan
        // yields one row.
        Files.write(new File(standIn.lists, "dgsw_plans.json").toPath(), ("[{\"planId\":\"1\",\"planNum\":\"JH-1\",\"serialNo\":\"S1\","
                + "\"projectName\":\"东莞1\",\"gcNum\":\"G1\",\"jcUnit\":\"U\",\"fzRyName\":\"N\",\"fzRyPhone\":\"1\",\"pileList\":[{\"pileId\":\"P1\","
                + "\"pileNo\":\"1#\",\"xmName\":\"低应变\",\"startDetectionTime\":\"\",\"endDetectionTime\":\"\",\"validLentime\":\"\",\"jcRyName\":\"\","
                + "\"equipment\":\"\"}]}]").getBytes("UTF-8"));
        new RsPreference().putStringAndCommit("rs_set_sh_customer_id", "44u000001");
        WebServiceUtil.mainServer = WebServiceUtil.getServer("本机平台-4");
        awaitRows(Robolectric.buildActivity(TaskDgswActivity.class).setup().get(), R.id.listViewShPlanList, 1);
    }

    @Test
    public void sichuanPileOfTheInstrumentFillsOverHttps() throws Exception {
        // Two piles for different DeviceIds, but only machine SC-01 is stored; trust() is called
        // before the screen opens, as this request goes over HTTPS.
        list("scpy_piles", "DeviceId,CheckSerialNo,CheckItemNo,CheckItemName", "SC-02,LS-9,JC-1,桩身完整性", "SC-01,LS-1,JC-1,桩身完整性");
        ServerStandIn.trust();
        MachineScpy machine = new MachineScpy();
        machine.machineId = "SC-01";
        MachineScpyImpl.getInstance(RuntimeEnvironment.getApplication()).insertOne(machine);
        WebServiceUtil.mainServer = WebServiceUtil.getServer("本机平台17");
        TaskScpyActivity screen = Robolectric.buildActivity(TaskScpyActivity.class).setup().get();
        awaitRows(screen, R.id.listViewTaskScpyPileList, 1);
        // The single row is the pile of SC-01 (CheckSerialNo LS-1), not the first one in the file.
        assertEquals("LS-1", ((TaskScpy) ((ListView) screen.findViewById(R.id.listViewTaskScpyPileList)).getAdapter().getItem(0)).CheckSerialNo);
    }

    @Test
    public void xiamenProjectsFillAfterTheLogin() throws Exception {
        list("xmhm_projects", "projectId,engineeringName,engineeringCode", "1,厦门1号,GC1", "2,厦门2号,GC2");
        WebServiceUtil.mainServer = WebServiceUtil.getServer("本机平台21");
        // The account is written before the screen opens, and the main server's user name and
        // password are set to match it; two projects give two rows.
        list("accounts", "path,account,password", "/t21/login,xm-user,xm-pw");
        WebServiceUtil.mainServer.UserName = "xm-user";
        WebServiceUtil.mainServer.Password = "xm-pw";
        awaitRows(Robolectric.buildActivity(XmhmInfoctivity.class, new Intent().putExtra("info_type", 0)).setup().get(),
                R.id.listViewXmhmInfoList, 2);
    }
}
