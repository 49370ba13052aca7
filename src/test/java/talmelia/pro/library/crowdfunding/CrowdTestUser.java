/*
 * Helpers shared by the crowdfunding tests: sign in a new "Casey Crowd" account, switch back to an
 * earlier account, and press the positive button of a dialog found by its fragment tag.
 */
package talmelia.pro.library.crowdfunding;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.util.AppUtils;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.TestServer;

/** Test helper: a new account on the stand-in with a running session, signed in in the app. */
final class CrowdTestUser {
    /**
     * Only static helpers, so the class is never instantiated.
     */
    private CrowdTestUser() {
    }

    static Store.User signIn(StandInServer server) {
        return TestServer.signIn(server, "Casey Crowd");
    }

    /** Makes u the app's signed-in user again. */
    static void use(Store.User u) {
        TestServer.signIn(u);
        // Besides signing u in, sets the current user's url to the username.
        AppUtils.currentUser.url = u.username;
    }

    /** Waits for the dialog tagged tag and presses its positive button. */
    static void confirm(FragmentActivity a, String tag) throws Exception {
        TestServer.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null, 20);
        // The cast requires the tagged fragment to be a DialogFragment holding an AlertDialog; any
        // other kind would throw here.
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> true, 0); // the click reaches the screen through the main looper
    }
}
