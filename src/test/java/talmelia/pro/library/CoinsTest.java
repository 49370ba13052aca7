/*
 * Runs the coin screens against the test server with a freshly signed-in user. Each test seeds the
 * user's balance through CoinsRoutes, opens a screen with open() and waits on its views with
 * TestServer.waitFor. It then checks both the screen and the balance kept by the server. The
 * bridge and tracker receivers are shared by all tests and registered again for each one, and
 * every screen opened is destroyed in teardown so none answers a later test's broadcasts.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.StandInStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

import app.util.AppUtils;
import app.util.BillingManager;
import app.util.CoinsServerBridge;
import app.util.EventTracker;
import standin.CoinsRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.account.CProCameraPhoto;
import talmelia.pro.library.account.ProfileCameraPhoto;
import talmelia.pro.library.account.Wallet;

/** Coins (wallet, coin packs, paid top-post, rewards) and the camera screen's paid album upload. */
@RunWith(RobolectricTestRunner.class)
public class CoinsTest {
    Application app;
    StandInServer server;
    /**
     * The signed-in user; its id keys every CoinsRoutes balance read and write.
     */
    Store.User user;
    // the broadcast receivers outlive a test (LocalBroadcastManager is one per JVM): one of each
    static final CoinsServerBridge bridge = new CoinsServerBridge();
    static final EventTracker tracker = new EventTracker();

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        user = PeopleTestUser.signIn(server, "Coin Tester", true);
        // what the main screen and the start do for these jobs
        bridge.unregister(app);
        bridge.register(app);
        // Only the construction matters here; the instance is not kept.
        new BillingManager(app);
        StandInStore.reset();
    }

    /**
     * Holds every screen open() starts, for closeScreens to tear down after the test.
     */
    final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    <T extends Activity> ActivityController<T> open(Class<T> c, Intent i) {
        // setup() runs create, start, resume and the rest of the lifecycle up to visible.
        ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
        opened.add(a);
        return a;
    }

    @After
    public void closeScreens() throws Exception {
        // a screen left open would still answer the broadcasts of the next test
        for (ActivityController<?> a : opened) a.pause().stop().destroy();
        // and work a screen started, a settings write too, ends here, not in the next test's setup
        TestServer.settle();
    }

    /**
     * Returns the text of a TextView by id, as a String for contains and equals checks.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Looks a dialog up by its fragment tag; the alerts here are tagged "alert:" plus a number,
     * and null means the dialog is not showing yet.
     */
    static DialogFragment dialog(FragmentActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void walletShowsBalanceLevelAndRewardsAndOpensPacks() throws Exception {
        // Seeds 250 coins for the user on the server before the wallet loads.
        CoinsRoutes.add(user.id, 250, false);
        Intent i = new Intent(app, Wallet.class).putExtra("startWithCoinPacks", "1"); // as the camera screen sends it
        Wallet w = open(Wallet.class, i).get();
        // The loading overlay going away shows the wallet's load has been applied.
        TestServer.waitFor(() -> w.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE, 50);
        assertTrue(text(w, R.id.balanceText), text(w, R.id.balanceText).contains("250 cPro Coins"));
        assertEquals(10, ((android.view.ViewGroup) w.findViewById(R.id.rewardTable)).getChildCount());
        // With startWithCoinPacks set, the wallet goes straight on to the coin-pack screen; the
        // started intent is read off the wallet's shadow.
        assertEquals(CoinsPurchaseView.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        w.findViewById(R.id.closeButton).performClick();
        assertTrue(w.isFinishing());
    }

    CoinsPurchaseView openPacks() throws Exception {
        Intent i = new Intent(app, CoinsPurchaseView.class).putExtra("startingPage", "purchase_coins");
        CoinsPurchaseView v = open(CoinsPurchaseView.class, i).get();
        // The screen is ready when pack 2's button exists and the balance text names a coin
        // amount.
        TestServer.waitFor(() -> v.findViewById(R.id.productContainer).findViewWithTag("coin_pack_2") != null
                && text(v, R.id.packsBalanceText).contains("cPro Coins"), 50);
        return v;
    }

    @Test
    public void coinPackLeftUnpaidGrantsNothingAndAPaidOneRaisesTheBalance() throws Exception {
        CoinsRoutes.add(user.id, 20, false);
        CoinsPurchaseView v = openPacks();
        assertTrue(text(v, R.id.packsBalanceText).contains("20 cPro Coins"));
        Button pack = (Button) v.findViewById(R.id.productContainer).findViewWithTag("coin_pack_2");
        assertEquals("$2.99", pack.getText().toString());
        pack.performClick();
        // Several waits with a pause between them let the purchase flow start and settle while the
        // store still has no payment to report.
        TestServer.waitFor(() -> true, 500);
        Thread.sleep(300);
        TestServer.waitFor(() -> true, 500);
        assertEquals(20, CoinsRoutes.balance(user.id)); // the payment page was left: nothing paid, nothing granted
        assertFalse(v.isFinishing());

        StandInStore.completePurchase(); // the test pays, as the store's payment page would
        TestServer.waitFor(() -> dialog(v, "alert:44") != null, 50); // "Thank you ... balance is 370"
        // The paid pack added 370 - 20 = 350 coins.
        assertEquals(370, CoinsRoutes.balance(user.id));
        ((AlertDialog) dialog(v, "alert:44").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the thank-you dialog finishes the screen with its result set.
        TestServer.waitFor(v::isFinishing, 0);
        // The new balance is handed back in the errorMessage extra as coin_balance: plus the
        // amount.
        assertEquals("coin_balance:370", shadowOf(v).getResultIntent().getStringExtra("errorMessage"));
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
    }

    @Test
    public void failedBalanceReplyShowsRefreshInsteadOfCrashing() throws Exception {
        CoinsPurchaseView v = openPacks();
        // This reply uses the same CoinsServerResponse action with type balance but an empty
        // message; the screen must show its refresh button rather than fail on it.
        Intent reply = new Intent("CoinsServerResponse").putExtra("responseType", "balance").putExtra("responseMessage", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(reply);
        TestServer.waitFor(() -> v.findViewById(R.id.refreshBalanceButton).getVisibility() == View.VISIBLE, 0);
    }

    ActivityController<CoinsPurchaseView> openTopPost(ArrayList<Intent> forced) {
        // Records every ForcedTopPost broadcast into the caller's list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                forced.add(i);
            }
        }, new IntentFilter("ForcedTopPost"));
        // Opens the top-post page for posting index 3 at a price of 200 coins, with posting_id and
        // posting_center_id naming the posting.
        Intent i = new Intent(app, CoinsPurchaseView.class).putExtra("startingPage", "paid_topposting_message")
                .putExtra("price", 200).putExtra("i_posting", 3).putExtra("posting_id", "P77").putExtra("posting_center_id", "C1");
        return open(CoinsPurchaseView.class, i);
    }

    @Test
    public void paidTopPostSpendsCoinsAndIsRefusedWithoutThem() throws Exception {
        ArrayList<Intent> forced = new ArrayList<>();
        ActivityController<CoinsPurchaseView> poorScreen = openTopPost(forced);
        CoinsPurchaseView poor = poorScreen.get();
        TestServer.waitFor(() -> text(poor, R.id.topPostBalanceText).contains("cPro Coins"), 50);
        // With 0 coins the main button offers coin packs instead of the top-post.
        assertEquals("COIN PACKS", text(poor, R.id.primaryButton).toUpperCase());
        // even if the posting screen reports a top-post, the server refuses to spend coins that are not there
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ForcedTopPostFinishedOk"));
        TestServer.waitFor(poor::isFinishing, 50);
        // Refused: the screen ends cancelled and the balance stays 0.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(poor).getResultCode());
        assertEquals(0, CoinsRoutes.balance(user.id));
        // This screen is destroyed by hand and dropped from opened, so closeScreens does not tear
        // it down a second time.
        poorScreen.pause().stop().destroy();
        opened.remove(poorScreen);

        CoinsRoutes.add(user.id, 300, false);
        CoinsPurchaseView v = openTopPost(forced).get();
        // With 300 coins, enough for the price of 200, the main button switches to the top-post
        // action.
        TestServer.waitFor(() -> text(v, R.id.primaryButton).toUpperCase().startsWith("TOP-POST"), 50);
        v.findViewById(R.id.primaryButton).performClick();
        // The click broadcasts ForcedTopPost carrying the posting index from the intent.
        TestServer.waitFor(() -> !forced.isEmpty(), 50);
        assertEquals(3, forced.get(0).getIntExtra("i_posting", -1));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ForcedTopPostFinishedOk")); // as the posting screen does
        TestServer.waitFor(v::isFinishing, 50);
        assertEquals("1", shadowOf(v).getResultIntent().getStringExtra("topPostingOk"));
        // 300 - 200 = 100 coins are left.
        assertEquals(100, CoinsRoutes.balance(user.id));
    }

    @Test
    public void rewardedActionEarnsCoinsOncePerLimitAndStatsUpload() throws Exception {
        // A device id unique to this user and no earning times left from earlier tests mean the
        // first action of each code earns.
        AppUtils.deviceId = "device-" + user.id;
        AppUtils.coinEarningTimestamps.clear();
        // Registered again so exactly one tracker receiver answers, as with the bridge in setup.
        tracker.unregister(app);
        tracker.register(app);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "cnt"));
        // "cnt" earns 5 coins.
        TestServer.waitFor(() -> CoinsRoutes.balance(user.id) == 5, 20);
        assertTrue(AppUtils.coinEarningTimestamps.containsKey("cnt"));
        lbm.sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "cnt")); // within the hour
        lbm.sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "shr"));
        // "shr" adds 20, making 25, and the second "cnt" adds nothing.
        TestServer.waitFor(() -> CoinsRoutes.balance(user.id) == 25, 20);
        // The pause and the extra wait give a late grant for the repeated "cnt" time to show; the
        // balance staying at 25 proves none came.
        Thread.sleep(300);
        TestServer.waitFor(() -> true, 0);
        assertEquals(25, CoinsRoutes.balance(user.id));

        // Cleared so the wait below only passes on the state written after the upload.
        EventTracker.trackingState = "";
        lbm.sendBroadcast(new Intent("recordEvent").putExtra("eventType", "2"));
        // the counts were uploaded and the server's reply reset them
        TestServer.waitFor(() -> EventTracker.trackingState.matches("[0-9]{9,}~"), 20);
    }

    @Test
    public void cameraTakesAPhoto() throws Exception {
        Intent i = new Intent(app, CProCameraPhoto.class).putExtra("selfieFaceMode", false);
        CProCameraPhoto c = open(CProCameraPhoto.class, i).get();
        c.findViewById(R.id.takePhotoButton).performClick();
        // The captured layout becoming visible shows the photo was taken and is ready to confirm.
        TestServer.waitFor(() -> c.findViewById(R.id.capturedLayout).getVisibility() == View.VISIBLE, 50);
        c.findViewById(R.id.usePhotoButton).performClick();
        TestServer.waitFor(c::isFinishing, 50);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // Using the photo leaves it both in memory in AppUtils.capturedPhoto and as a non-empty
        // file at capturedPhotoPath.
        assertNotNull(AppUtils.capturedPhoto);
        assertTrue(new File(AppUtils.capturedPhotoPath).length() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void olderCameraScreenTakesTheRunsSelfie() throws Exception {
        // The camera is made to return a selfie picture.
        DatingProfileTest.cameraPicture(DatingProfileTest.selfie());
        try {
            ProfileCameraPhoto c = open(ProfileCameraPhoto.class, new Intent(app, ProfileCameraPhoto.class)).get();
            c.findViewById(R.id.take_photo_button).performClick();
            // Waits until processing has ended and the result is shown, not just one of the two.
            TestServer.waitFor(() -> c.findViewById(R.id.processing_layout).getVisibility() == View.GONE
                    && c.findViewById(R.id.photo_result_layout).getVisibility() == View.VISIBLE, 50);
            c.findViewById(R.id.use_photo_button).performClick();
            // There is no wait here: the result code must already be set when the click returns.
            assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
            assertTrue(DatingProfileTest.showsInTheMiddle(AppUtils.capturedPhoto, DatingProfileTest.FACE));
        } finally {
            // Clearing the camera.picture system property keeps this picture from later tests.
            System.clearProperty("camera.picture");
        }
    }

    @Test
    public void albumUploadIsBoughtWithCoinsOnly() throws Exception {
        // The test starts without the upload bought, so the album button offers it.
        AppUtils.photoUploadPurchase = false;
        CProCameraPhoto c = open(CProCameraPhoto.class, new Intent(app, CProCameraPhoto.class)).get();
        c.findViewById(R.id.albumButton).performClick();
        // With no purchase, the album button shows the offer dialog tagged alert:4001.
        TestServer.waitFor(() -> dialog(c, "alert:4001") != null, 50);
        dialog(c, "alert:4001").getDialog().findViewById(R.id.offerBuyButton).performClick();
        TestServer.waitFor(() -> dialog(c, "alert:2") != null, 50); // "Insufficient funds"
        assertFalse(AppUtils.photoUploadPurchase);
        // Nothing was started: there is no chooser without payment.
        assertNull(shadowOf(c).getNextStartedActivity());

        CoinsRoutes.add(user.id, 1000, false);
        c.findViewById(R.id.albumButton).performClick();
        // Waits for the dialog itself as well as its fragment, since findViewById inside it needs
        // the created dialog.
        TestServer.waitFor(() -> dialog(c, "alert:4001") != null && dialog(c, "alert:4001").getDialog() != null, 50);
        dialog(c, "alert:4001").getDialog().findViewById(R.id.offerBuyButton).performClick();
        TestServer.waitFor(() -> dialog(c, "alert:3") != null, 50); // "Thank you ... new balance 100"
        assertTrue(AppUtils.photoUploadPurchase);
        // The upload cost 1000 - 100 = 900 coins.
        assertEquals(100, CoinsRoutes.balance(user.id));
        ((AlertDialog) dialog(c, "alert:3").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> true, 0);
        // After confirming, the album picker is opened through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(c).getNextStartedActivity().getAction());
    }

    @Test
    public void olderCameraScreenSellsTheAlbumUploadForCoins() throws Exception {
        AppUtils.photoUploadPurchase = false;
        CoinsRoutes.add(user.id, 950, false);
        ProfileCameraPhoto c = open(ProfileCameraPhoto.class, new Intent(app, ProfileCameraPhoto.class)).get();
        c.findViewById(R.id.choose_photo_button).performClick();
        TestServer.waitFor(() -> dialog(c, "alert:4001") != null, 50);
        dialog(c, "alert:4001").getDialog().findViewById(R.id.offerBuyButton).performClick();
        TestServer.waitFor(() -> dialog(c, "alert:3") != null, 50);
        // 950 coins at the same price of 900 leave 50.
        assertEquals(50, CoinsRoutes.balance(user.id));
        ((AlertDialog) dialog(c, "alert:3").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> true, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(c).getNextStartedActivity().getAction());
    }
}
