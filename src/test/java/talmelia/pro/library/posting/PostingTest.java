/*
 * Drives the posting screens with Robolectric: the category pickers, the PostAnAd_cPro form, the
 * main screen's search and My postings. It checks what the test server then stores in
 * PostingRoutes and MediaRoutes. row lays a ListView out at a fixed size so its rows exist, and
 * type fills a form field found by tag. alert reads the message of the dialog tagged alert:n, and
 * takePhoto passes a one-colour bitmap through the form's camera button. Choices travel through
 * static AppUtils fields, so categories resets them before each test, and stopTickers shuts down
 * every tracked My postings scheduler afterwards.
 */
package talmelia.pro.library.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import app.util.AppUtils;
import app.util.SettingsStore;
import standin.MediaRoutes;
import standin.PostingRoutes;
import standin.StandInServer;
import standin.Store;
import talmelia.pro.library.DatingProfileTest;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.R;
import talmelia.pro.library.TestServer;
import talmelia.pro.library.crowdfunding.Crowdfunding_PreNewCampaign;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    /** My postings' countdown ticker runs on its own thread until the screen is left: stop it after each test. */
    static final java.util.List<talmelia.pro.library.account.MyPostings_cPro> myPostingsScreens = new java.util.ArrayList<>();

    /**
     * Returns its argument, so a screen can be tracked inline where it is built.
     */
    static talmelia.pro.library.account.MyPostings_cPro track(talmelia.pro.library.account.MyPostings_cPro screen) {
        myPostingsScreens.add(screen);
        return screen;
    }

    @After
    public void stopTickers() throws Exception {
        // The scheduler field is read by reflection with access forced on. If that field is
        // renamed, getDeclaredField throws and every test here fails in teardown.
        java.lang.reflect.Field f = talmelia.pro.library.account.MyPostings_cPro.class.getDeclaredField("scheduler");
        f.setAccessible(true);
        // shutdownNow interrupts a running tick instead of waiting for it, so no screen's thread
        // runs on into the next test.
        for (talmelia.pro.library.account.MyPostings_cPro screen : myPostingsScreens)
            ((java.util.concurrent.ExecutorService) f.get(screen)).shutdownNow();
        myPostingsScreens.clear();
        // a screen this test opened may still be loading: its work ends here, not in the next test's setup
        TestServer.settle();
    }

    @Before
    public void categories() {
        // Globals and category data are reloaded before every test because tests change AppUtils
        // statics. The three selections are reset so that no test starts with a category or copied
        // posting left over from another.
        AppUtils.initGlobals();
        SettingsStore.loadCatInfo();
        AppUtils.selectedCategory = "";
        AppUtils.selectedSubCategory = "";
        AppUtils.copiedPosting = "";
    }

    static View row(ListView list, int position) {
        // A ListView only creates child views for rows that fit after measure and layout. A 480 by
        // 4000 frame is tall enough for the rows these tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Child indexes count from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition. With the list at its top, that is 0 and position 1 is child 1.
        // A row outside the frame gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static Intent next(Activity a) {
        // Each call removes the intent it returns from Robolectric's queue, so two calls in a row
        // give two different starts.
        return shadowOf(a).getNextStartedActivity();
    }

    static String alert(FragmentActivity a, int n) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("alert:" + n);
        // Gives null while no dialog with that tag is attached, which the waits below rely on. The
        // message is the alert-message argument the dialog was created with.
        return f == null ? null : f.getArguments().getString("alert-message");
    }

    /**
     * Editable fields are tagged with the form tag plus :e. The tests read labels with :t and
     * buttons with :b.
     */
    static void type(View form, String tag, String text) {
        ((EditText) form.findViewWithTag(tag + ":e")).setText(text);
    }

    /** A photo taken through the form's camera button, the run's camera picture being one colour. */
    static void takePhoto(PostAnAd_cPro a, int color) throws Exception {
        // eraseColor fills every pixel, so the middle of any stored copy shows the one colour.
        Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Granted before the click, because the next line expects the click to have started an
        // activity for result.
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        a.findViewById(R.id.cameraButton).performClick();
        DatingProfileTest.takePhoto(a, shadowOf(a).getNextStartedActivityForResult().intent, b);
    }

    @Test
    public void categoryChainLeadsToTheFormWithTheChoice() {
        Posting_SelectMainCategory main = Robolectric.buildActivity(Posting_SelectMainCategory.class).setup().get();
        ListView mains = main.findViewById(R.id.category_list);
        assertEquals(5, mains.getAdapter().getCount()); // dating left out
        View forSale = row(mains, 0);
        assertEquals("For Sale", ((TextView) forSale.findViewById(R.id.main_category_text)).getText().toString());
        // The row's button both sets AppUtils.selectedCategory and starts the sub-category screen
        // with the marker extra.
        forSale.findViewById(R.id.item_button).performClick();
        assertEquals("sss", AppUtils.selectedCategory);
        Intent toSub = next(main);
        assertEquals("1", toSub.getStringExtra("CALLED_FROM_MAIN_CATEGORY_SELECTION"));

        // Built from the very intent the main screen started, so it sees the same extras.
        Posting_SelectSubCategory sub = Robolectric.buildActivity(Posting_SelectSubCategory.class, toSub).setup().get();
        ListView subs = sub.findViewById(R.id.listView);
        // Counts subtract one row and picks click position 1, so position 0 is never a choice. For
        // example, 7 rows give 6 sub-categories.
        assertEquals(6, subs.getAdapter().getCount() - 1); // the group itself is not offered
        ((EditText) sub.findViewById(R.id.searchField)).setText("furn");
        assertEquals(1, subs.getAdapter().getCount() - 1);
        row(subs, 1).findViewById(R.id.buttonSelect).performClick();
        Intent toForm = next(sub);
        assertEquals(PostAnAd_cPro.class.getName(), toForm.getComponent().getClassName());
        assertEquals("fua", AppUtils.selectedSubCategory);

        PostAnAd_cPro form = Robolectric.buildActivity(PostAnAd_cPro.class, toForm).setup().get();
        View f = form.findViewById(R.id.formLayout);
        assertEquals("Furniture", ((TextView) f.findViewWithTag("Subcategory:t")).getText().toString());
        // The Price field shows for this category. The licence test below checks License the same
        // way, by tag.
        assertEquals(View.VISIBLE, f.findViewWithTag("Price").getVisibility());

        // "cmx" goes to crowdfunding, "waa" to the wanted-or-funding choice
        ((EditText) sub.findViewById(R.id.searchField)).setText("");
        AppUtils.selectedCategory = "cmx";
        // Built without an intent this time, so selectedCategory alone decides the list.
        Posting_SelectSubCategory cmx = Robolectric.buildActivity(Posting_SelectSubCategory.class).setup().get();
        assertEquals(1, ((ListView) cmx.findViewById(R.id.listView)).getAdapter().getCount() - 1); // offered once
        row(cmx.findViewById(R.id.listView), 1).findViewById(R.id.buttonSelect).performClick();
        assertEquals(Crowdfunding_PreNewCampaign.class.getName(), next(cmx).getComponent().getClassName());

        // free / wanted / barter: the form gets both choices
        AppUtils.selectedCategory = "";
        Posting_FreeBarterWantedCategory fbw = Robolectric.buildActivity(Posting_FreeBarterWantedCategory.class).setup().get();
        ListView choices = fbw.findViewById(R.id.category_list);
        // Row 1 leads to Posting_WantedOrFunding rather than straight to the form.
        row(choices, 1).findViewById(R.id.item_button).performClick();
        Intent toWanted = next(fbw);
        assertEquals(Posting_WantedOrFunding.class.getName(), toWanted.getComponent().getClassName());
        Posting_WantedOrFunding wof = Robolectric.buildActivity(Posting_WantedOrFunding.class, toWanted).setup().get();
        wof.findViewById(R.id.optionWanted).performClick();
        assertEquals("sss", AppUtils.selectedCategory);
        // Built from the intent the choice screen started. The subcategory label then reads
        // Wanted.
        PostAnAd_cPro wanted = Robolectric.buildActivity(PostAnAd_cPro.class, next(wof)).setup().get();
        assertEquals("Wanted", ((TextView) wanted.findViewById(R.id.formLayout).findViewWithTag("Subcategory:t")).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postsAListingWithPhotosThatShowsInSearchAndMyPostings() throws Exception {
        StandInServer server = TestServer.start();
        Store.User me = TestServer.signIn(server, "Pia Poster");
        AppUtils.selectedCategory = "sss";
        AppUtils.selectedSubCategory = "fua";
        PostAnAd_cPro a = Robolectric.buildActivity(PostAnAd_cPro.class,
                new Intent().putExtra("CALLED_FROM_SUB_CATEGORY_SELECTION", "1")).setup().get();
        View f = a.findViewById(R.id.formLayout);
        View post = f.findViewWithTag("postButtonHolder:b");

        // the form's own checks
        post.performClick();
        // The empty form fails its own checks before anything is sent, and the answer shows as
        // alert:1.
        TestServer.waitFor(() -> alert(a, 1) != null, 0);
        assertEquals("Please correct the required fields in red.", alert(a, 1));
        ((Fragment) a.getSupportFragmentManager().findFragmentByTag("alert:1")).getParentFragmentManager().beginTransaction()
                .remove(a.getSupportFragmentManager().findFragmentByTag("alert:1")).commitNow();
        // nanoTime keeps the title apart from listings left by other tests, since the lookups and
        // searches below match on it.
        String title = "Oak table " + System.nanoTime();
        type(f, "Title", title);
        type(f, "Description", "A solid oak table with four chairs, barely used.");
        type(f, "Price", "120");
        post.performClick();
        TestServer.waitFor(() -> alert(a, 1) != null, 0);
        assertEquals("At least one photo is required for posting to this category.", alert(a, 1));

        takePhoto(a, Color.RED);
        takePhoto(a, Color.BLUE);
        // The photo check's alert:1 is still attached, so success is looked for under alert:2.
        post.performClick();
        TestServer.waitFor(() -> alert(a, 2) != null, 0);
        assertEquals("Thank you for posting to cPro.", alert(a, 2));

        Map<String, String> listing = null;
        // Scans all of the user's listings and keeps the last one with this title. Each listing is
        // a map of field names to strings.
        for (Map<String, String> l : PostingRoutes.listingsOf(me.id)) if (title.equals(l.get("title"))) listing = l;
        assertNotNull(listing);
        // The stored category joins category and sub-category with "::".
        assertEquals("sss::fua", listing.get("categ"));
        assertEquals("120", listing.get("price"));
        // photo_info begins with the photo count: two photos taken give "2:".
        assertTrue(listing.get("photo_info").startsWith("2:"));
        String id = listing.get("posting_id");
        // Images are stored under /ph/<posting id>/<n>w in the order taken, so 1w is red and 2w is
        // blue.
        assertTrue(DatingProfileTest.showsInTheMiddle(MediaRoutes.images.get("/ph/" + id + "/1w"), Color.RED));
        assertTrue(DatingProfileTest.showsInTheMiddle(MediaRoutes.images.get("/ph/" + id + "/2w"), Color.BLUE));

        // the main screen's search finds it
        MainScreen_Integrated mainScreen = Robolectric.buildActivity(MainScreen_Integrated.class).setup().get();
        // Saved locations are replaced by a single point at 0,0, so the search does not depend on
        // a place left by an earlier test.
        AppUtils.locations.clear();
        AppUtils.locations.add(new app.res.GeoPoint(0, 0, "Anywhere"));
        ((EditText) mainScreen.findViewById(R.id.queryInput)).setText(title);
        mainScreen.findViewById(R.id.searchButton).performClick();
        ListView results = mainScreen.findViewById(R.id.resultsList);
        // Search results arrive later. Exactly one is expected because the title is unique.
        TestServer.waitFor(() -> results.getAdapter().getCount() == 1, 0);

        // ... and so does My postings
        talmelia.pro.library.account.MyPostings_cPro mine = track(Robolectric.buildActivity(talmelia.pro.library.account.MyPostings_cPro.class).setup().get());
        ListView list = mine.findViewById(R.id.postingsList);
        // The list turns visible once the postings have loaded, and only then are its rows read.
        TestServer.waitFor(() -> list.getVisibility() == View.VISIBLE, 0);
        assertEquals(title, ((TextView) row(list, 0).findViewById(R.id.postingTitle)).getText().toString());
        // A price of 120 shows as $120, with no decimals.
        assertEquals("$120", ((TextView) row(list, 0).findViewById(R.id.postingPrice)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoWhoseFileIsGoneIsLeftOutAndThePostingGoesThrough() throws Exception {
        StandInServer server = TestServer.start();
        Store.User me = TestServer.signIn(server, "Gus Gone");
        AppUtils.selectedCategory = "sss";
        AppUtils.selectedSubCategory = "fua";
        PostAnAd_cPro a = Robolectric.buildActivity(PostAnAd_cPro.class,
                new Intent().putExtra("CALLED_FROM_SUB_CATEGORY_SELECTION", "1")).setup().get();
        View f = a.findViewById(R.id.formLayout);
        String title = "Pine shelf " + System.nanoTime();
        type(f, "Title", title);
        type(f, "Description", "A pine shelf with five boards, easy to assemble.");
        type(f, "Price", "40");
        // the first photo's file is gone (the app's cache cleared) before posting
        takePhoto(a, Color.RED);
        // Deletes every cache file whose name starts with AppUtils.imagePrefix. At this point only
        // the red photo has been taken, so the blue one survives.
        for (java.io.File file : a.getCacheDir().listFiles()) if (file.getName().startsWith(AppUtils.imagePrefix)) file.delete();
        takePhoto(a, Color.BLUE);
        f.findViewWithTag("postButtonHolder:b").performClick();
        TestServer.waitFor(() -> alert(a, 2) != null, 0);
        assertEquals("Thank you for posting to cPro.", alert(a, 2));

        // get(0) relies on this being the user's only listing. The title check guards that.
        Map<String, String> listing = PostingRoutes.listingsOf(me.id).get(0);
        assertEquals(title, listing.get("title"));
        // Only the blue photo is uploaded: photo_info counts 1, and image 1w is blue. The missing
        // red photo leaves no gap in the numbering.
        assertTrue(listing.get("photo_info").startsWith("1:"));
        assertTrue(DatingProfileTest.showsInTheMiddle(MediaRoutes.images.get("/ph/" + listing.get("posting_id") + "/1w"), Color.BLUE));
    }

    @Test
    public void licencePhotoIsRequiredWhereTheCategoryNeedsIt() throws Exception {
        StandInServer server = TestServer.start();
        TestServer.signIn(server, "Lou Licensed");
        AppUtils.selectedCategory = "bbb";
        AppUtils.selectedSubCategory = "sks";
        PostAnAd_cPro a = Robolectric.buildActivity(PostAnAd_cPro.class,
                new Intent().putExtra("CALLED_FROM_SUB_CATEGORY_SELECTION", "1")).setup().get();
        View f = a.findViewById(R.id.formLayout);
        // This category shows the License field.
        assertEquals(View.VISIBLE, f.findViewWithTag("License").getVisibility());
        type(f, "Title", "Licensed electrician");
        type(f, "Description", "Wiring, lights and panels, twenty years of work.");
        // Neither price nor photo is given, and the license message is the one that answers.
        f.findViewWithTag("postButtonHolder:b").performClick();
        TestServer.waitFor(() -> alert(a, 1) != null, 0);
        assertEquals("Please upload a copy of your License.", alert(a, 1));
        // No alert:2 means the success message never appeared.
        assertNull(alert(a, 2));
    }

    /** Posts a wanted ad (no photo needed) through the form; returns its listing. */
    static Map<String, String> postWanted(Store.User me, String title) throws Exception {
        AppUtils.selectedCategory = "sss";
        AppUtils.selectedSubCategory = "waa";
        PostAnAd_cPro a = Robolectric.buildActivity(PostAnAd_cPro.class,
                new Intent().putExtra("CALLED_FROM_SUB_CATEGORY_SELECTION", "1")).setup().get();
        View f = a.findViewById(R.id.formLayout);
        type(f, "Title", title);
        type(f, "Description", "Looking for a small bookshelf in good shape.");
        f.findViewWithTag("postButtonHolder:b").performClick();
        // alert:2 is awaited before the listing is looked up, so the search runs after the form's
        // answer.
        TestServer.waitFor(() -> alert(a, 2) != null, 0);
        for (Map<String, String> l : PostingRoutes.listingsOf(me.id)) if (title.equals(l.get("title"))) return l;
        // Reached when the form answered but the user has no listing with this title.
        throw new AssertionError("not stored");
    }

    @Test
    public void withNoCityChosenAListingIsPostedWhereTheMainScreenSearches() throws Exception {
        StandInServer server = TestServer.start();
        Store.User me = TestServer.signIn(server, "Nia Nearby");
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The permission, an enabled GPS provider and a simulated fix at 41.88, -87.63 give the
        // main screen a device position.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // With no saved locations and no search parameters, the main screen searches near the
        // device, as the wait on its location button confirms.
        AppUtils.locations.clear();
        // The default search option is group sss, the group postWanted posts into.
        AppUtils.categoryFilters.defaultSearchOption = new app.res.LabelValuePair("All For Sale", "sss");
        AppUtils.searchParameters.clear();
        // the main screen searches "Near you" at the device's position
        MainScreen_Integrated mainScreen = Robolectric.buildActivity(MainScreen_Integrated.class).setup().get();
        // contentEquals compares against the button's CharSequence without turning it into a
        // String.
        TestServer.waitFor(() -> "Near you".contentEquals(((TextView) mainScreen.findViewById(R.id.locationButton)).getText()), 0);

        String title = "Chair wanted " + System.nanoTime();
        // Posted after the main screen has its position, so the later search covers the place the
        // listing gets.
        postWanted(me, title);
        ((EditText) mainScreen.findViewById(R.id.queryInput)).setText(title);
        mainScreen.findViewById(R.id.searchButton).performClick();
        ListView results = mainScreen.findViewById(R.id.resultsList);
        TestServer.waitFor(() -> results.getAdapter().getCount() == 1, 0);
    }

    /**
     * Builds My postings, tracks it for teardown, and waits until its list has loaded.
     */
    static talmelia.pro.library.account.MyPostings_cPro myPostings() throws Exception {
        talmelia.pro.library.account.MyPostings_cPro mine = track(Robolectric.buildActivity(talmelia.pro.library.account.MyPostings_cPro.class).setup().get());
        ListView list = mine.findViewById(R.id.postingsList);
        TestServer.waitFor(() -> list.getVisibility() == View.VISIBLE, 0);
        return mine;
    }

    @Test
    public void copiedPostingOpensPreFilledAndIsUpdated() throws Exception {
        StandInServer server = TestServer.start();
        Store.User me = TestServer.signIn(server, "Cody Copier");
        String title = "Bookshelf wanted " + System.nanoTime();
        String id = postWanted(me, title).get("posting_id");

        talmelia.pro.library.account.MyPostings_cPro mine = myPostings();
        // The copy button stores the posting in AppUtils.copiedPosting. It also finishes My
        // postings with a result asking for a new posting.
        row(mine.findViewById(R.id.postingsList), 0).findViewById(R.id.copyButton).performClick();
        TestServer.waitFor(() -> mine.isFinishing(), 0);
        assertEquals("1", shadowOf(mine).getResultIntent().getStringExtra("redirectToNewPosting"));
        assertTrue(AppUtils.copiedPosting.contains(id));

        // Built with no extras, so copiedPosting alone makes the form open as an edit of that
        // posting.
        PostAnAd_cPro edit = Robolectric.buildActivity(PostAnAd_cPro.class).setup().get();
        View f = edit.findViewById(R.id.formLayout);
        assertEquals("Edit Posting", ((TextView) edit.findViewById(R.id.titleText)).getText().toString());
        assertEquals(title, ((EditText) f.findViewWithTag("Title:e")).getText().toString());
        assertEquals("Wanted", ((TextView) f.findViewWithTag("Subcategory:t")).getText().toString());
        type(f, "Title", title + " (oak)");
        f.findViewWithTag("postButtonHolder:b").performClick();
        TestServer.waitFor(() -> alert(edit, 2) != null, 0);
        // An update answers with its own message and changes the stored listing instead of adding
        // one. get(0) therefore reads the new title.
        assertEquals("Your posting has been updated.", alert(edit, 2));
        assertEquals(title + " (oak)", PostingRoutes.listingsOf(me.id).get(0).get("title"));
    }

    @Test
    public void myPostingsDeletesAndTopPostsOnlyWithCoinsEnough() throws Exception {
        StandInServer server = TestServer.start();
        Store.User me = TestServer.signIn(server, "Mo Manager");
        postWanted(me, "Lamp wanted " + System.nanoTime());
        postWanted(me, "Desk wanted " + System.nanoTime());

        // a posting younger than 48 hours costs coins: the purchase screen is asked for the price
        talmelia.pro.library.account.MyPostings_cPro mine = myPostings();
        ListView list = mine.findViewById(R.id.postingsList);
        // Top-posting a posting under 48 hours old first starts the purchase screen with the page
        // name and the price.
        row(list, 0).findViewById(R.id.topPostButton).performClick();
        Intent purchase = next(mine);
        assertEquals("paid_topposting_message", purchase.getStringExtra("startingPage"));
        // The delta of 1 lets values from 199 to 201 pass.
        assertEquals(200, purchase.getIntExtra("price", 0), 1);

        // the paid top-post itself fails without the coins, and passes with them
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(mine)
                .sendBroadcast(new Intent("ForcedTopPost").putExtra("i_posting", 0));
        TestServer.waitFor(() -> alert(mine, 1) != null, 0);
        assertEquals("Error. You do not have enough cPro Coins to top-post.", alert(mine, 1));
        standin.CoinsRoutes.add(me.id, 500, true);
        boolean[] done = {false};
        // Registered before the second broadcast, so ForcedTopPostFinishedOk cannot be missed. The
        // one-slot array lets the anonymous receiver set the flag.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(mine).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                done[0] = true;
            }
        }, new android.content.IntentFilter("ForcedTopPostFinishedOk"));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(mine)
                .sendBroadcast(new Intent("ForcedTopPost").putExtra("i_posting", 0));
        TestServer.waitFor(() -> done[0], 0);

        // delete, confirmed in the dialog
        row(list, 1).findViewById(R.id.deleteButton).performClick();
        // The dialog's answer is delivered straight to onDialogResult with tag alert:2 and false,
        // which the screen acts on as the confirmation.
        mine.onDialogResult("alert:2", false, null);
        // Deletion is done once the list holds one row. The server must then keep exactly one
        // listing.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1, 0);
        assertEquals(1, PostingRoutes.listingsOf(me.id).size());
    }
}
