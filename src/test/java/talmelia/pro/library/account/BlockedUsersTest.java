/*
 * Robolectric test for BlockedUsers_cPro. It blocks a user with AppUtils.BlockUserTask, opens
 * MainScreen_Integrated so that the list request gets an answer, then checks the listed row. It
 * then makes one unblock fail by spoiling currentUser.extra, and lets the next one succeed after
 * restoring it.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;
import standin.BlockRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.R;
import talmelia.pro.library.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BlockedUsersTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /**
     * Measures and lays out the list at exactly 480x800, so that it creates its row views and
     * getChildAt can return them.
     */
    private static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void listsTheBlockedUserAndUnblocksIt() throws Exception {
        StandInServer server = TestServer.start();
        Store.User me = TestServer.signIn(server, "Ann Blocker");
        Store.User other = server.store.addUser("pest" + System.nanoTime(), "pw12345", "Pat Pest", "pat" + System.nanoTime() + "@example.com");
        // The city and state are what the row shows in its userEmail view.
        other.cityState = "Austin, TX";

        // blocking goes through the app's own task
        AppUtils.BlockUserTask block = new AppUtils.BlockUserTask();
        block.execute(new String[]{"" + other.id});
        // getOrDefault with an empty set avoids a null before the server has recorded any block
        // for this user.
        TestServer.waitFor(() -> BlockRoutes.blocked.getOrDefault(me.id, java.util.Collections.emptySet()).contains(other.id), 0);

        // the main screen answers the list request that the screen broadcasts
        Robolectric.buildActivity(MainScreen_Integrated.class).setup();
        BlockedUsers_cPro screen = Robolectric.buildActivity(BlockedUsers_cPro.class).setup().get();
        ListView list = screen.findViewById(R.id.blockedUsersList);
        // The overlay is GONE once the list has arrived. Header views are left out of the count.
        TestServer.waitFor(() -> screen.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE, 0);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());

        layOut(list);
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("Pat Pest", ((TextView) row.findViewById(R.id.userDescription)).getText().toString());
        assertEquals("Austin, TX", ((TextView) row.findViewById(R.id.userEmail)).getText().toString());

        // a refused unblock leaves the user blocked, with the button back for another try
        String key = AppUtils.currentUser.extra;
        AppUtils.currentUser.extra = "expired";
        row.findViewById(R.id.unblockButton).performClick();
        // pendingUnblocks empties when the request ends, whether it failed or not. After this
        // failure the user is still blocked locally.
        TestServer.waitFor(() -> screen.pendingUnblocks.isEmpty(), 0);
        assertTrue(AppUtils.blockedUsers.containsKey("" + other.id));
        // Lays the list out again so the check reads the rebuilt row, whose button is visible for
        // another try.
        layOut(list);
        assertEquals(View.VISIBLE, list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.unblockButton).getVisibility());
        AppUtils.currentUser.extra = key;

        row.findViewById(R.id.unblockButton).performClick();
        // A successful unblock empties the local map, removes the id from the server's set and
        // shows the empty text.
        TestServer.waitFor(() -> AppUtils.blockedUsers.isEmpty(), 0);
        assertFalse(BlockRoutes.blocked.get(me.id).contains(other.id));
        assertTrue(screen.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE);
    }
}
