package talmelia.pro.library.crowdfunding;

import app.util.AppUtils;
import standin.StandInServer;
import standin.Store;

/** Test helper: a new account on the stand-in with a running session, signed in in the app. */
final class CrowdTestUser {
    private CrowdTestUser() {
    }

    static Store.User signIn(StandInServer server) {
        AppUtils.initGlobals();
        String name = "crowd" + server.store.token(3);
        Store.User u = server.store.addUser(name, "secret-pw", "Casey Crowd", name + "@mail.example");
        server.store.startSession(u);
        AppUtils.currentUser.name = "" + u.id;
        AppUtils.currentUser.pendingId = u.sessionId;
        AppUtils.currentUser.url = name;
        AppUtils.currentUser.mimeType = "secret-pw";
        AppUtils.currentUser.extra = u.key;
        return u;
    }
}
