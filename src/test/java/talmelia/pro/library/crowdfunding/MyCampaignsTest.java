/*
 * Tests MyCampaigns through a campaign's life: an empty list leads to Campaign_Posting, and the
 * posted campaign shows as waiting for review with a working edit button. Once its status is set
 * to 3 on the server, a rebuilt list shows it running, with the profile photo in the header. The
 * test then opens the listing, pauses with confirmation, resumes, and ends with confirmation at
 * status 5. Row 0 of the RecyclerView is the header, and campaigns start at position 1. The row
 * helper is called again after every action, because the list is refilled and old view holders are
 * replaced.
 */
package talmelia.pro.library.crowdfunding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.util.AppUtils;
import standin.CrowdRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.CProListingDisplay;
import talmelia.pro.library.DatingProfileTest;
import talmelia.pro.library.R;
import talmelia.pro.library.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MyCampaignsTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /** The first campaign row (row 0 is the header), once its status shows. */
    static View row(MyCampaigns m, String status) throws Exception {
        RecyclerView list = m.findViewById(R.id.campaignList);
        // Polls adapter position 1 until its statusText reads the expected status. The holder can
        // be missing while the list refills, so a missing holder counts as not ready.
        TestServer.waitFor(() -> {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(1);
            TextView shown = h == null ? null : h.itemView.findViewById(R.id.statusText); // none while the list is refilled
            return shown != null && status.equals(shown.getText().toString());
        }, 20);
        // Looked up again after the wait rather than kept from the lambda, so the returned view
        // belongs to the current holder.
        return list.findViewHolderForAdapterPosition(1).itemView;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPostedCampaignShowsOpensEditsPausesResumesAndEnds() throws Exception {
        StandInServer server = TestServer.start();
        Store.User user = CrowdTestUser.signIn(server);
        CrowdRoutes.profile(user.id).reviewStatus = 3; // the reviewer approved the profile
        // Stores a JPEG of the selfie as the profile photo, which the header of the rebuilt list
        // must show later.
        CrowdRoutes.profile(user.id).photo = DatingProfileTest.jpeg(DatingProfileTest.selfie());

        // no campaigns yet: the empty view starts a new one, posted through the posting screen
        MyCampaigns m = Robolectric.buildActivity(MyCampaigns.class).setup().get();
        TestServer.waitFor(() -> m.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE, 0);
        m.findViewById(R.id.emptyNewCampaignButton).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(Campaign_Posting.class.getName(), next.getComponent().getClassName());
        Campaign_Posting p = Robolectric.buildActivity(Campaign_Posting.class, next).setup().get();
        CampaignPostingTest.type(p, R.id.storyInput, CampaignPostingTest.STORY);
        CampaignPostingTest.type(p, R.id.summaryInput, "Roof for the Smiths");
        CampaignPostingTest.type(p, R.id.hashtagsInput, "#storm #roof");
        CampaignPostingTest.type(p, R.id.fundingGoalInput, "2500");
        p.findViewById(R.id.submitButton).performClick();
        p.findViewById(R.id.submitButton).performClick();
        TestServer.waitFor(() -> CampaignPostingTest.dialogShown(p, "alert:83"), 0);
        ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("alert:83")).dismiss();
        // m is the screen built before posting; row keeps polling it until the new campaign
        // appears with this status.
        View r = row(m, "waiting for review");
        assertEquals("Roof for the Smiths", ((TextView) r.findViewById(R.id.campaignTitle)).getText().toString());
        CrowdRoutes.Campaign c = null;
        for (CrowdRoutes.Campaign x : CrowdRoutes.campaigns.values()) if (x.ownerId == user.id) c = x;
        assertNotNull(c);
        assertTrue(r.findViewById(R.id.editButton).isShown());
        r.findViewById(R.id.editButton).performClick();
        // The edit button starts the posting screen with this campaign's id in the campaign_id
        // extra.
        assertEquals(c.id, shadowOf(m).getNextStartedActivity().getStringExtra("campaign_id"));

        // approved by the reviewer: running; open its listing, pause (confirmed), resume, end it
        c.status = 3;
        MyCampaigns m2 = Robolectric.buildActivity(MyCampaigns.class).setup().get();
        row(m2, "running");
        // the header shows the profile's photo
        RecyclerView.ViewHolder header = ((RecyclerView) m2.findViewById(R.id.campaignList)).findViewHolderForAdapterPosition(0);
        ImageView photo = header.itemView.findViewById(R.id.profilePhoto);
        // The photo loads after the header is bound, so the test waits until the ImageView holds a
        // BitmapDrawable.
        TestServer.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable, 20);
        assertTrue(DatingProfileTest.showsInTheMiddle(((BitmapDrawable) photo.getDrawable()).getBitmap(), DatingProfileTest.FACE));
        row(m2, "running").findViewById(R.id.viewListingButton).performClick();
        assertEquals(CProListingDisplay.class.getName(), shadowOf(m2).getNextStartedActivity().getComponent().getClassName());
        // Viewing the listing puts this campaign's id first in AppUtils.listingIds.
        assertEquals(c.id, AppUtils.listingIds.get(0));
        row(m2, "running").findViewById(R.id.pauseButton).performClick();
        // Pausing needs confirmation through alert:3. Resuming, by pressing the same button on the
        // paused row, needs none.
        CrowdTestUser.confirm(m2, "alert:3");
        row(m2, "paused");
        RecyclerView list = m2.findViewById(R.id.campaignList);
        // Waits for the pause button to show again on the paused row before it is pressed to
        // resume.
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pauseButton).isShown(), 20);
        row(m2, "paused").findViewById(R.id.pauseButton).performClick();
        row(m2, "running").findViewById(R.id.stopButton).performClick();
        // Ending needs confirmation through alert:2. Afterwards the row reads "finished" and the
        // server status is 5.
        CrowdTestUser.confirm(m2, "alert:2");
        row(m2, "finished");
        assertEquals(5, c.status);

        // a finished campaign cannot be edited
        assertEquals(false, row(m2, "finished").findViewById(R.id.editButton).isEnabled());
    }
}
