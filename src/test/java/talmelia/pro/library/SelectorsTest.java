package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.res.GeoPoint;
import app.res.ResultDetails;
import app.util.AppUtils;
import app.util.SearchState;
import app.util.SettingsStore;
import standin.ListingRoutes;
import standin.SelectorRoutes;
import standin.StandInServer;

/** Category and city selection, saved searches and favourites, reached as the main screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class SelectorsTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    @Before
    public void loadSettings() {
        // Globals are reset and then filled from stored settings, so each test starts from what is
        // saved rather than from what the last test left in memory.
        AppUtils.initGlobals();
        SettingsStore.loadAllSettings();
    }

    /** Lays out a ListView's rows and clicks the row at position. */
    static void clickRow(ListView list, int position) {
        // populateItems makes the row views. getChildAt counts only visible children, so the
        // position is made relative to the first visible row.
        shadowOf(list).populateItems();
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
    }

    static String stored(SettingsStore.SettingsKey file, String key) {
        // A missing key gives an empty string, so the endsWith and contains checks built on this
        // helper keep polling instead of failing on null.
        return SettingsStore.readSettings(file).getOrDefault(key, "");
    }

    static String rowText(ListView list, int position, int textId) {
        shadowOf(list).populateItems();
        // The position is used as a child index directly, so this helper assumes the list is
        // scrolled to its top.
        return ((TextView) list.getChildAt(position).findViewById(textId)).getText().toString();
    }

    @Test
    public void categorySelectorSavesTheChosenSubcategoryAndReopensOnItsGroup() throws Exception {
        ActivityController<CategorySelector_cpro> c = Robolectric.buildActivity(CategorySelector_cpro.class).setup();
        CategorySelector_cpro a = c.get();
        TestServer.waitFor(() -> a.findViewById(R.id.loading_view).getVisibility() == View.GONE, 0);
        // A height above zero shows that the back button was laid out and not hidden.
        assertTrue(a.findViewById(R.id.back_button).getHeight() > 0);

        ListView groups = a.findViewById(R.id.category_list);
        ListView subs = a.findViewById(R.id.subcategory_list);
        assertEquals("Housing", rowText(groups, 1, R.id.row_title));
        clickRow(groups, 1);
        // The Housing group has four subcategories, and "All Housing" comes first.
        TestServer.waitFor(() -> subs.getAdapter().getCount() == 4, 0);
        assertEquals("All Housing", rowText(subs, 0, R.id.row_title));
        // Subcategory row 2 of Housing has the value "roo" and the label "Rooms & Shares", as the
        // checks below show.
        clickRow(subs, 2);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("yes", shadowOf(a).getResultIntent().getStringExtra("refreshCatLabels"));
        assertEquals("roo", AppUtils.categoryFilters.defaultSearchOption.value);
        // saved: a fresh load reads the same category back
        TestServer.waitFor(() -> stored(SettingsStore.SettingsKey.SELECTED_CATEGORY, "cProSelectedCategory").endsWith("::roo"), 0);
        // The value in memory is overwritten before the reload, so reading "roo" again proves it
        // came from storage.
        AppUtils.categoryFilters.defaultSearchOption.value = "sss";
        SettingsStore.loadAllSettings();
        assertEquals("roo", AppUtils.categoryFilters.defaultSearchOption.value);
        assertEquals("Rooms & Shares", AppUtils.categoryFilters.defaultSearchOption.label);

        // opening again shows the saved group's subcategories
        TestServer.waitFor(() -> stored(SettingsStore.SettingsKey.CATEGORY_SELECTOR_STATE, "categorySelectorState").startsWith("1:2:"), 0);
        // A new screen shows the saved group's subcategories without any click.
        CategorySelector_cpro b = Robolectric.buildActivity(CategorySelector_cpro.class).setup().get();
        TestServer.waitFor(() -> b.findViewById(R.id.loading_view).getVisibility() == View.GONE, 0);
        ListView subs2 = b.findViewById(R.id.subcategory_list);
        assertEquals("Rooms & Shares", rowText(subs2, 2, R.id.row_title));
    }

    @Test
    public void limitedSelectorPicksOneOfTheAppsSubcategories() throws Exception {
        LimitedCategorySelector_cpro a = Robolectric.buildActivity(LimitedCategorySelector_cpro.class).setup().get();
        // Idling the main looper runs work the screen posted during setup, so the close button has
        // been laid out before its height is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.closeButton).getHeight() > 0);
        ListView list = a.findViewById(R.id.categoryList);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("100+ additional categories in main cPro", rowText(list, 2, R.id.categoryLabel));
        clickRow(list, 2);
        // The last row opens a market link and leaves the selector open.
        assertEquals("market://details?id=cpro.app", shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(a.isFinishing());

        clickRow(list, 1);
        assertTrue(a.isFinishing());
        assertEquals("yes", shadowOf(a).getResultIntent().getStringExtra("refreshCatLabels"));
        // Row 1 sets the default category to "fud", labelled "by dealer".
        assertEquals("fud", AppUtils.categoryFilters.defaultSearchOption.value);
        assertEquals("by dealer", AppUtils.categoryFilters.defaultSearchOption.label);

        // the chosen row is the highlighted one next time
        ListView again = Robolectric.buildActivity(LimitedCategorySelector_cpro.class).setup().get().findViewById(R.id.categoryList);
        shadowOf(again).populateItems();
        // The chosen row's label is drawn white and the others black, which is how the earlier
        // choice shows.
        assertEquals(Color.WHITE, ((TextView) again.getChildAt(1).findViewById(R.id.categoryLabel)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) again.getChildAt(0).findViewById(R.id.categoryLabel)).getCurrentTextColor());
    }

    /** Lays out a RecyclerView so its rows exist, and returns row i. */
    static View recyclerRow(RecyclerView list, int i) {
        // The list is measured and laid out at an exact 1080 by 1920, so view holders exist.
        // Without this, findViewHolderForAdapterPosition returns null and reading its itemView
        // fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void citySelectorFindsACityAndTheNextSearchUsesIt() throws Exception {
        AppUtils.deviceLocationType = 0;
        CitySelector_Single a = Robolectric.buildActivity(CitySelector_Single.class).setup().get();
        EditText input = a.findViewById(R.id.cityInput);
        RecyclerView list = a.findViewById(R.id.cityList);
        // "aus" narrows the list to a single match.
        input.setText("aus");
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 1, 0);
        View row = recyclerRow(list, 0);
        assertEquals("Austin, TX", ((TextView) row.findViewById(R.id.cityName)).getText().toString());
        row.performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // stored (the write runs on its own thread) and read back by a fresh load
        TestServer.waitFor(() -> stored(SettingsStore.SettingsKey.CPRO_CITY_LIST, "cityList").contains("Austin, TX"), 0);
        // After the reload, Austin is the first saved location.
        SettingsStore.loadCityList();
        assertEquals("Austin, TX", AppUtils.locations.get(0).name);
        SearchState next = new SearchState(AppUtils.locations.get(0), "", AppUtils.categoryFilters, AppUtils.searchParameters);
        // A search built from the first location puts its latitude and longitude, comma-joined, in
        // parameter "u": "30.2672,-97.7431".
        assertEquals("30.2672,-97.7431", next.params.get("u"));
    }

    @Test
    public void citySelectorUsesTheDevicePositionTheMainScreenReports() throws Exception {
        AppUtils.deviceLocationType = 0;
        // stands in for the main screen's answer to CheckDevicePosition
        BroadcastReceiver mainScreen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                AppUtils.deviceLocationType = 1;
                AppUtils.deviceLatitude = 47.6062;
                AppUtils.deviceLongitude = -122.3321;
                AppUtils.deviceLocationName = "Seattle, WA";
                LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("GPSPositionAndCityAvailable"));
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(mainScreen, new IntentFilter("CheckDevicePosition"));
        CitySelector_Single a = Robolectric.buildActivity(CitySelector_Single.class).setup().get();
        TestServer.waitFor(() -> a.findViewById(R.id.gpsCityLayout).getVisibility() == View.VISIBLE, 0);
        // Unregistering keeps this receiver from answering selectors that later tests open.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(mainScreen);
        assertEquals("Seattle, WA", text(a, R.id.gpsCityButton));
        a.findViewById(R.id.gpsCityButton).performClick();
        assertTrue(a.isFinishing());
        // Tapping the device position makes that city the first saved location.
        assertEquals("Seattle, WA", AppUtils.locations.get(0).name);
    }

    @Test
    public void citySelectorEmptyOrUnknownInput() throws Exception {
        // A type of 1 with zero coordinates and an empty name gives a position with no place name.
        AppUtils.deviceLocationType = 1;
        AppUtils.deviceLatitude = 0;
        AppUtils.deviceLongitude = 0;
        AppUtils.deviceLocationName = "";
        CitySelector_Single a = Robolectric.buildActivity(CitySelector_Single.class).setup().get();
        EditText input = a.findViewById(R.id.cityInput);
        assertEquals("Enter a nearby city name", text(a, R.id.hintText));
        // a position with no place to it is not taken
        a.findViewById(R.id.gpsCityButton).performClick();
        assertFalse(a.isFinishing());

        input.setText("zzq");
        // Text that matches nothing changes the hint and keeps the hints layout visible.
        TestServer.waitFor(() -> text(a, R.id.hintText).equals("No quick matches. Press Search."), 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.hintsLayout).getVisibility());
        input.setText("");
        TestServer.waitFor(() -> text(a, R.id.hintText).equals("Enter a nearby city name"), 0);
        // Search (Enter) on an empty box starts nothing
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The progress bar stays invisible and the input stays enabled, so no search was started.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.searchProgress).getVisibility());
        assertTrue(input.isEnabled());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.cityList)).getAdapter().getItemCount());
    }

    /** Creates an account on the stand-in and signs in through the app's own login. */
    static void signIn(StandInServer server) throws Exception {
        // The account is signed in without a validated email.
        PeopleTestUser.signIn(server, "Test User", false);
    }

    static String favourite(String id, String title, long ts) {
        // The ts value sets the order: in the first favourites test the rows come out as 3000,
        // 2000, then 1000, newest first.
        return "id:" + id + "=_#tt:" + title + "=_#pr:25=_#ct:sss=_#ph:0:=_#lc:Austin=_#ts:" + ts + "=";
    }

    static void confirmAlert() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouritesSyncWithTheServerThenOneIsRemovedAndOneOpened() throws Exception {
        StandInServer server = TestServer.start();
        signIn(server);
        int me = Integer.parseInt(AppUtils.currentUser.name);
        // one favourite the server already holds (another device), two the listing viewer added here
        SelectorRoutes.favourites.computeIfAbsent(me, k -> new java.util.LinkedHashMap<>()).put("100", favourite("100", "Old+lamp", 1000));
        AppUtils.storedListings.clear();
        AppUtils.cproActiveFavorites.clear();
        // "UPDATE:" entries are local changes waiting to be synced to the server.
        AppUtils.cproActiveFavorites.put("101", "UPDATE:" + favourite("101", "Oak+table", 3000));
        AppUtils.cproActiveFavorites.put("102", "UPDATE:" + favourite("102", "Blue+sofa", 2000));

        org.robolectric.android.controller.ActivityController<Favorites_cPro> screen = Robolectric.buildActivity(Favorites_cPro.class).setup();
        Favorites_cPro a = screen.get();
        assertFalse(a.isFinishing());
        TestServer.waitFor(() -> a.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE, 0);
        ListView list = a.findViewById(R.id.favoritesList);
        // The adapter holds one row besides the favourites, hence the minus one.
        assertEquals(3, list.getAdapter().getCount() - 1);
        assertEquals("Oak table", rowText(list, 0, R.id.listingTitle));
        assertEquals("$25", rowText(list, 0, R.id.listingPrice));
        assertEquals("Old lamp", rowText(list, 2, R.id.listingTitle));
        // Opening the screen synced in both directions: the pending map is emptied and the server
        // holds all three favourites.
        assertTrue(AppUtils.cproActiveFavorites.isEmpty());
        assertEquals(3, SelectorRoutes.favourites.get(me).size());

        // remove the sofa: tick it, Delete, confirm; the next sync takes it off the server too
        assertEquals(View.INVISIBLE, a.findViewById(R.id.deleteButton).getVisibility());
        list.getChildAt(1).findViewById(R.id.listingCheckbox).performClick();
        a.findViewById(R.id.deleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirmAlert();
        assertEquals(2, list.getAdapter().getCount() - 1);
        // The removal is kept as a pending "DELETE:102" until the next sync sends it.
        assertEquals("DELETE:102", AppUtils.cproActiveFavorites.get("102"));
        AppUtils.syncFavorites();
        // syncFavorites works in the background, so the test waits for syncInProgress to clear
        // before reading the server.
        TestServer.waitFor(() -> !AppUtils.syncInProgress, 0);
        assertFalse(SelectorRoutes.favourites.get(me).containsKey("102"));

        // open the lamp in the listing viewer
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.listingImageLayout).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("talmelia.pro.library.CProListingDisplay", viewer.getComponent().getClassName());
        // The viewer is given index 1, and listingIds at that index holds the lamp's id "100".
        assertEquals(1, viewer.getIntExtra("iListing", -1));
        assertEquals("100", AppUtils.listingIds.get(1));
        screen.pause().stop().destroy(); // its loader thread polls until the screen is destroyed
    }

    @Test
    public void favouritesScreenClosesWhenThereIsNothingToShow() throws Exception {
        // With no signed-in user and only a pending delete, nothing is left to show, so the screen
        // finishes on its own.
        AppUtils.currentUser = new app.http.MediaItem();
        AppUtils.storedListings.clear();
        AppUtils.cproActiveFavorites.clear();
        AppUtils.cproActiveFavorites.put("103", "DELETE:103");
        org.robolectric.android.controller.ActivityController<Favorites_cPro> screen = Robolectric.buildActivity(Favorites_cPro.class).setup();
        TestServer.waitFor(screen.get()::isFinishing, 0);
        screen.pause().stop().destroy(); // as the system does after finish(); that ends its loader thread
    }

    @Test
    public void aTickedFavouriteIsDroppedWhenTheFavouritesComeBackReordered() throws Exception {
        TestServer.start();
        AppUtils.currentUser = new app.http.MediaItem();
        AppUtils.storedListings.clear();
        AppUtils.cproActiveFavorites.clear();
        AppUtils.cproActiveFavorites.put("104", "UPDATE:" + favourite("104", "Oak+table", 2000));
        AppUtils.cproActiveFavorites.put("105", "UPDATE:" + favourite("105", "Blue+sofa", 1000));
        ActivityController<Favorites_cPro> screen = Robolectric.buildActivity(Favorites_cPro.class).setup();
        Favorites_cPro a = screen.get();
        ListView list = a.findViewById(R.id.favoritesList);
        // Ordered by ts, the sofa (1000) is below the table (2000), at position 1.
        assertEquals("Blue sofa", rowText(list, 1, R.id.listingTitle));
        list.getChildAt(1).findViewById(R.id.listingCheckbox).performClick();
        // Pausing means that resuming later reloads the favourites.
        screen.pause();

        // meanwhile the listing viewer keeps a newer favourite: it comes first and the others move down
        AppUtils.listingIds.clear();
        AppUtils.listingIds.add(listing("Elm bench", "sss::fua", System.currentTimeMillis()));
        CProListingDisplay viewer = Robolectric.buildActivity(CProListingDisplay.class, new Intent()).setup().get();
        // The favourite button is pressed only after the viewer has loaded the bench, so it acts
        // on that listing.
        TestServer.waitFor(() -> "Elm bench".contentEquals(((TextView) viewer.findViewById(R.id.listingTitle)).getText()), 0);
        viewer.findViewById(R.id.favoriteButton).performClick();

        screen.resume();
        // After the resume the bench comes first and the table moves to position 1. The tick made
        // on the sofa at that position is not carried over, and Delete hides again.
        assertEquals("Oak table", rowText(list, 1, R.id.listingTitle));
        assertFalse(((android.widget.CheckBox) list.getChildAt(1).findViewById(R.id.listingCheckbox)).isChecked());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.deleteButton).getVisibility());
        screen.pause().stop().destroy(); // its loader thread polls until the screen is destroyed
    }

    static ResultDetails savedSearch(String name, String category, String query, long savedMs, long checkedMs) {
        // This sets the global default category as a side effect, and the value stays in AppUtils
        // after the helper returns.
        AppUtils.categoryFilters.defaultSearchOption.value = category;
        SearchState s = new SearchState(new GeoPoint(30.2672, -97.7431, "Austin, TX"), query, AppUtils.categoryFilters, new java.util.HashMap());
        ResultDetails d = new ResultDetails();
        // title holds the serialized search, subtitle the name, startTime when it was saved and
        // endTime when it was last checked.
        d.title = s.serialize();
        d.subtitle = name;
        d.startTime = savedMs;
        d.endTime = checkedMs;
        return d;
    }

    static String listing(String title, String categ, long updatedMs) {
        java.util.Map<String, String> l = new java.util.HashMap<>();
        l.put("title", title);
        l.put("categ", categ);
        l.put("latitude", "30.27");
        l.put("longitude", "-97.74");
        l.put("updated", "" + updatedMs / 1000);
        return ListingRoutes.addListing(l);
    }

    @Test
    public void savedSearchesShowNewResultsAndAreRenamedDeletedAndOpened() throws Exception {
        TestServer.start();
        long now = System.currentTimeMillis(), hour = 3600000L;
        AppUtils.savedSearches.clear();
        ResultDetails sofas = savedSearch("sofas", "fud", "chesterfield", now - 2 * hour, now - hour);
        ResultDetails desks = savedSearch("desks", "sss", "rolltop desk", now - 24 * hour, now - hour);
        AppUtils.savedSearches.add(desks);
        AppUtils.savedSearches.add(sofas);
        // Traced for "sofas" ("fud", "chesterfield", last checked an hour ago): the blue one is
        // ten hours old and not new. The green sofa and the table are new and in "fud", which
        // makes 2. The speaker is in "ela", so it is left out. Nothing matches "desks", so its
        // count is 0.
        listing("Blue chesterfield", "sss::fud", now - 10 * hour);
        listing("Green Chesterfield sofa", "sss::fud", now - 1000);
        listing("Chesterfield table", "sss::fud", now - 1000);
        listing("Chesterfield speaker", "sss::ela", now - 1000);
        AppUtils.checkSavedSearches();
        // checkSavedSearches runs in the background, so the test polls for the count.
        TestServer.waitFor(() -> sofas.count == 2, 0);
        assertEquals(0, desks.count);

        SavedSearches_cPro a = Robolectric.buildActivity(SavedSearches_cPro.class).setup().get();
        ListView list = a.findViewById(R.id.searchList);
        // "sofas" was added to the list second, yet its row comes first.
        assertEquals("sofas", rowText(list, 0, R.id.itemTitle));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.newResultsBadge).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.newResultsBadge).getVisibility());

        // rename the first one, the list laid out as its window draws
        list.getChildAt(0).findViewById(R.id.itemEditButton).performClick();
        // The edit panel opens only after the list is laid out as its window draws, so the test
        // polls for it.
        TestServer.waitFor(() -> list.getChildAt(0).findViewById(R.id.expandedPanel).getVisibility() == View.VISIBLE, 20);
        assertEquals("category: by dealer", ((TextView) list.getChildAt(0).findViewById(R.id.categoryText)).getText().toString());
        assertTrue(list.getChildAt(0).findViewById(R.id.itemReturnButton).isShown());
        ((EditText) list.getChildAt(0).findViewById(R.id.nameEditor)).setText("sofas downtown");
        // The return button applies the new name, and idling runs the update so both the record
        // and the row show it.
        list.getChildAt(0).findViewById(R.id.itemReturnButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sofas downtown", sofas.subtitle);
        assertEquals("sofas downtown", rowText(list, 0, R.id.itemTitle));

        // delete the second one: cancelled first, then confirmed
        a.findViewById(R.id.editButton).performClick();
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.itemDeleteButton).performClick();
        // The click posts the confirming alert, so the looper must idle before the dialog can be
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling keeps both searches.
        assertEquals(2, AppUtils.savedSearches.size());
        list.getChildAt(1).findViewById(R.id.itemDeleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirmAlert();
        assertEquals(1, AppUtils.savedSearches.size());
        // Done leaves edit mode, so the next click on the row opens the search.
        a.findViewById(R.id.doneButton).performClick();

        // open it: the main screen gets its index and when it was last checked
        shadowOf(list).populateItems();
        // Read before the click, so the result is compared with the last-checked time as it stood
        // when the search was opened.
        long checked = sofas.endTime;
        list.getChildAt(0).findViewById(R.id.itemRow).performClick();
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        // The caller gets the search's index and its last-checked time. Opening it clears its
        // count of new results and sets openSavedSearch.
        assertEquals(0, result.getIntExtra("savedSearch", -1));
        assertEquals(checked, result.getLongExtra("searchLastChecked", -1));
        assertEquals(0, sofas.count);
        assertTrue(AppUtils.openSavedSearch);
        // stored: a fresh load reads the renamed search back
        TestServer.waitFor(() -> stored(SettingsStore.SettingsKey.CPRO_SAVED_SEARCHES, "cpro_saved_searches").contains("sofas downtown#!=!#"), 0);
        SettingsStore.loadCproSavedSearches();
        assertEquals(1, AppUtils.savedSearches.size());
        assertEquals("sofas downtown", AppUtils.savedSearches.get(0).subtitle);
    }
}
