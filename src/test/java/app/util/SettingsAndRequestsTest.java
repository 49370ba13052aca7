package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;

import app.http.HttpRequests;

/** The rules the start rests on: the settings files and the HTTP helper's "error:" results. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndRequestsTest {

    @Test
    public void settingsSurviveAWriteAndReadWithLineBreaks() {
        HashMap<String, String> in = new HashMap<>();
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

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String[] reply = new String[1];
        Thread t = new Thread(() -> reply[0] = HttpRequests.request("POST", "https://127.0.0.1:" + closedPort + "/a/x.x", new HashMap<>()));
        t.start();
        t.join();
        assertTrue(reply[0], reply[0].startsWith("error:"));
    }
}
