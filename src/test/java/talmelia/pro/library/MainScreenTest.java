/*
 * Exercises the main screen and the screens it opens against a StandInServer started before each
 * test. The tests drive views, local broadcasts, dialog answers and activity results, then read
 * back the AppUtils globals and the records kept by ListingRoutes, AccountRoutes and the server's
 * store. setUp resets the shared static state so tests don't depend on run order, and settle ends
 * background work after each test. listing() seeds listings and startMain() returns once the
 * start-up search is done. findByText and findAlert locate views and dialogs that appear
 * asynchronously, for use inside waits.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.posting.PostAnAd_cPro;
import talmelia.pro.library.posting.Posting_SelectMainCategory;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.res.GeoPoint;
import app.res.LabelValuePair;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.NotificationSettingsFragment;
import app.util.SettingsStore;
import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.crowdfunding.MyCampaigns;
import standin.ListingRoutes;
import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /**
     * Replaced in setUp; tests use server.store to add users, start sessions and check passwords.
     */
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // AppUtils keeps static state across the tests of a run, so the globals are reset and the
        // settings reloaded first; the assignments below come after the loads so they are the
        // values every test starts from.
        AppUtils.initGlobals();
        SettingsStore.loadAllSettings();
        AppUtils.locations.clear();
        // A known place, New York, so startMain has a position; the no-position tests clear the
        // list again.
        AppUtils.locations.add(new GeoPoint(40.71, -74.0, "New York"));
        AppUtils.categoryFilters.defaultSearchOption = new LabelValuePair("All For Sale", "sss");
        AppUtils.searchParameters.clear();
        // Empty, so startMain does not open a listing; deepLinkOpensThatListing sets it.
        AppUtils.deepLinkStr = "";
    }

    /**
     * Every listing gets the same owner and place name, and only title, price, category and
     * coordinates vary. Returns the id addListing gives, which tests put in AppUtils.listingIds or
     * deepLinkStr.
     */
    static String listing(String title, String price, String categ, double lat, double lon) {
        Map<String, String> f = new HashMap<>();
        f.put("title", title);
        f.put("price", price);
        f.put("categ", categ);
        f.put("location", "somewhere");
        f.put("latitude", "" + lat);
        f.put("longitude", "" + lon);
        f.put("user_id", "1");
        f.put("full_name", "Ann Lee");
        return ListingRoutes.addListing(f);
    }

    static List<String> shownTitles(MainScreen_Integrated main) {
        List<String> titles = new ArrayList<>();
        // Reads the screen's result maps directly, so waits can compare titles without building
        // list rows.
        for (HashMap<String, String> l : main.results) titles.add(l.get("title"));
        return titles;
    }

    /**
     * Searches depth-first through the children in order and returns the first view whose text
     * equals text; contentEquals compares styled text by its characters. Returns null when nothing
     * matches, which the waits poll on.
     */
    static View findByText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    MainScreen_Integrated startMain() throws Exception {
        MainScreen_Integrated main = Robolectric.buildActivity(MainScreen_Integrated.class).setup().get();
        // Searching... shows while the start-up search runs; once it changes, the first results
        // are in and the test can act without racing them. If the status never showed it, this
        // returns at once.
        TestServer.waitFor(() -> !"Searching...".equals(status(main)), 0);
        return main;
    }

    static String status(MainScreen_Integrated main) {
        return ((TextView) main.findViewById(R.id.resultsStatus)).getText().toString();
    }

    @Test
    public void searchWithTextCategoryPlaceAndFormFiltersShowsOnlyMatchingListings() throws Exception {
        // Only walnut table should pass every filter. Walnut dresser costs 900 against max_price
        // 500, walnut truck is in cta not fua, walnut chair lies at Los Angeles far from New York,
        // and maple table lacks the word walnut.
        listing("walnut table", "120", "sss::fua", 40.75, -73.99);
        listing("walnut dresser", "900", "sss::fua", 40.72, -74.01);
        listing("walnut truck", "300", "sss::cta", 40.72, -74.01);
        listing("walnut chair", "50", "sss::fua", 34.05, -118.24);
        listing("maple table", "80", "sss::fua", 40.72, -74.01);
        AppUtils.categoryFilters.defaultSearchOption = new LabelValuePair("Furniture", "fua");
        // Extra query text for the sss option; the final assertions check the search left it
        // unchanged.
        AppUtils.searchParameters.put("sss", "&max_price=500");
        MainScreen_Integrated main = startMain();

        ((EditText) main.findViewById(R.id.queryInput)).setText("walnut");
        main.findViewById(R.id.filtersButton).performClick();
        // The filter form is built asynchronously; its Done button showing means the rows are in.
        TestServer.waitFor(() -> findByText(main.findViewById(R.id.searchFormHolder), "Done") != null, 0);
        assertNotNull(findByText(main.findViewById(R.id.searchFormHolder), "posted today"));
        assertNotNull(findByText(main.findViewById(R.id.searchFormHolder), "search titles only"));
        ViewGroup row = (ViewGroup) findByText(main.findViewById(R.id.searchFormHolder), "posted today").getParent();
        assertTrue(row.getChildAt(1).getZ() >= row.getChildAt(0).getZ()); // the tick is drawn over the row
        findByText(main.findViewById(R.id.searchFormHolder), "Done").performClick();
        // One result gives a status ending in listing, while plural ends in listings, so this
        // waits for exactly one.
        TestServer.waitFor(() -> status(main).endsWith("listing"), 0);

        assertEquals(List.of("walnut table"), shownTitles(main));
        assertEquals(1, ((ListView) main.findViewById(R.id.resultsList)).getAdapter().getCount());
        assertEquals("&max_price=500", AppUtils.searchParameters.get("sss"));
        // the searched text became a recent query
        assertTrue(SettingsStore.getBookmarkedQueries().endsWith("walnut"));
    }

    @Test
    public void listingViewerPagesThroughTheListAndKeepsAFavourite() throws Exception {
        AppUtils.listingIds.clear();
        // Two listings, the second without a price; iListing 1 opens that second one, the last in
        // the list.
        AppUtils.listingIds.add(listing("birch shelf", "40", "sss::fua", 40.7, -74));
        AppUtils.listingIds.add(listing("birch bench", "", "sss::fua", 40.7, -74));
        // Registered before the viewer starts so its recordEvent is captured.
        List<String> events = recordedEvents();
        CProListingDisplay viewer = Robolectric.buildActivity(CProListingDisplay.class,
                new Intent().putExtra("iListing", 1)).setup().get();
        TextView title = viewer.findViewById(R.id.listingTitle);
        TestServer.waitFor(() -> "birch bench".contentEquals(title.getText()), 0);
        assertFalse(viewer.findViewById(R.id.nextButton).isEnabled());
        assertEquals("", ((TextView) viewer.findViewById(R.id.listingPrice)).getText().toString());
        // One recordEvent for the one listing viewed, with eventType 2.
        assertEquals(List.of("2"), events);

        viewer.findViewById(R.id.prevButton).performClick();
        TestServer.waitFor(() -> "birch shelf".contentEquals(title.getText()), 0);
        // The position label counts from 1, so index 0 of two listings shows 1 of 2.
        assertEquals("1 of 2", ((TextView) viewer.findViewById(R.id.listingPosition)).getText().toString());

        viewer.findViewById(R.id.favoriteButton).performClick();
        String id = AppUtils.listingIds.get(0);
        // The favourite is kept in AppUtils.cproActiveFavorites under the listing id, and its
        // value begins with the UPDATE record holding the title.
        assertTrue(AppUtils.cproActiveFavorites.get(id).startsWith("UPDATE:id:" + id + "=_#tt:birch shelf"));
        // the favourites show it with its price
        AppUtils.currentUser = new app.http.MediaItem();
        org.robolectric.android.controller.ActivityController<Favorites_cPro> favouritesScreen = Robolectric.buildActivity(Favorites_cPro.class).setup();
        ListView favourites = favouritesScreen.get().findViewById(R.id.favoritesList);
        TestServer.waitFor(() -> favourites.getAdapter().getCount() > 1, 0);
        assertEquals("$40", SelectorsTest.rowText(favourites, 0, R.id.listingPrice));
        favouritesScreen.pause().stop().destroy(); // its loader thread polls until the screen is destroyed

        viewer.findViewById(R.id.mapButton).performClick();
        // The coordinates came in as the doubles 40.7 and -74, so the map location shows -74.0.
        assertEquals("@40.7,-74.0", AppUtils.mapLocation);
        assertEquals("birch shelf", AppUtils.markerTitle);
    }

    /** The eventType of each "recordEvent" broadcast from now on. */
    static List<String> recordedEvents() {
        // Registered on the application's manager and never unregistered, so the returned list
        // keeps filling for the rest of the test; only broadcasts sent after the call are counted.
        List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                events.add(i.getStringExtra("eventType"));
            }
        }, new IntentFilter("recordEvent"));
        return events;
    }

    @Test
    public void reviewsAndQuestionsOpenForTheListingAndContactAsksForTheSignIn() throws Exception {
        // A blank user is not signed in, which makes contact ask for the sign-in below.
        AppUtils.currentUser = new app.http.MediaItem();
        AppUtils.listingIds.clear();
        AppUtils.listingIds.add(listing("pine desk", "90", "sss::fua", 40.7, -74));
        // There is no iListing extra, yet the viewer is expected to show the only listing, pine
        // desk.
        CProListingDisplay viewer = Robolectric.buildActivity(CProListingDisplay.class, new Intent()).setup().get();
        TestServer.waitFor(() -> "pine desk".contentEquals(((TextView) viewer.findViewById(R.id.listingTitle)).getText()), 0);
        viewer.findViewById(R.id.reviewsButton).performClick();
        // Each screen is built from the intent the viewer started, so it receives the listing's
        // extras.
        Reviews_cPro reviews = Robolectric.buildActivity(Reviews_cPro.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        viewer.findViewById(R.id.questionsButton).performClick();
        Questions_cPro questions = Robolectric.buildActivity(Questions_cPro.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        // Neither screen set closing after being created with the viewer's intent.
        assertFalse(reviews.closing || questions.closing);

        viewer.findViewById(R.id.contactButton).performClick();
        assertEquals(SignUpLogin.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachSearchShowsInTheRecentQueriesAtOnceAndIsRecorded() throws Exception {
        listing("sloe stool", "", "sss::fua", 40.7, -74);
        MainScreen_Integrated main = startMain();
        // Registered after startMain, so the start-up search is not counted and only the eight
        // searches below give events.
        List<String> events = recordedEvents();
        // each search shows at once in the recent queries (a race of the file's write and re-read: several searches)
        ListView recent = main.findViewById(R.id.recentQueriesList);
        String[] queries = {"oak", "walnut", "ash", "elm", "fir", "yew", "box", "bay"};
        for (int n = 0; n < queries.length; n++) {
            // The expected row count after search n is 2 after the first search, growing by one
            // per search; row 0 must be the newest query.
            final int count = n + 2;
            final String query = queries[n];
            ((EditText) main.findViewById(R.id.queryInput)).setText(query);
            main.findViewById(R.id.searchButton).performClick();
            // the list is refilled on a worker thread: its newest row and its length settle together
            TestServer.waitFor(() -> recent.getAdapter().getCount() == count
                    && query.equals(((TextView) recent.getAdapter().getView(0, null, recent).findViewById(R.id.queryText)).getText().toString()), 0);
        }
        // Each of the eight searches sent one recordEvent with eventType 0.
        assertEquals(java.util.Collections.nCopies(8, "0"), events);
        // a listing without a price shows none
        ((EditText) main.findViewById(R.id.queryInput)).setText("sloe");
        // Calls the search on the screen directly rather than through the button.
        main.runSearch();
        TestServer.waitFor(() -> shownTitles(main).equals(List.of("sloe stool")), 0);
        ListView results = main.findViewById(R.id.resultsList);
        assertEquals("", ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.listingPrice)).getText().toString());
    }

    @Test
    public void theAccountDialogAndTheNotificationSettingsClose() throws Exception {
        signedInUser();
        MainScreen_Integrated main = startMain();
        androidx.fragment.app.FragmentManager fm = main.getSupportFragmentManager();
        main.findViewById(R.id.accountButton).performClick();
        // Fragment transactions commit on the main looper; idling makes the dialog exist before it
        // is looked up, and later makes its removal visible.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((DialogFragment) fm.findFragmentByTag("passwordDialog")).getDialog().findViewById(R.id.closeButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("passwordDialog"));

        main.findViewById(R.id.accountButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((DialogFragment) fm.findFragmentByTag("passwordDialog")).getDialog().findViewById(R.id.notificationSettingsButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((DialogFragment) fm.findFragmentByTag("notificationSettings")).getDialog().findViewById(R.id.saveButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Save closes the settings dialog just as close removed the account dialog.
        assertNull(fm.findFragmentByTag("notificationSettings"));
    }

    @Test
    public void deepLinkOpensThatListing() throws Exception {
        String id = listing("cedar chest", "75", "sss::fua", 40.7, -74);
        // A listing id used as the deep link, which the main screen is expected to open at start.
        AppUtils.deepLinkStr = id;
        MainScreen_Integrated main = startMain();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CProListingDisplay.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("iListing", -1));
        assertEquals(List.of(id), AppUtils.listingIds);
        // The deep link is cleared once acted on, and listingIds holds just that listing.
        assertEquals("", AppUtils.deepLinkStr);
    }

    @Test
    public void aCategoryChosenInTheSelectorRelabelsAndReruns() throws Exception {
        listing("ash wardrobe", "200", "sss::fua", 40.7, -74);
        listing("ash sedan", "200", "sss::cta", 40.7, -74);
        MainScreen_Integrated main = startMain();
        ((EditText) main.findViewById(R.id.queryInput)).setText("ash");
        main.findViewById(R.id.categoryButton).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CategorySelector_cpro.class.getName(), opened.getComponent().getClassName());

        // Set as the selector would leave it; the screen reads the choice from AppUtils when the
        // result comes back.
        AppUtils.categoryFilters.defaultSearchOption = new LabelValuePair("Cars & Trucks", "cta");
        shadowOf(main).receiveResult(opened, android.app.Activity.RESULT_OK, new Intent().putExtra("refreshCatLabels", "yes"));
        // receiveResult delivers only the result, so onResume is called here as returning from the
        // selector would call it; the relabel and rerun are expected there.
        main.onResume();
        // Only ash sedan is in cta, so the rerun with the new category drops ash wardrobe.
        TestServer.waitFor(() -> shownTitles(main).equals(List.of("ash sedan")), 0);
        assertEquals("Cars & Trucks", ((Button) main.findViewById(R.id.categoryButton)).getText().toString());
    }

    @Test
    public void withoutAPositionTheGpsDialogWaitsAndTheApproximateLocationSearchesAnyway() throws Exception {
        AppUtils.locations.clear();
        // No saved place and deviceLocationType 0 leave the screen without a position, so it shows
        // the gpsWaiting dialog.
        AppUtils.deviceLocationType = 0;
        // Placed at 10, 10, far from any place set here, yet expected in the results after the
        // approximate-location answer.
        listing("teak stool", "30", "sss::fua", 10, 10);
        MainScreen_Integrated main = Robolectric.buildActivity(MainScreen_Integrated.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment gps = main.getSupportFragmentManager().findFragmentByTag("gpsWaiting");
        int waiting = ((TextView) ((androidx.fragment.app.DialogFragment) gps).getDialog().findViewById(R.id.gps_waiting_fragment_msg_p4)).getCurrentTextColor();
        assertTrue(android.graphics.Color.luminance(waiting) < 0.5f); // dark on the light dialog

        // Answers the waiting dialog as if postUsingIPLocation was chosen.
        main.onDialogResult("gpsWaiting", false, "postUsingIPLocation");
        ((EditText) main.findViewById(R.id.queryInput)).setText("teak");
        main.runSearch();
        TestServer.waitFor(() -> shownTitles(main).contains("teak stool"), 0);
    }

    @Test
    public void onlyTheApproximateLocationAllowedStillEndsTheWaitAndSearches() throws Exception {
        AppUtils.locations.clear();
        AppUtils.deviceLocationType = 0;
        listing("larch stool", "30", "sss::fua", 41.88, -87.63);
        MainScreen_Integrated main = Robolectric.buildActivity(MainScreen_Integrated.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("gpsWaiting"));

        // the user allows the approximate location only; the network provider knows where the device is
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the network provider on and a fix at the listing's position, the coarse grant has a
        // location to use.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The request code comes from the screen's last permission request; fine is denied and
        // coarse granted, as when the user allows only the approximate location.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_GRANTED});
        TestServer.waitFor(() -> shownTitles(main).contains("larch stool"), 0);
        // The wait dialog is gone and the device latitude is the network fix's.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("gpsWaiting"));
        assertEquals(41.88, AppUtils.deviceLatitude, 1e-6);
    }

    @Test
    public void checkDevicePositionFillsTheDevicePositionAndAnnouncesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine permission and an enabled GPS provider with a fix, all set before the screen
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        MainScreen_Integrated main = startMain();
        // A one-element array lets the receiver set a flag that the waiting lambda reads.
        boolean[] announced = new boolean[1];
        // Registered before CheckDevicePosition is sent, so the announcement cannot be missed.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                announced[0] = true;
            }
        }, new IntentFilter("GPSPositionAndCityAvailable"));

        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("CheckDevicePosition"));
        TestServer.waitFor(() -> announced[0], 0);
        assertEquals(41.88, AppUtils.deviceLatitude, 1e-6);
        assertEquals(-87.63, AppUtils.deviceLongitude, 1e-6);
        assertTrue(AppUtils.isLocationEnabled());
    }

    @Test
    public void theMainScreenAnswersTheAppWideBroadcasts() throws Exception {
        listing("spruce crate", "15", "sss::fua", 40.7, -74);
        MainScreen_Integrated main = startMain();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(main);

        // reuseQuery puts the query into the input and searches with it.
        lbm.sendBroadcast(new Intent("reuseQuery").putExtra("query", "spruce"));
        TestServer.waitFor(() -> shownTitles(main).equals(List.of("spruce crate")), 0);
        assertEquals("spruce", ((EditText) main.findViewById(R.id.queryInput)).getText().toString());

        lbm.sendBroadcast(new Intent("MainScreenAlert").putExtra("alert_message", "Your password has been changed."));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment alert = main.getSupportFragmentManager().findFragmentByTag("alert");
        // The alert fragment carries the message under alert-message, a different key from the
        // broadcast's alert_message.
        assertEquals("Your password has been changed.", alert.getArguments().getString("alert-message"));

        // The text extra becomes the alert's message, which findAlert matches.
        lbm.sendBroadcast(new Intent("ShowGlobalAlert").putExtra("title", "News").putExtra("text", "A new message"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(findAlert(main, "A new message"));

        lbm.sendBroadcast(new Intent("OpenNotificationSettings"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("notificationSettings") instanceof NotificationSettingsFragment);

        // blockedUsersReceived arriving in answer to fetchBlockedUsers shows the main screen
        // fetched the list.
        boolean[] answered = new boolean[1];
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                answered[0] = true;
            }
        }, new IntentFilter("blockedUsersReceived"));
        lbm.sendBroadcast(new Intent("fetchBlockedUsers"));
        TestServer.waitFor(() -> answered[0], 0);

        // the coins bridge the main screen registers answers the balance requests of the coin screens
        String[] balance = new String[1];
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                balance[0] = i.getStringExtra("responseType");
            }
        }, new IntentFilter("CoinsServerResponse"));
        // An empty parameters string is enough for the balance request; the answer carries
        // responseType balance.
        lbm.sendBroadcast(new Intent("CoinsServerRequest").putExtra("requestType", "getCoinsBalance").putExtra("parameters", ""));
        TestServer.waitFor(() -> balance[0] != null, 0);
        assertEquals("balance", balance[0]);
    }

    @Test
    public void accountDialogChangesThePasswordAndSavesNotificationSettings() throws Exception {
        Store.User u = signedInUser();
        MainScreen_Integrated main = startMain();
        main.findViewById(R.id.accountButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog password = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("passwordDialog")).getDialog();
        password.findViewById(R.id.toggleButton).performClick();
        ((EditText) password.findViewById(R.id.newPasswordField)).setText("walnut-42x");
        ((EditText) password.findViewById(R.id.retypePasswordField)).setText("walnut-42x");
        password.findViewById(R.id.submitButton).performClick();
        TestServer.waitFor(() -> findAlert(main, "Your password has been changed.") != null, 0);
        // The server now accepts the new password for this user.
        assertTrue(server.store.checkPassword(u, "walnut-42x"));

        // a changed password closes the account dialog; the user opens it again
        main.findViewById(R.id.accountButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("passwordDialog")).getDialog()
                .findViewById(R.id.notificationSettingsButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View settings = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("notificationSettings")).getDialog().getWindow().getDecorView();
        TestServer.waitFor(() -> findByText(settings, "cPro news and tips") != null, 0);
        View news = findByText(settings, "cPro news and tips");
        ((ViewGroup) news.getParent()).findViewById(news.getId() + 250).performClick();
        settings.findViewById(R.id.saveButton).performClick();
        // After the tap, email:news is stored beginning email:0:, while push:messages still begins
        // push:1:.
        TestServer.waitFor(() -> standin.AccountRoutes.notifications.get(u.id).get("email:news").startsWith("email:0:"), 0);
        assertTrue(standin.AccountRoutes.notifications.get(u.id).get("push:messages").startsWith("push:1:"));
    }

    static AlertDialogFragment findAlert(MainScreen_Integrated main, String message) {
        // Scans every fragment the manager holds and returns null until an AlertDialogFragment
        // with that message exists, which the waits poll on.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof AlertDialogFragment && message.equals(f.getArguments().getString("alert-message")))
                return (AlertDialogFragment) f;
        return null;
    }

    @Test
    public void deleteAccountRequestMailsALinkAndTheLinkDeletesTheAccount() throws Exception {
        // Added and signed in by hand; currentUser gets the id, key and session as signedInUser
        // sets them, without the user name and password.
        Store.User u = server.store.addUser("deleteme1", "secret123", "Del Me", "del@example.com");
        server.store.startSession(u);
        AppUtils.currentUser.name = "" + u.id;
        AppUtils.currentUser.extra = u.key;
        AppUtils.currentUser.pendingId = u.sessionId;
        MainScreen_Integrated main = startMain();

        // Opens the request dialog; answering Ok makes the server record a deletion link for the
        // user.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("DeleteAccountRequestConfirmation"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("deleteAccountRequest"));
        main.onDialogResult("deleteAccountRequest", false, "Ok");
        TestServer.waitFor(() -> ListingRoutes.deletionLinks.containsKey(u.id), 0);
        String link = ListingRoutes.deletionLinks.get(u.id);
        assertTrue(link.contains("delete_account"));

        // The mailed link opens the app (the splash leaves it in deepLinkStr).
        AppUtils.deepLinkStr = link;
        // actOnPendingState reads deepLinkStr and opens a confirmation dialog tagged with the
        // link.
        main.actOnPendingState();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("deleteAccountConfirm:" + link));
        main.onDialogResult("deleteAccountConfirm:" + link, false, "Ok");
        // Once the deletion is confirmed, the user is gone from the store and the app no longer
        // counts as signed in.
        TestServer.waitFor(() -> findAlert(main, "Your account has been deleted.") != null, 0);
        assertNull(server.store.byId("" + u.id));
        assertFalse(AppUtils.isSignedIn());
    }

    /** A user on the stand-in with a live session, signed in as the stored session would have it. */
    Store.User signedInUser() {
        // nanoTime makes the user name, and so the mail address, differ on each call.
        String name = "entries" + System.nanoTime();
        Store.User u = server.store.addUser(name, "secret123", "En Tries", name + "@mail.example");
        server.store.startSession(u);
        AppUtils.currentUser = new app.http.MediaItem();
        AppUtils.currentUser.name = "" + u.id;
        AppUtils.currentUser.extra = u.key;
        AppUtils.currentUser.pendingId = u.sessionId;
        // url and mimeType hold the user name and password; the relogin in theSignInGate test
        // relies on them after pendingId is cleared.
        AppUtils.currentUser.url = name;
        AppUtils.currentUser.mimeType = "secret123";
        return u;
    }

    static String started(MainScreen_Integrated main) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next start;
        // with none left it returns null and this throws.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachEntryStartsItsScreenWithItsExtras() throws Exception {
        signedInUser();
        MainScreen_Integrated main = startMain();
        // Each entry button is paired with the screen it must start.
        Object[][] entries = {{R.id.storiesButton, Stories.class}, {R.id.myStoriesButton, MyStories.class},
                {R.id.followingButton, Following.class}, {R.id.followersButton, Followers.class},
                {R.id.favoritesButton, Favorites_cPro.class}, {R.id.walletButton, Wallet.class},
                {R.id.myCampaignsButton, MyCampaigns.class}, {R.id.myProfileButton, MyProfile_cPro.class},
                {R.id.datingProfileButton, talmelia.pro.library.account.DatingProfile_cPro.class},
                {R.id.blockedUsersButton, BlockedUsers_cPro.class}, {R.id.appCategoriesButton, LimitedCategorySelector_cpro.class},
                {R.id.postButton, Posting_SelectMainCategory.class}, {R.id.myPostingsButton, MyPostings_cPro.class}};
        for (Object[] e : entries) {
            // Checked right after each click, so every started intent is matched to its own
            // button.
            main.findViewById((Integer) e[0]).performClick();
            assertEquals(((Class<?>) e[1]).getName(), started(main));
        }

        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("OpenWalletView").putExtra("startWithCoinPacks", "1"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent wallet = shadowOf(main).getNextStartedActivity();
        assertEquals(Wallet.class.getName(), wallet.getComponent().getClassName());
        // The string extra 1 is passed on as the int extra 1.
        assertEquals(1, wallet.getIntExtra("startWithCoinPacks", 0));

        // A tapped notification names where to start: the stories, at one story.
        AppUtils.launchExtras = new android.os.Bundle();
        AppUtils.launchExtras.putString("starting_point", "Stories");
        AppUtils.launchExtras.putString("starting_config", "4711");
        // actOnPendingState consumes launchExtras: Stories opens at the story named in
        // starting_config, and the bundle is left empty.
        main.actOnPendingState();
        Intent stories = shadowOf(main).getNextStartedActivity();
        assertEquals(Stories.class.getName(), stories.getComponent().getClassName());
        assertEquals("4711", stories.getStringExtra("startingStoryId"));
        assertTrue(AppUtils.launchExtras.isEmpty());
    }

    @Test
    public void aTrayNotificationShowsItsAlertAndOpensItsStartingScreen() throws Exception {
        signedInUser();
        // the app was opened from a tray notification: its title and text, and the screen to start at
        AppUtils.launchExtras = new android.os.Bundle();
        AppUtils.launchExtras.putString("title", "New follower");
        AppUtils.launchExtras.putString("body", "Ann Lee follows you now.");
        AppUtils.launchExtras.putString("starting_point", "Followers");
        // launchExtras were set before start, so the screen acts on them at start-up: the body
        // becomes an alert and starting_point opens Followers.
        MainScreen_Integrated main = startMain();
        assertNotNull(findAlert(main, "Ann Lee follows you now."));
        Intent followers = shadowOf(main).getNextStartedActivity();
        assertNotNull(followers);
        assertEquals(Followers.class.getName(), followers.getComponent().getClassName());
    }

    @Test
    public void theSignInGateAndTheResultExtrasOfTheEntriesLeadOn() throws Exception {
        // With a blank user, entries that need an account go to SignUpLogin first.
        AppUtils.currentUser = new app.http.MediaItem();
        MainScreen_Integrated main = startMain();
        // An entry that needs an account asks for the sign-in and opens once it succeeds.
        main.findViewById(R.id.myStoriesButton).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(SignUpLogin.class.getName(), signIn.getComponent().getClassName());
        // The sign-in carries the request code it must send back as return_code, a string in the
        // result.
        assertEquals(MainScreen_Integrated.REQUEST_ENTRY_SIGN_IN, signIn.getIntExtra("success_return_code", 0));
        // Signed in before the result arrives, as a successful sign-in would leave it.
        signedInUser();
        shadowOf(main).receiveResult(signIn, android.app.Activity.RESULT_OK,
                new Intent().putExtra("return_code", "" + MainScreen_Integrated.REQUEST_ENTRY_SIGN_IN));
        Intent myStories = shadowOf(main).getNextStartedActivity();
        assertEquals(MyStories.class.getName(), myStories.getComponent().getClassName());

        // The screen found the session expired: the main screen logs in again with the stored credentials.
        AppUtils.currentUser.pendingId = "";
        shadowOf(main).receiveResult(myStories, android.app.Activity.RESULT_OK, new Intent().putExtra("needRelogin", "1"));
        TestServer.waitFor(AppUtils::isSignedIn, 0);

        main.findViewById(R.id.followersButton).performClick();
        // Results from Followers and from Following redirect to StoryEntry and to Stories.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().putExtra("redirectToStoryEntry", "1"));
        assertEquals(StoryEntry.class.getName(), started(main));
        main.findViewById(R.id.followingButton).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().putExtra("redirectToAllStories", "1"));
        assertEquals(Stories.class.getName(), started(main));
        // My postings: a copy opens the form pre-filled, a new posting starts with the categories.
        main.findViewById(R.id.myPostingsButton).performClick();
        Intent mine = shadowOf(main).getNextStartedActivity();
        AppUtils.copiedPosting = "{\"posting_id\":\"9\"}";
        // The same My postings intent answers twice: a non-empty copiedPosting leads to
        // PostAnAd_cPro, and an empty one to the category choice.
        shadowOf(main).receiveResult(mine, android.app.Activity.RESULT_OK, new Intent().putExtra("redirectToNewPosting", "1"));
        assertEquals(PostAnAd_cPro.class.getName(), started(main));
        AppUtils.copiedPosting = "";
        shadowOf(main).receiveResult(mine, android.app.Activity.RESULT_OK, new Intent().putExtra("redirectToNewPosting", "1"));
        assertEquals(Posting_SelectMainCategory.class.getName(), started(main));
    }
}
