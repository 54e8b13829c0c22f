/*
 * Opens screens and works their dialogs and panels as a user would: it fills fields, clicks
 * buttons and list rows, then checks the views, toasts and database rows that change. ListRowsTest
 * supplies the shared setup, run before each test. Its saveRecord, saveFile and await helpers seed
 * rows and wait for lists loaded off the main thread. The helpers find, text and click accept a
 * Dialog, an Activity or a View. click and open drain the main looper, so posted work has run
 * before any assertion.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.quavilia.rs_normal_upload.RsUploadClient;
import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.ListRowsTest;
import cn.com.quavilia.rsmultipleserverupload.domain.MachineRecord;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsDataType;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsDcData;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsSbData;
import cn.com.quavilia.rsmultipleserverupload.impl.MachineRecordImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

/**
 * The dialogs and panels the screens inflate open from their layouts and are wired to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenDialogsTest {

    @Before
    public void oneServerOnThisMachine() {
        // Reuses ListRowsTest's setup before setting the server type. WebServiceUtil.mainServer
        // must therefore be non-null once that setup has run.
        new ListRowsTest().oneServerOnThisMachine();
        WebServiceUtil.mainServer.ServerType = Server.SERVER_TYPE_SH_RS;
    }

    @After
    public void defaultHosts() {
        HostSetting.host = null;
    }

    /**
     * Builds a JSON object that sets each key to 1 and then appends rest verbatim; ones("\"x\":2",
     * "a", "b") gives {"a":1,"b":1,"x":2}. When any keys are given, rest must be non-empty, or the
     * trailing comma after the last key stays in the text.
     */
    private static String ones(String rest, String... keys) {
        StringBuilder b = new StringBuilder("{");
        for (String k : keys) b.append('"').append(k).append("\":1,");
        return b.append(rest).append('}').toString();
    }

    private static ActivityController<RsDataShowActivity> showData(RsDataType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RsDataShowActivity.class).putExtra("rsDataType", type);
        // After setup() the controller also reports window focus gained, and the panels are read
        // only after that.
        return Robolectric.buildActivity(RsDataShowActivity.class, intent).setup().windowFocusChanged(true);
    }

    private static String dc(int high) {
        // Every listed base field is 1, GPS is off and there are no channels. IsHighStrainTest
        // takes the argument, which is the only part the tests vary.
        return "{\"BaseData\":" + ones("\"GpsIsValid\":false,\"IsHighStrainTest\":" + high, "MachineId", "SerialNo", "PileNo",
                "PileDiameter", "GpsLongitude", "GpsLatitude", "ConcreteStrength", "ShangGangZheng", "TestTime", "PileLength",
                "PileVelocity", "HammerWeight", "SectionArea", "Density", "LengthUnderSensor", "HammerDropHeight", "BottomArea",
                "SectionCircum", "LowFilter", "DepthIn", "Jc", "Vs") + ",\"Channels\":[]}";
    }

    @Test
    public void dataScreenPanelsMatchTheDataAndDriveTheView() throws Exception {
        StringBuilder nodes = new StringBuilder();
        // Twenty nodes, each holding two data points, so the section's NodesCount of 20 matches
        // the array.
        for (int i = 0; i < 20; i++) {
            nodes.append(i == 0 ? "" : ",").append(ones("\"Data\":[3,-5]", "Depth", "EllipsisTime", "Gain", "Frequency",
                    "FirstPeakValue", "FirstPeakTime"));
        }
        String section = ones("\"SampleLength\":2,\"NodesCount\":20,\"Nodes\":[" + nodes + "]", "SectionName", "TestMode",
                "TubeDistance", "Step", "ZeroTime", "SampleInterval", "XcHeight");
        RsDataShowActivity.rsSbData = new RsSbData("{\"BaseData\":" + ones("\"SectionCount\":1", "MachineId", "SerialNo",
                "PileNo", "TestTime", "PileLength", "PileDiameter", "ConcreteStrength", "TubeCount", "Step", "Angle",
                "GpsIsValid", "GpsLongitude", "GpsLatitude", "ShangGangZheng") + ",\"SectionData\":[" + section + "]}");
        ActivityController<RsDataShowActivity> c = showData(RsDataType.SB);
        View data = c.get().findViewById(R.id.rsDataShowView);
        // With 20 nodes the data view is 20*50+110 = 1110 tall in the default mode, and 20*10+170
        // = 370 once radioButtonYxt is clicked. This shows the radio buttons resize the view.
        assertEquals(20 * 50 + 110, data.getLayoutParams().height);
        c.get().findViewById(R.id.radioButtonYxt).performClick();
        assertEquals(20 * 10 + 170, data.getLayoutParams().height);
        c.destroy();

        RsDataShowActivity.rsDcData = new RsDcData(dc(0));
        c = showData(RsDataType.DC);
        // IsHighStrainTest 0 gives a panel with checkBoxJF; 1 gives a panel without it but with
        // checkBoxFX.
        assertNotNull(c.get().findViewById(R.id.checkBoxJF));
        c.destroy();

        RsDataShowActivity.rsDcData = new RsDcData(dc(1));
        c = showData(RsDataType.DC);
        assertNull(c.get().findViewById(R.id.checkBoxJF));
        assertNotNull(c.get().findViewById(R.id.checkBoxFX));
        c.destroy();
    }

    @Test
    public void aSecondDataScreenShowsItsDataAndTheFirstStillCloses() throws Exception {
        RsDataShowActivity.rsDcData = new RsDcData(dc(0));
        // Both screens read the same static rsDcData. The second must still show the pile number,
        // 1 from ones, and once it is destroyed the first must still be able to close.
        ActivityController<RsDataShowActivity> first = showData(RsDataType.DC);
        ActivityController<RsDataShowActivity> second = showData(RsDataType.DC);
        assertEquals("1", text(second.get(), R.id.textViewPileNo));
        second.destroy();
        // The layout's close button ("关闭") sits just before the pile number.
        ((ViewGroup) first.get().findViewById(R.id.textViewPileNo).getParent()).getChildAt(0).performClick();
        assertTrue(first.get().isFinishing());
    }

    private static Dialog shown() {
        return ShadowDialog.getLatestDialog();
    }

    private static View find(Object in, int id) {
        // Dispatches on the runtime type; anything that is neither a Dialog nor an Activity is
        // cast to View, so any other type throws ClassCastException.
        return in instanceof Dialog ? ((Dialog) in).findViewById(id) : in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static String text(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    private static void click(Object in, int id) {
        // The main looper is idled after the click so work the handler posts has finished before
        // the caller checks.
        find(in, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like click, drains the main looper after setup so work the screen posts while starting has
     * run before the caller reads it.
     */
    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void homeConnectDelayAndClearDialogs() {
        // A stored machine with connectType 2 and status 1 must appear as row 0 of the connect
        // dialog. Picking it closes that dialog and opens the connecting one naming RS-W01.
        MachineRecord r = new MachineRecord();
        r.machineId = "RS-W01";
        r.connectType = 2;
        r.status = 1;
        MachineRecordImpl.getInstance(RuntimeEnvironment.getApplication()).insertOne(r);
        HomeActivity home = open(HomeActivity.class, new Intent());

        click(home, R.id.funTextViewStatusTip);
        Dialog connect = shown();
        ListView machines = connect.findViewById(R.id.listViewDialogConnectMachines);
        View row = machines.getAdapter().getView(0, null, machines);
        assertEquals("RS-W01", text(row, R.id.textViewDialogConnectMachineId));
        machines.performItemClick(row, 0, 0);
        assertFalse(connect.isShowing());
        assertEquals("正连接至 RS-W01", text(shown(), R.id.textViewDialogConnectingTip));

        // Null is passed where a clicked view would be. The delay typed here is read back only
        // after the pager is moved to page 2 and the looper drained.
        home.setDelay(null);
        Dialog delay = shown();
        ((EditText) delay.findViewById(R.id.et_home_right_dialog_seconds)).setText("7");
        click(delay, R.id.btn_home_right_dialog_sure);
        ((ViewPager) home.findViewById(R.id.vp_home_showTime)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7秒", text(home, R.id.tv_home_right_delay_seconds_show));

        home.oneKeyClear(null);
        Dialog clear = shown();
        // The clear dialog's delete button starts disabled, and cancel must close the dialog.
        assertFalse(clear.findViewById(R.id.btn_home_right_clear_dialog_delete).isEnabled());
        click(clear, R.id.btn_home_right_clear_dialog_cancel);
        assertFalse(clear.isShowing());
    }

    @Test
    public void aStoredWifiMachineTappedWithTheRadioOnBluetoothIsKeptAsWifi() {
        MachineRecord r = new MachineRecord();
        r.id = System.currentTimeMillis(); // a stored record's id, as HomeActivity gives it
        r.machineId = "RS-W02";
        r.connectType = 2;
        r.status = 2;
        MachineRecordImpl.getInstance(RuntimeEnvironment.getApplication()).insertOne(r);
        HomeActivity home = open(HomeActivity.class, new Intent());

        click(home, R.id.funTextViewStatusTip);
        Dialog connect = shown();
        ((RadioButton) connect.findViewById(R.id.radioButtonDialogMachineConnectTypeBle)).performClick();
        ListView machines = connect.findViewById(R.id.listViewDialogConnectMachines);
        for (int i = 0; i < machines.getAdapter().getCount(); i++) {
            View row = machines.getAdapter().getView(i, null, machines);
            if (text(row, R.id.textViewDialogConnectMachineId).equals("RS-W02")) machines.performItemClick(row, i, i);
        }
        // The link reports the connection as RsUploadClient does, on the main thread.
        RsUploadClient.instance.connectListener.onSuccess("RS-W02");
        // The link succeeding for RS-W02 must keep the machine's stored WiFi type, both on screen
        // and in the rsconnectType preference as 2, rather than the radio's choice.
        assertEquals("WiFi", text(home, R.id.textViewLeftViewConnectType));
        assertEquals(2, new RsPreference().getInt("rsconnectType"));
    }

    @Test
    public void recordDialogsActOnTheShownRecords() throws Exception {
        ListRowsTest.saveRecord("KS0101", 1L);
        MachineDataDetailActivity detail = open(MachineDataDetailActivity.class,
                new Intent().putExtra("serialMachineValue", "KS0101").putExtra("fileSortType", 0));
        ListView list = detail.findViewById(R.id.listViewFileStatusOnType);
        // The list loads off the main thread, so await blocks until the one row is there.
        ListRowsTest.await(() -> list.getAdapter().getCount() == 1);

        // Tapping the row opens its dialog for pile P9 with four integrity choices, and cancel
        // closes it.
        list.performItemClick(null, 0, 0);
        Dialog gjg = shown();
        assertEquals("P9", text(gjg, R.id.textViewDialogGjgPileNo));
        assertEquals(4, ((Spinner) gjg.findViewById(R.id.spinnerDialogGjgIntegrity)).getCount());
        click(gjg, R.id.buttonDialogGjgCancel);

        // Long-pressing row 0 makes it the record that addRemark, and later changeSerialNo, act
        // on.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        detail.addRemark(null);
        Dialog remark = shown();
        ((EditText) remark.findViewById(R.id.editTextDialogAllRemark)).setText("复测");
        click(remark, R.id.buttonDialogRemarkSure);
        // The remark is read back from the database rather than from the screen.
        assertEquals("复测", ServerInfoImpl.getInstance(detail).getServerInfoBySerialNoOnAll("KS0101").get(0).getRemark());

        // The row is awaited again before the next long press, in case saving the remark reloaded
        // the list.
        ListRowsTest.await(() -> list.getAdapter().getCount() == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        detail.changeSerialNo(null);
        Dialog serial = shown();
        ((EditText) serial.findViewById(R.id.editTextDialogNewSerialNo)).setText("RS-0102");
        click(serial, R.id.buttonDialogNewSerialNoSure);
        // The number is typed as RS-0102, and a query for 0102 must then find the one record.
        assertEquals(1, ServerInfoImpl.getInstance(detail).getServerInfoBySerialNoOnAll("0102").size());

        ListRowsTest.saveRecord("KS0103", 1L);
        detail = open(MachineDataDetailActivity.class, new Intent().putExtra("serialMachineValue", "KS0103"));
        ListView shown = detail.findViewById(R.id.listViewFileStatusOnType);
        ListRowsTest.await(() -> shown.getAdapter().getCount() == 1);
        // Delete offers a choice list, and entry 1 leads to a pile-number condition. Naming P8 and
        // P9, separated by a full-width comma, must remove every record for KS0103.
        detail.delete(null);
        ((ListView) shown().findViewById(R.id.listViewDialogTypeSelectSimply)).performItemClick(null, 1, 1);
        Dialog condition = shown();
        ((EditText) condition.findViewById(R.id.editTextDialogThesePiles)).setText("P8，P9");
        click(condition, R.id.buttonDialogPilesSure);
        assertEquals(0, ServerInfoImpl.getInstance(detail).getServerInfoBySerialNoOnAll("KS0103").size());

        // A Sichuan row tapped with no task chosen on the home screen: the wait closes and the user is asked for a task.
        ListRowsTest.saveRecord("KS0104", 1L);
        ServerInfoImpl rows = ServerInfoImpl.getInstance(detail);
        // The row is moved to SERVER_TYPE_SC_PY and the static taskScpy cleared. Being static,
        // taskScpy stays null for any later test as well.
        rows.tryAlterServerType(rows.getServerInfoBySerialNoOnAll("KS0104").get(0).getId(), Server.SERVER_TYPE_SC_PY);
        HomeActivity.taskScpy = null;
        detail = open(MachineDataDetailActivity.class, new Intent().putExtra("serialMachineValue", "KS0104"));
        ListView sichuan = detail.findViewById(R.id.listViewFileStatusOnType);
        ListRowsTest.await(() -> sichuan.getAdapter().getCount() == 1);
        sichuan.performItemClick(null, 0, 0);
        Dialog wait = shown();
        ListRowsTest.await(() -> !wait.isShowing());
        // The toast carries a custom view, so its text is read from that view's toast_message.
        assertEquals("请在仪器上传页面选择任务", text(ShadowToast.getLatestToast().getView(), R.id.toast_message));
    }

    @Test
    public void settingPagesSaveTheirValues() {
        // Each settings page is opened through its handler with a null view and the looper
        // drained; then the page's own button saves or checks the value.
        OtherSettingActivity o = open(OtherSettingActivity.class, new Intent());
        o.setPort(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The port page shows 5555 before any change and the new value right after confirm.
        assertEquals("5555", text(o, R.id.textViewOldSerialNPort));
        ((EditText) o.findViewById(R.id.editTextNewSerialPort)).setText("6000");
        click(o, R.id.buttonConfirmNewSerialPort);
        assertEquals("6000", text(o, R.id.textViewOldSerialNPort));

        o.ksPileNo(null);
        shadowOf(Looper.getMainLooper()).idle();
        click(o, R.id.buttonSwitchStatus);
        assertEquals("已开启", text(o, R.id.textViewKsStatus));

        o.setShCustomerId(null);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) o.findViewById(R.id.textViewShCustomerId)).setText("ORG9");
        click(o, R.id.buttonShCustomerIdCheck);
        // The customer id check must report success and the platform time request must report this
        // failure text, both under the server set up in @Before.
        assertEquals("验证结果：成功", text(o, R.id.textViewOtherShCustomerIdCheckResult));

        o.getShSystemTime(null);
        shadowOf(Looper.getMainLooper()).idle();
        click(o, R.id.buttonShGetShSystemTime);
        assertEquals("平台时间：获取失败，主服务器必选且必须是三和接口", text(o, R.id.textViewOtherShGetSystemTime));
    }

    @Test
    public void deletingFilesStillWaitingForUploadAsksFirst() throws Exception {
        // KS0201's file has an upload record pointing at it and KS0202's has none. Deleting KS0201
        // must first ask, counting the one file in use, and keep the record when cancelled.
        long fileId = ListRowsTest.saveFile("KS0201");
        ListRowsTest.saveRecord("KS0201", fileId);
        ListRowsTest.saveFile("KS0202");
        ProjectListActivity files = open(ProjectListActivity.class, new Intent());
        ListView list = files.findViewById(R.id.lvDBFileList);
        // More than one row means both files are listed.
        ListRowsTest.await(() -> list.getAdapter().getCount() > 1);
        selectAndDelete(files, list, "KS0201");
        Dialog ask = shown();
        assertEquals("删除的文件中，有 1 文件会在某些服务器上传时使用到，是否删除？", text(ask, R.id.tvDialogDeleteTip));
        click(ask, R.id.tvDialogDeleteCancel);
        assertFalse(ask.isShowing());
        assertEquals(1, ServerInfoImpl.getInstance(files).getServerInfoBySerialNoOnAll("KS0201").size());

        selectAndDelete(files, list, "KS0201");
        // Continuing deletes the record as well, and the total drops to one file.
        click(shown(), R.id.tvDialogDeleteContinue);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ServerInfoImpl.getInstance(files).getServerInfoBySerialNoOnAll("KS0201").size());
        assertEquals("1", text(files, R.id.tvTotalFile));
    }

    /**
     * Rows are built fresh by getView with no recycled view, so they are not the rows on screen.
     * Ticking their checkboxes selects a file only through what the adapter ties to that checkbox.
     * Exactly the row whose serial equals serialNo is checked and every other row unchecked;
     * downloadDelete then runs with a null view.
     */
    private static void selectAndDelete(ProjectListActivity files, ListView list, String serialNo) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ((CheckBox) row.findViewById(R.id.rbSelected)).setChecked(serialNo.equals(text(row, R.id.tvItemSerialNo)));
        }
        files.downloadDelete(null);
    }
}
