package talmelia.pro.library.crowdfunding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;
import standin.CrowdRoutes;
import standin.PaymentProviderRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.R;
import talmelia.pro.library.TestServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignSupportersTest {

    @Test
    public void aDonationShowsToTheOwnerWhoRefundsIt() throws Exception {
        StandInServer server = TestServer.start();
        Store.User owner = CrowdTestUser.signIn(server);
        CrowdRoutes.Campaign c = new CrowdRoutes.Campaign();
        c.id = "c" + server.store.token(3);
        c.ownerId = owner.id;
        c.status = 3;
        CrowdRoutes.campaigns.put(c.id, c);

        // another user gives 40 through the payment screen and the provider's approval page
        CrowdTestUser.signIn(server);
        String email = "giver" + server.store.token(3) + "@mail.example";
        PaymentProviderRoutes.addAccount(email, true);
        AppUtils.sandboxMode = false;
        Activity pay = Robolectric.buildActivity(PayPalConnector.class,
                new Intent().putExtra("processPayment", "40").putExtra("campaignId", c.id)).setup().get();
        Activity panel = PayPalConnectorTest.back(PayPalConnectorTest.returnLink(PayPalConnectorTest.openedTab(pay), email));
        ((EditText) panel.findViewById(R.id.messageInput)).setText("Hang in there");
        panel.findViewById(R.id.payButton).performClick();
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
        assertTrue(row.findViewById(R.id.supporter_contribution_gross).getTop() >= row.findViewById(R.id.supporter_date).getBottom());
        assertEquals(View.VISIBLE, row.findViewById(R.id.refund_button).getVisibility());
        row.findViewById(R.id.refund_button).performClick();
        CrowdTestUser.confirm(s, "alert:12");
        CrowdRoutes.Support paid = CrowdRoutes.supports.get(CrowdRoutes.supports.size() - 1);
        TestServer.waitFor(() -> paid.refunded, 0);
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.supporter_refunded).getVisibility() == View.VISIBLE, 20);
        assertEquals(0.0, c.received, 0);
    }
}
