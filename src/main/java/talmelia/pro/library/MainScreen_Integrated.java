/*
 * Runs the listing search and links the app's other screens. runSearch builds a SearchState from
 * the chosen place or the device position, the query and the category's filters, then posts it.
 * showResults turns each reply line into a listing, which the adapter draws and openListing hands
 * to CProListingDisplay. Searches start lazily: AppUtils.resultsLoaded is cleared when the
 * category, place or saved search changes, and actOnPendingState, run on every resume, searches
 * while it is false after acting on deep links, notification extras and queued actions. With no
 * known place, a search waits for a device fix and resumes from onDevicePosition. Screens that
 * need an account go through openEntry, which keeps the intent until the sign-in result comes back
 * through handleResultExtras.
 */
package talmelia.pro.library;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.http.HttpRequests;
import app.res.GeoPoint;
import app.res.RecentQueriesFragment;
import app.res.ResultDetails;
import app.res.SearchFormFragment;
import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.CoinsServerBridge;
import app.util.EventTracker;
import app.util.NotificationSettingsFragment;
import app.util.PasswordDialog;
import app.util.SearchState;
import app.util.SettingsStore;
import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.DatingProfile_cPro;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.crowdfunding.MyCampaigns;

/**
 * The main screen: searches listings with the current category, filters, query and location,
 * shows the results, and leads to the other parts of the app. It also answers the app-wide
 * local broadcasts that no other screen receives.
 */
public class MainScreen_Integrated extends FragmentActivity implements ActivityListener {

    /**
     * Request codes for startActivityForResult. onActivityResult treats every code alike except
     * REQUEST_CITY, and REQUEST_LOCATION_PERMISSION goes to requestPermissions.
     */
    static final int REQUEST_SAVED_SEARCHES = 9031;
    static final int REQUEST_LISTING = 9011;
    static final int REQUEST_LOCATION_PERMISSION = 9032;
    static final int REQUEST_CATEGORY = 9033;
    static final int REQUEST_CITY = 9034;
    static final int REQUEST_ENTRY = 9035;

    /** The screens only the main screen starts: the button, the screen, and whether it needs a signed-in user. */
    static final Object[][] ENTRIES = {
            {R.id.storiesButton, Stories.class, false},
            {R.id.myStoriesButton, MyStories.class, true},
            {R.id.followingButton, Following.class, true},
            {R.id.followersButton, Followers.class, true},
            {R.id.favoritesButton, Favorites_cPro.class, false},
            {R.id.walletButton, Wallet.class, true},
            {R.id.myCampaignsButton, MyCampaigns.class, true},
            {R.id.myProfileButton, MyProfile_cPro.class, true},
            {R.id.datingProfileButton, DatingProfile_cPro.class, true},
            {R.id.blockedUsersButton, BlockedUsers_cPro.class, true},
            {R.id.messagesButton, talmelia.pro.library.account.Messaging.class, true},
            {R.id.postButton, talmelia.pro.library.posting.Posting_SelectMainCategory.class, true},
            {R.id.myPostingsButton, talmelia.pro.library.account.MyPostings_cPro.class, true},
            {R.id.appCategoriesButton, LimitedCategorySelector_cpro.class, false},
    };
    /** The entry that waits for the sign-in it asked for (return code REQUEST_ENTRY_SIGN_IN). */
    Intent entryAfterSignIn;

    /** The listings of the last search, in order; their ids go to AppUtils.listingIds. */
    final ArrayList<HashMap<String, String>> results = new ArrayList<>();
    ResultsAdapter adapter;
    /**
     * Non-null exactly while the filter form is shown; toggleSearchForm and reloadResults rely on
     * that.
     */
    SearchFormFragment searchForm;
    RecentQueriesFragment recentQueries;
    /**
     * Non-null while the waiting dialog is up, so waitForPosition never shows a second one.
     */
    AlertDialogFragment gpsDialog;
    /**
     * Registered with the application context in onCreate and unregistered with it in onDestroy.
     */
    EventTracker eventTracker;
    CoinsServerBridge coinsServerBridge;
    /** Set while a search waits for the device position. */
    boolean searchWaitsForPosition = false;
    /** After "use my approximate location": search without coordinates, the server places the caller. */
    boolean useIpLocation = false;
    /** Listings updated after this time (ms) are marked new: set when a saved search is opened. */
    long newerThan = 0;
    /**
     * Raised by each runSearch. A reply is shown only while its captured value is still the
     * newest.
     */
    int searchGeneration = 0;
    /**
     * Non-null while location updates are requested; checkDevicePosition uses it to avoid
     * registering twice.
     */
    LocationListener positionListener;

