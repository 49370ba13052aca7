/*
 * Tests StoryEntry's posting flow against the StandInServer. A ContentProvider registered under
 * the authority test.gallery acts as the image picker: the test writes a small green JPEG, hands
 * its content Uri to onActivityResult and then submits text, after which StoryRoutes must hold the
 * story and its image and a local "newStory" broadcast must carry its record. A second test covers
 * the word-count check and a failed re-login after an expired session. Alerts are read from their
 * DialogFragment's "alert-message" argument rather than the dialog's views.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;
import standin.StoryRoutes;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class StoryEntryTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /** A gallery the picker returns one JPEG from. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets the file
         * before the provider is queried.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Column names are those OpenableColumns and MediaStore use for display name, size and
            // path; the single row describes Gallery.file whatever Uri, projection or selection is
            // asked for.
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size", "_data"});
            c.addRow(new Object[]{"p.jpg", file.length(), file.getAbsolutePath()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // ContentResolver.openInputStream reaches the JPEG bytes through this read-only
            // descriptor.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    static String alertText(StoryEntry a, int n) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("alert:" + n);
        // Null while no alert with that tag exists, which is the state waitFor polls past.
        return f == null ? null : f.getArguments().getString("alert-message");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postsAStoryWithAnImageAndTellsTheFeed() throws Exception {
        StandInServer server = TestServer.start();
        Store.User user = StoryTestUser.signIn(server, "Ada Poster");
        StoryEntry a = Robolectric.buildActivity(StoryEntry.class).setup().get();
        String[] record = new String[1];
        // Registered before submitting, so the "newStory" broadcast sent on success is captured in
        // record[0].
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                record[0] = i.getStringExtra("story_record");
            }
        }, new IntentFilter("newStory"));

        Gallery.file = new File(a.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(Gallery.file)) {
            // A 40 by 30 solid green image keeps green at its centre under any scale or crop,
            // which showsInTheMiddle checks on the stored copy.
            Bitmap picked = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picked.eraseColor(Color.GREEN);
            picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.buildContentProvider(Gallery.class).create("test.gallery");
        // Called directly with -1, the value of Activity.RESULT_OK, as if the picker had returned
        // this Uri; imageChanged turns true once the image is taken in.
        a.onActivityResult(999, -1, new Intent().setData(Uri.parse("content://test.gallery/1")));
        TestServer.waitFor(() -> a.imageChanged, 0);

        ((EditText) a.findViewById(R.id.storyInput)).setText("Sunny day at the lake");
        a.findViewById(R.id.submitButton).performClick();
        // Alert 2 appears once the submit finishes; by then storyId holds the id the server stored
        // the story under.
        TestServer.waitFor(() -> alertText(a, 2) != null, 0);

        StoryRoutes.Story s = StoryRoutes.stories.get(a.storyId);
        assertEquals("Sunny day at the lake", s.text);
        assertEquals(user.id, s.userId);
        assertTrue(s.photoId.startsWith("1:"));
        assertTrue(DatingProfileTest.showsInTheMiddle(StoryRoutes.images.get(a.storyId), Color.GREEN));
        assertTrue(record[0].contains("story_id=::=" + a.storyId));
        assertTrue(alertText(a, 2).startsWith("Your story has been posted."));
    }

    @Test
    public void refusesShortStoriesAndReportsAnExpiredSession() throws Exception {
        StandInServer server = TestServer.start();
        StoryTestUser.signIn(server, "Bo Short");
        StoryEntry a = Robolectric.buildActivity(StoryEntry.class).setup().get();
        ((EditText) a.findViewById(R.id.storyInput)).setText("Too short");
        a.findViewById(R.id.submitButton).performClick();
        TestServer.waitFor(() -> alertText(a, 5) != null, 0);
        assertEquals("Your story is too short. Please write at least 3 words", alertText(a, 5));
        // A refused story is never sent, so storyId stays empty.
        assertEquals("", a.storyId);

        // a session the server no longer knows and a stored password it refuses: one re-login, then the error
        app.util.AppUtils.currentUser.pendingId = "stale";
        // pendingId and mimeType are the fields TestServer.signIn filled with the session id and
        // the password.
        app.util.AppUtils.currentUser.mimeType = "changed elsewhere";
        ((EditText) a.findViewById(R.id.storyInput)).setText("This one is long enough");
        a.findViewById(R.id.submitButton).performClick();
        TestServer.waitFor(() -> alertText(a, 2) != null, 0);
        // retryCount of 1 means exactly one re-login was tried before the error was shown.
        assertEquals(1, a.retryCount);
        assertEquals("Server is not responding. Please try again in about 10 minutes.", alertText(a, 2));
        assertFalse(StoryRoutes.stories.containsKey(a.storyId));
    }
}
