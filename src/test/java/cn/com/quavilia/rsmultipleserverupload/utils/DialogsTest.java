/*
 * Opens each DialogUtil dialog family on a Robolectric activity, acts on its views, and checks
 * what the listener received and whether the dialog closed. Listener calls are appended in order
 * to a shared list, so one equality check covers both which callbacks ran and how often. The
 * latest dialog is taken from ShadowAlertDialog, so each test reads the dialog opened by its last
 * call. The server-select test chains two dialogs: picking a server that needs a check opens the
 * account dialog, whose result reaches the callback only after the main looper is run.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;

/**
 * Each dialog family of DialogUtil opens from its layout and reports back through its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;
    /**
     * Records each listener call in order and is fresh for each test instance.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // Fixed addresses point at a closed port here.
        HostSetting.host = "127.0.0.1:1";
        // A plain Activity, created and resumed, hosts the dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void defaultHosts() {
        // Resets the shared static host so that the closed port does not carry over to other
        // tests.
        HostSetting.host = null;
    }

    private static AlertDialog shown() {
        // The most recently shown dialog, so callers must read it right after opening the one they
        // want.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmCallsExactlyOneListenerAndCloses() {
        // One listener serves two dialogs: the first is confirmed and the second cancelled, so
        // exactly "yes" then "no" proves one callback per click.
        DialogUtil.ConfirmListener l = new DialogUtil.ConfirmListener() {
            public void onConfirm() { calls.add("yes"); }
            public void onCancel() { calls.add("no"); }
        };
        DialogUtil.confirm(activity, "删除吗？", "删除", "保留", l);
        AlertDialog d = shown();
        assertEquals("删除吗？", text(d, R.id.dialogConfirmDialogTip));
        assertEquals("保留", text(d, R.id.dialogConfirmDialogNo));
        d.findViewById(R.id.dialogConfirmDialogYes).performClick();
        assertFalse(d.isShowing());

        DialogUtil.confirm(activity, "再问", "是", "否", l);
        shown().findViewById(R.id.dialogConfirmDialogNo).performClick();
        assertEquals(List.of("yes", "no"), calls);
    }

    @Test
    public void inputHidesAnEmptyUnitAndPassesTheTypedText() {
        // A null unit hides the unit view, and the input type is passed through to the edit box.
        DialogUtil.input(activity, InputType.TYPE_CLASS_NUMBER, "端口", null, "确定", "取消", new DialogUtil.InputListener() {
            public void onConfirm(String content) { calls.add(content); }
            public void onCancel() { calls.add("cancel"); }
        });
        AlertDialog d = shown();
        assertEquals(View.GONE, d.findViewById(R.id.textViewDialogInputUnit).getVisibility());
        EditText e = (EditText) d.findViewById(R.id.editTextDialogInputContent);
        assertEquals(InputType.TYPE_CLASS_NUMBER, e.getInputType());
        e.setText("5555");
        d.findViewById(R.id.buttonDialogInputConfirm).performClick();
        assertEquals(List.of("5555"), calls);
        assertFalse(d.isShowing());
    }

    @Test
    public void inputDoubleShowsPrefilledValuesAndReturnsBoth() {
        // Only the second box is edited, so the first keeps its prefilled C1 and the result is
        // "C1|E3".
        DialogUtil.inputDouble(activity, InputType.TYPE_CLASS_TEXT, "单位编码", "C1", "接口凭证", "E2", "", "", "确定", "取消",
                new DialogUtil.InputDoubleListener() {
                    public void onConfirm(String a, String b) { calls.add(a + "|" + b); }
                    public void onCancel() { calls.add("cancel"); }
                });
        AlertDialog d = shown();
        assertEquals("接口凭证", text(d, R.id.textViewDialogInputDoubleTittle2));
        ((EditText) d.findViewById(R.id.editTextDialogInputDoubleI2)).setText("E3");
        d.findViewById(R.id.buttonDialogInputDoubleConfirm).performClick();
        assertEquals(List.of("C1|E3"), calls);
    }

    @Test
    public void selectListsTheChoicesAndReportsThePickedOne() {
        DialogUtil.select(activity, new String[]{"删除", "取消"}, new DialogUtil.SelectListener() {
            public void onSelect(int position) { calls.add("pick" + position); }
            public void onCancel() { calls.add("cancel"); }
        });
        AlertDialog d = shown();
        ListView list = (ListView) d.findViewById(R.id.listViewDialogTypeSelectSimply);
        assertEquals("取消", list.getAdapter().getItem(1));
        // Clicking position 1 reports index 1 and closes the dialog.
        list.performItemClick(null, 1, 1);
        assertEquals(List.of("pick1"), calls);
        assertFalse(d.isShowing());
    }

    @Test
    public void tipsShowTheirTextAndCloseOnTheButton() {
        DialogUtil.tip(activity, "已保存");
        AlertDialog d = shown();
        assertEquals("已保存", text(d, R.id.dialogTipDialogTip));
        d.findViewById(R.id.dialogTipDialogYes).performClick();
        assertFalse(d.isShowing());

        // The two-argument form with a null title shows the default title 提示.
        DialogUtil.tip(activity, null, "内容");
        d = shown();
        assertEquals("提示", text(d, R.id.dialogTipDialogTipTittle));
        assertEquals("内容", text(d, R.id.dialogTipDialogTipContent));
        d.findViewById(R.id.dialogTipTittleDialogYes).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void aNewWaitDialogReplacesTheOldOneAndDismissWaitClosesIt() {
        DialogUtil.wait(activity);
        AlertDialog first = shown();
        // Opening a second wait dialog dismisses the first, and dismissWait closes the current one
        // without needing a reference to it.
        DialogUtil.wait(activity, "登录中...");
        AlertDialog second = shown();
        assertFalse(first.isShowing());
        assertEquals("登录中...", text(second, R.id.textViewDialogTypeWaitTip));
        DialogUtil.dismissWait();
        assertFalse(second.isShowing());
    }

    @Test
    public void serverSelectThenAccountCheckDeliversTheServerWithItsAccount() throws Exception {
        // Eleven servers: 地区0 to 地区5 in 广东 and 地区6 to 地区10 in 浙江. Each needs an account check.
        WebServiceUtil.serverListDownloaded = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            Server s = new Server();
            s.Province = i < 6 ? "广东" : "浙江";
            s.RegionName = "地区" + i;
            s.ServerType = Server.SERVER_TYPE_RSM_TC;
            s.IsNeedCheck = true;
            WebServiceUtil.serverListDownloaded.add(s);
        }
        WebServiceUtil.mainServer = null;
        WebServiceUtil.additionalServers.clear();
        Server[] picked = new Server[1];
        ServerSelectDialogUtil.showServersDialog(1, activity, s -> picked[0] = s);
        AlertDialog d = shown();
        // Idling lets the province spinner fill in before a selection is made.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) d.findViewById(R.id.spinnerDialogProvince)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner servers = (Spinner) d.findViewById(R.id.spinnerDialogServer);
        // Five entries show that the second province is 浙江, and index 2 in it is 地区8.
        assertEquals(5, servers.getCount());
        servers.setSelection(2);
        d.findViewById(R.id.buttonConfirmSelected).performClick();
        assertFalse(d.isShowing());

        // Because IsNeedCheck is set, confirming the pick opens the account dialog for that
        // server.
        AlertDialog verify = shown();
        assertEquals("地区8-账号验证", text(verify, R.id.tv_server_config_verify_title));
        ((EditText) verify.findViewById(R.id.et_server_config_verify_username)).setText("u1");
        ((EditText) verify.findViewById(R.id.et_server_config_verify_password)).setText("p1");
        verify.findViewById(R.id.btn_server_config_verify_confirm).performClick();
        // The result arrives later through the main looper. The loop sleeps and idles up to 100
        // times, 20 ms apart, until the callback fills picked.
        for (int i = 0; i < 100 && picked[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("地区8", picked[0].RegionName);
        assertEquals("u1", picked[0].UserName);
        // The server comes back with the typed account and marked as not the main server.
        assertEquals(Server.NOT_MAIN_SERVER, picked[0].IsMainServer);
    }
}
