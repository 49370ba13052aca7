/*
 * Writes a settings map and reads it back. It checks that HttpRequests.request reports failures as
 * strings starting with error: instead of throwing, and that a successful reply with no body comes
 * back as an empty string. It also checks that BitmapLoader serves a second load of the same URL
 * without the server.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;
import java.util.HashMap;

import app.http.HttpRequests;
import standin.MediaRoutes;
import standin.StandInServer;
import talmelia.pro.library.DatingProfileTest;
import talmelia.pro.library.TestServer;

/** The rules the start rests on: the settings files and the HTTP helper's "error:" results. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndRequestsTest {

    @Test
    public void settingsSurviveAWriteAndReadWithLineBreaks() {
        HashMap<String, String> in = new HashMap<>();
        // This value holds a newline, so the round trip must not split entries at line breaks.
        in.put("cityList", "40.7--==::-74.0--==::New York\n30.27--==::-97.74--==::Austin");
        in.put("empty", "");
        assertTrue(SettingsStore.writeSettings(SettingsStore.SettingsKey.CPRO_CITY_LIST, in));

        HashMap<String, String> out = SettingsStore.readSettings(SettingsStore.SettingsKey.CPRO_CITY_LIST);
        assertEquals(in.get("cityList"), out.get("cityList"));
        // an empty value is not kept
        assertFalse(out.containsKey("empty"));
        // the file is not left marked busy (other tests' workers may hold other files)
        assertFalse(SettingsStore.busyFlags.containsKey(SettingsStore.SettingsKey.CPRO_CITY_LIST));
    }

    @Test
    public void requestsAnswerWithErrorsInsteadOfThrowing() throws Exception {
        // the main thread may not wait for the network
        assertEquals("error:UIThread", HttpRequests.request("GET", "https://localhost/", new HashMap<>()));

        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the request below fails to connect.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // A one-element array lets the worker thread's lambda hand back its result.
        String[] reply = new String[1];
        Thread t = new Thread(() -> reply[0] = HttpRequests.request("POST", "https://127.0.0.1:" + closedPort + "/a/x.x", new HashMap<>()));
        t.start();
        // join waits for the worker, so reply[0] is set before the assertion reads it.
        t.join();
        assertTrue(reply[0], reply[0].startsWith("error:"));
    }

    @Test
    public void aSuccessfulReplyWithoutContentTypeGivesItsEmptyBody() throws Exception {
        StandInServer server = TestServer.start();
        // Globals are set up after the server starts and before AppUtils.serverHost is read for
        // the URL below.
        AppUtils.initGlobals();
        // The reply has an empty content type and an empty body.
        server.route("/a/no_content.x", r -> StandInServer.Reply.bytes("", new byte[0]));
        String[] reply = new String[1];
        Thread t = new Thread(() -> reply[0] = HttpRequests.request("GET", "https://" + AppUtils.serverHost + "/a/no_content.x", new HashMap<>()));
        t.start();
        t.join();
        assertEquals("", reply[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageLoadedOnceIsReadFromTheCacheAfterwards() throws Exception {
        TestServer.start();
        AppUtils.initGlobals();
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // nanoTime makes the path new on each run, so no earlier cache entry can answer the first
        // load.
        String path = "/ph/" + System.nanoTime() + "/1w";
        MediaRoutes.images.put(path, DatingProfileTest.jpeg(photo));
        Context app = RuntimeEnvironment.getApplication();
        String url = "https://" + AppUtils.serverHost + path;
        // It asks for 32x24 from a 64x48 source and checks the middle pixel's colour rather than
        // the size.
        assertTrue(DatingProfileTest.showsInTheMiddle(BitmapLoader.loadBitmap(url, app, 32, 24), Color.RED));
        // the server no longer has the image: the second load is the cached copy
        MediaRoutes.images.remove(path);
        Bitmap again = BitmapLoader.loadBitmap(url, app, 32, 24);
        assertNotNull(again);
        assertTrue(DatingProfileTest.showsInTheMiddle(again, Color.RED));
    }
}
