package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.http.MediaItem;
import app.util.AppUtils;
import app.util.SettingsStore;
import standin.AccountRoutes;
import standin.StandInServer;
import standin.Store;

/** Sign-up, login, password help and the signed-in session, through SignUpLogin and AppUtils. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /**
     * Replaced in every setUp; tests add users to its store and read them back to compare with
     * what the app saved.
     */
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The server starts before the globals are reset, and currentUser then becomes a blank
        // MediaItem so that each test begins signed out; the sign-in gate test depends on this.
        server = TestServer.start();
        AppUtils.initGlobals();
        AppUtils.currentUser = new MediaItem();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and can be
     * typed into as soon as this returns.
     */
    static SignUpLogin open(int type, int successCode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SignUpLogin.class)
                .putExtra("type", type).putExtra("success_return_code", successCode);
        return Robolectric.buildActivity(SignUpLogin.class, i).setup().get();
    }

    /**
     * Sets the text directly, with no key events; it fails with a ClassCastException if the id is
     * not an EditText.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the screen's message dialog, returns its text and presses OK. */
    static String okDialog(FragmentActivity a, String tag) throws Exception {
        // One-element array because the lambda cannot assign a local; the waiting condition both
        // looks up the fragment and keeps it.
        DialogFragment[] f = new DialogFragment[1];
        TestServer.waitFor(() -> (f[0] = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)) != null, 0);
        AlertDialog d = (AlertDialog) f[0].getDialog();
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the OK button's handler before the caller checks anything;
        // the reminder test depends on this when the form switches to sign-up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return msg;
    }

    static String returnCode(Activity a) {
        ShadowActivity s = shadowOf(a);
        // A screen that finished without RESULT_OK fails here, before the return code is read.
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        return s.getResultIntent().getStringExtra("return_code");
    }

    /**
     * Base-36 nanoTime keeps names distinct in the server's store; for example, nanoTime 1000
     * gives "rs", so unique("member") returns "memberrs".
     */
    static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** A signed-in test user through the app's own login. */
    Store.User signedIn() {
        String name = unique("member");
        Store.User u = server.store.addUser(name, "secret123", "Ann Member", name + "@mail.example");
        String[] reply = new String[1];
        // AppUtils.login runs on its own thread, and join() waits for it to end, so the session is
        // stored before the user is returned; the reply comes back through the array.
        Thread t = new Thread(() -> reply[0] = AppUtils.login(null, name, "secret123"));
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // "ok" is the reply for a successful login; any other string fails here.
        assertEquals("ok", reply[0]);
        return u;
    }

    @Test
    public void signUpCreatesTheAccountAndStoresTheSession() throws Exception {
        SignUpLogin s = open(1, 1711);
        String user = unique("newuser");
        type(s, R.id.edit_text_signup_name, "Nora Newcomer");
        type(s, R.id.edit_text_signup_username, user);
        type(s, R.id.edit_text_signup_email, user + "@mail.example");
        type(s, R.id.edit_text_signup_password, "longenough1");
        ((CheckBox) s.findViewById(R.id.tos_checkbox)).setChecked(true);
        ((CheckBox) s.findViewById(R.id.signup_age_confirmation_checkbox)).setChecked(true);
        s.findViewById(R.id.signup_button_create_account).performClick();

        assertTrue(okDialog(s, "alert:1").startsWith("Please check your email for email validation"));
        assertEquals("1711", returnCode(s));
        Store.User u = server.store.byUsername(user);
        // The session is mapped onto MediaItem fields: name holds the user id as a string,
        // pendingId the session id, extra the key, and count stays 0 while the email is not
        // validated.
        assertEquals("" + u.id, AppUtils.currentUser.name);
        assertEquals(u.sessionId, AppUtils.currentUser.pendingId);
        assertEquals(u.key, AppUtils.currentUser.extra);
        assertEquals(0, AppUtils.currentUser.count);
    }

    @Test
    public void signUpFormRefusesWrongInput() throws Exception {
        // An account that already exists, so only the server can reject the username.
        Store.User taken = server.store.addUser(unique("takenname"), "whatever12", "Tom Taken", unique("t") + "@mail.example");
        SignUpLogin s = open(1, 1711);
        s.findViewById(R.id.signup_button_create_account).performClick();
        // With an empty form, the username check is the first message shown, and it appears
        // without waiting for the server.
        assertEquals("Please enter a username you would like to use.", text(s, R.id.signup_ipse_error_message));

        type(s, R.id.edit_text_signup_name, "Tina Tester");
        type(s, R.id.edit_text_signup_username, taken.username);
        type(s, R.id.edit_text_signup_email, unique("tina") + "@mail.example");
        type(s, R.id.edit_text_signup_password, "short");
        s.findViewById(R.id.signup_button_create_account).performClick();
        // The short password is reported at once, even though the two checkboxes are still
        // unchecked, so the length check runs before those.
        assertEquals("Your password should be at least 8 characters long.", text(s, R.id.signup_ipse_error_message));

        type(s, R.id.edit_text_signup_password, "longenough1");
        ((CheckBox) s.findViewById(R.id.tos_checkbox)).setChecked(true);
        ((CheckBox) s.findViewById(R.id.signup_age_confirmation_checkbox)).setChecked(true);
        s.findViewById(R.id.signup_button_create_account).performClick();
        // The "already taken" message needs a round trip to the server, so the test polls for it.
        TestServer.waitFor(() -> text(s, R.id.signup_ipse_error_message).contains("already taken"), 0);
        // A refused sign-up stores no session, so pendingId stays empty.
        assertEquals("", AppUtils.currentUser.pendingId);
    }

    @Test
    public void loginReturnsTheSuccessCodeAndWrongPasswordShowsTheServersMessage() throws Exception {
        String name = unique("loginuser");
        Store.User u = server.store.addUser(name, "rightpass1", "Lee Login", name + "@mail.example");
        SignUpLogin s = open(2, 1721);
        s.findViewById(R.id.login_button_login).performClick();
        // The empty username is checked on the screen itself, so no wait is needed.
        assertEquals("Please enter your cPro username.", text(s, R.id.login_text_view_error_message));

        type(s, R.id.login_edit_text_username, name);
        type(s, R.id.login_edit_text_password, "wrongpass1");
        s.findViewById(R.id.login_button_login).performClick();
        TestServer.waitFor(() -> text(s, R.id.login_text_view_error_message).startsWith("Incorrect username or password"), 0);
        // A wrong password shows the server's message and keeps the screen open.
        assertFalse(s.isFinishing());

        type(s, R.id.login_edit_text_password, "rightpass1");
        s.findViewById(R.id.login_button_login).performClick();
        // A successful login finishes the screen.
        TestServer.waitFor(s::isFinishing, 0);
        assertEquals("1721", returnCode(s));
        assertEquals("" + u.id, AppUtils.currentUser.name);
        // label holds the full name and url holds the username.
        assertEquals("Lee Login", AppUtils.currentUser.label);
        assertEquals(name, AppUtils.currentUser.url);
    }

    @Test
    public void validationStatusLogsInAgainWhenTheSessionExpired() throws Exception {
        Store.User u = signedIn();
        String stale = AppUtils.currentUser.pendingId;
        // startSession gives the user a new session id, so the one saved in the app is stale.
        server.store.startSession(u);   // a login elsewhere: the app's session id no longer matches
        u.emailValidated = 1;           // the user followed the validation link
        SignUpLogin s = open(4, 1703);
        TestServer.waitFor(s::isFinishing, 0);
        assertEquals("1703", returnCode(s));
        // The status screen logged in again and saved the server's new session; count 1 records
        // the validated email.
        assertNotEquals(stale, AppUtils.currentUser.pendingId);
        assertEquals(u.sessionId, AppUtils.currentUser.pendingId);
        assertEquals(1, AppUtils.currentUser.count);
    }

    @Test
    public void validationStillPendingShowsTheResendPanel() throws Exception {
        // A fresh test user has an unvalidated email, so the screen stays open with the resend
        // panel.
        signedIn();
        SignUpLogin s = open(4, 1703);
        TestServer.waitFor(() -> s.findViewById(R.id.resend_validation_email_panel).getVisibility() == View.VISIBLE, 0);
        assertTrue(text(s, R.id.reg_verify_email_statusText).endsWith("not validated"));
        assertFalse(s.isFinishing());
    }

    @Test
    public void passwordResetAndUsernameReminderMailTheAccount() throws Exception {
        Store.User u = signedIn();
        // Success code 0, because this flow only shows dialogs and is not checked for a return
        // code.
        SignUpLogin s = open(2, 0);
        ((TextView) s.findViewById(R.id.signup_login_button_action)).performClick();   // "Forgot password?"
        assertEquals("password reset", text(s, R.id.signup_login_title_label));
        s.findViewById(R.id.button_send_password_reset).performClick();
        // The empty email is refused on the screen, before any request is made.
        assertEquals("Please enter your email address.", text(s, R.id.reset_password_signup_ipse_error_message));
        type(s, R.id.reset_password_edit_text_email, u.email);
        s.findViewById(R.id.button_send_password_reset).performClick();
        assertTrue(okDialog(s, "alert:1").startsWith("Please check your email for password reset"));
        assertTrue(AccountRoutes.mails.contains("reset:" + u.email));

        // A second screen, so the reminder flow starts from the login form.
        SignUpLogin r = open(2, 0);
        ((TextView) r.findViewById(R.id.signup_login_button_dismiss)).performClick();  // "Forgot username?"
        type(r, R.id.remind_username_edit_text_email, "nobody@mail.example");
        r.findViewById(R.id.button_send_username_reminder).performClick();
        // an unknown address: the server's message, and OK opens the sign-up form
        assertTrue(okDialog(r, "alert:2").contains("using nobody@mail.example"));
        assertEquals("create a new account", text(r, R.id.signup_login_title_label));
        // The address is typed before switching forms; going to login and then to the reminder
        // form keeps the field's text for the send that follows.
        type(r, R.id.remind_username_edit_text_email, u.email);
        ((TextView) r.findViewById(R.id.signup_button_have_account)).performClick();
        ((TextView) r.findViewById(R.id.signup_login_button_dismiss)).performClick();
        r.findViewById(R.id.button_send_username_reminder).performClick();
        assertTrue(okDialog(r, "alert:1").startsWith("Your username has been emailed"));
        assertTrue(AccountRoutes.mails.contains("username:" + u.email));
    }

    @Test
    public void signInGateOpensTheLoginScreenOnlyWhenSignedOut() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // While signed out, the gate returns false and starts SignUpLogin for a result, with type
        // 2 and the third argument as its success code.
        assertFalse(AppUtils.requireSignIn(caller, 1710, 1711, "Sign in to review posters."));
        Intent i = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(SignUpLogin.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("type", 0));
        assertEquals(1711, i.getIntExtra("success_return_code", 0));
        SignUpLogin s = Robolectric.buildActivity(SignUpLogin.class, i).setup().get();
        // The last argument to requireSignIn reaches the login screen as its activation message.
        assertEquals("Sign in to review posters.", text(s, R.id.login_text_view_activation_message));

        signedIn();
        // Once signed in, the gate returns true.
        assertTrue(AppUtils.requireSignIn(caller, 1710, 1711, "Sign in to review posters."));
    }

    @Test
    public void storedSessionIsLoadedAfterARestart() {
        Store.User u = signedIn();
        // A blank currentUser stands for a restart; loadCproSession must bring back the session
        // that the login stored through SettingsStore.
        AppUtils.currentUser = new MediaItem();
        SettingsStore.loadCproSession();
        assertEquals("" + u.id, AppUtils.currentUser.name);
        assertEquals(u.sessionId, AppUtils.currentUser.pendingId);
        assertEquals(u.username, AppUtils.currentUser.url);
        assertTrue(AppUtils.isSignedIn());
    }
}
