/*
 * Opens every screen and taps its buttons by their visible text, checking layouts, started intents
 * and shown values. Before each test HostSetting.host points at a closed local port, so requests
 * fail at once, and worker-thread exceptions are only printed. After each test the host and
 * WebServiceUtil's server statics are reset. open fills those statics through holdServers, builds
 * the screen with the extras intentFor gives, and drains the main looper, so tap and started can
 * act at once.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.task.TaskDgswActivity;
import cn.com.quavilia.rsmultipleserverupload.activities.task.TaskXmhmActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

/** Every screen opens with its layout, and each screen family's buttons reach their handlers. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void onThisMachine() {
        // Fixed server addresses point at a closed port here, so a screen's requests fail at once.
        HostSetting.host = "127.0.0.1:1";
        // The crash reporter the application installs ends the process on a worker thread's
        // exception; here such an exception is only printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    @After
    public void defaultHostsAndNoServers() {
        // These WebServiceUtil fields are static and outlive a test, and open sets them each time,
        // so they are cleared here.
        HostSetting.host = null;
        WebServiceUtil.serverListDownloaded = null;
        WebServiceUtil.mainServer = null;
        WebServiceUtil.additionalServers.clear();
    }

    /** One server on this machine, held as the downloaded list, the main and additional server 0. */
    private static void holdServers() {
        // A server list already held keeps ServerConfigActivity from downloading one.
        Server server = new Server();
        server.RegionName = "本机";
        server.ServerIP = "http://127.0.0.1:1";
        // Wrapped in an ArrayList because List.of returns an immutable list, which leaves the held
        // list changeable.
        WebServiceUtil.serverListDownloaded = new ArrayList<>(List.of(server));
        WebServiceUtil.mainServer = server;
        WebServiceUtil.additionalServers.clear();
        // The same Server object serves as the main server and as the only additional server.
        WebServiceUtil.additionalServers.add(server);
    }

    /** The intent each screen gets from the app (or another app) that opens it. */
    private static Intent intentFor(Class<?> c) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        // Matched on the simple class name; any screen not listed gets the bare intent with no
        // extras.
        switch (c.getSimpleName()) {
            case "MachineDataDetailActivity": return i.putExtra("serialMachineValue", "KS0001").putExtra("fileSortType", 0);
            case "MonitorActivity": return i.putExtra("machineId", "RS1234");
            case "SerialRelationActivity": return i.putExtra("index", 0);
            case "RarPasswordActivity": return i.putExtra("isFromInner", 1);
            case "UtilActivity": return i.putExtra("isFromInner", 1).putExtra("userType", 1);
            case "TaskHsyzActivity": return i.putExtra("requestCode", HomeActivity.REQUEST_HSYZ_PROJECT_SELECT);
            case "XmhmInfoctivity": return i.putExtra("info_type", 0);
            default: return i;
        }
    }

    private static <T extends Activity> T open(Class<T> c) {
        holdServers();
        T a = Robolectric.buildActivity(c, intentFor(c)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static View withText(View v, String text) {
        // Depth-first search in child order that returns the first TextView, Buttons included as
        // TextView subclasses, whose text equals text, or null if none does. contentEquals
        // compares a styled CharSequence by its characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(Activity a, String text) {
        View v = withText(a.getWindow().getDecorView(), text);
        // Fails, naming the screen, when no view has the text. It also fails when performClick
        // returns false, meaning no click listener is set; after the click it drains the looper.
        assertNotNull("no view \"" + text + "\" on " + a.getClass().getSimpleName(), v);
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(Activity a) {
        // Takes the next recorded start off Robolectric's queue, so each call sees a later start.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started from " + a.getClass().getSimpleName(), next);
        return next.getComponent().getClassName();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyManifestScreenOpensWithItsLayout() throws Exception {
        // Reads the activities the manifest declares and opens each in turn. Failures, including
        // Errors since Throwable is caught, are collected and reported together in one message, so
        // one broken screen does not hide the rest. A screen passes when android.R.id.content has
        // a child.
        ActivityInfo[] screens = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : screens) {
            try {
                Activity a = open((Class<Activity>) Class.forName(info.name));
                ViewGroup content = a.findViewById(android.R.id.content);
                if (content.getChildCount() == 0) failed.add(info.name + ": no layout");
            } catch (Throwable t) {
                failed.add(info.name + ": " + t);
            }
        }
        assertEquals(String.join("\n", failed), 0, failed.size());
    }

    @Test
    public void homePagesAreWired() {
        HomeActivity home = open(HomeActivity.class);
        ViewPager pages = home.findViewById(R.id.vp_home_showTime);
        // The home pager has three pages, and the button is tapped after moving to page 2 and
        // draining the looper.
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        tap(home, "服务器配置");
        assertEquals(ServerConfigActivity.class.getName(), started(home));
    }

    @Test
    public void dataScreensAreWired() {
        MachineDataDetailActivity detail = open(MachineDataDetailActivity.class);
        TextView title = detail.findViewById(R.id.tvDataDetailMachineId);
        // The title shows the serial number intentFor supplies. Tapping it shows the pile-number
        // search row, and the close text hides that row again.
        assertEquals("KS0001", title.getText().toString());
        title.performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.linearLayoutPileNoSearch).getVisibility());
        tap(detail, "关闭");
        assertEquals(View.GONE, detail.findViewById(R.id.linearLayoutPileNoSearch).getVisibility());
        // Opened for a row with no serial number, the screen shows nothing and closes cleanly.
        Robolectric.buildActivity(MachineDataDetailActivity.class).setup().destroy();

        // Selecting tab 1 must show the tab2 content view.
        TabHost tabs = open(LogInfoActivity.class).findViewById(R.id.tabHostUploadReceiveList);
        tabs.setCurrentTab(1);
        assertEquals(R.id.tab2, tabs.getCurrentView().getId());

        ProjectListActivity files = open(ProjectListActivity.class);
        tap(files, "返回");
        assertEquals(HomeActivity.class.getName(), started(files));
    }

    @Test
    public void serverScreensAreWired() {
        SerialRelationActivity relation = open(SerialRelationActivity.class);
        ((EditText) relation.findViewById(R.id.et_server_relation_main_server)).setText("101");
        tap(relation, "添加对应关系");
        assertEquals(1, ((ListView) relation.findViewById(R.id.lv_server_relation_list)).getAdapter().getCount());

        ServerConfigActivity config = open(ServerConfigActivity.class);
        // With servers already held, the config screen opens without downloading, and back returns
        // by starting HomeActivity.
        tap(config, "返回");
        assertEquals(HomeActivity.class.getName(), started(config));
    }

    @Test
    public void calculatorsAreWired() {
        // The layout holds the default tube: (48-30)/1.48 + (50-48)/5.8 = 12.5 us.
        SbDelayCalActivity delay = open(SbDelayCalActivity.class);
        tap(delay, "计算管延时");
        assertEquals("12.5", ((TextView) delay.findViewById(R.id.textViewTubeDelay)).getText().toString());

        SbVelActivity vel = open(SbVelActivity.class);
        assertEquals("JGJ 106-2014", ((TextView) vel.findViewById(R.id.textViewSelectCriterionName)).getText().toString());
        // The three speeds average (4000 + 4200 + 4400) / 3 = 12600 / 3 = 4200.0.
        for (String v : new String[]{"4000", "4200", "4400"}) {
            ((EditText) vel.findViewById(R.id.editTextTimeVEL)).setText(v);
            tap(vel, "添加波速");
        }
        tap(vel, "计算");
        assertEquals("4200.0", ((TextView) vel.findViewById(R.id.textViewSbVelPjValue)).getText().toString());
    }

    @Test
    public void volumeKeysGoOnToTheSystem() {
        SbDelayCalActivity delay = open(SbDelayCalActivity.class);
        // onKeyDown must return false for volume up, so the key is left unconsumed for the system.
        assertFalse(delay.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void taskSettingAndDeviceScreensAreWired() {
        // The plan time spinner must offer six choices.
        assertEquals(6, ((Spinner) open(TaskDgswActivity.class).findViewById(R.id.spinnerShPlanNoTimeChoose)).getCount());

        TaskXmhmActivity xmhm = open(TaskXmhmActivity.class);
        tap(xmhm, "取消");
        assertTrue(xmhm.isFinishing());

        OtherSettingActivity other = open(OtherSettingActivity.class);
        // Tapping the tab with this text must move the settings pager to page 2.
        tap(other, "端口");
        assertEquals(2, ((ViewPager) other.findViewById(R.id.viewPagerOtherSettingsContent)).getCurrentItem());

        FlashAirActivity pit = open(FlashAirActivity.class);
        tap(pit, "返回");
        assertEquals(HomeActivity.class.getName(), started(pit));

        DeviceListActivity devices = open(DeviceListActivity.class);
        tap(devices, "返回");
        assertEquals(HomeActivity.class.getName(), started(devices));
        // Back on the device list must also finish that screen, besides starting HomeActivity.
        assertTrue(devices.isFinishing());
    }
}
