/*
 * Follows one campaign from search to refund. A campaign created directly in CrowdRoutes is found
 * by a second user through the main screen's Crowdfunding category and opened in
 * CProListingDisplay. That user gives 40 through PayPalConnector and the provider approval helpers
 * of PayPalConnectorTest. The owner then sees the support in Crowdfunding_CampaignSupporters and
 * refunds it. Screens are built by hand from the intents the previous screen started, and the
 * category result is passed back with receiveResult, so each hand-off is explicit.
 */
package talmelia.pro.library.crowdfunding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import app.util.AppUtils;
import app.util.SettingsStore;
import standin.CrowdRoutes;
import standin.PaymentProviderRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.CProListingDisplay;
import talmelia.pro.library.CategorySelector_cpro;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.R;
import talmelia.pro.library.TestServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignSupportersTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /** Scrolls the list to the row and taps it. */
    static void click(ListView list, int position) {
        // setSelection scrolls the list, and populateItems makes Robolectric create the visible
        // rows. The child index is relative to the first visible position, so position 4 with
        // first visible 2 taps child 2.
        list.setSelection(position);
        shadowOf(list).populateItems();
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
    }

    @Test
    public void aSupporterFindsTheCampaignAndGivesTheOwnerSeesAndRefundsIt() throws Exception {
        StandInServer server = TestServer.start();
        Store.User owner = CrowdTestUser.signIn(server);
        // The owner's merchant_id must reach the payment screen; it is checked below as the
        // sellerMerchantId extra.
        CrowdRoutes.profile(owner.id).fields.put("merchant_id", "MOWNER");
        CrowdRoutes.Campaign c = new CrowdRoutes.Campaign();
        // The title includes the generated id, so the search result and the listing title can be
        // matched to this campaign alone.
        c.id = "c" + server.store.token(3);
        c.ownerId = owner.id;
        c.title = "Roof for " + c.id;
        // Status 3 is the value MyCampaignsTest gives a campaign that shows as running.
        c.status = 3;
        CrowdRoutes.campaigns.put(c.id, c);

        // another user searches the Crowdfunding category on the main screen and opens the campaign
        SettingsStore.loadAllSettings(); // as the launcher does
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Signs in a second account, so the giver is not the owner. It shares the name "Casey
        // Crowd", which is why the supporters list later shows "Casey".
        CrowdTestUser.signIn(server);
        MainScreen_Integrated main = Robolectric.buildActivity(MainScreen_Integrated.class).setup().get();
        // With location permission granted, the main screen shows the gpsWaiting dialog. Pressing
        // its ipLocationButton lets the flow go on.
        TestServer.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("gpsWaiting") != null, 0);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("gpsWaiting")).getDialog()
                .findViewById(R.id.ipLocationButton).performClick();
        main.findViewById(R.id.categoryButton).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        CategorySelector_cpro sel = Robolectric.buildActivity(CategorySelector_cpro.class, pick).setup().get();
        TestServer.waitFor(() -> sel.findViewById(R.id.loading_view).getVisibility() == View.GONE, 0);
        ListView subs = sel.findViewById(R.id.subcategory_list);
        click(sel.findViewById(R.id.category_list), 4);
        // Waits until the chosen category has loaded exactly one subcategory, then picks that one.
        TestServer.waitFor(() -> subs.getCount() == 1, 0);
        click(subs, 0);
        // The selector's result is handed to the main screen by hand, because the two activities
        // were built separately.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
        main.findViewById(R.id.searchButton).performClick();
        ListView results = main.findViewById(R.id.resultsList);
        // Result rows are maps; the wait ends only when the first row's posting_id is this
        // campaign's id.
        TestServer.waitFor(() -> results.getCount() > 0 && c.id.equals(((Map<?, ?>) results.getItemAtPosition(0)).get("posting_id")), 0);
        shadowOf(results).performItemClick(0);
        CProListingDisplay viewer = Robolectric.buildActivity(CProListingDisplay.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestServer.waitFor(() -> viewer.findViewById(R.id.supportRow).getVisibility() == View.VISIBLE, 0);
        assertEquals(c.title, ((TextView) viewer.findViewById(R.id.listingTitle)).getText().toString());

        // gives 40 through the payment screen and the provider's approval page
        String email = "giver" + server.store.token(3) + "@mail.example";
        PaymentProviderRoutes.addAccount(email, true);
        AppUtils.sandboxMode = false;
        ((EditText) viewer.findViewById(R.id.supportAmount)).setText("40");
        viewer.findViewById(R.id.supportButton).performClick();
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertEquals("MOWNER", started.getStringExtra("sellerMerchantId"));
        Activity pay = Robolectric.buildActivity(PayPalConnector.class, started).setup().get();
        // Chains PayPalConnectorTest helpers to go from the payment screen through the approval
        // page for the given email and back. The result is the screen holding messageInput and
        // payButton.
        Activity panel = PayPalConnectorTest.back(PayPalConnectorTest.returnLink(PayPalConnectorTest.openedTab(pay), email));
        ((EditText) panel.findViewById(R.id.messageInput)).setText("Hang in there");
        panel.findViewById(R.id.payButton).performClick();
        // Exact equality works here because 40 is represented exactly as a double.
        TestServer.waitFor(() -> c.received == 40.0, 0);

        // the owner's supporters list shows it with the fees, and refunds it
        CrowdTestUser.use(owner);
        AppUtils.selectedCampaign = null;
        Crowdfunding_CampaignSupporters s = Robolectric.buildActivity(Crowdfunding_CampaignSupporters.class).setup().get();
        RecyclerView list = s.findViewById(R.id.q__list);
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null, 20);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Casey", ((TextView) row.findViewById(R.id.supporter_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.supporter_comment)).getText().toString().contains("Hang in there"));
        // without a photo, the amounts stay below the name and date
        TestServer.waitFor(() -> row.findViewById(R.id.image_card).getVisibility() == View.GONE, 20);
        // With the image card gone, the gross amount must begin at or below the bottom of the
        // date.
        assertTrue(row.findViewById(R.id.supporter_contribution_gross).getTop() >= row.findViewById(R.id.supporter_date).getBottom());
        assertEquals(View.VISIBLE, row.findViewById(R.id.refund_button).getVisibility());
        row.findViewById(R.id.refund_button).performClick();
        CrowdTestUser.confirm(s, "alert:12");
        // Takes the last entry of CrowdRoutes.supports as the payment made above.
        CrowdRoutes.Support paid = CrowdRoutes.supports.get(CrowdRoutes.supports.size() - 1);
        TestServer.waitFor(() -> paid.refunded, 0);
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.supporter_refunded).getVisibility() == View.VISIBLE, 20);
        // After the refund, the campaign's received total goes back to 0, compared with no
        // tolerance.
        assertEquals(0.0, c.received, 0);
    }
}
