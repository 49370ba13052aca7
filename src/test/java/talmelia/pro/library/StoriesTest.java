/*
 * Exercises the Stories feed against the StandInServer: each test seeds stories straight into
 * StoryRoutes, signs a fresh user in, opens the activity and waits for its list, then acts on rows
 * and checks both the views and the server's recorded state. The helpers make posters, open the
 * feed, fetch a bound row, read a row's text and press the positive button of an alert found by
 * its fragment tag. The server's collections are static, so stories from earlier tests stay in the
 * feed; each test relies on its newly stored story being newest and shown at position 0.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;
import app.util.PhotoItem;
import standin.BlockRoutes;
import standin.StandInServer;
import standin.StoryRoutes;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /**
     * nanoTime in username and email keeps every account unique, since the store lives for the
     * whole JVM; the poster only gets an account, never a session.
     */
    static Store.User poster(StandInServer server, String name) {
        return server.store.addUser("p" + System.nanoTime(), "pw", name, "p" + System.nanoTime() + "@example.com");
    }

    /** Opens the feed and waits for its first page. */
    static Stories open() throws Exception {
        // setup() runs create, start and resume, which starts the feed's first load.
        Stories a = Robolectric.buildActivity(Stories.class).setup().get();
        // Both conditions must hold, so a test never acts on a load still in flight; with an empty
        // feed this never succeeds and fails after 20 s.
        TestServer.waitFor(() -> !a.loading && a.stories.size() > 0, 20);
        return a;
    }

    static View row(Stories a, int position) throws Exception {
        RecyclerView list = a.findViewById(R.id.storiesList);
        // The RecyclerView binds holders only during layout, so the holder may be null until
        // looper rounds have run; a position past the loaded list times out.
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        // Throws ClassCastException if id names a view that is not a TextView, and
        // NullPointerException if the row has no such view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void confirm(Stories a, int alert) throws Exception {
        // Alerts are DialogFragments tagged "alert:" plus their number; the wait ends once the
        // fragment is added, and the positive button is then clicked directly.
        TestServer.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("alert:" + alert) != null, 0);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("alert:" + alert);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void feedShowsStoriesWithCountsAndCommentsInPages() throws Exception {
        StandInServer server = TestServer.start();
        Store.User p = poster(server, "Fay Teller");
        // The fillers are stored first and the real story last, so the real one is newest and sits
        // at row 0 while the fillers fill the first page and leave rows for a second.
        for (int i = 0; i < 100; i++) StoryTestUser.story(p.id, "Filler story " + i);
        StoryRoutes.Story s = StoryTestUser.story(p.id, "Walked the dog");
        // Likes, the comment and the follow are written directly on the stored story and
        // StoryRoutes.follows, so each count below is exactly 1; the follower is user "1", not the
        // reader signed in next.
        s.likes.add("1");
        s.comments.add("7:1:1700000000:Gil:Good+dog%21");
        StoryRoutes.follows.computeIfAbsent("1", k -> new java.util.LinkedHashSet<>()).add("" + p.id);
        Store.User me = StoryTestUser.signIn(server, "Hal Reader");

        Stories a = open();
        View row = row(a, 0);
        assertEquals("Walked the dog", text(row, R.id.storyText));
        assertEquals("1 like", text(row, R.id.likesCount));
        assertEquals("1 view", text(row, R.id.viewsCount));
        assertEquals("1 follower", text(row, R.id.followersCount));
        assertEquals("Fay Teller", text(row, R.id.posterName));
        assertEquals("1 comment", text(row, R.id.commentCount));
        assertEquals("Gil: Good dog!", ((TextView) ((RelativeLayout) row.findViewById(R.id.commentList)).getChildAt(0)).getText().toString());
        // Loading the feed recorded this reader among the story's viewers, the one view the row
        // counts.
        assertTrue(s.viewers.contains("" + me.id));

        // the row after the first 100 asks for the next page
        assertEquals(100, a.stories.size());
        ((RecyclerView) a.findViewById(R.id.storiesList)).scrollToPosition(100);
        // scrollToPosition only requests a layout; the looper rounds in waitFor perform it, and a
        // size above 100 shows the next page was appended rather than replacing the first.
        TestServer.waitFor(() -> a.stories.size() > 100, 20);
    }

    @Test
    public void likesFollowsReportsAndBlocks() throws Exception {
        StandInServer server = TestServer.start();
        Store.User p = poster(server, "Ivy Poster");
        StoryRoutes.Story s = StoryTestUser.story(p.id, "Fresh bread today");
        Store.User me = StoryTestUser.signIn(server, "Jon Fan");
        Stories a = open();
        View row = row(a, 0);

        row.findViewById(R.id.likeButton).performClick();
        // The like is sent in the background, so the test waits on the server's set before
        // checking likedStories and the now disabled button.
        TestServer.waitFor(() -> s.likes.contains("" + me.id), 0);
        assertTrue(AppUtils.likedStories.containsKey(s.id));
        assertFalse(row.findViewById(R.id.likeButton).isEnabled());

        row.findViewById(R.id.followButton).performClick();
        TestServer.waitFor(() -> StoryRoutes.follows.getOrDefault("" + me.id, new java.util.HashSet<>()).contains("" + p.id), 0);
        assertTrue(AppUtils.following.contains(":" + p.id + ":"));
        // The row is fetched afresh rather than reusing row, since the list may have rebound
        // position 0 after the follow.
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.followingLabel).getVisibility());

        row.findViewById(R.id.reportButton).performClick();
        // Report and block each ask for confirmation in an alert, tagged 77 and 17; the request
        // goes out only after confirm presses the positive button.
        confirm(a, 77);
        TestServer.waitFor(() -> s.reports.contains("" + me.id), 0);

        row(a, 0).findViewById(R.id.blockButton).performClick();
        confirm(a, 17);
        // BlockRoutes.blocked is keyed by the integer user id, unlike the string-keyed sets in
        // StoryRoutes.
        TestServer.waitFor(() -> BlockRoutes.blocked.getOrDefault(me.id, new java.util.HashSet<>()).contains(p.id), 0);
        // PhotoItem.count is compared with the poster's id: after the block the feed holds nothing
        // from that poster.
        for (Object o : a.stories) assertTrue(((PhotoItem) o).count != p.id);
    }

    @Test
    public void actionsAskASignedOutUserToSignIn() throws Exception {
        StandInServer server = TestServer.start();
        StoryRoutes.Story s = StoryTestUser.story(poster(server, "Kim Solo").id, "Nobody may like this yet");
        StoryTestUser.signIn(server, "x");
        // signIn still initialises the globals and makes a session; replacing currentUser with an
        // empty MediaItem then leaves the app with no signed-in user.
        AppUtils.currentUser = new app.http.MediaItem();
        Stories a = open();
        row(a, 0).findViewById(R.id.likeButton).performClick();
        // No waitFor is needed: the click starts the sign-in screen at once, and the empty likes
        // show nothing reached the server.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("talmelia.pro.library.SignUpLogin", next.getComponent().getClassName());
        assertTrue(s.likes.isEmpty());
    }

    @Test
    public void pushesAddNewStoriesAndReplies() throws Exception {
        StandInServer server = TestServer.start();
        Store.User p = poster(server, "Lea Pusher");
        StoryRoutes.Story old = StoryTestUser.story(p.id, "Already here");
        StoryTestUser.signIn(server, "Max Watcher");
        Stories a = open();

        StoryRoutes.Story s = StoryTestUser.story(p.id, "Pushed story");
        // The push record is built from the story just stored, so its id matches the server's
        // copy; fields are name=::=value pairs joined by AppUtils.fieldSeparator.
        String record = "story_id=::=" + s.id + AppUtils.fieldSeparator + "story_text=::=Pushed+story" + AppUtils.fieldSeparator + "user_id=::=" + p.id;
        // TestServer.start() gave this test a fresh LocalBroadcastManager, so only this activity's
        // receiver hears the "DataMessageReceived" broadcast.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("DataMessageReceived").putExtra("ping_type", "new_stories").putExtra("params", record));
        // PhotoItem.label holds the story id; the pushed story must appear at the top, ahead of
        // "Already here".
        TestServer.waitFor(() -> ((PhotoItem) a.stories.get(0)).label.equals(s.id), 20);

        // The reply push names the story id, then ":_==:" and the comment record; the pushed story
        // now sits at position 0, so the old one is at 1.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("DataMessageReceived").putExtra("ping_type", "new_story_reply")
                .putExtra("params", old.id + ":_==:9:1:1700000000:Ned:Welcome"));
        TestServer.waitFor(() -> ((PhotoItem) a.stories.get(1)).tags.contains("9:1:1700000000:Ned:Welcome"), 20);
        // The old story had no comments, so retries reaching 1 shows the reply was counted once.
        assertEquals(1, ((PhotoItem) a.stories.get(1)).retries);
    }

    @Test
    public void aPushedStoryShowsOnAnEmptyFeed() throws Exception {
        StandInServer server = TestServer.start();
        // Locking the map, as StoryTestUser.story does, keeps the clear from interleaving with a
        // put; it also removes stories left by earlier tests, so the feed starts truly empty.
        synchronized (StoryRoutes.stories) {
            StoryRoutes.stories.clear();
        }
        Store.User p = poster(server, "Ola First");
        StoryTestUser.signIn(server, "Pia Early");
        Stories a = Robolectric.buildActivity(Stories.class).setup().get();
        // The empty text is waited for instead of calling open(), whose non-empty condition would
        // never be met here.
        TestServer.waitFor(() -> a.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE, 20);

        StoryRoutes.Story s = StoryTestUser.story(p.id, "First one here");
        String record = "story_id=::=" + s.id + AppUtils.fieldSeparator + "story_text=::=First+one+here" + AppUtils.fieldSeparator + "user_id=::=" + p.id;
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("DataMessageReceived").putExtra("ping_type", "new_stories").putExtra("params", record));
        // One record pushed into an empty feed must switch the screen from the empty text to the
        // list, checked next.
        TestServer.waitFor(() -> a.stories.size() == 1, 20);
        assertEquals(View.GONE, a.findViewById(R.id.emptyText).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.storiesList).getVisibility());
        assertEquals("First one here", text(row(a, 0), R.id.storyText));
    }
}
