package talmelia.pro.library;

import app.util.AppUtils;
import standin.StandInServer;
import standin.StoryRoutes;
import standin.Store;

/** Test helper for the story screens: a new account on the stand-in, signed in as the app's user. */
final class StoryTestUser {
    private StoryTestUser() {
    }

    static Store.User signIn(StandInServer server, String fullName) {
        AppUtils.initGlobals();
        Store.User u = server.store.addUser("st" + System.nanoTime(), "pw12345", fullName, "s" + System.nanoTime() + "@example.com");
        server.store.startSession(u);
        AppUtils.currentUser.name = "" + u.id;
        AppUtils.currentUser.pendingId = u.sessionId;
        AppUtils.currentUser.extra = u.key;
        AppUtils.currentUser.label = fullName;
        AppUtils.currentUser.url = u.username;
        AppUtils.currentUser.mimeType = "pw12345";
        return u;
    }

    /** A story stored on the server as if its poster had written it; the newest in the feed. */
    static StoryRoutes.Story story(int userId, String text) {
        StoryRoutes.Story s = new StoryRoutes.Story();
        s.id = "t" + System.nanoTime();
        s.text = text;
        s.userId = userId;
        s.timestamp = System.currentTimeMillis() / 1000;
        synchronized (StoryRoutes.stories) {
            StoryRoutes.stories.put(s.id, s);
        }
        return s;
    }
}