    /**
     * Every action added to the filter in onCreate reaches onLocalBroadcast through here.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocalBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen_integrated);

        adapter = new ResultsAdapter();
        ListView list = findViewById(R.id.resultsList);
        list.setAdapter(adapter);
        // The row position matches the index in AppUtils.listingIds, because openListing copies
        // the results in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> openListing(position));

        EditText query = findViewById(R.id.queryInput);
        // Only the keyboard's search action runs a search; returning true consumes it.
        query.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch();
                return true;
            }
            return false;
        });
        findViewById(R.id.searchButton).setOnClickListener(v -> runSearch());
        // A second tap saves the form's filters and searches, through reloadResults.
        findViewById(R.id.filtersButton).setOnClickListener(v -> toggleSearchForm());
        findViewById(R.id.saveSearchButton).setOnClickListener(v -> saveCurrentSearch());
        findViewById(R.id.savedSearchesButton).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SavedSearches_cPro.class), REQUEST_SAVED_SEARCHES));
        findViewById(R.id.accountButton).setOnClickListener(v -> openAccountSettings());
        findViewById(R.id.categoryButton).setOnClickListener(v ->
                startActivityForResult(new Intent(this, CategorySelector_cpro.class), REQUEST_CATEGORY));
        findViewById(R.id.locationButton).setOnClickListener(v ->
                startActivityForResult(new Intent(this, CitySelector_Single.class), REQUEST_CITY));
        // Each entry button goes through openEntry, which applies the sign-in rule from ENTRIES.
        for (Object[] entry : ENTRIES)
            findViewById((Integer) entry[0]).setOnClickListener(v -> openEntry(new Intent(this, (Class<?>) entry[1])));

        recentQueries = new RecentQueriesFragment();
        // rememberQuery later tells this fragment to re-read the stored queries.
        getSupportFragmentManager().beginTransaction().add(R.id.recentQueriesHolder, recentQueries, "recentQueries").commit();

        IntentFilter filter = new IntentFilter();
        // Only these actions are delivered, so a new case in onLocalBroadcast also needs its
        // action listed here.
        for (String action : new String[]{"CheckDevicePosition", "reuseQuery", "ShowGlobalAlert", "MainScreenAlert",
                "OpenNotificationSettings", "DeleteAccountRequestConfirmation", "OpenWalletView", "fetchBlockedUsers",
                "OpenMessagingInterface", "fetchUnreadConversations", "markConversationRead", "refreshFavoritesFansAndContacts",
                "fetchDatingStatus", "OpenMyDatingProfileWithAlert"})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        eventTracker = new EventTracker();
        eventTracker.register(getApplicationContext());
        coinsServerBridge = new CoinsServerBridge();
        coinsServerBridge.register(getApplicationContext());
        // New results for the saved searches since each was last checked.
        AppUtils.checkSavedSearches();

        refreshCategoryLabels();
        // Cleared so the onResume that follows onCreate runs the first search in
        // actOnPendingState.
        AppUtils.resultsLoaded = false;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        eventTracker.unregister(getApplicationContext());
        coinsServerBridge.unregister(getApplicationContext());
        // Removes any pending location listener so it can't call back into a destroyed screen.
        stopPositionUpdates();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new "home" intent's extras are handled just like a returned result.
        handleResultExtras(intent.getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so pending deep links, actions and searches are
        // handled there.
        actOnPendingState();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The city selector has already saved the chosen place (AppUtils.locations): search there.
        if (requestCode == REQUEST_CITY && resultCode == RESULT_OK) AppUtils.resultsLoaded = false;
        // Only successful results that carry data have their extras handled.
        if (resultCode == RESULT_OK && data != null) handleResultExtras(data.getExtras());
    }

    /** The extras that other screens return or send back with their "home" intent. */
    void handleResultExtras(Bundle extras) {
        if (extras == null) return;
        if ("1".equals(extras.getString("needRelogin"))) relogin();
        if ("1".equals(extras.getString("redirectToStoryEntry"))) startActivity(new Intent(this, StoryEntry.class));
        if ("1".equals(extras.getString("redirectToAllStories"))) openEntry(new Intent(this, Stories.class));
        // A copy from My postings opens the form pre-filled; otherwise the category chain starts.
        if ("1".equals(extras.getString("redirectToNewPosting")))
            openEntry(new Intent(this, AppUtils.copiedPosting.isEmpty() ? talmelia.pro.library.posting.Posting_SelectMainCategory.class
                    : talmelia.pro.library.posting.PostAnAd_cPro.class));
        if (extras.containsKey("savedSearch")) {
            // A missing index gives -1, which openSavedSearch rejects.
            openSavedSearch(extras.getInt("savedSearch", -1), extras.getLong("searchLastChecked", 0));
        }
        if ("yes".equals(extras.getString("refreshCatLabels"))) {
            refreshCategoryLabels();
            // The new category labels invalidate the results, so the next resume searches again.
            AppUtils.resultsLoaded = false;
        }
        // The code comes back as a string, so it is compared with the request code turned into
        // text.
        if (extras.containsKey("return_code")) {
            // The sign-in asked for by a main-screen action succeeded: the account settings, or the entry that waits for it.
            if (("" + REQUEST_ACCOUNT_SIGN_IN).equals(extras.getString("return_code"))) openAccountSettings();
            // The waiting entry is cleared before it is opened, so it opens once and can be parked
            // again if sign-in is still missing.
            if (("" + REQUEST_ENTRY_SIGN_IN).equals(extras.getString("return_code")) && entryAfterSignIn != null) {
                Intent entry = entryAfterSignIn;
                entryAfterSignIn = null;
                openEntry(entry);
            }
        }
    }

