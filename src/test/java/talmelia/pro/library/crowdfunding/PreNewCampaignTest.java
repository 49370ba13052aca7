/*
 * Checks Crowdfunding_PreNewCampaign against the profile and campaign records the test puts into
 * CrowdRoutes. The single test walks one user through three states in order: a profile not yet
 * reviewed, an approved profile with a photo, and a user already at AppUtils.maxActiveCampaigns.
 * Each state is set on the server before a fresh screen is built for it.
 */
package talmelia.pro.library.crowdfunding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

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
import talmelia.pro.library.DatingProfileTest;
import talmelia.pro.library.R;
import talmelia.pro.library.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PreNewCampaignTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    static Crowdfunding_PreNewCampaign open() throws Exception {
        Crowdfunding_PreNewCampaign a = Robolectric.buildActivity(Crowdfunding_PreNewCampaign.class).setup().get();
        // Loading counts as done once the start button is enabled. open therefore suits only
        // states in which that button ends up enabled, which is why the unreviewed case below
        // waits on the edit-profile button instead.
        TestServer.waitFor(() -> a.findViewById(R.id.startCampaignButton).isEnabled(), 0);
        return a;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anApprovedProfileStartsACampaignUpToTheLimit() throws Exception {
        StandInServer server = TestServer.start();
        Store.User user = CrowdTestUser.signIn(server);

        // not reviewed yet: step 2 stays closed
        Crowdfunding_PreNewCampaign a = Robolectric.buildActivity(Crowdfunding_PreNewCampaign.class).setup().get();
        TestServer.waitFor(() -> a.findViewById(R.id.editProfileButton).isEnabled(), 0);
        assertEquals("incomplete", ((TextView) a.findViewById(R.id.statusLabel)).getText().toString());
        assertFalse(a.findViewById(R.id.startCampaignButton).isEnabled());

        // approved by the reviewer, with a photo: it shows, and step 2 opens the posting screen
        CrowdRoutes.profile(user.id).reviewStatus = 3;
        CrowdRoutes.profile(user.id).photo = DatingProfileTest.jpeg(DatingProfileTest.selfie());
        Crowdfunding_PreNewCampaign b = open();
        assertEquals("approved", ((TextView) b.findViewById(R.id.statusLabel)).getText().toString());
        ImageView photo = b.findViewById(R.id.profilePhoto);
        // The photo arrives after the screen has loaded, so the test waits until the ImageView
        // holds a bitmap. It is then checked against DatingProfileTest.FACE.
        TestServer.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable, 20);
        assertTrue(DatingProfileTest.showsInTheMiddle(((BitmapDrawable) photo.getDrawable()).getBitmap(), DatingProfileTest.FACE));
        // Alpha 1 means the photo is drawn fully opaque.
        assertEquals(1f, photo.getAlpha(), 0f);
        // "2. Your campaign" is drawn in the step colour beside its card, not on it
        int[] card = new int[2], label = new int[2];
        b.findViewById(R.id.step2Card).getLocationOnScreen(card);
        b.findViewById(R.id.step2Label).getLocationOnScreen(label);
        // The label's left edge must lie at or past the card's right edge. For example, with the
        // card at x 20 and width 300, the label must start at 320 or more.
        assertTrue(label[0] >= card[0] + b.findViewById(R.id.step2Card).getWidth());
        b.findViewById(R.id.startCampaignButton).performClick();
        // getNextStartedActivity gives null when nothing was started, so a missing start fails at
        // getComponent.
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(Campaign_Posting.class.getName(), next.getComponent().getClassName());

        // as many campaigns not ended as allowed: no new one
        for (int i = 0; i < AppUtils.maxActiveCampaigns; i++) {
            CrowdRoutes.Campaign c = new CrowdRoutes.Campaign();
            c.id = "c" + server.store.token(3);
            c.ownerId = user.id;
            // The loop adds exactly maxActiveCampaigns campaigns: the first with status 4 and the
            // rest with 3, so the limit is reached with both statuses present.
            c.status = i == 0 ? 4 : 3;
            CrowdRoutes.campaigns.put(c.id, c);
        }
        Crowdfunding_PreNewCampaign full = open();
        full.findViewById(R.id.startCampaignButton).performClick();
        // At the limit, the click shows alert:1 instead of starting Campaign_Posting, as the null
        // check after it confirms.
        TestServer.waitFor(() -> CampaignPostingTest.dialogShown(full, "alert:1"), 0);
        assertNull(shadowOf(full).getNextStartedActivity());
    }
}
