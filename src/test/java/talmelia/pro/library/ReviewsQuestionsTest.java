package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;

import standin.PeopleRoutes;
import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class ReviewsQuestionsTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /**
     * The poster id is passed as a string, and center_id and listing_url are built only from the
     * posting id.
     */
    private static Intent extras(Store.User poster, String postingId) {
        return new Intent().putExtra("posters_first_name", "Pat").putExtra("poster_id", "" + poster.id)
                .putExtra("posting_id", postingId).putExtra("center_id", 0)
                .putExtra("listing_title", "Oak desk with two drawers and a lamp").putExtra("listing_url", "https://x/l/" + postingId);
    }

    /**
     * Null until a rating has been posted for this posting, so the waits below can poll with it.
     */
    private static String[] rating(String postingId) {
        synchronized (PeopleRoutes.listingRatings) {
            return PeopleRoutes.listingRatings.get(postingId);
        }
    }

    private static List<PeopleRoutes.Question> questions(String postingId) {
        synchronized (PeopleRoutes.questions) {
            return PeopleRoutes.questions.get(postingId);
        }
    }

    @Test
    public void aReviewIsWrittenAndTheAveragePosted() throws Exception {
        StandInServer server = TestServer.start();
        Store.User poster = PeopleTestUser.add(server, "Pat Poster", true);
        synchronized (PeopleRoutes.reviews) {   // an earlier review by someone else: 2 stars
            // The map is keyed by poster id, then by reviewer id, here "1". The 2 in the value is
            // the earlier review's stars.
            PeopleRoutes.reviews.computeIfAbsent("" + poster.id, k -> new LinkedHashMap<>()).put("1", "1::Kim::2::ok::127.0.0.1::1600000000");
        }
        Store.User me = PeopleTestUser.signIn(server, "Rae Reviewer", true);
        String postingId = "rv" + System.nanoTime();
        Reviews_cPro screen = Robolectric.buildActivity(Reviews_cPro.class, extras(poster, postingId)).setup().get();
        RelativeLayout stack = screen.findViewById(R.id.reviewStack);
        // The one child is the earlier review. The level text must also be visible before it is
        // read.
        TestServer.waitFor(() -> stack.getChildCount() == 1 && screen.findViewById(R.id.levelText).getVisibility() == View.VISIBLE, 0);
        assertEquals("level 1\nnovice", ((TextView) screen.findViewById(R.id.levelText)).getText().toString());

        ((RelativeLayout) screen.findViewById(R.id.starRatingBar)).getChildAt(3).performClick();
        ((EditText) screen.findViewById(R.id.commentInput)).setText("Quick & friendly");
        // Child 3 of the star bar is the fourth star, and it is stored as "4" below.
        screen.findViewById(R.id.submitButton).performClick();
        TestServer.waitFor(() -> rating(postingId) != null && stack.getChildCount() == 2, 0);

        // The average covers both reviews: (2 + 4) / 2 is written as "3.00", with "2" as the count
        // beside it.
        assertEquals("3.00", rating(postingId)[0]);
        assertEquals("2", rating(postingId)[1]);
        String stored = PeopleRoutes.reviews.get("" + poster.id).get("" + me.id);
        // The stored row carries only the reviewer's first name, and the comment in URL form:
        // "Quick & friendly" becomes "Quick+%26+friendly".
        assertTrue(stored, stored.startsWith(me.id + "::Rae::4::Quick+%26+friendly::"));
        TestServer.waitFor(() -> screen.findViewById(R.id.thanksText).getVisibility() == View.VISIBLE, 0);
    }

    @Test
    public void reviewsNeedAValidatedEmailAndAStar() throws Exception {
        StandInServer server = TestServer.start();
        Store.User poster = PeopleTestUser.add(server, "Pat Poster", true);
        // The signed-in account's email is not validated, so submitting must not post a review.
        PeopleTestUser.signIn(server, "Una Validated", false);
        String postingId = "rv" + System.nanoTime();
        Reviews_cPro screen = Robolectric.buildActivity(Reviews_cPro.class, extras(poster, postingId)).setup().get();
        screen.findViewById(R.id.submitButton).performClick();
        // Instead of posting, submit starts SignUpLogin for a result with a "type" extra of 4.
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("talmelia.pro.library.SignUpLogin", prompt.getComponent().getClassName());
        assertEquals(4, prompt.getIntExtra("type", 0));

        // validated, but an empty review (no star chosen) is refused and nothing is sent
        PeopleTestUser.signIn(server, "Val Validated", true);
        ((EditText) screen.findViewById(R.id.commentInput)).setText("no stars given");
        // The same screen now has a validated user but no chosen star, so the refusal comes from
        // the missing star alone.
        screen.findViewById(R.id.submitButton).performClick();
        TextView message = screen.findViewById(R.id.messageText);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().startsWith("Please rate"));
        TestServer.waitFor(() -> true, 200);
        assertEquals(null, rating(postingId));
        // The submit button stays visible, so the user can choose a star and try again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.submitButton).getVisibility());
    }

    @Test
    public void aQuestionIsAskedAndThePosterAnswersIt() throws Exception {
        StandInServer server = TestServer.start();
        Store.User poster = PeopleTestUser.add(server, "Pat Poster", true);
        Store.User asker = PeopleTestUser.signIn(server, "Ash Asker", true);
        String postingId = "qa" + System.nanoTime();
        Questions_cPro screen = Robolectric.buildActivity(Questions_cPro.class, extras(poster, postingId)).setup().get();
        TestServer.waitFor(() -> screen.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 0);
        ((EditText) screen.findViewById(R.id.questionInput)).setText("Is the desk still available?");
        screen.findViewById(R.id.postButton).performClick();
        RelativeLayout items = screen.findViewById(R.id.itemsContainer);
        // Waits for both the server's record and the new row, since the post must reach the server
        // before the list shows it.
        TestServer.waitFor(() -> questions(postingId) != null && items.getChildCount() == 1, 0);
        PeopleRoutes.Question q = questions(postingId).get(0);
        assertEquals("" + asker.id, q.askerId);
        // The list shows only the asker's first name.
        assertEquals("Ash", ((TextView) items.getChildAt(0).findViewById(R.id.itemName)).getText().toString());

        // the poster sees the question with a reply button and answers it
        PeopleTestUser.signIn(poster);
        // A fresh screen is needed because the reply button appears only when the signed-in user
        // is the poster.
        Questions_cPro own = Robolectric.buildActivity(Questions_cPro.class, extras(poster, postingId)).setup().get();
        RelativeLayout ownItems = own.findViewById(R.id.itemsContainer);
        TestServer.waitFor(() -> ownItems.getChildCount() == 1, 0);
        View item = ownItems.getChildAt(0);
        assertEquals("Is the desk still available?", ((TextView) item.findViewById(R.id.itemQuestion)).getText().toString());
        item.findViewById(R.id.replyButton).performClick();
        ((EditText) item.findViewById(R.id.answerInput)).setText("Yes, until Friday.");
        item.findViewById(R.id.sendButton).performClick();
        // The answered question comes back as a new view, so the wait needs the server's answer
        // and a child that differs from the old one.
        TestServer.waitFor(() -> !q.answer.isEmpty() && ownItems.getChildAt(0) != item, 0);
        // The answer is stored in URL form, with the comma as %2C and spaces as +, and shown
        // decoded below.
        assertEquals("Yes%2C+until+Friday.", q.answer);
        assertEquals("Yes, until Friday.", ((TextView) ownItems.getChildAt(0).findViewById(R.id.answerText)).getText().toString());
    }

    @Test
    public void aShortQuestionIsRefused() throws Exception {
        StandInServer server = TestServer.start();
        Store.User poster = PeopleTestUser.add(server, "Pat Poster", true);
        PeopleTestUser.signIn(server, "Ash Asker", true);
        String postingId = "qa" + System.nanoTime();
        Questions_cPro screen = Robolectric.buildActivity(Questions_cPro.class, extras(poster, postingId)).setup().get();
        ((EditText) screen.findViewById(R.id.questionInput)).setText("");
        // An empty question is refused on the screen itself, with a message and no request.
        screen.findViewById(R.id.postButton).performClick();
        TextView message = screen.findViewById(R.id.message);
        assertEquals("Please type a longer question.", message.getText().toString());
        TestServer.waitFor(() -> true, 200);
        assertEquals(null, questions(postingId));
        // The loader never appears, since nothing was sent.
        assertFalse(screen.findViewById(R.id.loader).getVisibility() == View.VISIBLE);
    }
}