    /**
     * Passed to requireSignIn and matched again in handleResultExtras.
     */
    static final int REQUEST_ACCOUNT_SIGN_IN = 1741;
    static final int REQUEST_ENTRY_SIGN_IN = 1742;

    /** Opens one of the main screen's screens; one that needs an account opens after the sign-in. */
    void openEntry(Intent intent) {
        // Matches the intent's class name against ENTRIES. When the entry needs an account and
        // requireSignIn returns false, the intent is parked and a later one replaces it. Classes
        // not in ENTRIES, or not needing an account, start at once.
        for (Object[] entry : ENTRIES)
            if (((Class<?>) entry[1]).getName().equals(intent.getComponent().getClassName()) && (Boolean) entry[2]
                    && !AppUtils.requireSignIn(this, 0, REQUEST_ENTRY_SIGN_IN, "Please log in to open this part of the app.")) {
                entryAfterSignIn = intent;
                return;
            }
        // Started for a result so the extras they return reach handleResultExtras.
        startActivityForResult(intent, REQUEST_ENTRY);
    }

    /** Acts on the statics that other screens and the start leave for the main screen. */
    void actOnPendingState() {
        // The link is cleared before it is acted on, so a later resume won't repeat it.
        String link = AppUtils.deepLinkStr;
        if (link != null && link.length() > 0) {
            AppUtils.deepLinkStr = "";
            // A link containing "delete_account" is kept whole as the address the confirmation
            // posts to; any other link is taken as a posting id.
            if (link.contains("delete_account")) confirmAccountDeletion(link);
            else openListingById(link);
        }
        if (AppUtils.launchExtras != null && AppUtils.launchExtras.containsKey("title") && AppUtils.launchExtras.containsKey("body")) {
            // A tray notification opened the app: show what it said.
            showAlert(AppUtils.launchExtras.getString("title"), AppUtils.launchExtras.getString("body"));
            // Removing both keys makes the alert show once.
            AppUtils.launchExtras.remove("title");
            AppUtils.launchExtras.remove("body");
        }
        String startingPoint = AppUtils.launchExtras == null ? "" : AppUtils.launchExtras.getString("starting_point", "");
        if (!startingPoint.isEmpty()) {
            // A tapped notification names the screen to start at (one of the entries above) and, for the stories, the story.
            for (Object[] entry : ENTRIES) {
                // Matched by simple class name, e.g. "Wallet".
                if (!((Class<?>) entry[1]).getSimpleName().equals(startingPoint)) continue;
                Intent start = new Intent(this, (Class<?>) entry[1]);
                // Only the stories screen receives the story to start at, from "starting_config".
                if (entry[1] == Stories.class) start.putExtra("startingStoryId", AppUtils.launchExtras.getString("starting_config", ""));
                openEntry(start);
            }
            // Replaced even when no entry matched, so the starting point is used once.
            AppUtils.launchExtras = new Bundle();
        }
        // A positive mainScreenAction wins over pendingMainAction, and both are reset to -1 so
        // each action runs once; e.g. 2 and 1 give sharing, and the pending 1 is dropped.
        int action = AppUtils.mainScreenAction > 0 ? AppUtils.mainScreenAction : AppUtils.pendingMainAction;
        AppUtils.mainScreenAction = -1;
        AppUtils.pendingMainAction = -1;
        if (action == 1) rateApp();
        else if (action == 2) shareApp();
        if (AppUtils.openSavedSearch) AppUtils.openSavedSearch = false;
        // Searches only when something has cleared resultsLoaded since the last search.
        if (!AppUtils.resultsLoaded) runSearch();
    }

    // ---- search ----

    /** "Clear all" in the search form: drops the category's filters and rebuilds the form. */
    public void onSettingsChanged() {
        // Only the current category's filters are dropped; the other categories keep theirs.
        AppUtils.searchParameters.remove(searchKey());
        SettingsStore.saveSearchParameters();
        if (searchForm != null) {
            // commitNow removes the old form before showSearchForm adds a new one to the same
            // holder in the same call.
            getSupportFragmentManager().beginTransaction().remove(searchForm).commitNow();
            searchForm = null;
            showSearchForm();
        }
    }

