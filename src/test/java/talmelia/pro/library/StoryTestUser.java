/*
 * Thin helpers for the story tests: signing in goes through TestServer, and story() puts a Story
 * straight into StoryRoutes' shared map without any HTTP request.
 */
package talmelia.pro.library;

import standin.StandInServer;
import standin.StoryRoutes;
import standin.Store;

/** Test helper for the story screens: a new account on the stand-in, signed in as the app's user. */
final class StoryTestUser {
    private StoryTestUser() {
    }

    static Store.User signIn(StandInServer server, String fullName) {
        return TestServer.signIn(server, fullName);
    }

    /** A story stored on the server as if its poster had written it; the newest in the feed. */
    static StoryRoutes.Story story(int userId, String text) {
        StoryRoutes.Story s = new StoryRoutes.Story();
        // nanoTime makes every id distinct across tests that share the static map.
        s.id = "t" + System.nanoTime();
        s.text = text;
        s.userId = userId;
        // Whole seconds, taken at creation, so a later story never gets a smaller timestamp.
        s.timestamp = System.currentTimeMillis() / 1000;
        // Writes lock the map itself, as StoriesTest does when it clears it.
        synchronized (StoryRoutes.stories) {
            StoryRoutes.stories.put(s.id, s);
        }
        return s;
    }
}
