/*
 * Runs the app's launch path under Robolectric with native graphics on a fixed 360x640dp xxhdpi
 * screen. The launcher activity from the package manager is started, and the main looper is pumped
 * until it starts another activity, which is then built from that intent. Each screen reached is
 * drawn into a PNG, and on the home screen each of three tabs is tapped and checked for a visible,
 * laid-out view. Setup points HostSetting.host at a ServerStandIn and swaps in a printing
 * uncaught-exception handler. Teardown restores the handler and resets the static host, version
 * and server fields.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.standin.ServerStandIn;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

/**
 * The start as the app runs: the launcher (splash) downloads the server list from the server
 * stand-in and opens the next screen; each screen reached is drawn to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTourTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerStandIn standIn;
    /**
     * The default handler found in setup, kept so teardown can put it back.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void startStandIn() throws Exception {
        standIn = new ServerStandIn(folder.getRoot()).start(0, 0);
        HostSetting.host = standIn.host();
        // The crash reporter the application installs ends the process on a worker's exception.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    @After
    public void stopStandIn() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        HostSetting.host = null;
        // These statics outlive the test; resetting them keeps later tests from seeing this run's
        // version or servers.
        RSApplication.APP_VERSION = RSApplication.VERSION_STANDARD;
        WebServiceUtil.serverListDownloaded = null;
        WebServiceUtil.mainServer = null;
        WebServiceUtil.additionalServers.clear();
        standIn.stop();
    }

    /**
     * Draws the window's decor view at its laid-out size into an ARGB_8888 bitmap and writes it as
     * a lossless PNG. The path is relative to the working directory, and its folder is created
     * first. A view with zero width or height would make createBitmap throw.
     */
    private static void snap(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens the screen the intent names, as the system does for the app. */
    private static Activity open(Intent intent) throws Exception {
        // Loads the activity class named by the intent's component; asSubclass throws
        // ClassCastException if it is not an Activity, and setup() takes it through to the
        // resumed, visible state.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Sends a down and an up at one point, 50 ms apart in event time, straight into the view's
     * dispatch, so a view that handles touches itself reacts as to a tap.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void launcherReachesHomeAndEachPageShowsItsViews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        snap(splash, "1-splash");
        Intent next = null;
        // Polls up to 200 times, 50 ms apart (about 10 s), running due main looper tasks until the
        // splash has started an activity.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash opened nothing", next);
        assertTrue(WebServiceUtil.serverListDownloaded.size() > 0);

        Activity home = open(next);
        assertEquals(HomeActivity.class, home.getClass());
        ViewPager pages = home.findViewById(R.id.vp_home_showTime);
        View tabs = home.findViewById(R.id.radioGroupListHomePage);
        // One view per home page, checked in page order: the status tip, the file sort button and
        // the auto-upload toggle.
        int[] shown = {R.id.funTextViewStatusTip, R.id.buttonFilePageFileSortType, R.id.tbAutoUpload};
        for (int page = 0; page < 3; page++) {
            // Taps the middle of tab page of three equal widths: x = width × (page + 0.5) / 3,
            // e.g. for a 900 px group page 1 is tapped at 450 px. A second of looper time then
            // lets the page switch finish.
            tap(tabs, tabs.getWidth() * (page + 0.5f) / 3, tabs.getHeight() / 2f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            snap(home, (page + 2) + "-home-page-" + (page + 1));
            assertEquals(page, pages.getCurrentItem());
            View main = home.findViewById(shown[page]);
            // isShown needs the view and every ancestor visible and attached; the size check rules
            // out a visible view that was never laid out.
            assertTrue(main.isShown() && main.getWidth() > 0 && main.getHeight() > 0);
        }
    }
}
