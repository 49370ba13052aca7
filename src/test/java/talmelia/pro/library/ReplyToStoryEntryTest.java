/*
 * Robolectric tests for ReplyToStoryEntry, which posts a comment on a story and reports the
 * outcome in dialogs tagged "alert:<n>". They check the result intent against the comment row
 * stored in StoryRoutes, and cover empty input, a story id the server does not know, and a reply
 * that ends while the screen is stopped. The "alert:2" tag serves both the success and the failure
 * message.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import standin.StoryRoutes;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class ReplyToStoryEntryTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /**
     * Returns the fragment tagged "alert:" plus n, or null while none is shown. Polling for
     * non-null is how the tests wait for an outcome.
     */
    static DialogFragment alert(androidx.fragment.app.FragmentActivity a, int n) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("alert:" + n);
    }

    @Test
    public void repliesToAStoryAndReturnsTheCommentId() throws Exception {
        StandInServer server = TestServer.start();
        Store.User poster = server.store.addUser("rp" + System.nanoTime(), "pw", "Cy Poster", "cy@example.com");
        StoryRoutes.Story s = StoryTestUser.story(poster.id, "Lovely morning");
        Store.User me = StoryTestUser.signIn(server, "Dee Replier");
        Intent start = new Intent().putExtra("poster_first_name", "Cy").putExtra("story_text", s.text).putExtra("story_id", s.id);
        ReplyToStoryEntry a = Robolectric.buildActivity(ReplyToStoryEntry.class, start).setup().get();

        ((EditText) a.findViewById(R.id.replyInput)).setText("Nice one!");
        a.findViewById(R.id.sendButton).performClick();
        TestServer.waitFor(() -> alert(a, 2) != null, 0);
        // Pressing OK on the success dialog finishes the screen.
        assertEquals("Thank you for commenting. Your response has been posted.", alert(a, 2).getArguments().getString("alert-message"));
        ((AlertDialog) alert(a, 2).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(a::isFinishing, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        String row = s.comments.get(0);
        // The stored row begins with the comment id before its first ':', and the result intent
        // carries that same id.
        assertEquals(row.split(":")[0], "" + result.getIntExtra("comment_id", 0));
        assertEquals(s.id, result.getStringExtra("story_id"));
        assertEquals("Nice one!", result.getStringExtra("response_text"));
        // The stored row holds digits, the replier's id, digits, the first name and the text in
        // form encoding, with the space as '+' and '!' as "%21".
        assertTrue(row.matches("\\d+:" + me.id + ":\\d+:Dee:Nice\\+one%21"));
    }

    @Test
    public void refusesAnEmptyReplyAndReportsAStoryThatIsGone() throws Exception {
        StandInServer server = TestServer.start();
        StoryTestUser.signIn(server, "Eve Empty");
        // The story id is unique and was never created, so the server cannot find the story.
        Intent start = new Intent().putExtra("poster_first_name", "Cy").putExtra("story_text", "x").putExtra("story_id", "gone" + System.nanoTime());
        ReplyToStoryEntry a = Robolectric.buildActivity(ReplyToStoryEntry.class, start).setup().get();
        // Sending with an empty input shows "alert:5" and does not post anything.
        a.findViewById(R.id.sendButton).performClick();
        TestServer.waitFor(() -> alert(a, 5) != null, 0);
        assertEquals("Your response is too short. Please write at least a word.", alert(a, 5).getArguments().getString("alert-message"));

        ((EditText) a.findViewById(R.id.replyInput)).setText("Hello?");
        a.findViewById(R.id.sendButton).performClick();
        TestServer.waitFor(() -> alert(a, 2) != null, 0);
        assertTrue(alert(a, 2).getArguments().getString("alert-message").startsWith("Unable to post."));
    }

    @Test
    public void aReplyThatEndsWhileTheScreenIsAwayShowsItsOutcomeOnReturn() throws Exception {
        StandInServer server = TestServer.start();
        StoryRoutes.Story s = StoryTestUser.story(server.store.addUser("rq" + System.nanoTime(), "pw", "Cy Poster", "cq@example.com").id, "Evening walk");
        StoryTestUser.signIn(server, "Fay Away");
        ActivityController<ReplyToStoryEntry> c = Robolectric.buildActivity(ReplyToStoryEntry.class,
                new Intent().putExtra("poster_first_name", "Cy").putExtra("story_text", s.text).putExtra("story_id", s.id)).setup();
        ReplyToStoryEntry a = c.get();
        ((EditText) a.findViewById(R.id.replyInput)).setText("Lovely!");
        a.findViewById(R.id.sendButton).performClick();
        // the user switches away before the reply is posted
        c.pause().stop();
        // commentId becomes positive while the screen is stopped, which shows the post finished in
        // the background.
        TestServer.waitFor(() -> a.commentId > 0, 0);
        c.restart().resume();
        TestServer.waitFor(() -> alert(a, 2) != null, 0);
        assertEquals("Thank you for commenting. Your response has been posted.", alert(a, 2).getArguments().getString("alert-message"));
    }
}
