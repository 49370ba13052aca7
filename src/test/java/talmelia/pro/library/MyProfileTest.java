package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.http.MediaItem;
import app.util.AppUtils;
import standin.AccountRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.account.MyProfile_cPro;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsLogsInAgainSavesAndOpensTheLevelScreen() throws Exception {
        StandInServer server = TestServer.start();
        AppUtils.initGlobals();
        AppUtils.currentUser = new MediaItem();
        // The base-36 nanoTime suffix gives every run a fresh username, because the store can
        // still hold users that earlier tests added.
        String name = "profile" + Long.toString(System.nanoTime(), 36);
        Store.User u = server.store.addUser(name, "secret123", "Pat Profile", name + "@mail.example");
        u.cityState = "Oslo";
        // Counting these actions on the server side is what makes the level the screen fetches
        // come out as 1, which the wait and the "s" extra below both check.
        AccountRoutes.countAction(u.id, 0);
        AccountRoutes.countAction(u.id, 2);   // level 1 rules met
        // Login runs on its own thread and is joined before going on, because requests refuse the
        // main thread. The join also makes the login's writes to AppUtils visible here.
        Thread t = new Thread(() -> AppUtils.login(null, name, "secret123"));
        t.start();
        t.join();
        server.store.startSession(u);          // the app's session no longer matches: the screen logs in again

        MyProfile_cPro p = Robolectric.buildActivity(MyProfile_cPro.class).setup().get();
        TestServer.waitFor(() -> p.findViewById(R.id.loading_layout).getVisibility() == View.GONE && AppUtils.statusLevel == 1, 0);
        // The session id that startSession just made can only reach currentUser.pendingId if the
        // screen logged in again.
        assertEquals(u.sessionId, AppUtils.currentUser.pendingId);
        assertEquals("Pat Profile", ((EditText) p.findViewById(R.id.name_edit)).getText().toString());
        assertEquals("Oslo", ((EditText) p.findViewById(R.id.location_edit)).getText().toString());

        p.findViewById(R.id.level_layout).performClick();
        // getNextStartedActivity removes the intent it returns, so later calls see only activities
        // started after this one.
        Intent stats = shadowOf(p).getNextStartedActivity();
        assertEquals(Penguin_Stats.class.getName(), stats.getComponent().getClassName());
        assertEquals(1, stats.getIntExtra("s", -1));
        // The level rules reach the stats screen exactly as the server's AccountRoutes.LEVELS
        // holds them.
        assertEquals(AccountRoutes.LEVELS, stats.getStringExtra("l"));

        // a selfie, after the notice about it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Clearing selfieExplained makes the photo click show its notice first, and the positive
        // button on that notice goes on to the camera.
        AppUtils.selfieExplained = false;
        p.findViewById(R.id.photo_layout).performClick();
        TestServer.waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("alert:333") != null, 0);
        ((AlertDialog) ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("alert:333")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that is already true lets the click's follow-up work run once before the
        // camera intent is taken from the queue.
        TestServer.waitFor(() -> true, 0);
        DatingProfileTest.takePhoto(p, shadowOf(p).getNextStartedActivity(), DatingProfileTest.selfie());

        ((EditText) p.findViewById(R.id.name_edit)).setText("Pat Changed");
        ((EditText) p.findViewById(R.id.location_edit)).setText("Bergen");
        p.findViewById(R.id.update_button).performClick();
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        TestServer.waitFor(() -> (next[0] = shadowOf(p).getNextStartedActivity()) != null, 0);
        assertEquals(MainScreen_Integrated.class.getName(), next[0].getComponent().getClassName());
        // These checks read the server's user record rather than the screen, so they prove the
        // edits were sent and stored.
        assertEquals("Pat Changed", u.fullName);
        assertEquals("Bergen", u.cityState);
        assertTrue(DatingProfileTest.showsInTheMiddle(standin.DatingRoutes.photos.get(u.id), DatingProfileTest.FACE));
    }

    @Test
    public void aRejectedSaveKeepsTheScreenAndItsEditsForAnotherTry() throws Exception {
        StandInServer server = TestServer.start();
        Store.User u = TestServer.signIn(server, "Quinn Form");
        MyProfile_cPro p = Robolectric.buildActivity(MyProfile_cPro.class).setup().get();
        TestServer.waitFor(() -> p.findViewById(R.id.loading_layout).getVisibility() == View.GONE, 0);

        ((EditText) p.findViewById(R.id.name_edit)).setText("Quinn Changed");
        ((EditText) p.findViewById(R.id.email_edit)).setText("quinn.mail.example");
        // This email has no "@", and the save built from it is refused.
        p.findViewById(R.id.update_button).performClick();
        DialogFragment[] error = new DialogFragment[1];
        // Takes whichever DialogFragment appears, so the test does not depend on the tag of the
        // error alert.
        TestServer.waitFor(() -> (error[0] = (DialogFragment) p.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().orElse(null)) != null, 0);
        ((AlertDialog) error[0].getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> true, 0);
        // A null here means the refused save started no screen.
        assertNull(shadowOf(p).getNextStartedActivity());
        assertEquals(View.GONE, p.findViewById(R.id.loading_layout).getVisibility());
        // The name edited before the failure is still in its field, so the retry below sends it
        // without retyping.
        assertEquals("Quinn Changed", ((EditText) p.findViewById(R.id.name_edit)).getText().toString());

        ((EditText) p.findViewById(R.id.email_edit)).setText("quinn@mail.example");
        p.findViewById(R.id.update_button).performClick();
        Intent[] next = new Intent[1];
        TestServer.waitFor(() -> (next[0] = shadowOf(p).getNextStartedActivity()) != null, 0);
        assertEquals(MainScreen_Integrated.class.getName(), next[0].getComponent().getClassName());
        // The name was set only before the refused save, yet the server now holds it: the retry
        // sent every edit.
        assertEquals("Quinn Changed", u.fullName);
        assertEquals("quinn@mail.example", u.email);
    }
}
