/*
 * Drives the PayPalConnector screen with Robolectric against the test server. Each test starts the
 * server, signs a user in, and builds the screen from an Intent whose extras choose the flow. It
 * then follows the browser tab the screen opens. openedTab takes the ACTION_VIEW intent the screen
 * started, and returnLink fetches that page over HTTP as a given payer and pulls out its return
 * link. back reopens PayPalConnector with that link as its data. Results pass between steps
 * through static AppUtils fields and the CrowdRoutes maps, so the steps inside a test must run in
 * order.
 */
package talmelia.pro.library.crowdfunding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.AppUtils;
import standin.CrowdRoutes;
import standin.PaymentProviderRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.R;
import talmelia.pro.library.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PayPalConnectorTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /** Waits for the screen to open a browser tab and returns the page address it opened. */
    static String openedTab(Activity a) throws Exception {
        Intent[] tab = new Intent[1];
        // The one-slot array lets the lambda keep the intent it saw. getNextStartedActivity
        // removes the intent from Robolectric's queue, so calling it again after the wait would
        // give the next start or null.
        TestServer.waitFor(() -> (tab[0] = shadowOf(a).getNextStartedActivity()) != null, 100);
        assertEquals(Intent.ACTION_VIEW, tab[0].getAction());
        return tab[0].getDataString();
    }

    /** The user on the provider's page, signed in as email: the return link the page gives. */
    static String returnLink(String page, String email) throws Exception {
        // The payer is chosen by appending &as=email, so page must already carry a query string.
        try (InputStream in = new URL(page + "&as=" + email).openStream()) {
            // Reads the whole body as UTF-8 and takes the href of the element with id return. The
            // pattern expects id just before href with one space between them, so another
            // attribute order would not match and the assertion fails.
            Matcher m = Pattern.compile("id=\"return\" href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue("no return link on " + page, m.find());
            return m.group(1);
        }
    }

    static Activity back(String link) {
        // A return from the browser reaches the app here as PayPalConnector rebuilt with an
        // ACTION_VIEW intent carrying the link. setup takes it through create, start and resume.
        return Robolectric.buildActivity(PayPalConnector.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void connectsAnAccountLinksItAndPays() throws Exception {
        StandInServer server = TestServer.start();
        Store.User user = CrowdTestUser.signIn(server);
        String email = "payer" + server.store.token(3) + "@mail.example";
        PaymentProviderRoutes.Account account = PaymentProviderRoutes.addAccount(email, true);
        // sandboxMode is a static field, so this setting carries into later tests of the run.
        AppUtils.sandboxMode = false;

        // sign in to the provider: tab, return with a code, the app's server reads the account
        Activity login = Robolectric.buildActivity(PayPalConnector.class,
                new Intent().putExtra("loginToPayPal", true).putExtra("app_id", "partner.app")).setup().get();
        String page = openedTab(login);
        assertTrue(page.startsWith("https://www.paypal.com/connect?"));
        Activity r1 = back(returnLink(page, email));
        // The return screen finishes only after the account has been read, so the payPalAccount
        // fields are checked after that.
        TestServer.waitFor(r1::isFinishing, 0);
        assertEquals(email, AppUtils.payPalAccount.email);
        assertEquals(account.payerId, AppUtils.payPalAccount.payerId);

        // link it as a merchant (the token is cached now): referral, sign-up page, app's return page, back
        Activity link = Robolectric.buildActivity(PayPalConnector.class, new Intent().putExtra("linkPayPal", true)).setup().get();
        // Linking passes two pages. The tab's provider page returns to the app's sign-up page, and
        // that page's own return link leads back into the app.
        String signup = returnLink(openedTab(link), email);
        assertTrue(signup.startsWith("https://payments.acmeapp.example/paypal/partner_referral_android.x?"));
        Activity r2 = back(returnLink(signup, email));
        TestServer.waitFor(r2::isFinishing, 0);
        assertEquals(account.merchantId, AppUtils.payPalAccount.merchantId);
        assertTrue(AppUtils.payPalAccount.verified);

        // pay 25 to a running campaign: order, approval page, back to the panel, capture
        CrowdRoutes.Campaign c = new CrowdRoutes.Campaign();
        c.id = "c" + server.store.token(3);
        c.ownerId = user.id;
        c.status = 3;
        // The campaign must be in CrowdRoutes.campaigns before the payment screen asks the server
        // for an order.
        CrowdRoutes.campaigns.put(c.id, c);
        Activity pay = Robolectric.buildActivity(PayPalConnector.class,
                new Intent().putExtra("processPayment", "25").putExtra("campaignId", c.id)).setup().get();
        // The approval page's return link opens the payment panel, which formats the extra "25" as
        // $25.00.
        Activity panel = back(returnLink(openedTab(pay), email));
        assertEquals("$25.00", ((TextView) panel.findViewById(R.id.amountText)).getText().toString());
        ((EditText) panel.findViewById(R.id.messageInput)).setText("Get well soon");
        panel.findViewById(R.id.payButton).performClick();
        // The payment is complete once the server has added 25 to the campaign's received total.
        // The last entry in supports then carries the typed message.
        TestServer.waitFor(() -> c.received == 25.0, 0);
        assertEquals("Get well soon", CrowdRoutes.supports.get(CrowdRoutes.supports.size() - 1).comment);
    }

    @Test
    public void aDeviceWithDecimalCommasStillOrdersTheAmount() throws Exception {
        StandInServer server = TestServer.start();
        Store.User user = CrowdTestUser.signIn(server);
        CrowdRoutes.Campaign c = new CrowdRoutes.Campaign();
        c.id = "c" + server.store.token(3);
        c.ownerId = user.id;
        c.status = 3;
        CrowdRoutes.campaigns.put(c.id, c);
        Locale before = Locale.getDefault();
        // Under Locale.GERMANY, the default-locale number formatting writes 12.5 as 12,5, yet the
        // stored order must still hold 12.5.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity pay = Robolectric.buildActivity(PayPalConnector.class,
                    new Intent().putExtra("processPayment", "12.5").putExtra("campaignId", c.id)).setup().get();
            // The order is found by the token query parameter of the tab's address.
            PaymentProviderRoutes.Order o = PaymentProviderRoutes.order(Uri.parse(openedTab(pay)).getQueryParameter("token"));
            assertEquals(12.5, o.amount, 0);
            // The fee must equal the amount times AppUtils.commissionRate to within a cent.
            assertEquals(12.5 * AppUtils.commissionRate, o.platformFee, 0.01);
        } finally {
            // Restored in finally, so a failing assertion does not leave later tests running in
            // the German locale.
            Locale.setDefault(before);
        }
    }

    @Test
    public void aRefusedOrderOpensNoPage() throws Exception {
        StandInServer server = TestServer.start();
        CrowdTestUser.signIn(server);
        // a campaign still waiting for review takes no payments: the server answers "error:..."
        CrowdRoutes.Campaign c = new CrowdRoutes.Campaign();
        c.id = "c" + server.store.token(3);
        CrowdRoutes.campaigns.put(c.id, c);
        androidx.fragment.app.FragmentActivity pay = Robolectric.buildActivity(PayPalConnector.class,
                new Intent().putExtra("processPayment", "10").putExtra("campaignId", c.id)).setup().get();
        // The refusal shows as the dialog tagged alert:1. The null check after it proves that no
        // browser tab was started.
        TestServer.waitFor(() -> pay.getSupportFragmentManager().findFragmentByTag("alert:1") != null, 100);
        assertEquals(null, shadowOf(pay).getNextStartedActivity());
    }
}
