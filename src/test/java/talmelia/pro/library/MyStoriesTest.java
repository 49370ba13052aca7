package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        StoryRoutes.Story first = StoryTestUser.story(me.id, "My older story");
        StoryRoutes.Story last = StoryTestUser.story(me.id, "My newer story");
        last.viewers.add("1");
        last.viewers.add("2");
        last.comments.add("3:1:1700000000:Pia:Lovely");
        // A story by another account: only two stories in the list proves it holds just the
        // signed-in user's own.
        StoryTestUser.story(server.store.addUser("o" + System.nanoTime(), "pw", "Other One", "o@example.com").id, "Not mine");

        MyStories a = Robolectric.buildActivity(MyStories.class).setup().get();
        RecyclerView list = a.findViewById(R.id.storyList);
        // Position 1 having a view holder means both rows are bound before any row is read.
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null, 20);
        assertEquals(2, a.stories.size());
        // Position 0 holds the story added last, so the list runs newest first.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("My newer story", ((TextView) row.findViewById(R.id.storyText)).getText().toString());
        // Two viewer ids were added above, so the row reads "2 views".
        assertEquals("2 views", ((TextView) row.findViewById(R.id.viewsText)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.commentsText)).getText().toString().contains("Lovely"));

        row.findViewById(R.id.deleteButton).performClick();
        // Delete does not act at once. It first shows a confirming alert tagged "alert:2", and the
        // positive button below goes ahead.
        TestServer.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("alert:2") != null, 0);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("alert:2");
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> !StoryRoutes.stories.containsKey(last.id), 0);
        assertEquals(1, a.stories.size());
        // Only the story whose row was clicked is gone; the older one stays on the server.
        assertTrue(StoryRoutes.stories.containsKey(first.id));
    }

    @Test
    public void tappingTheEmptyListAsksForANewStory() throws Exception {
        StoryTestUser.signIn(TestServer.start(), "Nia New");
        MyStories a = Robolectric.buildActivity(MyStories.class).setup().get();
        TestServer.waitFor(() -> a.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE, 20);
        a.findViewById(R.id.emptyView).performClick();
        // The screen opens nothing itself. It finishes and hands "redirectToStoryEntry" set to "1"
        // back to its caller.
        assertTrue(a.isFinishing());
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("redirectToStoryEntry"));
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedSendsTheUserToLogIn() throws Exception {
        StandInServer server = TestServer.start();
        StoryTestUser.signIn(server, "Quin Lapsed");
        // Both session values are made wrong, so the stored session fails and so does the attempt
        // to renew it.
        AppUtils.currentUser.pendingId = "stale";
        AppUtils.currentUser.mimeType = "wrong";
        MyStories a = Robolectric.buildActivity(MyStories.class).setup().get();
        TestServer.waitFor(a::isFinishing, 20);
        // The failure still returns RESULT_OK; the caller reads the "needRelogin" extra to tell
        // this case apart.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("needRelogin"));
        assertFalse(a.stories.size() > 0);
    }
}
