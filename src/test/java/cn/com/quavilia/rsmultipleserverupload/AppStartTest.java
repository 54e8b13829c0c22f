/*
 * Checks under Robolectric that the app starts as RSApplication and that
 * RSApplication.getContext() returns that same object. It also checks that the label the package
 * manager reports for the app equals the app_name string resource.
 */
package cn.com.quavilia.rsmultipleserverupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsWithItsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(RSApplication.class, app.getClass());
        assertSame(app, RSApplication.getContext());
        assertEquals(app.getString(R.string.app_name), app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString());
    }
}
