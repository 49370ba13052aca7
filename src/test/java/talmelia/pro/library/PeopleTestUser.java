package talmelia.pro.library;

import static org.junit.Assert.assertEquals;

import app.util.AppUtils;
import standin.StandInServer;
import standin.Store;

/** Test helper for the profile screens: an account on the stand-in, signed in through the app's AppUtils.login. */
final class PeopleTestUser {
    private PeopleTestUser() {
    }

    /**
     * The nanoTime suffixes keep usernames and emails unique among tests that share one store.
     * initGlobals resets the app's globals first, and emailValidated is stored as 1 or 0.
     */
    static Store.User add(StandInServer server, String fullName, boolean emailValidated) {
        AppUtils.initGlobals();
        Store.User u = server.store.addUser("pp" + System.nanoTime(), "pw123456", fullName, "p" + System.nanoTime() + "@example.com");
        u.emailValidated = emailValidated ? 1 : 0;
        return u;
    }

    static Store.User signIn(StandInServer server, String fullName, boolean emailValidated) throws Exception {
        return signIn(add(server, fullName, emailValidated));
    }

    /** Logs in on a worker thread, as the app's own callers do (requests refuse the main thread). */
    static Store.User signIn(Store.User u) throws Exception {
        // A one-element array carries the login reply out of the lambda. join guarantees that the
        // thread's write is visible once it returns.
        String[] reply = new String[1];
        Thread t = new Thread(() -> reply[0] = AppUtils.login(null, u.username, "pw123456"));
        t.start();
        t.join();
        // Any reply other than "ok" fails the calling test at this point.
        assertEquals("ok", reply[0]);
        return u;
    }
}