    /** "Done" in the search form: keeps its filters for the category and searches again. */
    public void reloadResults() {
        if (searchForm != null) {
            // Stores the form's query string under the category key, where currentSearch reads it
            // through AppUtils.searchParameters.
            AppUtils.searchParameters.put(searchKey(), searchForm.buildQueryString(AppUtils.categoryFilters));
            SettingsStore.saveSearchParameters();
            getSupportFragmentManager().beginTransaction().remove(searchForm).commitNow();
            searchForm = null;
            // The form is hidden before the search runs.
            findViewById(R.id.formScroll).setVisibility(View.GONE);
        }
        runSearch();
    }

    String searchKey() {
        // An empty category key is stored under "sss" instead.
        String key = AppUtils.getCategoryKey(AppUtils.categoryFilters.defaultSearchOption.value);
        return key.isEmpty() ? "sss" : key;
    }

    void toggleSearchForm() {
        // Closing the form keeps its filters and searches again; opening it does neither.
        if (searchForm != null) reloadResults();
        else showSearchForm();
    }

    void showSearchForm() {
        searchForm = new SearchFormFragment();
        // The form is given the shared AppUtils.categoryFilters object itself, not a copy.
        searchForm.searchState = AppUtils.categoryFilters;
        findViewById(R.id.formScroll).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().add(R.id.searchFormHolder, searchForm, "searchForm").commitNow();
    }

    /** Where to search: the chosen city, else the device position; null while neither is known. */
    GeoPoint searchPoint() {
        // A chosen city always wins over the device position.
        if (!AppUtils.locations.isEmpty()) return AppUtils.locations.get(0);
        // The device position is used only when AppUtils.isLocationEnabled() says so.
        if (AppUtils.isLocationEnabled())
            return new GeoPoint(AppUtils.deviceLatitude, AppUtils.deviceLongitude, AppUtils.deviceLocationName);
        // After the IP choice the point is 0,0 with no name, so the location button shows "Near
        // you".
        if (useIpLocation) return new GeoPoint(0, 0, "");
        return null;
    }

    SearchState currentSearch() {
        GeoPoint g = searchPoint();
        String query = ((EditText) findViewById(R.id.queryInput)).getText().toString().trim();
        return new SearchState(g, query, AppUtils.categoryFilters, AppUtils.searchParameters);
    }

