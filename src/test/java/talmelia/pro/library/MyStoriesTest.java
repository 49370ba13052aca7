/*
 * Robolectric tests for MyStories, the screen listing the signed-in user's own stories. Stories
 * are created through StoryTestUser, some with photos served from per-story routes, and the tests
 * wait for RecyclerView rows to bind. Deletes go through the confirm dialog found by the tag
 * "alert:2", and are checked against both StoryRoutes.stories and the screen's stories list. A
 * lapsed session is produced by overwriting fields of AppUtils.currentUser before the request is
 * made.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.util.AppUtils;
import standin.StandInServer;
import standin.StoryRoutes;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class MyStoriesTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    @Test
    public void listsOwnStoriesAndDeletesOne() throws Exception {
        StandInServer server = TestServer.start();
        Store.User me = StoryTestUser.signIn(server, "Ona Owner");
        // Created in this order, the stories appear newest first: row 0 is "My newer story".
        StoryRoutes.Story first = StoryTestUser.story(me.id, "My older story");
        StoryRoutes.Story last = StoryTestUser.story(me.id, "My newer story");
        last.viewers.add("1");
        last.viewers.add("2");
        last.comments.add("3:1:1700000000:Pia:Lovely");
        // A story by another user, which must not be listed: the count stays 2.
        StoryTestUser.story(server.store.addUser("o" + System.nanoTime(), "pw", "Other One", "o@example.com").id, "Not mine");

        MyStories a = Robolectric.buildActivity(MyStories.class).setup().get();
        RecyclerView list = a.findViewById(R.id.storyList);
        // Waiting until position 1 is bound means both rows are on screen.
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null, 20);
        assertEquals(2, a.stories.size());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("My newer story", ((TextView) row.findViewById(R.id.storyText)).getText().toString());
        // The two viewer ids added above give "2 views".
        assertEquals("2 views", ((TextView) row.findViewById(R.id.viewsText)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.commentsText)).getText().toString().contains("Lovely"));

        // Confirming the delete removes the newer story from the server and the list, and the
        // older story survives.
        confirmDelete(a, row);
        TestServer.waitFor(() -> !StoryRoutes.stories.containsKey(last.id), 0);
        assertEquals(1, a.stories.size());
        assertTrue(StoryRoutes.stories.containsKey(first.id));

        // a delete the server refuses (the session has lapsed) brings the story back
        AppUtils.currentUser.pendingId = "stale";
        // Waits for the previous confirm dialog to leave, so that confirmDelete cannot pick up the
        // old "alert:2" and click it.
        TestServer.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("alert:2") == null, 0);
        confirmDelete(a, list.findViewHolderForAdapterPosition(0).itemView);
        // The row leaves the list at once, then comes back once the server refuses, while the
        // server still holds the story.
        TestServer.waitFor(() -> a.stories.isEmpty(), 0);
        TestServer.waitFor(() -> a.stories.size() == 1, 20);
        assertTrue(StoryRoutes.stories.containsKey(first.id));
    }

    /** Taps the row's delete button and confirms the dialog that asks. */
    private static void confirmDelete(MyStories a, View row) throws Exception {
        // Each delete asks first. The positive button of the "alert:2" dialog confirms it.
        row.findViewById(R.id.deleteButton).performClick();
        TestServer.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("alert:2") != null, 0);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("alert:2");
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A story of the user's with a one-colour photo on the server. */
    private static StoryRoutes.Story photoStory(StandInServer server, Store.User me, int colour) {
        StoryRoutes.Story s = StoryTestUser.story(me.id, "Photo story");
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        byte[] jpeg = DatingProfileTest.jpeg(photo);
        // photoId is set, and the route "/si/<id>/f/1" returns this story's JPEG, so every story's
        // photo has its own URL and colour.
        s.photoId = "1:" + AppUtils.serverHost;
        server.route("/si/" + s.id + "/f/1", q -> StandInServer.Reply.bytes("image/jpeg", jpeg));
        return s;
    }

    /**
     * False while the row is unbound or its drawable is not a bitmap, so it can be polled until
     * the photo arrives.
     */
    private static boolean rowShows(RecyclerView list, int position, int colour) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        Drawable d = h == null ? null : ((ImageView) h.itemView.findViewById(R.id.storyPhoto)).getDrawable();
        return d instanceof BitmapDrawable && DatingProfileTest.showsInTheMiddle(((BitmapDrawable) d).getBitmap(), colour);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterADeleteEachRowShowsItsOwnStorysPhoto() throws Exception {
        StandInServer server = TestServer.start();
        Store.User me = StoryTestUser.signIn(server, "Pia Photos");
        // The older story is blue and the newer one red, so rows 0 and 1 show red and blue.
        photoStory(server, me, Color.BLUE);
        StoryRoutes.Story newer = photoStory(server, me, Color.RED);
        MyStories a = Robolectric.buildActivity(MyStories.class).setup().get();
        RecyclerView list = a.findViewById(R.id.storyList);
        TestServer.waitFor(() -> rowShows(list, 0, Color.RED) && rowShows(list, 1, Color.BLUE), 20);

        confirmDelete(a, list.findViewHolderForAdapterPosition(0).itemView);
        TestServer.waitFor(() -> !StoryRoutes.stories.containsKey(newer.id), 0);
        // After the newer story is deleted, row 0 must show blue. A red photo left over from the
        // deleted row would keep this wait from ending.
        TestServer.waitFor(() -> rowShows(list, 0, Color.BLUE), 20);
    }

    @Test
    public void tappingTheEmptyListAsksForANewStory() throws Exception {
        StoryTestUser.signIn(TestServer.start(), "Nia New");
        MyStories a = Robolectric.buildActivity(MyStories.class).setup().get();
        // With no stories, the empty view is shown.
        TestServer.waitFor(() -> a.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE, 20);
        a.findViewById(R.id.emptyView).performClick();
        // Tapping the empty view finishes the screen with redirectToStoryEntry set to "1".
        assertTrue(a.isFinishing());
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("redirectToStoryEntry"));
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedSendsTheUserToLogIn() throws Exception {
        StandInServer server = TestServer.start();
        StoryTestUser.signIn(server, "Quin Lapsed");
        // Both fields are spoiled, so the session cannot be renewed.
        AppUtils.currentUser.pendingId = "stale";
        AppUtils.currentUser.mimeType = "wrong";
        MyStories a = Robolectric.buildActivity(MyStories.class).setup().get();
        // The screen closes by itself with RESULT_OK and needRelogin "1", having loaded no
        // stories.
        TestServer.waitFor(a::isFinishing, 20);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("needRelogin"));
        assertFalse(a.stories.size() > 0);
    }
}
