/*
 * Opens the app's list screens under Robolectric with rows stored in the app's database or entered
 * through the screen, then draws a row with the screen's own adapter and checks the texts and
 * visibilities its item layout shows. Setup makes one in-memory server the downloaded list, the
 * main server and the only additional server, points HostSetting.host at a closed port and turns
 * automatic upload off. The helpers save a file and its upload record, open a screen and idle the
 * main looper, poll a condition, and return a list row or recycler item; saveFile, saveRecord and
 * await are public.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.DeviceListActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.FailedFileActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.LogInfoActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.MachineDataDetailActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.OtherSettingActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.SbDelayCalActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.SbVelActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.SearchServerActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.SerialRelationActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.ServerConfigActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.UtilActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.VersionInfoActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.task.TaskScpyActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.task.TaskXmhmActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.FailedFileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.LogInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.MachineScpy;
import cn.com.quavilia.rsmultipleserverupload.domain.RemoteDevice;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.impl.FailedFileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.LogInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.MachineScpyImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.RemoteMachineImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.standin.ServerStandIn;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmPile;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.AppSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;
import cn.com.quavilia.rsmultipleserverupload.views.RadioGroupList;

/**
 * Each list screen binds a row of its data into its item layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {

    @Before
    public void oneServerOnThisMachine() {
        // Fixed addresses point at a closed port here, so a screen's own requests fail at once.
        HostSetting.host = "127.0.0.1:1";
        Server server = new Server();
        server.RegionName = "本机";
        // One left and one right serial number; the relation screen shows them as row 0, 101 and
        // 202.
        server.SerialNoRelation = "{\"LeftSerialNos\":[\"101\"],\"RightSerialNos\":[\"202\"]}";
        // Copied into a mutable ArrayList, as List.of is immutable.
        WebServiceUtil.serverListDownloaded = new ArrayList<>(List.of(server));
        WebServiceUtil.mainServer = server;
        WebServiceUtil.additionalServers.clear();
        // The same object is also the single additional server, which the server config test
        // stores and reads back as row 0.
        WebServiceUtil.additionalServers.add(server);
        // Records stay waiting: no automatic upload runs while the screens are open.
        AppSetting.getInstance(RuntimeEnvironment.getApplication()).setAutoUpload(false);
        UploadUtil.getInstance(null, RuntimeEnvironment.getApplication()).close();
    }

    @After
    public void defaultHosts() {
        HostSetting.host = null;
    }

    /** A low-strain file of pile P9 from machine RS-1203 under serial number {@code serialNo}. */
    public static long saveFile(String serialNo) {
        FileInfo f = new FileInfo();
        f.setSerialNo(serialNo);
        f.setPileNo("P9");
        f.setTestTime("2024-03-07 10:00:00");
        f.setMachineId("RS-1203");
        f.setFileName("P9.sss");
        f.setData(new byte[]{1, 2, 3});
        return FileInfoImpl.getInstance(RuntimeEnvironment.getApplication()).saveCommonFileInfo(f);
    }

    /** That file's record for server 本机 (a result-submitting server type), tested 2024-03-07, not uploaded yet. */
    public static void saveRecord(String serialNo, long fileId) {
        ServerInfo s = new ServerInfo();
        s.setFileId(fileId);
        s.setSerialNo(serialNo);
        s.setPileNo("P9");
        s.setMachinedId("RS-1203");
        s.setFileName("P9.sss");
        s.setFileType(2);
        s.setRegionName("本机");
        s.setServerType(Server.SERVER_TYPE_GJG);
        // IsUploaded 1 is the state the records screen shows with its wait marker visible and
        // success hidden, and the home serial list counts as not uploaded.
        s.setIsUploaded(1);
        s.setTestTime("2024-03-07 10:00:00");
        s.setTestYear(2024);
        s.setTestMonth(3);
        s.setTestDay(7);
        s.setReceiveTime(System.currentTimeMillis());
        ServerInfoImpl.getInstance(RuntimeEnvironment.getApplication()).saveServerInfo(List.of(s));
    }

    /**
     * setup() brings the activity to resumed and visible; idling then runs what it posted to the
     * main looper, so adapters are filled before rows are read.
     */
    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Polls up to 300 times, a 10 ms sleep then running due main looper tasks, about 3 s at most;
     * it never advances the looper clock, so delayed callbacks stay pending.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Row {@code position} of the list {@code listId}, as the screen's own adapter draws it. */
    private static View row(Activity a, int listId, int position) {
        // Passes no view to recycle, so each call inflates and binds a fresh row, also for
        // positions the ListView has not laid out.
        ListView list = a.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /** Item {@code position} of the recycler view {@code id}, as the screen's own adapter binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View item(Activity a, int id, int position) {
        RecyclerView r = a.findViewById(id);
        RecyclerView.Adapter adapter = r.getAdapter();
        // Always creates a holder of view type 0 and binds it directly, whatever type the adapter
        // would report for that position.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(r, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void put(byte[] d, int at, String s) {
        // Copies s.length() bytes of s's default-charset encoding, which matches the byte length
        // only for ASCII text; the text must fit in d from at or arraycopy throws.
        System.arraycopy(s.getBytes(), 0, d, at, s.length());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void failedFilesScreenShowsNameMachineAndReason() {
        FailedFileInfo f = new FailedFileInfo();
        f.setFilename("P7.sss");
        f.setMachineId("RS-1203");
        f.setReceiveTime(System.currentTimeMillis());
        f.setHaveShowed(FailedFileInfo.NO_SERVERS);
        FailedFileInfoImpl.getInstance(RuntimeEnvironment.getApplication()).insertOneRecorder(f);

        // The failed-file screen lists the stored record as row 0 and shows its NO_SERVERS reason
        // in the time field.
        View row = row(open(FailedFileActivity.class, new Intent()), R.id.lv_failed_file_list, 0);
        assertEquals("1", text(row, R.id.img_failed_file_new));
        assertEquals("P7.sss", text(row, R.id.tv_failed_file_name));
        assertEquals("RS-1203", text(row, R.id.tv_failed_file_id));
        assertEquals("未选择服务器(NoServers)", text(row, R.id.tv_failed_file_time));
    }

    @Test
    public void uploadLogShowsEachFailedUpload() {
        LogInfo log = new LogInfo();
        log.setPileNo("P9");
        log.setMachineId("RS-1203");
        log.setRegionName("本机");
        log.setMessage("超时");
        log.setResultCode(-2);
        log.setUploadTime("2024-03-07 10:00:00");
        LogInfoImpl.getInstance(RuntimeEnvironment.getApplication()).saveLogInfo(log);

        // The log row prefixes pile number, message and result code with their labels.
        View row = row(open(LogInfoActivity.class, new Intent()), R.id.listViewLogInfoMessage, 0);
        assertEquals("桩号:P9", text(row, R.id.tv_item_loginfo_detail_pileno));
        assertEquals("失败原因:超时", text(row, R.id.tv_item_loginfo_detail_message));
        assertEquals("结果码:-2", text(row, R.id.tv_item_loginfo_detail_resultcode));
    }

    @Test
    public void homeListsShowEachSavedFileAndEachSerialsCounts() throws Exception {
        saveRecord("KS0301", 1L);
        // A 900-byte file with text at offsets 0, 40, 110, 740 and 756, written under external
        // storage before the home screen opens; after onTest the saved-files list shows the name
        // at offset 40 with .hdt, C1.hdt.
        File test = new File(Environment.getExternalStorageDirectory(), "QuaviLia/1401.uhdt");
        test.getParentFile().mkdirs();
        byte[] hole = new byte[900];
        put(hole, 0, "RS-BL04B                              kj");
        put(hole, 40, "C1");
        put(hole, 110, "2024-03-07 10:00:00");
        put(hole, 740, "KS0302");
        put(hole, 756, "RS-1203");
        Files.write(test.toPath(), hole);
        HomeActivity home = open(HomeActivity.class, new Intent());
        home.onTest(null);
        View saved = row(home, R.id.listViewFileSaveUploadStatus, 0);
        assertEquals("C1.hdt", text(saved, R.id.textViewItemSaveFileName));

        ((RadioGroupList) home.findViewById(R.id.radioGroupListHomePage)).setChecked(1);
        ListView serials = home.findViewById(R.id.lvMachineDataList);
        await(() -> serials.getAdapter().getCount() > 0);
        // Stops at the row for KS0301, whose stored record is counted as one not uploaded.
        for (int i = 0; ; i++) {
            View row = row(home, R.id.lvMachineDataList, i);
            if (text(row, R.id.tvItemMachineId).equals("KS0301")) {
                assertEquals("流水号", text(row, R.id.textViewItemSerialMachineValue));
                assertEquals("1", text(row, R.id.tvItemNotUpload));
                break;
            }
        }
    }

    @Test
    public void recordsScreenShowsEachRecordAndItsTestDate() throws Exception {
        saveRecord("KS0401", 1L);
        MachineDataDetailActivity detail = open(MachineDataDetailActivity.class, new Intent().putExtra("serialMachineValue", "KS0401"));
        ListView list = detail.findViewById(R.id.listViewFileStatusOnType);
        await(() -> list.getAdapter().getCount() == 1);
        View row = row(detail, R.id.listViewFileStatusOnType, 0);
        assertEquals("P9", text(row, R.id.textViewItemServerInfoPileNo));
        assertEquals("低应变", text(row, R.id.textViewItemSerialInfoTestType));
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewItemServerInfoWait).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.textViewItemServerInfoSuccess).getVisibility());

        // The record's date is drawn by the date list's item at position 1.
        View date = item(detail, R.id.recycleViewDateList, 1);
        assertEquals("2024", text(date, R.id.textViewItemDateInfoYear));
        assertEquals("3月7日", text(date, R.id.textViewItemDateInfoMonthDay));
    }

    @Test
    public void serverScreensListServersRelationsAndSearchHits() {
        // Stores the additional servers from setup so the config screen reads them back.
        ServerImpl.getInstance(RuntimeEnvironment.getApplication()).insertServerList(WebServiceUtil.additionalServers, null);
        assertEquals("本机", text(row(open(ServerConfigActivity.class, new Intent()),
                R.id.lv_server_config_additional_server, 0), R.id.tv_item_server_config_lv_RegionName));

        View relation = row(open(SerialRelationActivity.class, new Intent().putExtra("index", 0)), R.id.lv_server_relation_list, 0);
        assertEquals("101", text(relation, R.id.tv_item_server_add_added_main_server));
        assertEquals("202", text(relation, R.id.tv_item_server_add_added_adjunctive_server));

        SearchServerActivity search = open(SearchServerActivity.class, new Intent());
        // Typing one character that the setup server's region name contains makes that server the
        // first suggestion.
        type(search, R.id.textViewSearchServer, "本");
        assertEquals("本机", text(row(search, R.id.listViewSuggestionServers, 0), R.id.textViewSuggestionServerItemRegionName));
    }

    @Test
    public void deviceScreensListStoredDevices() {
        RemoteMachineImpl.getInstance(RuntimeEnvironment.getApplication()).insertOne(new RemoteDevice("RM-77"));
        assertEquals("RM-77", text(row(open(DeviceListActivity.class, new Intent()), R.id.listViewRemoteDevice, 0),
                R.id.textViewItemRemoteMachineId));

        MachineScpy machine = new MachineScpy();
        machine.machineId = "SC-01";
        MachineScpyImpl.getInstance(RuntimeEnvironment.getApplication()).insertOne(machine);
        assertEquals("SC-01", text(item(open(TaskScpyActivity.class, new Intent()), R.id.recycleViewScpyMachineList, 0),
                R.id.textViewItemMachineNo));
    }

    @Test
    public void toolAndCalculatorScreensListTheirEntries() {
        UtilActivity util = open(UtilActivity.class, new Intent().putExtra("isFromInner", 1).putExtra("userType", 1));
        // changeSerialNo adds the first line to the operation record list.
        util.changeSerialNo(null);
        assertEquals("开始修改流水号", text(row(util, R.id.listViewOperationRecord, 0), R.id.textViewItemOperationRecord));

        SbDelayCalActivity delay = open(SbDelayCalActivity.class, new Intent());
        // Gap 100, input 300 and time 75.25 are added as one row, which echoes 300 and shows the
        // time with one decimal, 75.3.
        type(delay, R.id.editTextTrlGap, "100");
        type(delay, R.id.editTextTrlInput, "300");
        type(delay, R.id.editTextTimeInput, "75.25");
        delay.addTrlData(null);
        View trl = row(delay, R.id.listViewTrlDataList, 0);
        assertEquals("300", text(trl, R.id.editTextTrl));
        assertEquals("75.3", text(trl, R.id.editTextTime));

        SbVelActivity vel = open(SbVelActivity.class, new Intent());
        type(vel, R.id.editTextNKK, "2");
        type(vel, R.id.editTextTimeR, "1.25");
        vel.addNkkR(null);
        // 1.25 is shown with three decimals as 1.250, and velocity 4200 as 4200.0.
        assertEquals("1.250", text(item(vel, R.id.recycleViewNkkR, 0), R.id.textViewItemNKKR));
        type(vel, R.id.editTextTimeVEL, "4200");
        vel.addVel(null);
        assertEquals("4200.0", text(item(vel, R.id.recycleViewVel, 0), R.id.textViewItemVs));
    }

    @Test
    public void versionHistoryAndXiamenPileListsShowTheirEntries() {
        View version = row(open(VersionInfoActivity.class, new Intent()), R.id.listViewVersionInfo, 0);
        assertTrue(text(version, R.id.textViewItemVersionNo).length() > 0);

        XmhmPile pile = new XmhmPile();
        pile.pileNo = "Z3";
        pile.pileDiameter = 800;
        // The static pile list the Xiamen screen reads; its one pile is numbered 1 and named with
        // its pile number first.
        HomeActivity.xmhmPileList = new ArrayList<>(List.of(pile));
        View row = row(open(TaskXmhmActivity.class, new Intent()), R.id.listViewXmhmPileList, 0);
        assertEquals("1", text(row, R.id.textViewItemXmhmNo));
        assertTrue(text(row, R.id.textViewItemXmhmEngineeringName).startsWith("桩号：Z3"));
    }

    @Test
    public void uploadSerialNoPageListsTheFetchedBillsOfTheChosenTestType() throws Exception {
        // Starts its own ServerStandIn in a new temporary directory and stops it in the finally;
        // @After resets HostSetting.host.
        ServerStandIn standIn = new ServerStandIn(Files.createTempDirectory("bills").toFile()).start(0, 0);
        try {
            HostSetting.host = standIn.host();
            standIn.lists.mkdirs();
            // One bill with SamplingSerialNumber LS-1, a StructureType and RecordingTime "0", then
            // every key in the loop set to an empty string.
            StringBuilder bill = new StringBuilder("[{\"SamplingSerialNumber\":\"LS-1\",\"StructureType\":\"基桩静载测试\",\"RecordingTime\":\"0\"");
            for (String k : ("RecordNo,ProjectName,Superunit,SuperContract,ConstrUnit,Conscontract,SampleName,SpecNo,Representative,"
                    + "SyQuantity,QuantitySpec,YPosition,QualityNum,SamplingLoc,OriginMaterials,EntryMaterialNum,SelfResults,"
                    + "InspectionResult,SampleNumber,ConstructionStaff,ConstructioNunit,SupervisoryStaff,SamplingPer").split(",")) {
                bill.append(",\"").append(k).append("\":\"\"");
            }
            Files.write(new File(standIn.lists, "zjjt_bills.json").toPath(), bill.append("}]").toString().getBytes("UTF-8"));
            OtherSettingActivity settings = open(OtherSettingActivity.class, new Intent());
            // uploadSerialNo opens the dialog; idling shows it, and clicking the tested radio
            // button loads bills of that test type into the dialog's list, whose one row shows
            // number and type.
            settings.uploadSerialNo(null);
            shadowOf(Looper.getMainLooper()).idle();
            settings.findViewById(R.id.radioButtonTested).performClick();
            ListView bills = settings.findViewById(R.id.liseViewDialogSerialNo);
            await(() -> bills.getAdapter().getCount() == 1);
            assertEquals("LS-1 (基桩静载测试)", text(row(settings, R.id.liseViewDialogSerialNo, 0), R.id.textViewItemDialogSerialNo));
        } finally {
            standIn.stop();
        }
    }
}