    void runSearch() {
        GeoPoint g = searchPoint();
        // With no place the search is put off; onDevicePosition or the IP choice in onDialogResult
        // calls runSearch again.
        if (g == null) {
            waitForPosition();
            return;
        }
        ((Button) findViewById(R.id.locationButton)).setText(g.name.isEmpty() ? "Near you" : g.name);
        SearchState search = currentSearch();
        // Empty queries are never stored.
        rememberQuery(search.query);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "0"));
        // Set before the reply arrives, so resumes while it is in flight don't start another
        // search.
        AppUtils.resultsLoaded = true;
        ((TextView) findViewById(R.id.resultsStatus)).setText("Searching...");
        final int generation = ++searchGeneration;
        final HashMap params = search.copyParams();
        new HttpRequests.RequestTask(reply -> {
            // Replies to older searches, or arriving after onDestroy, are dropped.
            if (generation == searchGeneration && !isDestroyed()) showResults(reply);
        }).execute("POST", "https://" + AppUtils.serverHost + "/l/search.x", params, null);
    }

    void showResults(String reply) {
        results.clear();
        int newOnes = 0;
        // A null reply reads as empty and shows "No listings found."; lines without "posting_id"
        // are skipped.
        for (String line : (reply == null ? "" : reply).split("\n")) {
            if (!line.contains("posting_id")) continue;
            HashMap<String, String> listing = AppUtils.parseResponse(line);
            results.add(listing);
            // "updated" is in seconds and newerThan in milliseconds, hence the * 1000; e.g.
            // newerThan 5000 and updated 6 give 6000 > 5000, so the listing counts as new.
            // newerThan 0 counts nothing.
            if (newerThan > 0 && AppUtils.parseLongOrDefault(listing.get("updated"), 0, 0, Long.MAX_VALUE) * 1000 > newerThan)
                newOnes++;
        }
        adapter.notifyDataSetChanged();
        // E.g. one result gives "1 listing", and three with two new give "3 listings (2 new)".
        String status = results.isEmpty() ? "No listings found." : results.size() + (results.size() == 1 ? " listing" : " listings");
        if (newOnes > 0) status += " (" + newOnes + " new)";
        ((TextView) findViewById(R.id.resultsStatus)).setText(status);
    }

    /**
     * Keeps a searched text in the recent queries (oldest first, no repeats). Off the main thread the
     * settings file is written before saveBookmarkedQueries returns, so the list re-reads it after that.
     */
    void rememberQuery(String query) {
        if (query.isEmpty()) return;
        // Commas are replaced because the stored list is joined with commas.
        String clean = query.replace(",", " ");
        new BackgroundTask<Object, Void, Void>() {
            @Override
            public Void doInBackground(Object... p) {
                ArrayList<String> kept = new ArrayList<>();
                // Drops any entry whose text before "~~" equals the new query, so a repeated
                // search moves to the end, e.g. stored "a,b" and a search for "a" give "b,a".
                for (String q : SettingsStore.getBookmarkedQueries().split(","))
                    if (!q.isEmpty() && !q.split("~~")[0].equals(clean)) kept.add(q);
                kept.add(clean);
                SettingsStore.saveBookmarkedQueries(android.text.TextUtils.join(",", kept));
                return null;
            }

            @Override
            public void onPostExecute(Void v) {
                // The refresh runs only after the write above has finished.
                if (!isDestroyed()) recentQueries.refreshQueries();
            }
        }.execute();
    }

    void saveCurrentSearch() {
        // Without a place nothing is saved, and no message is shown.
        if (searchPoint() == null) return;
        SearchState search = currentSearch();
        ResultDetails d = new ResultDetails();
        // The serialized search is read back by openSavedSearch through new SearchState(title).
        d.title = search.serialize();
        // The subtitle is the query, or the category label when the query is empty.
        d.subtitle = search.query.isEmpty() ? AppUtils.categoryFilters.defaultSearchOption.label : search.query;
        d.startTime = System.currentTimeMillis();
        d.endTime = d.startTime;
        AppUtils.savedSearches.add(d);
        SettingsStore.saveCproSavedSearches();
        showAlert("", "This search has been saved.");
    }

    /** Applies a saved search (category, query, filters, place) and runs it. */
    void openSavedSearch(int index, long lastChecked) {
        // Out-of-range indexes, including -1, are ignored.
        if (index < 0 || index >= AppUtils.savedSearches.size()) return;
        SearchState s = new SearchState(AppUtils.savedSearches.get(index).title);
        AppUtils.categoryFilters.defaultSearchOption.value = s.type;
        AppUtils.categoryFilters.defaultSearchOption.label = AppUtils.categoryName(s.type);
        // The filters go under the key saved with the search, or under the current category's key
        // when none was saved.
        AppUtils.searchParameters.put(s.extra.isEmpty() ? searchKey() : s.extra, s.filters);
        // 0,0 means the search kept no place, and the chosen city stays as it is.
        if (s.latitude != 0 || s.longitude != 0) {
            // The saved place replaces the first chosen one, which searchPoint then uses.
            AppUtils.locations.remove(0 < AppUtils.locations.size() ? AppUtils.locations.get(0) : null);
            AppUtils.locations.add(0, new GeoPoint(s.latitude, s.longitude, s.name));
        }
        ((EditText) findViewById(R.id.queryInput)).setText(s.query);
        refreshCategoryLabels();
        // Results updated after the search was last checked will be counted as new.
        newerThan = lastChecked;
        // The search itself runs in actOnPendingState on the next resume.
        AppUtils.resultsLoaded = false;
    }

    void refreshCategoryLabels() {
        ((Button) findViewById(R.id.categoryButton)).setText(AppUtils.categoryFilters.defaultSearchOption.label);
    }

    // ---- listings ----

    /** The viewer pages through the shown results. */
    void openListing(int position) {
        // The viewer pages through every shown result, so the whole id list is rebuilt.
        AppUtils.listingIds.clear();
        for (HashMap<String, String> l : results) AppUtils.listingIds.add(l.get("posting_id"));
        showListing(position);
    }

    void showListing(int position) {
        Intent intent = new Intent(this, CProListingDisplay.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("iListing", position);
        startActivityForResult(intent, REQUEST_LISTING);
    }

    /** A /l/<id> link: the listing alone. */
    void openListingById(String id) {
        // A linked listing is shown on its own, with nothing to page to.
        AppUtils.listingIds.clear();
        AppUtils.listingIds.add(id);
        showListing(0);
    }

    class ResultsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are filled again, so every field is set on each call.
            View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.main_listing_row, parent, false);
            HashMap<String, String> l = results.get(position);
            ((TextView) row.findViewById(R.id.listingTitle)).setText(AppUtils.decode(l.get("title")));
            // The same price rule as the viewer: "" and "0" show no price.
            String price = l.containsKey("price") && !l.get("price").matches("0?") ? "$" + l.get("price") : "";
            ((TextView) row.findViewById(R.id.listingPrice)).setText(price);
            ((TextView) row.findViewById(R.id.listingLocation)).setText(AppUtils.decode(l.get("location")));
            return row;
        }
    }

    // ---- device position ----

    /** Shows the GPS-waiting dialog and asks for the device position; the search runs when it comes. */
    void waitForPosition() {
        // Set before asking, so a fix that arrives at once still resumes the search.
        searchWaitsForPosition = true;
        if (gpsDialog == null) {
            gpsDialog = AlertDialogFragment.newWithViewId("Finding your location", R.layout.gps_waiting_dialog, false, true);
            gpsDialog.mainScreen = this;
            gpsDialog.show(getSupportFragmentManager(), "gpsWaiting");
        }
        checkDevicePosition();
    }

    /** Fills the device position from the newest fix (or the next one) and announces it. */
    void checkDevicePosition() {
        // Asks only when neither permission is held; onRequestPermissionsResult retries after a
        // grant.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Takes the newest last-known fix, by getTime(), across the enabled providers.
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        if (best != null) {
            onDevicePosition(best);
            return;
        }
        // A listener is already waiting, so a second one isn't added.
        if (positionListener != null) return;
        // Removes itself on the first fix, so it acts once.
        positionListener = location -> {
            stopPositionUpdates();
            onDevicePosition(location);
        };
        // Every enabled provider is asked, with no time or distance limit, and calls back on the
        // main thread; the first to answer wins.
        for (String provider : lm.getProviders(true))
            lm.requestLocationUpdates(provider, 0, 0, positionListener, Looper.getMainLooper());
    }

    void stopPositionUpdates() {
        if (positionListener == null) return;
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(positionListener);
        positionListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either permission being granted retries. On a denial the search keeps waiting, and the
        // dialog's IP choice still lets it go on.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) checkDevicePosition();
    }

    void onDevicePosition(final Location location) {
        new BackgroundTask<Object, Void, String>() {
            @Override
            public String doInBackground(Object... p) {
                // The place name for the position (the Geocoder blocks).
                try {
                    List<Address> found = new Geocoder(MainScreen_Integrated.this, Locale.US)
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        Address a = found.get(0);
                        // Uses the locality, else the sub-admin area, followed by the admin area
                        // when it is known, e.g. "Springfield" and "Illinois" give "Springfield,
                        // Illinois".
                        String city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                        if (city != null) return a.getAdminArea() != null ? city + ", " + a.getAdminArea() : city;
                    }
                } catch (Exception e) {
                }
                // No address, or a failed lookup, gives an empty name, which the location button
                // shows as "Near you".
                return "";
            }

            @Override
            public void onPostExecute(String name) {
                AppUtils.deviceLatitude = location.getLatitude();
                AppUtils.deviceLongitude = location.getLongitude();
                AppUtils.deviceLocationName = name;
                AppUtils.deviceLocationType = 1;
                SettingsStore.saveDeviceLocationInfo();
                // Announced for every fix, even when no search is waiting.
                LocalBroadcastManager.getInstance(MainScreen_Integrated.this).sendBroadcast(new Intent("GPSPositionAndCityAvailable"));
                // Only a waiting search resumes, and the flag is cleared first so the search runs
                // once.
                if (searchWaitsForPosition && !isDestroyed()) {
                    searchWaitsForPosition = false;
                    dismissGpsDialog();
                    runSearch();
                }
            }
        }.execute();
    }

    void dismissGpsDialog() {
        // May run after the state is saved, so state loss is allowed here.
        if (gpsDialog != null && gpsDialog.isAdded()) gpsDialog.dismissAllowingStateLoss();
        gpsDialog = null;
    }

    // ---- dialogs ----

    @Override
    public void onDialogResult(String dialogTag, boolean isCancelButton, CharSequence itemSelected) {
        // The dialog has closed itself, so the reference is dropped and a later wait shows a new
        // one.
        if ("gpsWaiting".equals(dialogTag)) {
            gpsDialog = null;
            // Concatenation turns a null item into "null", so this comparison never throws.
            if ("postUsingIPLocation".equals("" + itemSelected)) {
                // Search now without coordinates; the server places the search by the caller's address.
                useIpLocation = true;
                searchWaitsForPosition = false;
                stopPositionUpdates();
                runSearch();
            }
        } else if ("deleteAccountRequest".equals(dialogTag) && !isCancelButton) {
            requestAccountDeletion();
        } else if (dialogTag != null && dialogTag.startsWith("deleteAccountConfirm:") && !isCancelButton) {
            // The tag carries the link after its prefix, and substring recovers it for the server
            // call.
            confirmDeletionOnServer(dialogTag.substring("deleteAccountConfirm:".length()));
        } else if ("passwordDialog".equals(dialogTag) || "notificationSettings".equals(dialogTag)) {
            // The account dialog and the notification settings report their close here.
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(dialogTag);
            if (dialog instanceof DialogFragment) ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    void showAlert(String title, String message) {
        AlertDialogFragment.newWithMessage(title, message, true, false).show(getSupportFragmentManager(), "alert");
    }

    void openAccountSettings() {
        // When sign-in is needed, its result comes back with REQUEST_ACCOUNT_SIGN_IN, and
        // handleResultExtras calls this method again.
        if (!AppUtils.requireSignIn(this, 0, REQUEST_ACCOUNT_SIGN_IN, "Please log in to change your account settings.")) return;
        PasswordDialog.newInstance(R.layout.password_dialog).show(getSupportFragmentManager(), "passwordDialog");
    }

    void rateApp() {
        try {
            // Without an app for "market:" links, startActivity throws ActivityNotFoundException
            // and the store's web page opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (android.content.ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "app"));
    }

    void shareApp() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(send, "Share the app"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "shr"));
    }

    void relogin() {
        new BackgroundTask<Object, Void, String>() {
            @Override
            public String doInBackground(Object... p) {
                return AppUtils.login(MainScreen_Integrated.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
            }

            @Override
            public void onPostExecute(String result) {
                // Any result not starting with "ok" ends the session and asks for a new sign-in.
                if (!result.startsWith("ok")) {
                    AppUtils.clearSession(MainScreen_Integrated.this);
                    AppUtils.requireSignIn(MainScreen_Integrated.this, 0, 0, "Your session has expired. Please log in again.");
                }
            }
        }.execute();
    }

    // ---- local broadcasts nobody else receives ----

    void onLocalBroadcast(Intent intent) {
        // Concatenation turns a null action into "null", which matches no case.
        String action = "" + intent.getAction();
        switch (action) {
            case "CheckDevicePosition":
                checkDevicePosition();
                break;
            case "reuseQuery":
                ((EditText) findViewById(R.id.queryInput)).setText(intent.getStringExtra("query"));
                runSearch();
                break;
            case "ShowGlobalAlert":
                showAlert(intent.getStringExtra("title"), intent.getStringExtra("text"));
                break;
            case "MainScreenAlert":
                showAlert("", intent.getStringExtra("alert_message"));
                break;
            case "OpenNotificationSettings":
                Fragment password = getSupportFragmentManager().findFragmentByTag("passwordDialog");
                // Only the notification settings stay on screen; the account dialog is closed
                // first.
                if (password instanceof PasswordDialog) ((PasswordDialog) password).dismissAllowingStateLoss();
                NotificationSettingsFragment.newInstance(R.layout.notification_settings_dialog)
                        .show(getSupportFragmentManager(), "notificationSettings");
                break;
            case "DeleteAccountRequestConfirmation":
                AlertDialogFragment.newWithButtons("Delete account",
                        "Would you like to delete your account? We will e-mail you a link to confirm.", "Delete", "Cancel")
                        .show(getSupportFragmentManager(), "deleteAccountRequest");
                break;
            case "OpenWalletView":
                // The flag is bounded by 0 and 1. Going through openEntry means the wallet still
                // needs a signed-in user.
                openEntry(new Intent(this, Wallet.class)
                        .putExtra("startWithCoinPacks", AppUtils.parseIntInRange(intent.getStringExtra("startWithCoinPacks"), 0, 0, 1)));
                break;
            case "fetchBlockedUsers":
                fetchBlockedUsers();
                break;
            case "OpenMessagingInterface":
                // Every extra of the broadcast is passed on to the messaging screen.
                startActivity(new Intent(this, MessagingInterface.class).putExtras(intent));
                break;
            case "fetchUnreadConversations":
            // Both actions lead to the same unread-conversation fetch.
            case "refreshFavoritesFansAndContacts":
                fetchUnreadConversations();
                break;
            case "markConversationRead":
                markConversationRead(intent.getStringExtra("conversationId"));
                break;
            case "fetchDatingStatus":
                AppUtils.fetchDatingStatus();
                break;
            case "OpenMyDatingProfileWithAlert":
                startActivity(new Intent(this, DatingProfile_cPro.class).putExtra("alertMessage", intent.getStringExtra("alertMessage")));
                break;
        }
    }

    /** Reads the signed-in user's blocked users into AppUtils.blockedUsers and announces them. */
    void fetchBlockedUsers() {
        HashMap<String, String> form = new HashMap<>();
        form.put("u", AppUtils.currentUser.name);
        form.put("k", AppUtils.currentUser.extra);
        form.put("a", "l");
        new HttpRequests.RequestTask(reply -> {
            HashMap<String, String> blocked = new HashMap<>();
            for (String line : (reply == null ? "" : reply).split("\n")) {
                String[] f = line.split(":", 2);
                // Keeps lines of the form "digits:rest", e.g. "42:Ann" maps 42 to "Ann"; the
                // status line and anything else are skipped.
                if (f.length == 2 && f[0].matches("[0-9]+")) blocked.put(f[0], f[1]);
            }
            // The list replaces the known one only when the server gave it.
            if (("" + reply).startsWith("result:ok")) AppUtils.blockedUsers = blocked;
            // Announced whether or not the list was replaced.
            LocalBroadcastManager.getInstance(MainScreen_Integrated.this).sendBroadcast(new Intent("blockedUsersReceived"));
        }).execute("POST", "https://" + AppUtils.serverHost + "/a/b.x", form, null);
    }

    // ---- messaging ----

    /**
     * Marks as unread each conversation whose last message came from the other user after the signed-in
     * user last viewed it (fields as Messaging reads them), then announces it.
     */
    void fetchUnreadConversations() {
        HashMap<String, String> form = new HashMap<>();
        form.put("u", AppUtils.currentUser.name);
        form.put("s", AppUtils.currentUser.pendingId);
        form.put("a", "rc");
        new HttpRequests.RequestTask(reply -> {
            // Without ":done:" the reply is ignored: nothing changes and nothing is announced.
            if (!("" + reply).contains(":done:")) return;
            HashMap<String, Integer> unread = new HashMap<>();
            for (String record : reply.replace(":done:", "").split(AppUtils.recordSeparator)) {
                String[] f = record.split(AppUtils.fieldSeparator);
                // Records with fewer than 20 fields are skipped, as are records whose field 18 is
                // the signed-in user.
                if (f.length < 20 || AppUtils.currentUser.name.equals(f[18])) continue;
                // The view time is field 5 when field 1 is the signed-in user, and field 6
                // otherwise.
                long viewed = AppUtils.parseLongOrDefault(AppUtils.currentUser.name.equals(f[1]) ? f[5] : f[6], 0, 0, Long.MAX_VALUE);
                // E.g. a view time of 100 and a field 19 of 150 mark the conversation unread.
                if (AppUtils.parseLongOrDefault(f[19], 0, 0, Long.MAX_VALUE) > viewed) unread.put(f[0], 1);
            }
            // The map is replaced whole, so conversations missing from the reply count as read.
            AppUtils.unreadConversations = unread;
            LocalBroadcastManager.getInstance(MainScreen_Integrated.this).sendBroadcast(new Intent("unreadConversationsUpdated"));
        }).execute("POST", "https://" + AppUtils.serverHost + "/msg/msg.x", form, null);
    }

    /** Reading a conversation is what marks it read on the server. */
    void markConversationRead(String conversationId) {
        HashMap<String, String> form = new HashMap<>();
        form.put("u", AppUtils.currentUser.name);
        form.put("s", AppUtils.currentUser.pendingId);
        // Concatenation sends a null id as "null" instead of failing.
        form.put("c", "" + conversationId);
        form.put("a", "r");
        form.put("i", "0");
        // The reply is not used.
        new HttpRequests.RequestTask(reply -> {
        }).execute("POST", "https://" + AppUtils.serverHost + "/msg/cnv.x", form, null);
    }

    // ---- account deletion ----

    /** Asks the server to e-mail the signed-in user a link that confirms the deletion. */
    void requestAccountDeletion() {
        HashMap<String, String> form = new HashMap<>();
        form.put("u", AppUtils.currentUser.name);
        form.put("k", AppUtils.currentUser.extra);
        new HttpRequests.RequestTask(reply -> {
            // A server error is shown first; then a result starting with "ok" asks the user to
            // check their e-mail, and anything else gives the retry message.
            HashMap<String, String> r = AppUtils.parseResponse(reply);
            if (r.containsKey("error")) showAlert("", r.get("error"));
            else if (("" + r.get("result")).startsWith("ok"))
                showAlert("", "Please check your email and open the link in it to confirm the deletion of your account.");
            else showAlert("", "The server is not responding. Please try again in 5-10 minutes.");
        }).execute("POST", "https://" + AppUtils.serverHost + "/a/dar.x", form, null);
    }

    /** The e-mailed link opened the app: one last question before the account goes. */
    void confirmAccountDeletion(String link) {
        AlertDialogFragment.newWithButtons("Delete account",
                "Your account and all your postings will be deleted. Continue?", "Delete", "Cancel")
                .show(getSupportFragmentManager(), "deleteAccountConfirm:" + link);
    }

    void confirmDeletionOnServer(final String link) {
        new HttpRequests.RequestTask(reply -> {
            HashMap<String, String> r = AppUtils.parseResponse(reply);
            // On success the user is replaced by an empty MediaItem and the session is saved that
            // way, which signs the user out.
            if (("" + r.get("result")).startsWith("ok")) {
                AppUtils.currentUser = new app.http.MediaItem();
                SettingsStore.saveCproSession();
                showAlert("", "Your account has been deleted.");
            } else showAlert("", r.containsKey("error") ? r.get("error") : "The link could not be confirmed. Please try again.");
        }).execute("POST", link, new HashMap<String, String>(), null);
    }
}
