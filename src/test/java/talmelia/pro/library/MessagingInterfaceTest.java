/*
 * Drives MessagingInterface, the screen for one conversation, end to end under Robolectric against
 * StandInServer. Each test starts a fresh server, signs in me, builds the main screen and seeds
 * messages from bob with MessagingTest.say. It then opens the conversation through open(), which
 * sends the same OpenMessagingInterface broadcast the list sends and builds whatever activity the
 * main screen starts. Small helpers walk the message container's view tree to read bubble texts,
 * count bitmap images and find a bubble's background colour. The assertions check both what the
 * screen shows and what the server recorded: messages, coin balances, block lists and pushes.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.SettingsStore;
import com.google.firebase.messaging.RemoteMessage;
import standin.BlockRoutes;
import standin.CoinsRoutes;
import standin.MessagingRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.account.CProCameraPhoto;
import talmelia.pro.library.account.Wallet;

/** One conversation: two users talking through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingInterfaceTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /**
     * Rebuilt by setUp for every test: me is always the signed-in user and bob the other party.
     */
    StandInServer server;
    Store.User me, bob;
    MainScreen_Integrated main;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        AppUtils.initGlobals();
        SettingsStore.loadAllSettings();
        // The full name matters: the gift test expects "Ann Lee" inside the gift message text.
        me = MessagingTest.user(server, "Ann Lee");
        bob = MessagingTest.user(server, "Bob Stone");
        // me is signed in before the main screen is built, so that screen comes up as this user.
        TestServer.signIn(me);
        main = Robolectric.buildActivity(MainScreen_Integrated.class).setup().get();
    }

    /** Opens the conversation with bob the way the list does: through the main screen's receiver. */
    MessagingInterface open(MessagingRoutes.Conversation c, Store.User other) throws Exception {
        // Empty posting id and title open the conversation with no listing attached.
        return open(c, other, "", "");
    }

    MessagingInterface open(MessagingRoutes.Conversation c, Store.User other, String postingId, String postingTitle) throws Exception {
        // Ids go in as strings, which is how the list's own tap sends them (MessagingTest reads
        // other_user_id with getStringExtra).
        Intent ask = new Intent("OpenMessagingInterface").putExtra("other_user_id", "" + other.id).putExtra("conversation_id", c.id)
                .putExtra("posting_title", postingTitle).putExtra("posting_id", postingId).putExtra("other_name", other.fullName)
                .putExtra("other_location", other.cityState).putExtra("other_gps_on", "0");
        while (shadowOf(main).getNextStartedActivity() != null) ;
        LocalBroadcastManager.getInstance(main).sendBroadcast(ask);
        // Running the main looper delivers the broadcast, and the main screen's receiver starts
        // the activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagingInterface.class.getName(), started.getComponent().getClassName());
        // Building from the started intent gives the screen exactly the extras the main screen
        // forwarded.
        MessagingInterface mi = Robolectric.buildActivity(MessagingInterface.class, started).setup().get();
        // contentWrapper becoming visible is taken as the sign that the first page of messages has
        // loaded.
        TestServer.waitFor(() -> mi.findViewById(R.id.contentWrapper).getVisibility() == View.VISIBLE, 50);
        return mi;
    }

    /**
     * Collects text depth-first in child order, so each label inside a bubble lands in the list on
     * its own.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Holds every label under messageContainer, not only message bodies; a gift bubble reads, for
     * example, "50 cPro Coins\ngift sent".
     */
    static List<String> bubbles(MessagingInterface mi) {
        return texts(mi.findViewById(R.id.messageContainer), new ArrayList<>());
    }

    /**
     * Counts only ImageViews holding a BitmapDrawable, so a placeholder of any other drawable type
     * counts as zero.
     */
    static int images(View v) {
        int n = v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += images(((ViewGroup) v).getChildAt(i));
        return n;
    }

    /**
     * Only direct children of the container are checked; the first child whose subtree holds the
     * text supplies the colour.
     */
    static int bubbleColour(MessagingInterface mi, String text) {
        ViewGroup box = mi.findViewById(R.id.messageContainer);
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof ViewGroup && texts(box.getChildAt(i), new ArrayList<>()).contains(text))
                return ((android.graphics.drawable.GradientDrawable) box.getChildAt(i).getBackground()).getColor().getDefaultColor();
        // No bubble matched: 0 matches neither expected colour, so the caller's assertion fails.
        return 0;
    }

    /**
     * Goes through the input field and send button, the same path a user takes.
     */
    static void send(MessagingInterface mi, String text) {
        ((EditText) mi.findViewById(R.id.messageInput)).setText(text);
        mi.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void readsPageByPageSendsAndMarksRead() throws Exception {
        // Runs for i = 1 to 24 from bob to me; the 25th message is sent below so its returned
        // conversation can be kept.
        for (int i = 1; i < 25; i++) MessagingTest.say(server, bob, me, "note " + i);
        MessagingRoutes.Conversation c = MessagingTest.say(server, bob, me, "note 25");
        String convId = c.id;
        // Fetching unread first puts the conversation in unreadConversations, so the later removal
        // shows that leaving the screen marked it read.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("fetchUnreadConversations"));
        TestServer.waitFor(() -> AppUtils.unreadConversations.containsKey(convId), 0);

        MessagingInterface mi = open(c, bob);
        // the newest 20 first; scrolling to the top loads the rest
        assertTrue(bubbles(mi).contains("note 25"));
        assertTrue(bubbles(mi).contains("note 6"));
        assertFalse(bubbles(mi).contains("note 5"));
        // View.scrollTo reports a change only when the position moves, so the scroll goes to 1
        // first; the move back to 0 is then a real scroll that reaches the top.
        mi.findViewById(R.id.scrollView).scrollTo(0, 1);
        mi.findViewById(R.id.scrollView).scrollTo(0, 0);
        TestServer.waitFor(() -> bubbles(mi).contains("note 1"), 50);

        send(mi, "Yes, it is still for sale");
        // 25 seeded messages plus this reply make 26, with the reply at index 25 and from holding
        // me's id as a string.
        TestServer.waitFor(() -> c.messages.size() == 26, 0);
        assertEquals("Yes, it is still for sale", c.messages.get(25).text);
        assertEquals("" + me.id, c.messages.get(25).from);
        assertTrue(bubbles(mi).contains("Yes, it is still for sale"));
        // each bubble keeps its own colour: the other user's grey, mine blue
        assertEquals(Color.parseColor("#E6E5EB"), bubbleColour(mi, "note 25"));
        assertEquals(Color.parseColor("#077DFF"), bubbleColour(mi, "Yes, it is still for sale"));

        // an empty message is not sent
        send(mi, "");
        ((EditText) mi.findViewById(R.id.messageInput)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        // The condition already holds; the call gives any queued send work its turn before the
        // count is read.
        TestServer.waitFor(() -> true, 200);
        assertEquals(26, c.messages.size());

        // leaving marks it read on the server: a fresh unread check no longer lists it
        AppUtils.unreadConversations.put(convId, 1);
        mi.findViewById(R.id.backButton).performClick();
        assertTrue(mi.isFinishing());
        TestServer.waitFor(() -> !AppUtils.unreadConversations.containsKey(convId), 50);
    }

    @Test
    @Config(qualifiers = "w320dp")
    public void onANarrowScreenTheNameAndListingAreNotUnderTheHeaderButtons() throws Exception {
        // Giving a posting id and title makes the header show the listing button beside the name.
        MessagingInterface mi = open(MessagingTest.say(server, bob, me, "Hi"), bob, "123", "Oak table");
        android.graphics.Rect name = new android.graphics.Rect(), listing = new android.graphics.Rect(), button = new android.graphics.Rect();
        // getGlobalVisibleRect returns false when a view is not on screen, so these checks also
        // prove that name and listing are visible.
        assertTrue(mi.findViewById(R.id.userNameLabel).getGlobalVisibleRect(name));
        assertTrue(mi.findViewById(R.id.listingButton).getGlobalVisibleRect(listing));
        for (int id : new int[]{R.id.backButton, R.id.userButton, R.id.giftButton, R.id.blockButton}) {
            mi.findViewById(id).getGlobalVisibleRect(button);
            assertFalse(android.graphics.Rect.intersects(name, button));
            assertFalse(android.graphics.Rect.intersects(listing, button));
        }
    }

    @Test
    public void aMessageTheServerRefusesShowsWhy() throws Exception {
        MessagingInterface mi = open(MessagingTest.say(server, bob, me, "Hi"), bob);
        // currentUser.extra is changed to a value the server does not hold, and the test expects
        // the send to be refused with a session error.
        AppUtils.currentUser.extra = "stale";
        send(mi, "Still there?");
        TextView status = mi.findViewById(R.id.statusToast);
        TestServer.waitFor(() -> status.getVisibility() == View.VISIBLE, 0);
        assertEquals("Session expired. Please log in again.", status.getText().toString());
    }

    @Test
    public void aPhotoIsUploadedAndTheOtherUserGetsItFromTheServer() throws Exception {
        MessagingRoutes.Conversation c = MessagingTest.say(server, bob, me, "Can I see it?");
        // The permission is granted before opening, so the camera button starts the camera screen
        // and no permission prompt comes first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MessagingInterface mi = open(c, bob);
        mi.findViewById(R.id.attachButton).performClick();
        mi.findViewById(R.id.cameraButton).performClick();
        // The camera screen is started for a result, and this intent is kept so that result can be
        // fed back to the screen.
        Intent camera = shadowOf(mi).getNextStartedActivityForResult().intent;
        assertEquals(CProCameraPhoto.class.getName(), camera.getComponent().getClassName());

        // what the camera screen leaves behind: a picture file
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "taken.jpg");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The screen reads the taken picture from capturedPhotoPath, so the file written above
        // stands for what the camera screen would leave.
        AppUtils.capturedPhotoPath = photo.getAbsolutePath();
        shadowOf(mi).receiveResult(camera, Activity.RESULT_OK, new Intent());
        TestServer.waitFor(() -> c.messages.size() == 2, 50);
        String mms = c.messages.get(1).text;
        // The expected form is "#mms:", the host with its dots escaped, "::", a 20-character name,
        // then "." and width-height, here 40-30 from the 40 by 30 bitmap.
        assertTrue(mms, mms.matches("#mms:" + AppUtils.serverHost.replace(".", "\\.") + "::[A-Za-z0-9]{20}\\.40-30"));

        // bob, on a device without the picture, downloads it from /mp/
        String name = mms.substring(mms.indexOf("::") + 2, mms.indexOf('.', mms.indexOf("::")));
        // Deleting the local copy means the image can reach bob's screen only by downloading it.
        new File(AppUtils.getMessageImagePath(mi, name)).delete();
        TestServer.signIn(bob);
        // Signed in as bob, the same conversation is opened with me as the other user.
        MessagingInterface other = open(c, me);
        TestServer.waitFor(() -> images(other.findViewById(R.id.messageContainer)) == 1, 50);
    }

    /**
     * Opens the gift panel, picks an amount, runs the looper so the confirm dialog exists, then
     * confirms it.
     */
    void gift(MessagingInterface mi, int button) throws Exception {
        mi.findViewById(R.id.giftButton).performClick();
        TestServer.waitFor(() -> mi.findViewById(R.id.giftPanel).getVisibility() == View.VISIBLE, 50);
        mi.findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aGiftNeedsEnoughCoinsAndArrivesAsAGiftMessage() throws Exception {
        MessagingRoutes.Conversation c = MessagingTest.say(server, bob, me, "Thanks for the help");
        MessagingInterface mi = open(c, bob);
        int bobBefore = CoinsRoutes.balance(bob.id);

        // without coins the server refuses and the screen offers the wallet
        Dialog before = ShadowDialog.getLatestDialog();
        gift(mi, R.id.giftAmountButton2);
        // Waits for a new, showing dialog (the wallet offer) and for the progress indicator to be
        // gone, meaning the refused request has finished.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && mi.findViewById(R.id.giftProgress).getVisibility() == View.GONE, 50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> true, 0);
        // The wallet start is read through main because Robolectric's started-activity queue is
        // shared by every activity.
        assertEquals(Wallet.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Still only bob's first message: the refused gift added nothing.
        assertEquals(1, c.messages.size());

        // 80 coins and a 50-coin gift leave me with 30, and bob gains exactly 50.
        CoinsRoutes.add(me.id, 80, false);
        gift(mi, R.id.giftAmountButton2);
        TestServer.waitFor(() -> c.messages.size() == 2, 50);
        assertEquals("Ann Lee sent you 50 cPro Coins as a gift.", c.messages.get(1).text);
        assertEquals(30, CoinsRoutes.balance(me.id));
        assertEquals(bobBefore + 50, CoinsRoutes.balance(bob.id));
        assertTrue(bubbles(mi).contains("50 cPro Coins\ngift sent"));
    }

    @Test
    public void blockingTheOtherUserLeavesAndHidesThem() throws Exception {
        MessagingRoutes.Conversation c = MessagingTest.say(server, bob, me, "Buy my stuff");
        MessagingInterface mi = open(c, bob);
        // A one-element array lets the anonymous receiver record what it saw.
        boolean[] announced = new boolean[1];
        LocalBroadcastManager.getInstance(mi).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // The blocked id is compared as a string, the form in which the screen broadcasts
                // it.
                announced[0] = ("" + bob.id).equals(intent.getStringExtra("blockingUserId"));
            }
        }, new android.content.IntentFilter("BlockingNewUser"));
        mi.findViewById(R.id.blockButton).performClick();
        // Runs the looper so the confirm dialog exists before its positive button is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // BlockRoutes.blocked maps a blocker's id to the set of ids that user has blocked.
        TestServer.waitFor(() -> BlockRoutes.blocked.getOrDefault(me.id, new HashSet<>()).contains(bob.id), 50);
        assertTrue(announced[0]);
        assertTrue(mi.isFinishing());
        assertTrue(AppUtils.blockedUsers.containsKey("" + bob.id));
    }

    @Test
    public void aPushedMessageShowsInItsConversation() throws Exception {
        MessagingRoutes.Conversation c = MessagingTest.say(server, bob, me, "Hello");
        MessagingInterface mi = open(c, bob);
        MessagingTest.say(server, bob, me, "Are you there?");
        // The most recent push recorded by MessagingRoutes is the one for the message just sent.
        Map<String, String> push = MessagingRoutes.pushes.get(MessagingRoutes.pushes.size() - 1);
        // The push data is handed to FcmListenerService as a RemoteMessage, the way a real
        // delivery would arrive.
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage("server", push));
        TestServer.waitFor(() -> bubbles(mi).contains("Are you there?"), 0);
        // a push for another conversation is not shown here
        Store.User carl = MessagingTest.user(server, "Carl Gray");
        MessagingTest.say(server, carl, me, "Another chat");
        push = MessagingRoutes.pushes.get(MessagingRoutes.pushes.size() - 1);
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage("server", push));
        TestServer.waitFor(() -> true, 0);
        assertFalse(bubbles(mi).contains("Another chat"));
    }
}
