/*
 * Checks the launch path end to end against the StandInServer: the splash loads settings, finishes
 * itself and starts MainScreen_Integrated, and the device it registers ends up in the server's
 * store keyed by AppUtils.deviceId.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.util.AppUtils;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    @Test
    public void splashPassesItsGatesAndOpensTheMainScreen() throws Exception {
        StandInServer server = TestServer.start();
        ActivityController<SplashAndLoadParams> splash = Robolectric.buildActivity(SplashAndLoadParams.class).setup();

        Intent[] next = new Intent[1];
        // Steps of 500 ms let the splash's delayed steps come due without real waiting.
        TestServer.waitFor(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null, 500);
        // Checked only after the next activity was started, so it shows the settings were loaded
        // before the splash left.
        assertTrue(AppUtils.settingsLoaded);
        assertTrue(splash.get().isFinishing());
        assertEquals(MainScreen_Integrated.class.getName(), next[0].getComponent().getClassName());
        // the device's token reached the server
        TestServer.waitFor(() -> server.store.devices.containsKey(AppUtils.deviceId), 0);
    }
}
