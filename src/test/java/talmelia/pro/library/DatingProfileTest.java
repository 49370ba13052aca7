/*
 * Drives the dating profile screen, and the camera screen it opens, against a StandInServer whose
 * DatingRoutes maps hold each user's profile fields and photo bytes. Each test starts the server
 * and signs a user in with a fixed device position. It then fills or reads DatingRoutes, opens the
 * screen through open(), and checks the views, the AppUtils globals and what the server stored.
 * open() returns only after the loading overlay is gone and background writes have settled, so
 * assertions see loaded values. The bitmap helpers make a picture with a known middle colour and
 * test for that colour after JPEG round trips.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util.AppUtils;
import app.util.SettingsStore;
import standin.DatingRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.account.CProCameraPhoto;
import talmelia.pro.library.account.DatingProfile_cPro;

@RunWith(RobolectricTestRunner.class)
public class DatingProfileTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    // ids the screen gives its dynamic views: text field "des" is the first (10002), its editor +2000,
    // its word counter 3000+; option j of selector section i is i*1000+j*10, its inner card +2
    static final int DES = 10002, REL_SINGLE = 3 * 1000 + 10 + 2;

    static DatingProfile_cPro open() throws Exception {
        // setup() runs create, start and resume, so the screen has begun its load when this
        // returns; the load finishes on other threads, hence the waits that follow.
        DatingProfile_cPro a = Robolectric.buildActivity(DatingProfile_cPro.class,
                new Intent(RuntimeEnvironment.getApplication(), DatingProfile_cPro.class)).setup().get();
        // Until the overlay is gone the views may still hold their defaults rather than the
        // server's values.
        TestServer.waitFor(() -> a.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE, 0);
        TestServer.settle(); // the settings write of the loaded values ends too
        return a;
    }

    static Store.User signIn(StandInServer server) throws Exception {
        // The name and flag are passed through as they stand; tests change the returned record
        // directly, for example hasPhoto, and read it back after the screen saves.
        Store.User u = PeopleTestUser.signIn(server, "Dana Tester", true);
        // the main screen answers "CheckDevicePosition"; here the test gives the position
        AppUtils.deviceLocationType = 1;
        AppUtils.deviceLatitude = 40.7;
        AppUtils.deviceLongitude = -74.0;
        AppUtils.deviceLocationName = "New York, NY";
        return u;
    }

    @Test
    public void readShowsTheStoredProfile() throws Exception {
        StandInServer server = TestServer.start();
        Store.User u = signIn(server);
        // hasPhoto 1 together with bytes in DatingRoutes.photos is what the profilePhoto
        // visibility check below relies on.
        u.hasPhoto = 1;
        DatingRoutes.photos.put(u.id, jpeg(selfie()));
        Map<String, String> p = new LinkedHashMap<>();
        p.put("dating_active", "1");
        p.put("gender_self", "w");
        p.put("gender_other", "m");
        p.put("birthday", "636595200"); // March 4, 1990 (UTC noon-ish)
        p.put("gps", "40.7::-74.0::New York, NY");
        // The stored ":1:" is expected to mark option 1 of section 3, which the REL_SINGLE
        // optionState assertion checks.
        p.put("rel", ":1:");
        // The text holds & and =, so it is stored URL-encoded; the editor assertion proves the
        // screen decodes it rather than showing the encoded form.
        p.put("des", AppUtils.urlEncode("Calm & curious, likes=hiking"));
        DatingRoutes.profiles.put(u.id, p);

        DatingProfile_cPro a = open();
        assertEquals("Calm & curious, likes=hiking", ((EditText) a.findViewById(DES + 2000)).getText().toString());
        assertTrue(((SwitchCompat) a.findViewById(R.id.datingSwitch)).isChecked());
        assertTrue(((Button) a.findViewById(R.id.birthdayButton)).getText().toString().endsWith("1990"));
        assertEquals("w", AppUtils.genderSelf);
        assertEquals(Boolean.TRUE, a.findViewById(REL_SINGLE).getTag(R.id.optionState));
        assertTrue("profile_complete sets the readiness", AppUtils.datingReady);
        assertEquals(View.VISIBLE, a.findViewById(R.id.profilePhoto).getVisibility());
        // the position the main screen answered with
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("GPSPositionAndCityAvailable"));
        assertEquals("New York, NY", ((TextView) a.findViewById(R.id.gpsLocation)).getText().toString());
    }

    @Test
    public void updateIsStoredAndReadBack() throws Exception {
        StandInServer server = TestServer.start();
        Store.User u = signIn(server);
        DatingProfile_cPro a = open();
        a.findViewById(R.id.genderSelfManButton).performClick();
        // 3010 is the option view; tapping it should set the optionState tag of its inner card
        // 3012, which the reopened screen checks.
        a.findViewById(REL_SINGLE - 2).performClick();
        ((EditText) a.findViewById(DES + 2000)).setText("Quiet reader, 100% honest & kind");
        // Leaving with back is what saves, so the stored map is read only after the screen is
        // finishing.
        a.findViewById(R.id.backButton).performClick();
        TestServer.waitFor(a::isFinishing, 100);

        Map<String, String> stored = DatingRoutes.profiles.get(u.id);
        assertEquals("m", stored.get("gender_self"));
        // The test never tapped a gender_other button, so this w comes from the screen itself.
        assertEquals("w", stored.get("gender_other"));
        assertEquals(":1:", stored.get("rel"));

        // Clearing the global makes the later m assertion prove the reopened screen loaded the
        // value from the server, not from what the first screen left behind.
        AppUtils.genderSelf = "";
        DatingProfile_cPro b = open();
        assertEquals("Quiet reader, 100% honest & kind", ((EditText) b.findViewById(DES + 2000)).getText().toString());
        assertEquals(Boolean.TRUE, b.findViewById(REL_SINGLE).getTag(R.id.optionState));
        assertEquals("m", AppUtils.genderSelf);
    }

    /** A selfie: a light face on a blue background. */
    public static final int FACE = Color.rgb(240, 200, 170);

    /**
     * The picture is 160x120 and the oval spans x 55..105 and y 15..105, so the middle pixel (80,
     * 60) is FACE and the corners are the blue background; showsInTheMiddle relies on that.
     */
    public static Bitmap selfie() {
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(60, 100, 200));
        Paint p = new Paint();
        p.setColor(FACE);
        new Canvas(b).drawOval(55, 15, 105, 105, p);
        return b;
    }

    /** Names a file holding picture as the run's camera picture (JVM setting camera.picture). */
    public static void cameraPicture(Bitmap picture) throws Exception {
        // The file sits in the app's cache dir and is overwritten on each call; the property holds
        // only its path.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera-picture.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.picture", f.getPath());
    }

    /** Runs the camera screen that from opened, with picture as the run's camera picture, and hands back its result. */
    public static void takePhoto(Activity from, Intent camera, Bitmap picture) throws Exception {
        cameraPicture(picture);
        try {
            // Built from the intent the profile screen started, so the camera screen gets the same
            // extras.
            CProCameraPhoto c = Robolectric.buildActivity(CProCameraPhoto.class, camera).setup().get();
            c.findViewById(R.id.takePhotoButton).performClick();
            // The captured layout appears once the picture is taken; tapping use before then would
            // have nothing to hand back.
            TestServer.waitFor(() -> c.findViewById(R.id.capturedLayout).getVisibility() == View.VISIBLE, 50);
            c.findViewById(R.id.usePhotoButton).performClick();
            TestServer.waitFor(c::isFinishing, 50);
            // Robolectric does not route results between activities by itself, so the camera's
            // result code and intent are delivered to from as the result of that request.
            shadowOf(from).receiveResult(camera, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        } finally {
            // Cleared even when a step fails, so a later test never reads a picture path left by
            // this one.
            System.clearProperty("camera.picture");
        }
    }

    /** True when the middle of the picture has the colour (within JPEG's error). */
    public static boolean showsInTheMiddle(Bitmap b, int colour) {
        // Samples a single pixel; b must be non-null, so bytes that fail to decode throw
        // NullPointerException here.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The test sums the absolute channel differences against a limit of 40. FACE (240,200,170)
        // against a decoded (236,203,168) gives 4+3+2 = 9, which is true. Against the background
        // (60,100,200) it gives 180+100+30 = 310, which is false.
        return Math.abs(Color.red(c) - Color.red(colour)) + Math.abs(Color.green(c) - Color.green(colour))
                + Math.abs(Color.blue(c) - Color.blue(colour)) < 40;
    }

    public static byte[] jpeg(Bitmap b) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Quality 90 is lossy, which is why showsInTheMiddle compares within a tolerance.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static boolean showsInTheMiddle(byte[] jpeg, int colour) {
        return showsInTheMiddle(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), colour);
    }

    /**
     * NATIVE graphics mode makes Canvas drawing and Bitmap compression work on real pixels, which
     * the colour checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsUploadedWithTheProfileAndShownAgain() throws Exception {
        StandInServer server = TestServer.start();
        Store.User u = signIn(server);
        AppUtils.selfieExplained = true;
        // With the permission granted and selfieExplained set beforehand, the photo tap is
        // expected to start CProCameraPhoto for a result, which the next lines check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        DatingProfile_cPro a = open();
        a.findViewById(R.id.photoButton).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CProCameraPhoto.class.getName(), camera.getComponent().getClassName());
        takePhoto(a, camera, selfie());
        // Back saves the profile and uploads the photo; waiting for finishing lets that end before
        // the server's record is read.
        a.findViewById(R.id.backButton).performClick();
        TestServer.waitFor(a::isFinishing, 100);
        assertEquals(1, u.hasPhoto);
        assertTrue(showsInTheMiddle(DatingRoutes.photos.get(u.id), FACE));
        // opened again, the profile shows the photo the server keeps
        ImageView photo = open().findViewById(R.id.profilePhoto);
        // The photo arrives after the screen opens, so the test waits until a rounded drawable
        // replaces whatever the view showed first.
        TestServer.waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDrawable, 50);
        assertTrue(showsInTheMiddle(((RoundedBitmapDrawable) photo.getDrawable()).getBitmap(), FACE));
    }

    @Test
    public void mainScreenFetchesTheDatingStatusAndOpensTheProfile() throws Exception {
        StandInServer server = TestServer.start();
        Store.User u = signIn(server);
        u.hasPhoto = 1;
        Map<String, String> p = new LinkedHashMap<>();
        // Each token is split at =, so a value holding a second = would lose the text after it.
        for (String kv : "dating_active=1 gender_self=m gender_other=w birthday=636595200 gps=1::2::X".split(" "))
            p.put(kv.split("=")[0], kv.split("=")[1]);
        DatingRoutes.profiles.put(u.id, p);
        MainScreen_Integrated main = Robolectric.buildActivity(MainScreen_Integrated.class).setup().get();
        // Cleared after the main screen started, so the values asserted next can only come from
        // the answer to fetchDatingStatus.
        AppUtils.genderSelf = "";
        AppUtils.datingReady = false;
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("fetchDatingStatus"));
        // datingReady turning true marks the fetch as answered; genderSelf is checked only after
        // that.
        TestServer.waitFor(() -> AppUtils.datingReady, 0);
        assertEquals("m", AppUtils.genderSelf);

        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("OpenMyDatingProfileWithAlert").putExtra("alertMessage", "Please complete"));
        // Local broadcasts here are delivered on the main looper; idling it runs the receiver that
        // starts the profile screen.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DatingProfile_cPro.class.getName(), opened.getComponent().getClassName());
        assertEquals("Please complete", opened.getStringExtra("alertMessage"));
    }

    @Test
    public void gendersAreKeptAcrossASettingsReload() throws Exception {
        signIn(TestServer.start());
        DatingProfile_cPro a = open();
        a.findViewById(R.id.genderSelfWomanButton).performClick();
        TestServer.settle(); // each tap's write runs on its own thread: the first ends before the second tap, as a user's taps are apart
        a.findViewById(R.id.genderOtherWomanButton).performClick();
        // the settings file is written on a worker thread: wait until it holds the choice, then reload it
        TestServer.waitFor(() -> {
            java.util.HashMap<String, String> stored = SettingsStore.readSettings(SettingsStore.SettingsKey.POST_GENDER_PREFS);
            return "w".equals(stored.get("gender_self")) && "w".equals(stored.get("gender_other"));
        }, 0);
        // Clearing both globals before the reload proves the asserted values come from the
        // settings file.
        AppUtils.genderSelf = "";
        AppUtils.genderOther = "";
        SettingsStore.loadPostGenderPrefs();
        assertEquals("w", AppUtils.genderSelf);
        assertEquals("w", AppUtils.genderOther);
    }

    @Test
    public void tooShortDescriptionShowsTheWordCount() throws Exception {
        signIn(TestServer.start());
        DatingProfile_cPro a = open();
        ((EditText) a.findViewById(DES + 2000)).setText("just two");
        // The counter has id 13002 = 3000 + DES and shows two words against the five needed.
        assertEquals("2/5+ words", ((TextView) a.findViewById(3000 + DES)).getText().toString());
        // The hint button puts the reason the profile is incomplete into progressText.
        a.findViewById(R.id.progressHintButton).performClick();
        assertTrue(((TextView) a.findViewById(R.id.progressText)).getText().toString().contains("self description is too short"));
    }
}
