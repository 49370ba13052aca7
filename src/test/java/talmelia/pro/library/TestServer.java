/*
 * Shared harness for the Robolectric tests. start() resets per-test global state, lazily starts
 * one StandInServer and points the JVM's HTTPS proxy at it; signIn() creates an account with a
 * session and copies it into AppUtils.currentUser. waitFor() pumps the main looper until a
 * condition holds, and settle(), run after each test, waits for threads running app code and
 * drains what they posted. Tests call start() first, then signIn(), then build activities.
 */
package talmelia.pro.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helper: the server stand-in, one per test JVM, and waiting for background work. */
public final class TestServer {
    /**
     * Once set it is reused by every later start(), so accounts and stories accumulate across
     * tests.
     */
    private static StandInServer server;

    private TestServer() {
    }

    /**
     * Starts the stand-in (once per sandbox) and routes the app's HTTPS through its loopback proxy (a run setting).
     * Each test also gets a fresh LocalBroadcastManager: its singleton outlives a test's application,
     * and the receivers of screens left open by earlier tests would otherwise hear this test's broadcasts.
     */
    public static synchronized StandInServer start() throws Exception {
        // The singleton lives in a private static field reachable only by reflection; nulling it
        // makes the next getInstance build a manager with no receivers.
        java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // Earlier tests' work, settings writes too, ended in their settle(); a flag whose writer thread died
        // with its test would otherwise hold the settings file for good.
        app.util.SettingsStore.busyFlags.clear();
        if (server == null) {
            android.content.Context ctx = RuntimeEnvironment.getApplication();
            // The keystore path is relative to the working directory, and the request key and IV
            // are read from the app's resources, which needs the sandbox's application.
            server = new StandInServer(System.getProperty("user.dir") + "/target/tls/server.p12",
                    ctx.getString(R.string.request_key), ctx.getString(R.string.request_iv)).start();
        }
        // each graphics mode's sandbox has its own stand-in: the test's one gets the JVM's HTTPS
        System.setProperty("https.proxyHost", "127.0.0.1");
        // Java's HTTPS connections read these properties, so every request the app makes goes to
        // the server's loopback proxy.
        System.setProperty("https.proxyPort", "" + server.proxyPort());
        return server;
    }

    /** A new account on the stand-in, signed in as the app's user (the session the server started). */
    public static standin.Store.User signIn(StandInServer server, String fullName) {
        app.util.AppUtils.initGlobals();
        // The password is fixed as pw12345, the same value stored in mimeType below.
        standin.Store.User u = server.store.addUser("u" + System.nanoTime(), "pw12345", fullName, "e" + System.nanoTime() + "@example.com");
        server.store.startSession(u);
        signIn(u);
        // Only this overload sets url and mimeType to the username and password; signIn(User)
        // alone leaves them as they were.
        app.util.AppUtils.currentUser.url = u.username;
        app.util.AppUtils.currentUser.mimeType = "pw12345";
        return u;
    }

    /** Makes an account with a session the app's signed-in user. */
    public static void signIn(standin.Store.User u) {
        // Overwrites the current user's fields in place; startSession must have run first so
        // u.sessionId is set.
        app.util.AppUtils.currentUser.name = "" + u.id;
        app.util.AppUtils.currentUser.pendingId = u.sessionId;
        app.util.AppUtils.currentUser.extra = u.key;
        app.util.AppUtils.currentUser.label = u.fullName;
    }

    /** Another thread runs the app's code: a BackgroundTask, a screen's own thread or a settings write. */
    private static boolean backgroundWorkRuns() {
        // Any frame from app or talmelia.pro.library classes counts; the current thread is
        // excluded because the test itself runs talmelia.pro.library code.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                && java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("app.")
                        || f.getClassName().startsWith("talmelia.pro.library.")));
    }

    /**
     * The test's background work ends and its results are delivered: one posted after the test would run in the next
     * one's setup. Each test class calls it after each test.
     */
    public static void settle() throws InterruptedException {
        // A five-second budget: if work never ends, settle gives up quietly rather than failing
        // the test.
        long end = System.currentTimeMillis() + 5000;
        do {
            while (System.currentTimeMillis() < end && backgroundWorkRuns()) Thread.sleep(10);
            // Idling delivers what the finished threads posted to the main thread; the outer loop
            // repeats because a delivered result can start new background work.
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end && backgroundWorkRuns());
    }

    /** Idles the main looper (moving the clock by stepMs each round) until done, or fails after 20 s. */
    public static void waitFor(BooleanSupplier done, long stepMs) throws InterruptedException {
        // The 20 s limit is measured in real time, independent of the looper clock moved below.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked right after idling, so results already posted count before any time passes.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Moves the main looper clock by stepMs and runs tasks then due, so postDelayed work
            // fires without real waiting; with 0 only real time passes, through the 5 ms sleep.
            if (stepMs > 0) ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }
}
