/*
 * Tests the conversation list screen, Messaging, as seen by the signed-in user, and provides the
 * user and say helpers that MessagingInterfaceTest also uses. Conversations, blocks and archive
 * state are written straight into the server's Store and MessagingRoutes, and only then is the
 * list opened from the main screen's messages button. The tests check that blocked senders are
 * filtered out, that unread badges and markers show in the accent colour, that a tap broadcasts
 * OpenMessagingInterface with the right extras, and that a swipe archives on the server. They also
 * check that after a swipe a tap still reaches the row that now sits at that position.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

import app.util.AppUtils;
import app.util.SettingsStore;
import standin.BlockRoutes;
import standin.MessagingRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.account.Messaging;

/** The conversation list: two users talking through the stand-in, seen by the signed-in one. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        AppUtils.initGlobals();
        SettingsStore.loadAllSettings();
    }

    /** A user on the stand-in with a session. */
    static Store.User user(StandInServer server, String fullName) {
        // System.nanoTime keeps the username and email unique across users made within one test;
        // the password is the same for all of them.
        Store.User u = server.store.addUser("msg" + System.nanoTime(), "pw123456", fullName, System.nanoTime() + "@example.com");
        // cityState is set because opening a conversation passes it on as other_location.
        u.cityState = "Springfield";
        // A session is started here, so the user can be signed in or send messages without a
        // login.
        server.store.startSession(u);
        return u;
    }

    static MessagingRoutes.Conversation say(StandInServer server, Store.User from, Store.User to, String text) {
        // An existing conversation between the pair is reused, so repeated calls append to it; an
        // empty id asks send to create one.
        MessagingRoutes.Conversation c = MessagingRoutes.between("" + from.id, "" + to.id);
        // The three trailing empty strings are passed unchanged; the caller gets back the
        // conversation the message was added to.
        return MessagingRoutes.send(server.store, c == null ? "" : c.id, from, to, text, "", "", "");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsConversationsArchivesBySwipeAndOpensOne() throws Exception {
        Store.User me = user(server, "Ann Lee"), bob = user(server, "Bob Stone"), spammer = user(server, "Sam Spam");
        MessagingRoutes.Conversation withBob = say(server, bob, me, "Is the bike still for sale?");
        say(server, spammer, me, "Buy now");
        // The block is written straight into the server's state, keyed by the blocker's id.
        BlockRoutes.blocked.computeIfAbsent(me.id, k -> new HashSet<>()).add(spammer.id);
        // Signing in happens after seeding, so the list's first load already sees every message
        // and the block.
        TestServer.signIn(me);

        MainScreen_Integrated main = Robolectric.buildActivity(MainScreen_Integrated.class).setup().get();
        main.findViewById(R.id.messagesButton).performClick();
        // This started intent is kept and reused below to open the list a second time.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Messaging.class.getName(), started.getComponent().getClassName());
        Messaging list = Robolectric.buildActivity(Messaging.class, started).setup().get();
        TestServer.waitFor(() -> list.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE, 50);

        // the blocked user's conversation is left out; the other one shows its last message, unread
        RecyclerView rows = list.findViewById(R.id.conversationList);
        // Waiting for the unread badge of the first row makes sure the row has been bound, not
        // only created.
        TestServer.waitFor(() -> rows.getChildCount() == 2 && rows.getChildAt(0).findViewById(R.id.unreadBadge).getVisibility() == View.VISIBLE, 50);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Bob Stone", text(rows.getChildAt(0), R.id.nameText));
        assertEquals("Is the bike still for sale?", text(rows.getChildAt(0), R.id.messageText));
        int accent = list.getColor(R.color.accent);
        assertEquals(accent, ((CardView) rows.getChildAt(0).findViewById(R.id.unreadBadge)).getCardBackgroundColor().getDefaultColor());

        // a tap asks the main screen to open the conversation
        Intent[] open = new Intent[1];
        LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                open[0] = i;
            }
        }, new IntentFilter("OpenMessagingInterface"));
        rows.getChildAt(0).performClick();
        TestServer.waitFor(() -> open[0] != null, 0);
        assertEquals("" + bob.id, open[0].getStringExtra("other_user_id"));
        assertEquals(withBob.id, open[0].getStringExtra("conversation_id"));
        assertEquals("Bob Stone", open[0].getStringExtra("other_name"));

        // a swipe archives it on the server and hides it until archived rows are shown
        ((Messaging.SwipeListener) rows.getAdapter()).onSwiped(0);
        // The server keeps archived conversation ids per user id string.
        TestServer.waitFor(() -> MessagingRoutes.archived.getOrDefault("" + me.id, new HashSet<>()).contains(withBob.id), 50);
        assertEquals(1, rows.getAdapter().getItemCount());
        list.findViewById(R.id.archiveToggleButton).performClick();
        TestServer.waitFor(() -> rows.getAdapter().getItemCount() == 2, 50);
        // hidden again, the unread archived one is told by a mark in the accent colour
        list.findViewById(R.id.archiveToggleButton).performClick();
        CardView marker = list.findViewById(R.id.archivedUnreadMarker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(accent, marker.getCardBackgroundColor().getDefaultColor());

        // a second opening of the list reads the archive back from the server
        Messaging again = Robolectric.buildActivity(Messaging.class, started).setup().get();
        TestServer.waitFor(() -> again.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE, 50);
        assertEquals(1, ((RecyclerView) again.findViewById(R.id.conversationList)).getAdapter().getItemCount());
        assertFalse(AppUtils.unreadConversations.isEmpty());
        // The conversation was never opened, so it is still listed as unread.
        assertTrue(AppUtils.unreadConversations.containsKey(withBob.id));
    }

    @Test
    public void aTapAfterASwipeArchiveOpensTheRowTapped() throws Exception {
        // Three senders give three conversations to me, so a swipe shifts the later rows up.
        Store.User me = user(server, "Cy Park"), dee = user(server, "Dee Moss"), eli = user(server, "Eli Fox"), flo = user(server, "Flo Hart");
        say(server, dee, me, "Hello from Dee");
        say(server, eli, me, "Hello from Eli");
        say(server, flo, me, "Hello from Flo");
        TestServer.signIn(me);

        MainScreen_Integrated main = Robolectric.buildActivity(MainScreen_Integrated.class).setup().get();
        main.findViewById(R.id.messagesButton).performClick();
        Messaging list = Robolectric.buildActivity(Messaging.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.conversationList);
        // The third row's badge being visible means all three rows are loaded and bound.
        TestServer.waitFor(() -> rows.getChildCount() >= 3 && rows.getChildAt(2).findViewById(R.id.unreadBadge).getVisibility() == View.VISIBLE, 50);
        // The name at position 1 is read before the swipe; it is expected at position 0
        // afterwards.
        String second = text(rows.findViewHolderForAdapterPosition(1).itemView, R.id.nameText);

        // archived rows are hidden: the first row goes, the second one moves up and is tapped
        ((Messaging.SwipeListener) rows.getAdapter()).onSwiped(0);
        TestServer.waitFor(() -> rows.getAdapter().getItemCount() == 3 && rows.findViewHolderForAdapterPosition(0) != null
                && text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.nameText).equals(second), 50);
        Intent[] open = new Intent[1];
        LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                open[0] = i;
            }
        }, new IntentFilter("OpenMessagingInterface"));
        // Tapping position 0 must open the row shown there now, the former second row, and not the
        // archived one that used to sit there.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestServer.waitFor(() -> open[0] != null, 0);
        assertEquals(second, open[0].getStringExtra("other_name"));
    }
}
