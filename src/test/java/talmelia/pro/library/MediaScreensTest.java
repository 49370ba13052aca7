/*
 * Robolectric tests that drive the contact, photo gallery, full-size photo, web page and map
 * screens, checking both what each screen shows and what the server started by TestServer
 * recorded. Each test builds its activity from an Intent with extras, acts on its views, then
 * polls with TestServer.waitFor until the asynchronous work shows its effect. The tests read and
 * write shared static state directly: AppUtils globals, MessagingRoutes conversations and
 * MediaRoutes.images. Screen outcomes are recognised by the dialog fragments they add under tags
 * such as "alert:1" and "alert:2".
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import standin.MediaRoutes;
import standin.MessagingRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.commons.FullSizePhotoView;
import talmelia.pro.library.map.Directions;
import talmelia.pro.library.map.ShowSelectedOnMap;

@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        // JUnit runs this after every test in the class, including one that failed, so a stuck
        // request cannot spill into the next test.
        TestServer.settle();
    }

    /**
     * Looks up the conversation by the current user's name and the other user's id as a string. A
     * pair that has never exchanged messages has no conversation and counts as 0 instead of
     * throwing, so the "before" count works for a brand-new user.
     */
    private static int messageCount(int other) {
        MessagingRoutes.Conversation c = MessagingRoutes.between(AppUtils.currentUser.name, "" + other);
        return c == null ? 0 : c.messages.size();
    }

    @Test
    public void contactUserSendsOneMessageAndRefusesAnEmptyOne() throws Exception {
        StandInServer server = TestServer.start();
        TestServer.signIn(server, "Ann Tester");
        // The nanoTime suffix gives each run a distinct user name, so addUser is never handed a
        // name that already exists.
        Store.User bob = server.store.addUser("bob" + System.nanoTime(), "pw12345", "Bob Seller", "bob@example.com");
        // first_name feeds the input hint checked just below. posting_id 555 and short_title are
        // checked on the stored conversation at the end, as a URL ending in "/l/555/" and as the
        // title.
        ContactUser screen = Robolectric.buildActivity(ContactUser.class,
                new Intent().putExtra("user_id", bob.id).putExtra("first_name", "Bob").putExtra("posting_id", "555")
                        .putExtra("short_title", "Oak desk")).setup().get();
        EditText input = screen.findViewById(R.id.message_edit_text);
        assertEquals("Enter your message to Bob", input.getHint().toString());

        // empty: nothing is sent
        int before = messageCount(bob.id);
        screen.findViewById(R.id.send_button).performClick();
        // The condition is already true, so this call is made only for waitFor's own effect
        // between the click and the checks, not to wait for any state.
        TestServer.waitFor(() -> true, 100);
        // With the input empty the overlay never appears and the count is unchanged, which shows
        // no request was started.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(before, messageCount(bob.id));

        input.setText("Is the desk still there? 100% oak & solid");
        screen.findViewById(R.id.send_button).performClick();
        // Success is recognised by the "alert:2" dialog. The refusal test below checks that this
        // tag stays absent.
        TestServer.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("alert:2") != null, 50);
        MessagingRoutes.Conversation c = MessagingRoutes.between(AppUtils.currentUser.name, "" + bob.id);
        // The newest message in the conversation is the one just sent.
        MessagingRoutes.Message m = c.messages.get(c.messages.size() - 1);
        assertEquals(AppUtils.currentUser.name, m.from);
        assertEquals("" + bob.id, m.to);
        // The text contains '%' and '&', so it arrives unchanged only if any encoding applied on
        // the way is undone.
        assertEquals("Is the desk still there? 100% oak & solid", m.text);
        assertEquals("Oak desk", c.postingTitle);
        assertTrue(c.postingUrl.endsWith("/l/555/"));
    }

    @Test
    public void aMessageTheServerRefusesIsReportedAndTheScreenStays() throws Exception {
        // A fresh server and a signed-in user, but user 987654321 is never added to its store.
        TestServer.signIn(TestServer.start(), "Ann Tester");
        // the user's account is gone, so the server refuses the message
        ContactUser screen = Robolectric.buildActivity(ContactUser.class,
                new Intent().putExtra("user_id", 987654321).putExtra("first_name", "Gus")).setup().get();
        ((EditText) screen.findViewById(R.id.message_edit_text)).setText("Hello?");
        screen.findViewById(R.id.send_button).performClick();
        // A refusal shows "alert:1" with "Message not sent.", never the success dialog. The
        // overlay is hidden again and the screen stays open so the user can retry.
        TestServer.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("alert:1") != null, 0);
        assertEquals("Message not sent.", ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("alert:1")).getArguments().getString("alert-message"));
        assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("alert:2"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loading_overlay).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aMessageSentWhileTheScreenIsAwayIsConfirmedOnReturn() throws Exception {
        StandInServer server = TestServer.start();
        TestServer.signIn(server, "Ann Tester");
        Store.User cal = server.store.addUser("cal" + System.nanoTime(), "pw12345", "Cal Seller", "cal@example.com");
        // The controller is kept so the test can drive the activity's lifecycle after the send has
        // started.
        ActivityController<ContactUser> c = Robolectric.buildActivity(ContactUser.class,
                new Intent().putExtra("user_id", cal.id).putExtra("first_name", "Cal")).setup();
        ContactUser screen = c.get();
        ((EditText) screen.findViewById(R.id.message_edit_text)).setText("Still for sale?");
        screen.findViewById(R.id.send_button).performClick();
        // the user switches away before the reply comes
        c.pause().stop();
        // Waits, while the screen is stopped, until the overlay is hidden, so the send has ended
        // before the screen comes back.
        TestServer.waitFor(() -> screen.findViewById(R.id.loading_overlay).getVisibility() == View.INVISIBLE, 0);
        c.restart().resume();
        // The success dialog appears only after the screen resumes, and the count of exactly 1
        // shows the send was not repeated on return.
        TestServer.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("alert:2") != null, 0);
        assertEquals(1, messageCount(cal.id));
    }

    /**
     * Native graphics mode gives bitmaps real pixels, which the colour checks below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryShowsEachPhotoAndBroadcastsTheSwipe() throws Exception {
        TestServer.start();
        AppUtils.initGlobals();
        String base = "https://" + AppUtils.serverHost + "/ph/4242/";
        // the listing's uploaded photos, as test data
        for (int k = 1; k <= 3; k++) {
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(k == 1 ? Color.RED : Color.BLUE);
            MediaRoutes.images.put("/ph/4242/" + k + "w", DatingProfileTest.jpeg(photo));
        }
        List<Intent> changes = new ArrayList<>();
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Collects every "PhotoGalleryPhotoChanged" broadcast on the local manager, so the swipe's
        // intent can be inspected later.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter("PhotoGalleryPhotoChanged"));

        // url_list joins the three URLs with "-:-". starting_photo 0 opens the first one, and
        // i_listing 7 must come back in the broadcast.
        PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class, new Intent()
                .putExtra("url_list", base + "1w-:-" + base + "2w-:-" + base + "3w")
                .putExtra("starting_photo", 0).putExtra("i_listing", 7)).setup().get();
        ViewPager2 pager = gallery.findViewById(R.id.photoPager);
        // Three URLs give three pager pages and three dot views.
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(3, ((RelativeLayout) gallery.findViewById(R.id.dotsContainer)).getChildCount());
        // the first photo arrives from the server
        TestServer.waitFor(() -> {
            ImageView v = pager.findViewById(R.id.photoView);
            return v != null && v.getDrawable() != null;
        }, 50);
        Bitmap shown = ((BitmapDrawable) ((ImageView) pager.findViewById(R.id.photoView)).getDrawable()).getBitmap();
        assertTrue(DatingProfileTest.showsInTheMiddle(shown, Color.RED));

        // Jumps to index 2, the third photo, with smooth scrolling off.
        pager.setCurrentItem(2, false);
        TestServer.waitFor(() -> !changes.isEmpty(), 0);
        Intent last = changes.get(changes.size() - 1);
        assertEquals(7, last.getIntExtra("i_listing", -1));
        // i_photo is the zero-based page index: 2 for the third photo.
        assertEquals(2, last.getIntExtra("i_photo", -1));
    }

    @Test
    public void missingPhotosShowTheBrokenImageOrClose() throws Exception {
        StandInServer server = TestServer.start();
        AppUtils.initGlobals();
        // a user without a profile photo: the server has none to give
        Store.User noPhoto = server.store.addUser("np" + System.nanoTime(), "pw12345", "No Photo", "np@example.com");
        // A single URL under "/fx/" for a user with no photo, so the download has nothing to
        // return.
        PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class, new Intent()
                .putExtra("url_list", "https://" + AppUtils.serverHost + "/fx/" + noPhoto.id + "/0001")).setup().get();
        ViewPager2 pager = gallery.findViewById(R.id.photoPager);
        TestServer.waitFor(() -> {
            View broken = pager.findViewById(R.id.photoError);
            return broken != null && broken.getVisibility() == View.VISIBLE;
        }, 50);
        // On a failed load the page hides its photo view and shows the error view, and the dots
        // container is gone.
        assertEquals(View.GONE, pager.findViewById(R.id.photoView).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.dotsContainer).getVisibility());

        // the full-size view without a file name closes at once
        assertTrue(Robolectric.buildActivity(FullSizePhotoView.class).setup().get().isFinishing());
    }

    @Test
    public void fullSizePhotoShowsTheFileAndClosesOnTap() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Writes a 40x30 JPEG to the cache directory and passes its absolute path as
        // imageFileName.
        File file = new File(app.getCacheDir(), "full.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FullSizePhotoView screen = Robolectric.buildActivity(FullSizePhotoView.class,
                new Intent().putExtra("imageFileName", file.getAbsolutePath())).setup().get();
        TouchImageView photo = screen.findViewById(R.id.photoView);
        assertNotNull(photo.getDrawable());
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertFalse(screen.isFinishing());
        // A tap on the photo finishes the screen.
        photo.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savedPhotoLandsInThePublicPicturesFolder() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "received.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FullSizePhotoView screen = Robolectric.buildActivity(FullSizePhotoView.class,
                new Intent().putExtra("imageFileName", file.getAbsolutePath())).setup().get();
        screen.findViewById(R.id.saveButton).performClick();

        // The toast reads "Photo saved to Gallery as:" followed by a newline and the file name.
        // The name after the first newline is used to find the file in the public Pictures folder.
        String toast = ShadowToast.getTextOfLatestToast();
        assertNotNull(toast);
        assertTrue(toast, toast.startsWith("Photo saved to Gallery as:\n"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                toast.substring(toast.indexOf('\n') + 1));
        assertTrue(saved.getPath(), saved.isFile());
        // Equal lengths show the whole source file was copied. The screen stays open after saving.
        assertEquals(file.length(), saved.length());
        assertFalse(screen.isFinishing());
    }

    /**
     * Builds a main-frame GET request for the URL, with a user gesture, no redirect and no
     * headers, so the client's override decision depends only on the URL.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void webPageOpensMailAndPhoneLinksAsIntents() {
        AppUtils.initGlobals();
        FullScreenWebView screen = Robolectric.buildActivity(FullScreenWebView.class,
                new Intent().putExtra("url", "https://" + AppUtils.serverHost + "/cpro/terms.html")).setup().get();
        WebView web = screen.findViewById(R.id.the_web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/cpro/terms.html"));
        // The WebViewClient is taken from the shadow so that shouldOverrideUrlLoading can be
        // called directly with a crafted request.
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

        // true means the page does not load the link; instead the app starts an ACTION_SEND intent
        // with the recipient as the first EXTRA_EMAIL entry and the body at the start of the text.
        assertTrue(client.shouldOverrideUrlLoading(web, link("mailto:help@example.com?subject=Hi&body=Hello")));
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello"));

        // a link without a body still opens the mail app, with the signature alone
        assertTrue(client.shouldOverrideUrlLoading(web, link("mailto:someone@example.com?subject=Hi")));
        Intent plain = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, plain.getAction());
        assertEquals("someone@example.com", plain.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", plain.getStringExtra(Intent.EXTRA_SUBJECT));
        // With no body, the text starts straight with the blank lines and the signature block.
        assertTrue(plain.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\n--\nSent from cPro"));

        // A tel link becomes ACTION_DIAL, with the same tel URI as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, link("tel:5551234")));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void mapShowsTheMarkerAndDirectionsLeadThere() throws Exception {
        // The map screen reads its location as "@lat,lng" and its marker title from these static
        // globals.
        AppUtils.mapLocation = "@40.7128,-74.006";
        AppUtils.markerTitle = "Oak desk";
        ShowSelectedOnMap screen = Robolectric.buildActivity(ShowSelectedOnMap.class).setup().get();
        GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getStandInMap();
        TestServer.waitFor(() -> !map.getMarkers().isEmpty(), 50);
        Marker marker = map.getMarkers().get(0);
        // The coordinates parsed from mapLocation must match to 1e-9. The marker's info window is
        // open, and the camera zoom is exactly 12.
        assertEquals(40.7128, marker.getPosition().latitude, 1e-9);
        assertEquals(-74.006, marker.getPosition().longitude, 1e-9);
        assertEquals("Oak desk", marker.getTitle());
        assertTrue(marker.isInfoWindowShown());
        assertEquals(12f, map.getCameraZoom(), 0f);

        // The directions button starts Directions. Building that activity from the very intent
        // captured checks that the extras it passes are enough.
        screen.findViewById(R.id.directions_button).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Directions.class.getName(), next.getComponent().getClassName());
        Directions directions = Robolectric.buildActivity(Directions.class, next).setup().get();
        WebView web = directions.findViewById(R.id.map_web_view);
        // The directions URL ends with the destination "&daddr=40.7128,-74.006", the location
        // without its leading '@'.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&daddr=40.7128,-74.006"));
    }
}
