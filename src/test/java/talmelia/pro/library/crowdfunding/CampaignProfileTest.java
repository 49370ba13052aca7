/*
 * Tests the campaign profile screen: the name is prefilled from the account, a selfie comes back
 * from CProCameraPhoto, and saves happen on both submit and back. A missing date of birth refuses
 * the review submission, yet the photo is still uploaded and the edits are still saved. When the
 * cached photo file has vanished, the save fails and the screen stays open; without a photo it
 * saves and closes. The PayPal controls change with the profile's paypal_email and
 * merchant_client_id fields. Every open() builds a new activity, so each one reads the current
 * server state.
 */
package talmelia.pro.library.crowdfunding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.util.AppUtils;
import standin.CrowdRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.DatingProfileTest;
import talmelia.pro.library.account.CProCameraPhoto;
import talmelia.pro.library.R;
import talmelia.pro.library.TestServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignProfileTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /**
     * Waits until loaderLayout is GONE, meaning the profile has loaded, before any field is read.
     */
    static Campaign_Profile open() throws Exception {
        Campaign_Profile a = Robolectric.buildActivity(Campaign_Profile.class).setup().get();
        TestServer.waitFor(() -> a.findViewById(R.id.loaderLayout).getVisibility() == View.GONE, 0);
        return a;
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theProfileWithItsPhotoSavesAndReadsBack() throws Exception {
        StandInServer server = TestServer.start();
        Store.User user = CrowdTestUser.signIn(server);
        // Camera permission is granted up front, and the photo button is then expected to start
        // CProCameraPhoto directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // a new profile takes the name from the account
        Campaign_Profile a = open();
        // The account name "Casey Crowd", given by CrowdTestUser.signIn, is split into first name
        // "Casey" and last name "Crowd".
        assertEquals("Casey", text(a, R.id.firstNameField));
        assertEquals("Crowd", text(a, R.id.lastNameField));

        // a selfie from the camera screen
        a.findViewById(R.id.profilePhotoButton).performClick();
        // Robolectric records the started intent instead of launching it, so the test can inspect
        // its target and extras.
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(CProCameraPhoto.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("selfieFaceMode", false));
        // DatingProfileTest.takePhoto delivers the selfie back to this screen as the camera's
        // result.
        DatingProfileTest.takePhoto(a, camera, DatingProfileTest.selfie());
        assertEquals(View.VISIBLE, a.findViewById(R.id.profileOnIndicator).getVisibility());

        // sent for review without a date of birth: refused, but the photo is uploaded
        ((EditText) a.findViewById(R.id.firstNameField)).setText("Cassie");
        a.findViewById(R.id.submitProfileBtn).performClick();
        TestServer.waitFor(() -> CampaignPostingTest.dialogShown(a, "alert:2"), 0);
        Fragment alert = a.getSupportFragmentManager().findFragmentByTag("alert:2");
        assertEquals("Incomplete Profile", alert.getArguments().getString("alert-title"));
        assertTrue(alert.getArguments().getString("alert-message").contains("date of birth"));
        // The server copy of the photo must still show the face in the middle, even though the
        // submission was refused.
        assertTrue(DatingProfileTest.showsInTheMiddle(CrowdRoutes.profile(user.id).photo, DatingProfileTest.FACE));

        // leaving saves it; opened again, it reads back with its photo
        a.findViewById(R.id.backButton).performClick();
        TestServer.waitFor(a::isFinishing, 100);
        assertEquals("Cassie", CrowdRoutes.profile(user.id).fields.get("first_name"));
        Campaign_Profile b = open();
        assertEquals("Cassie", text(b, R.id.firstNameField));
        assertEquals(View.VISIBLE, b.findViewById(R.id.profileOnIndicator).getVisibility());
        // After the refused submission and the save on leaving, the stored reviewStatus is -1.
        assertEquals(-1, CrowdRoutes.profile(user.id).reviewStatus);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFailedSaveOnLeavingKeepsTheScreenOpen() throws Exception {
        Store.User user = CrowdTestUser.signIn(TestServer.start());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Campaign_Profile a = open();
        ((EditText) a.findViewById(R.id.firstNameField)).setText("Cassie");
        a.findViewById(R.id.profilePhotoButton).performClick();
        DatingProfileTest.takePhoto(a, shadowOf(a).getNextStartedActivity(), DatingProfileTest.selfie());

        // the selfie's file is gone (the app's cache cleared) when the user leaves: the save fails, the screen stays
        for (File f : a.getCacheDir().listFiles()) if (f.getName().startsWith(AppUtils.imagePrefix)) f.delete();
        a.findViewById(R.id.backButton).performClick();
        // Waiting for either outcome lets the assertions below tell which one happened, instead of
        // the wait only ending on one of them.
        TestServer.waitFor(() -> a.isFinishing() || CampaignPostingTest.dialogShown(a, "alert:2"), 100);
        assertFalse(a.isFinishing());
        assertEquals("Photo format is not acceptable. Please try another photo.",
                a.getSupportFragmentManager().findFragmentByTag("alert:2").getArguments().getString("alert-message"));
        // After the failure the loader is hidden again, so the screen is left usable.
        assertEquals(View.GONE, a.findViewById(R.id.loaderLayout).getVisibility());

        // without the photo, leaving saves the edits and closes
        CrowdTestUser.confirm(a, "alert:2");
        // Pressing the photo button while a photo is set brings up alert:6. Confirming it clears
        // the photo, which the wait below checks through the indicator.
        a.findViewById(R.id.profilePhotoButton).performClick();
        CrowdTestUser.confirm(a, "alert:6");
        TestServer.waitFor(() -> a.findViewById(R.id.profileOnIndicator).getVisibility() != View.VISIBLE, 100);
        a.findViewById(R.id.backButton).performClick();
        TestServer.waitFor(a::isFinishing, 100);
        assertEquals("Cassie", CrowdRoutes.profile(user.id).fields.get("first_name"));
    }

    @Test
    public void thePayPalControlsShowBeforeAndAfterConnecting() throws Exception {
        Store.User user = CrowdTestUser.signIn(TestServer.start());
        Campaign_Profile a = open();
        assertTrue(a.findViewById(R.id.payPalLoginButton).isShown());
        assertTrue(a.findViewById(R.id.payPalLinkingButton).isShown());
        // Written straight into the server's profile; the screen only sees it on the next open().
        CrowdRoutes.profile(user.id).fields.put("paypal_email", "casey@mail.example"); // logged in, not linked
        Campaign_Profile b = open();
        assertTrue(b.findViewById(R.id.payPalLinkingButton).isShown());
        assertTrue(b.findViewById(R.id.disconnectPaypalButton).isShown());
        // With merchant_client_id also set, only the disconnect button is checked.
        CrowdRoutes.profile(user.id).fields.put("merchant_client_id", "MC" + user.id); // linked
        assertTrue(open().findViewById(R.id.disconnectPaypalButton).isShown());
    }
}
