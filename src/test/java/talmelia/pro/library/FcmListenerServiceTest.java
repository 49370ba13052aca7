/*
 * Checks how FcmListenerService turns incoming push data into local broadcasts. Each test
 * registers a receiver for chosen actions, which collects every delivered intent in received. It
 * then builds the service with Robolectric and hands it a RemoteMessage made from a plain map.
 * Finally it idles the main looper so queued broadcasts arrive before the assertions count them.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty each time; it collects
     * intents of every action listen registered, in delivery order.
     */
    private final List<Intent> received = new ArrayList<>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void deliver(Map<String, String> data) {
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage("sender", data));
        // Broadcasts the service sends are delivered on the main looper; without idling, received
        // could still be empty when checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushWithTitleAndBodyBecomesAGlobalAlert() {
        listen("ShowGlobalAlert");
        Map<String, String> data = new HashMap<>();
        data.put("title", "Hello");
        data.put("body", "A new story");
        deliver(data);
        assertEquals(1, received.size());
        assertEquals("A new story", received.get(0).getStringExtra("text"));
    }

    @Test
    public void aSilentDataMessageShowsNoAlertButIsPassedOn() {
        listen("ShowGlobalAlert", "DataMessageReceived");
        Map<String, String> data = new HashMap<>();
        data.put("title", "t");
        data.put("body", "b");
        data.put("silent_data_message", "1");
        data.put("ping_type", "status_check");
        deliver(data);
        // Both actions were listened for, yet exactly one intent arrived: with silent_data_message
        // 1 the test expects only the pass-on broadcast, carrying ping_type unchanged, and no
        // alert for the title and body.
        assertEquals(1, received.size());
        assertEquals("status_check", received.get(0).getStringExtra("ping_type"));
        assertFalse("ShowGlobalAlert".equals(received.get(0).getAction()));
    }
}
