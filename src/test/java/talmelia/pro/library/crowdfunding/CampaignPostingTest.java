/*
 * Tests the campaign-posting screen in three stages: a draft kept locally through SettingsStore, a
 * first submission, and an edit opened with a campaign_id extra. A short story must be refused on
 * the device before anything reaches CrowdRoutes. Submission needs two presses of the submit
 * button: the first brings up a tagged dialog, and only the second sends. Dialogs are found by
 * their fragment tags through dialogShown. MyCampaignsTest and CampaignProfileTest reuse type,
 * dialogShown and STORY.
 */
package talmelia.pro.library.crowdfunding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.util.SettingsStore;
import standin.CrowdRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.R;
import talmelia.pro.library.TestServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignPostingTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /**
     * Long enough to pass the length check that refuses the one-sentence story in the second test.
     */
    static final String STORY = "My neighbour's roof came down in the storm last week and the family of five now sleeps in the garage. "
            + "We are raising money for the roofer and the materials; every dollar goes to the repair and receipts will be posted.";

    /**
     * Sets the text directly on the EditText, so no key events or IME are involved.
     */
    static void type(FragmentActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * True once a fragment with the tag is attached to the activity; it is used as a polling
     * condition.
     */
    static boolean dialogShown(FragmentActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void draftIsKeptThenPostedThenEdited() throws Exception {
        StandInServer server = TestServer.start();
        Store.User user = CrowdTestUser.signIn(server);
        // Empties the campaign cache first so that a draft left by an earlier test cannot prefill
        // the screen.
        SettingsStore.saveCampaignCache("");

        // write, leave: the draft is kept locally and comes back
        ActivityController<Campaign_Posting> c = Robolectric.buildActivity(Campaign_Posting.class).setup();
        Campaign_Posting a = c.get();
        type(a, R.id.storyInput, STORY);
        type(a, R.id.summaryInput, "Roof for the Smiths");
        type(a, R.id.hashtagsInput, "storm; roof");
        type(a, R.id.fundingGoalInput, "2500");
        a.findViewById(R.id.backButton).performClick();
        // The second screen is only built after the first has finished, so it reads what the back
        // press left in the cache.
        TestServer.waitFor(a::isFinishing, 0);
        Campaign_Posting b = Robolectric.buildActivity(Campaign_Posting.class).setup().get();
        // The draft loads after setup, so the test waits for the summary to fill before it reads
        // the other fields.
        TestServer.waitFor(() -> ((EditText) b.findViewById(R.id.summaryInput)).getText().length() > 0, 0);
        assertEquals(STORY, ((EditText) b.findViewById(R.id.storyInput)).getText().toString());
        // The typed "storm; roof" comes back normalised: each tag gets a # prefix, and the tags
        // are joined with ", ", giving "#storm, #roof".
        assertEquals("#storm, #roof", ((EditText) b.findViewById(R.id.hashtagsInput)).getText().toString());
        assertEquals("2500", ((EditText) b.findViewById(R.id.fundingGoalInput)).getText().toString());

        // post: first a one-time photo suggestion, then the submission
        b.findViewById(R.id.submitButton).performClick();
        // The first press only brings up the alert:8 dialog. The second press sends the campaign,
        // after which alert:83 appears.
        TestServer.waitFor(() -> dialogShown(b, "alert:8"), 0);
        b.findViewById(R.id.submitButton).performClick();
        TestServer.waitFor(() -> dialogShown(b, "alert:83"), 0);
        CrowdRoutes.Campaign posted = null;
        // Picks the campaign owned by this user; if there were several, the last one iterated
        // would win.
        for (CrowdRoutes.Campaign x : CrowdRoutes.campaigns.values()) if (x.ownerId == user.id) posted = x;
        assertNotNull(posted);
        assertEquals("Roof for the Smiths", posted.title);
        assertEquals(2500, posted.goal);
        // A successful post leaves the cache as an empty string, so the draft does not come back
        // on the next open.
        assertEquals("", SettingsStore.getCampaignCache());

        // edit: the campaign is read back from the server and updated
        Intent edit = new Intent().putExtra("campaign_id", posted.id);
        Campaign_Posting e = Robolectric.buildActivity(Campaign_Posting.class, edit).setup().get();
        TestServer.waitFor(() -> ((EditText) e.findViewById(R.id.summaryInput)).getText().length() > 0, 0);
        assertEquals(STORY, ((EditText) e.findViewById(R.id.storyInput)).getText().toString());
        type(e, R.id.fundingGoalInput, "3000");
        e.findViewById(R.id.submitButton).performClick();
        // This time both presses are made back to back without waiting for the first dialog, and
        // the edit must still go through.
        e.findViewById(R.id.submitButton).performClick();
        // A local copy is needed because posted is reassigned in the loop above, so it is not
        // effectively final and cannot be captured by the lambda.
        CrowdRoutes.Campaign p = posted;
        TestServer.waitFor(() -> p.goal == 3000, 0);
        // The edit changes the existing campaign in place, and it keeps its key in
        // CrowdRoutes.campaigns.
        assertTrue(CrowdRoutes.campaigns.containsKey(posted.id));
    }

    @Test
    public void aShortStoryIsRefusedBeforeAnythingIsSent() throws Exception {
        StandInServer server = TestServer.start();
        CrowdTestUser.signIn(server);
        // The count is taken before the screen opens, to prove later that the refusal added
        // nothing to the server.
        int before = CrowdRoutes.campaigns.size();
        Campaign_Posting a = Robolectric.buildActivity(Campaign_Posting.class).setup().get();
        type(a, R.id.storyInput, "Please help.");
        type(a, R.id.summaryInput, "Roof for the Smiths");
        type(a, R.id.hashtagsInput, "#storm #roof");
        type(a, R.id.fundingGoalInput, "2500");
        a.findViewById(R.id.submitButton).performClick();
        a.findViewById(R.id.submitButton).performClick();
        TestServer.waitFor(() -> dialogShown(a, "alert:2"), 0);
        // The message is read from the "alert-message" argument of the dialog fragment, not from a
        // rendered view.
        assertEquals("Your story is too short. Please elaborate.",
                a.getSupportFragmentManager().findFragmentByTag("alert:2").getArguments().getString("alert-message"));
        assertEquals(before, CrowdRoutes.campaigns.size());
    }
}
