/*
 * Stores app state as key-value files in private storage and restores it into static fields,
 * mostly on AppUtils. Every record goes through writeSettings and readSettings. They join a map
 * into one string, with entrySeparator between entries and keyValueSeparator between key and
 * value, in one file per SettingsKey named "settingsdata." plus the constant's name; busyFlags
 * marks a file while it is read or written. Load methods read one file and copy its values into
 * static fields, falling back to a default or the current value for missing keys. Save methods
 * rebuild the map from those fields and hand it to saveSettings, which moves the write off the
 * main thread. loadAllSettings runs the loaders in a fixed order and then adds "was_initialized"
 * to AppUtils.sessionFlags, which is what isInitialized checks; ensureInitialized starts that load
 * on a new thread.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLngBounds;

import talmelia.pro.library.cPro;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.city.CityRecord;
import app.http.HttpRequests;
import app.http.MediaItem;
import app.res.CategoryFilters;
import app.res.GeoPoint;
import app.res.LabelValuePair;
import app.res.ResourceIdsGroupB;
import app.res.ResultDetails;
import app.text.TextDecoder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*************************************************
 * Application data is loaded and saved here.
 */
public abstract class SettingsStore {

    /**
     * Saves settings to a private file
     */
    public static boolean writeSettings(SettingsKey fileKey, HashMap<String, String> dataToSave) {	//returns true if successful

        //Wait until no one is saving this file
        while (busyFlags.getOrDefault(fileKey, 0) == 1) SystemClock.sleep(10L);
        // The flag is claimed only after the loop above sees the key free. While another read or
        // write of the same key holds it, the caller sleeps in 10 ms steps, so a long save delays
        // every later access to that one file but not to other files.
        busyFlags.put(fileKey, 1);

        //Save the file
        String fileName = "settingsdata." + fileKey;
        // Builds the whole file as one string. With an empty map the string stays empty, the file
        // is written with zero bytes, and readSettings later returns an empty map for it.
        String settingsString = "";
        String[] elements = dataToSave.keySet().toArray(new String[dataToSave.keySet().size()]);
        for (int i = 0; i < elements.length; i++) {
            String key = elements[i];
            // Newlines are escaped because readSettings reads with readLine and appends the lines
            // with nothing between them, so a raw newline would vanish. The marker survives as
            // text and is turned back into "\n" on reading. Keys and values must not contain
            // either separator, because reading splits on them.
            String value = dataToSave.get(key).replaceAll("\n", "_~EOL~_");
            if (settingsString.length() != 0) settingsString += entrySeparator;
            settingsString += key + keyValueSeparator + value;
        }
        try {
            // MODE_PRIVATE without append replaces the file's content, so the map passed in
            // becomes the whole file. Any key that is not in it is gone after the write, which is
            // why each save method puts every field of its file.
            FileOutputStream fos = cPro.a().openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(settingsString.getBytes());
            fos.close();
        } catch (Exception e) {
            // The flag is cleared on failure as well, otherwise every later read or write of this
            // key would spin in the wait loop forever.
            busyFlags.remove(fileKey);
            return false;
        }

        busyFlags.remove(fileKey);
        return true;
    }

    /**
     * Reads all available settings from a private file
     */
    public static HashMap<String, String> readSettings(SettingsKey fileKey) {
        // The result starts empty and is returned even when opening or parsing fails, since the
        // catch below swallows the exception. A missing file and an unreadable one therefore both
        // look like a file with no keys, and callers fall back to their defaults.
        HashMap<String, String> collection = new HashMap<>();

        //Wait until no one is saving this file, or if there is - the rest of the app is not loaded yet
        while ((busyFlags.getOrDefault(fileKey, 0) == 1) && (!AppUtils.isReady()))
            SystemClock.sleep(10L);
        // The wait only lasts while the key is flagged and AppUtils.isReady() is false. Once
        // isReady() returns true the loop ends at once, even with the flag still set, and this
        // read then sets the flag itself.
        busyFlags.put(fileKey, 1);

        //Load the file into a string
        FileInputStream fis;
        try {
            StringBuilder stringData = new StringBuilder();
            String fileName = "settingsdata." + fileKey;
            fis = cPro.a().openFileInput(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String readString;
            while ((readString = reader.readLine()) != null) {
                // Lines are appended with no separator, which matches the write side:
                // writeSettings already turned every newline in a value into the marker, so a file
                // it wrote is one line.
                stringData.append(readString);
            }
            fis.close();

            //Add items from the string into hashmap
            String[] elements = stringData.toString().split(entrySeparator);
            for (int d = 0; d < elements.length; d++) {
                String[] keyValue = elements[d].split(keyValueSeparator);
                // Only pieces that split into exactly two parts are kept. An empty value is lost:
                // "k" + keyValueSeparator splits into just ["k"] because String.split drops
                // trailing empty strings, so after a reload the key is absent rather than mapped
                // to "".
                if (keyValue.length == 2) collection.put(keyValue[0], keyValue[1].replaceAll("_~EOL~_", "\n"));
            }
        } catch (Exception e) {
        }

        // Reached after both success and an exception, because the catch block falls through, so
        // the flag never outlives the read.
        busyFlags.remove(fileKey);
        return collection;
    }

    /**
     * Body of the thread started by saveSettings. The boolean result of writeSettings is dropped,
     * so a failed background save leaves no trace.
     */
    private static void writeSettingsSync(SettingsKey fKey, HashMap<String, String> items) {
        writeSettings(fKey, items);
    }

    /**
     * On the main thread the write runs on a new thread and this call returns before the file
     * exists on disk, so a readSettings right after it may still see the old content. On any other
     * thread it writes inline. The map itself is handed over, so changes made to it before the
     * thread runs can end up in the file.
     */
    public static void saveSettings(SettingsKey fKey, HashMap<String, String> items) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            (new Thread(() -> writeSettingsSync(fKey, items))).start();
        } else {
            writeSettings(fKey, items);
        }
    }

    /**
     * Entry point for the loader thread started by ensureInitialized.
     */
    private static void loadAllSettingsAsync() {
        loadAllSettings();
    }

    /**
     * Returns true when settings are already loaded or a load is in progress, since
     * settingsLoading is true for the whole of loadAllSettings. Otherwise it starts
     * loadAllSettings on a new thread and returns false, telling the caller the data is not there
     * yet.
     */
    public static boolean ensureInitialized() {
        boolean returnValue = true;

        if (!isInitialized() && !AppUtils.settingsLoading) {
            (new Thread(SettingsStore::loadAllSettingsAsync)).start();
            returnValue = false;
        }

        return returnValue;
    }

    /** Touches the class so its static state is set up before the first load. */
    public static void doNothing() {
    }

    /**
     * True once any flag is in sessionFlags; loadAllSettings adds "was_initialized" only after
     * every loader has run, so this stays false during a load.
     */
    public static boolean isInitialized() {
        return AppUtils.sessionFlags != null && AppUtils.sessionFlags.size() > 0;
    }

    /**
     * Uploads the device location string to the server, throttled to one request per 20 seconds.
     * saveDeviceLocationInfo creates it with one argument of the form "lat::lon::name".
     * onPreExecute records what was uploaded, doInBackground sends it, and handleResponse undoes
     * the record when the reply is not "result:ok".
     */
    public static class LocationUploadTask extends BackgroundTask {
        /**
         * Decided before the upload and read after it, so the broadcast choice reflects the state
         * before this upload changed lastLocationUploadTime.
         */
        boolean needsStatusBroadcast = false;

        @Override
        public void onPreExecute() {
            // A status broadcast is needed when location is off or nothing has been uploaded yet.
            // The uploaded coordinates are set before the request so saveDeviceLocationInfo
            // measures its distance check against this point; handleResponse resets them to 0 on
            // failure.
            needsStatusBroadcast = !AppUtils.isLocationEnabled() || AppUtils.lastLocationUploadTime < 1;
            AppUtils.uploadedLatitude = AppUtils.deviceLatitude;
            AppUtils.uploadedLongitude = AppUtils.deviceLongitude;
        }

        @Override
        public String doInBackground(Object... params) {
            // Stays "" when the request is skipped by the throttle below.
            String returnValue = "";

            String deviceGPSLocation = (String) params[0];

            long secondsNow = AppUtils.nowSeconds();
            // Throttle of one request per 20 seconds. Example: last upload at 1000 and now 1015
            // gives 15, not above 20, so nothing is sent. The time is stored before the request,
            // so a failed request still blocks retries for 20 seconds.
            if ((secondsNow - AppUtils.lastLocationUploadTime) > 20) {
                AppUtils.lastLocationUploadTime = secondsNow;
                HashMap<String, String> formInput = new HashMap<>();
                // Form fields: "u" is currentUser.name, "k" is currentUser.extra and "g" is the
                // location string passed to execute.
                formInput.put("u", AppUtils.currentUser.name);
                formInput.put("k", AppUtils.currentUser.extra);
                formInput.put("g", deviceGPSLocation);
                returnValue = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/a/u_gps.x", formInput);
            }

            return returnValue;
        }

        @Override
        public void onPostExecute(Object backgroundOutput) {
            // Runs after doInBackground and receives its string result.
            handleResponse((String) backgroundOutput);
        }

        /**
         * A throttled run returns "", which does not start with "result:ok", so it also resets the
         * uploaded coordinates to 0. A later saveDeviceLocationInfo then measures distance from
         * (0, 0) and usually qualifies for a new upload.
         */
        public void handleResponse(String response) {
            //Analyze the response
            if (!response.startsWith("result:ok")) {
                AppUtils.uploadedLatitude = 0;
                AppUtils.uploadedLongitude = 0;
            }

            //Update status
            if ((needsStatusBroadcast) && (cPro.a() != null)) {
                // Sends the local broadcast "fetchDatingStatus" when onPreExecute decided it was
                // needed, and is skipped when cPro.a() returns null.
                Intent intent = new Intent("fetchDatingStatus");
                LocalBroadcastManager.getInstance(cPro.a()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Category text cached in settings together with its save time in seconds. A timestamp below 1
     * means nothing is stored, and loadCatInfo then uses the bundled resource instead.
     */
    public static class CatInfo {
        public long timestamp;
        public String catInfo;

        public CatInfo(long timestamp, String catInfo) {
            this.timestamp = timestamp;
            this.catInfo = catInfo;
        }
    }

    /**
     * These are used as regular expressions by String.split. They contain no regex metacharacters,
     * so they match literally.
     */
    public static String entrySeparator = "#~!~#";
    public static String keyValueSeparator = "-:#:-";
    /**
     * Separates latitude, longitude and name in each city list line, so a city name must not
     * contain it.
     */
    public static String cityFieldSeparator = "--==::";

    /**
     * Per-file flag: 1 while a read or write of that file runs, removed afterwards. A missing key
     * means the file is free. The main thread and the save and load threads all set and remove
     * flags, so the map is a concurrent one: a plain HashMap could bring a removed flag back.
     */
    public static Map<SettingsKey, Integer> busyFlags = new ConcurrentHashMap<>();

    /**
     * Each constant names one file, "settingsdata." plus the constant's name, since the enum does
     * not override toString. Renaming a constant therefore points it at a new, empty file.
     */
    public enum SettingsKey {
        SELECTED_CITIES,
        RECENT_CITIES,
        SELECTED_CATEGORY,
        RECENT_CATEGORY,
        FAVORITES,
        ACCOUNTS,
        ALREADY_SEEN,
        GENERAL_SETTINGS,
        NOTIFICATIONS,
        SAVED_SEARCHES,
        SEARCH_AGENTS,
        HIDDEN_ADS,
        SEARCH_CNTR,
        SELECTED_ACCOUNT,
        PLUS_ONE_STATUS,
        EMAIL_TEMPLATES,
        FILTERING_SETTINGS,
        RATING_PARAMETERS,
        BOOKMARKED_QUERIES,
        UPGRADEREQUEST_INFO,
        DOWNLOAD_OTHER_REQUEST,
        ALREADY_DOWNLOADED_OTHER_APPS,
        USAGE_TIME,
        CITY_SELECTOR_STATE,
        CATEGORY_SELECTOR_STATE,
        DEVICE_LOCATION_INFO,
        PRO_PLUS_UPGRADE,
        SETTINGS_INFO,
        RESULTS_VIEW_TYPE,
        COMMENTER_NAME,
        AD_PARAMETERS,
        USER_AGENT,
        LAST_SYNC_TIME,
        SEARCH_PARAMETERS,
        ADMARKETPLACE_PARAMETERS,
        LAST_MAP_LOCATION,
        AMP_SIGNATURE,
        AMP_PARAMS,
        REDIRECT_OTHERS,
        CP_ACCOUNT,
        PTRN_PATTERNS,
        SPRM_PATTERNS,
        CPRO_ACCOUNT,
        SEARCH_LOCATION,
        CPRO_SPRM_PATTERNS,
        CPRO_SESSION,
        CPRO_SAVED_SEARCHES,
        EMAIL_ADDRESS,
        CPRO_ACTIVE_FAVORITES,
        STATS_PARAMETERS,
        COIN_EARNING_TIMESTAMPS,
        CPRO_PURCHASING_PARAMETERS,
        CPRO_PENGUINS_STATUS,
        CPRO_CITY_LIST,
        INVITATIONS_INFO,
        POST_GENDER_PREFS,
        LAST_MESSAGING_TIMESTAMP,
        NEW_MESSAGES,
        ONE_DAY_PASS,
        PHOTO_UPLOAD_PURCHASE,
        FOLLOWING,
        LIKED_STORIES,
        LAST_FOLLOWING_CHECK,
        RANDOM_USER_ID,
        CAT_INFO_ALL,
        CAT_INFO_APP,
        CAMPAIGN_LOCAL_CACHE
    }

    /**
     * settingsLoading stays true for the whole run, which keeps ensureInitialized from starting a
     * second load, and settingsLoaded turns true only after the last loader. The order matters:
     * loadCproSession creates AppUtils.currentUser, and loadGeneralSettings runs after the
     * category and filtering loaders that also work on AppUtils.categoryFilters.
     */
    public static void loadAllSettings() {
        AppUtils.settingsLoading = true;
        AppUtils.settingsLoaded = false;

        loadCproAccount();
        loadInfoText();
        loadRecentlySeen();
        loadHiddenAds();
        loadSearchCounters();
        loadSettingsInfo();
        loadResultsViewType();
        loadSelectedCities();
        // "cpro_furniture" is the category applied through applyCproCategory when no selection is
        // stored, and the same value is refreshed at the end.
        loadSelectedCategory("cpro_furniture");
        loadFilteringSettings();
        loadGeneralSettings(AppUtils.categoryFilters);
        loadProPlusUpgrade();
        loadAdParameters();
        loadSearchParameters();
        loadCpAccount();
        loadCategoryTable();
        loadDeviceLocationInfo();
        loadCatInfo();
        loadCproSession();
        loadCproSavedSearches();
        loadCproActiveFavorites();
        loadCproPurchasingParameters();
        loadPenguinsStatus();
        loadRatingParameters();
        loadStatsParameters();
        loadCoinEarningTimestamps();
        loadCityList();
        loadPostGenderPrefs();
        loadOneDayPass();
        loadPhotoUploadPurchase();
        loadFollowing();
        loadLikedStories();
        loadLastFollowingCheck();
        loadRandomUserId();

        AppUtils.refreshCategory("cpro_furniture");
        // sessionFlags can be null on first run. Adding the flag is what flips isInitialized to
        // true.
        if (AppUtils.sessionFlags == null) AppUtils.sessionFlags = new ArrayList<String>();
        AppUtils.sessionFlags.add("was_initialized");

        AppUtils.settingsLoaded = true;
        AppUtils.settingsLoading = false;
    }

    /**
     * The stored list is "id==seconds" entries joined by commas. Entries younger than 24 hours go
     * into alreadySeenAds, and the file is rewritten only if some entry was dropped. Example: at
     * 1,000,000 the cutoff is 913,600, so "a==950000" is kept and "b==900000" is dropped. An empty
     * list splits to one empty piece, which counts as dropped, so an empty stored list is saved
     * again on each load.
     */
    public static void loadRecentlySeen() {
        int currTimestamp, removedOld;
        HashMap<String, String> loadedData;

        AppUtils.alreadySeenAds.clear();
        loadedData = readSettings(SettingsKey.ALREADY_SEEN);
        String alreadySeen = loadedData.containsKey("alreadySeenAdsList") ? loadedData.get("alreadySeenAdsList") : "";

        //Remove entries too old
        String[] lst = alreadySeen.split(",");
        // Current time in whole seconds, the same unit as the stored timestamps.
        currTimestamp = (int) (System.currentTimeMillis() / 1000L);
        removedOld = 0;
        alreadySeen = "";
        for (int i = 0; i < lst.length; i++) {
            String[] singleAd = lst[i].split("==");
            int tstmp = -1;
            if (singleAd.length == 2) {
                try {
                    tstmp = Integer.parseInt(singleAd[1]);
                } catch (NumberFormatException e) {
                }
                if (tstmp > currTimestamp - 24 * 60 * 60) {
                    AppUtils.alreadySeenAds.put(singleAd[0], "");
                    if (!alreadySeen.equals("")) alreadySeen += ",";
                    alreadySeen += lst[i];
                } else {
                    removedOld = 1;
                }
            } else {
                removedOld = 1;
            }
        }

        //Save the settings
        if (removedOld == 1) {
            final String alreadySeenFinal = alreadySeen;
            HashMap<String, String> hms = new HashMap<String, String>() {
                {
                    put("alreadySeenAdsList", alreadySeenFinal);
                }
            };
            saveSettings(SettingsKey.ALREADY_SEEN, hms);
        }
    }

    /**
     * A URL is reduced to its last path segment without ".html", so ".../1234.html" gives "1234".
     * The list is read from the file, not from alreadySeenAds, and the method writes only when the
     * id is not already in it.
     */
    public static void markAdSeen(String adURLOrAdId, boolean isId) {
        String adId = isId ? adURLOrAdId : "";

        if (!isId) {
            String[] adPath = adURLOrAdId.split("/");
            adId = adPath[adPath.length - 1].replace(".html", "");
        }

        boolean newlyAdded = false;

        //Load data
        HashMap<String, String> loadedData = readSettings(SettingsKey.ALREADY_SEEN);
        String alreadySeen = loadedData.containsKey("alreadySeenAdsList") ? loadedData.get("alreadySeenAdsList") : "";

        //Check whether the ad is already stored
        String[] lst = alreadySeen.split(",");
        for (int i = 0; i < lst.length; i++) {
            // newlyAdded becomes true when some entry contains adId + "==", and in that case
            // nothing is changed or saved.
            if (lst[i].contains(adId + "==")) newlyAdded = true;
        }

        if (!newlyAdded) {
            //Remove old entries
            AppUtils.alreadySeenAds.clear();
            // Keeps only the newest 1000 entries by position, since new ones are appended at the
            // end. Example: 1005 entries keep indexes 5 to 1004, before the age filter runs.
            if (lst.length > 1000) {
                ArrayList<String> array = new ArrayList<>();
                for (int i = lst.length - 1000; i < lst.length; i++) array.add(lst[i]);
                lst = new String[array.size()];
                array.toArray(lst);
            }

            int currTimestamp = (int) (System.currentTimeMillis() / 1000L);
            alreadySeen = "";
            for (int i = 0; i < lst.length; i++) {
                String[] singleAd = lst[i].split("==");
                int tstmp = -1;
                if (singleAd.length == 2) {
                    try {
                        tstmp = Integer.parseInt(singleAd[1]);
                    } catch (NumberFormatException e) {
                    }
                    // Here the window is three days, 259,200 seconds. Entries with a timestamp
                    // that does not parse stay at -1 and are dropped, as are pieces without
                    // exactly one "==".
                    if (tstmp > currTimestamp - 3 * 24 * 60 * 60) {
                        AppUtils.alreadySeenAds.put(singleAd[0], "");
                        if (!alreadySeen.equals("")) alreadySeen += ",";
                        alreadySeen += lst[i];
                    }
                }
            }
            // The new id is appended with the current time, and alreadySeenAds is rebuilt from the
            // surviving entries plus this one.
            alreadySeen += (alreadySeen.length() > 0 ? "," : "") + adId + "==" + currTimestamp;
            AppUtils.alreadySeenAds.put(adId, "");

            final String alreadySeenToStore = alreadySeen;
            HashMap<String, String> hms = new HashMap<String, String>() {
                {
                    put("alreadySeenAdsList", alreadySeenToStore);
                }
            };
            saveSettings(SettingsKey.ALREADY_SEEN, hms);
        }
    }

    /**
     * Same format and rules as loadRecentlySeen, but for hiddenAds with a seven-day window of
     * 604,800 seconds. The file is rewritten only when something was dropped.
     */
    public static void loadHiddenAds() {
        int currTimestamp, removedOld;
        HashMap<String, String> loadedData;

        AppUtils.hiddenAds.clear();
        loadedData = readSettings(SettingsKey.HIDDEN_ADS);
        String hidden = loadedData.containsKey("hiddenAdsList") ? loadedData.get("hiddenAdsList") : "";

        //Remove entries older than a week
        String[] lst = hidden.split(",");
        currTimestamp = (int) (System.currentTimeMillis() / 1000L);
        removedOld = 0;
        hidden = "";
        for (int i = 0; i < lst.length; i++) {
            String[] singleAd = lst[i].split("==");
            int tstmp = -1;
            if (singleAd.length == 2) {
                try {
                    tstmp = Integer.parseInt(singleAd[1]);
                } catch (NumberFormatException e) {
                }
                if (tstmp > currTimestamp - 7 * 24 * 60 * 60) {
                    AppUtils.hiddenAds.put(singleAd[0], "");
                    if (!hidden.equals("")) hidden += ",";
                    hidden += lst[i];
                } else {
                    removedOld = 1;
                }
            } else {
                removedOld = 1;
            }
        }

        //Save the settings
        if (removedOld == 1) {
            final String hiddenFinal = hidden;
            HashMap<String, String> hms = new HashMap<String, String>() {
                {
                    put("hiddenAdsList", hiddenFinal);
                }
            };
            saveSettings(SettingsKey.HIDDEN_ADS, hms);
        }
    }

    /**
     * Acts only when the state would change, that is hiding an ad that is not hidden or unhiding
     * one that is. The URL form is reduced to an id as in markAdSeen. In every other case the file
     * is only read.
     */
    public static void setAdHidden(String adURLOrAdId, boolean unhide, boolean isId) {
        String adId;
        if (!isId) {
            String[] adPath = adURLOrAdId.split("/");
            adId = adPath[adPath.length - 1].replace(".html", "");
        } else {
            adId = adURLOrAdId;
        }

        //Load data
        HashMap<String, String> loadedData = readSettings(SettingsKey.HIDDEN_ADS);
        String hidden = loadedData.containsKey("hiddenAdsList") ? loadedData.get("hiddenAdsList") : "";

        //Check whether the ad is already stored
        String[] lst = hidden.split(",");
        boolean alreadyHidden = false;
        for (int i = 0; i < lst.length; i++) {
            if (lst[i].contains(adId + "==")) alreadyHidden = true;
        }

        if ((!alreadyHidden && !unhide) || (alreadyHidden && unhide)) {
            //Remove old entries
            AppUtils.hiddenAds.clear();
            // Trims to the newest 1000 entries by position before filtering by age, so the file
            // never grows past about 1000 plus the one being added.
            if (lst.length > 1000) {
                ArrayList<String> array = new ArrayList<>();
                for (int i = lst.length - 1000; i < lst.length; i++) array.add(lst[i]);
                lst = new String[array.size()];
                array.toArray(lst);
            }

            int currTimestamp = (int) (System.currentTimeMillis() / 1000L);
            hidden = "";
            for (int i = 0; i < lst.length; i++) {
                String[] singleAd = lst[i].split("==");
                if (singleAd.length == 2) {
                    int tstmp = -1;
                    try {
                        tstmp = Integer.parseInt(singleAd[1]);
                    } catch (NumberFormatException e) {
                    }
                    // Entries older than seven days are dropped on every change, not only at load
                    // time.
                    boolean keep = tstmp > currTimestamp - 7 * 24 * 60 * 60;
                    //Drop the ad that is being unhidden
                    if (alreadyHidden && unhide && lst[i].contains(adId + "==")) keep = false;
                    if (keep) {
                        AppUtils.hiddenAds.put(singleAd[0], "");
                        if (!hidden.equals("")) hidden += ",";
                        hidden += lst[i];
                    }
                }
            }
            // A new hide is appended with the current time.
            if (!alreadyHidden && !unhide) {
                hidden += (hidden.length() > 0 ? "," : "") + adId + "==" + currTimestamp;
                AppUtils.hiddenAds.put(adId, "");
            }

            final String hiddenToStore = hidden;
            HashMap<String, String> hms = new HashMap<String, String>() {
                {
                    put("hiddenAdsList", hiddenToStore);
                }
            };
            saveSettings(SettingsKey.HIDDEN_ADS, hms);
        }
    }

    /**
     * Missing keys keep the current value of each field rather than resetting it.
     */
    public static void loadAdParameters() {
        HashMap<String, String> hms = readSettings(SettingsKey.AD_PARAMETERS);

        AppUtils.userAgent = hms.containsKey("userAgent") ? hms.get("userAgent") : AppUtils.userAgent;
        AppUtils.returnToSearchCount = hms.containsKey("returnToSearchCount") ? AppUtils.parseIntInRange(hms.get("returnToSearchCount"), 0, 0, Integer.MAX_VALUE) : AppUtils.returnToSearchCount;
    }

    /**
     * Requires AppUtils.currentUser to be non-null; loadCproSession creates it first.
     */
    public static void resetSessionInfo() {
        MediaItem session = AppUtils.currentUser;
        session.pendingId = "";
        session.pendingTime = 0;
        session.name = "";
        session.url = "";
        session.mimeType = "";
        session.label = "";
        session.path = "";
        session.note = "";
        session.count = 0;
        session.flags = 0;
        session.extra = "";
    }

    /**
     * Creates a new MediaItem on each load, so references held elsewhere to the previous
     * currentUser object no longer track the session. Stored keys map onto differently named
     * MediaItem fields (user_id to name, username to url, password to mimeType, email to path, key
     * to extra), and saveCproSession must keep the same mapping.
     */
    public static void loadCproSession() {
        HashMap<String, String> hms = readSettings(SettingsKey.CPRO_SESSION);
        AppUtils.currentUser = new MediaItem();
        resetSessionInfo();

        if (hms.containsKey("session_id")) AppUtils.currentUser.pendingId = hms.get("session_id");
        // Timestamp and numeric fields go through the AppUtils parse helpers with 0 as the first
        // argument, so bad text does not throw here.
        if (hms.containsKey("session_id_timestamp"))
            AppUtils.currentUser.pendingTime = AppUtils.parseLongOrDefault(hms.get("session_id_timestamp"), 0, 0, Long.MAX_VALUE);
        if (hms.containsKey("user_id")) AppUtils.currentUser.name = hms.get("user_id");
        if (hms.containsKey("full_name")) AppUtils.currentUser.label = hms.get("full_name");
        if (hms.containsKey("username")) AppUtils.currentUser.url = hms.get("username");
        if (hms.containsKey("password")) AppUtils.currentUser.mimeType = hms.get("password");
        if (hms.containsKey("email")) AppUtils.currentUser.path = hms.get("email");
        if (hms.containsKey("city_state")) AppUtils.currentUser.note = hms.get("city_state");
        if (hms.containsKey("email_validated"))
            AppUtils.currentUser.count = AppUtils.parseIntInRange(hms.get("email_validated"), 0, 0, Integer.MAX_VALUE);
        if (hms.containsKey("has_photo"))
            AppUtils.currentUser.flags = AppUtils.parseIntInRange(hms.get("has_photo"), 0, 0, Integer.MAX_VALUE);
        if (hms.containsKey("key")) AppUtils.currentUser.extra = hms.get("key");
    }

    /**
     * Writes every session field. Empty strings are written too and come back as absent keys,
     * which resetSessionInfo already turns into "".
     */
    public static void saveCproSession() {
        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("session_id", AppUtils.currentUser.pendingId);
                put("session_id_timestamp", "" + AppUtils.currentUser.pendingTime);
                put("user_id", AppUtils.currentUser.name);
                put("full_name", AppUtils.currentUser.label);
                put("username", AppUtils.currentUser.url);
                put("password", AppUtils.currentUser.mimeType);
                put("email", AppUtils.currentUser.path);
                put("city_state", AppUtils.currentUser.note);
                put("email_validated", "" + AppUtils.currentUser.count);
                put("has_photo", "" + AppUtils.currentUser.flags);
                put("key", AppUtils.currentUser.extra);
            }
        };
        saveSettings(SettingsKey.CPRO_SESSION, hms);
    }

    /**
     * Missing keys leave cpAccountId and the warning flag as they were. The flag becomes true only
     * for the exact text "1".
     */
    public static void loadCpAccount() {
        HashMap<String, String> hms = readSettings(SettingsKey.CP_ACCOUNT);

        //Populate the data
        if (hms.containsKey("cpAccountId")) AppUtils.cpAccountId = hms.get("cpAccountId");
        if (hms.containsKey("doNotShowPostingConvenienceFeeWarning"))
            AppUtils.doNotShowPostingConvenienceFeeWarning = hms.get("doNotShowPostingConvenienceFeeWarning").equals("1");
    }

    public static void saveCpAccount() {
        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("cpAccountId", AppUtils.cpAccountId);
                put("doNotShowPostingConvenienceFeeWarning", AppUtils.doNotShowPostingConvenienceFeeWarning ? "1" : "0");
            }
        };
        saveSettings(SettingsKey.CP_ACCOUNT, hms);
    }

    /**
     * Only device_id is stored in this file. When it is missing, AppUtils.deviceId keeps its
     * current value.
     */
    public static void loadCproAccount() {
        HashMap<String, String> hms = readSettings(SettingsKey.CPRO_ACCOUNT);

        //Populate the data
        if (hms.containsKey("device_id")) AppUtils.deviceId = hms.get("device_id");
    }

    public static void saveCproAccount() {
        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("device_id", AppUtils.deviceId);
            }
        };
        saveSettings(SettingsKey.CPRO_ACCOUNT, hms);
    }

    /**
     * Reads the file on every call rather than caching it, and returns "" when nothing is stored.
     */
    public static String getBookmarkedQueries() {
        HashMap<String, String> hms = readSettings(SettingsKey.BOOKMARKED_QUERIES);
        return hms.containsKey("bookmarkedQueries") ? hms.get("bookmarkedQueries") : "";
    }

    /**
     * Replaces the whole stored text; on the main thread the write finishes after this returns.
     */
    public static void saveBookmarkedQueries(String newFav) {
        HashMap<String, String> hms = new HashMap<>();
        hms.put("bookmarkedQueries", newFav);
        saveSettings(SettingsKey.BOOKMARKED_QUERIES, hms);
    }

    /**
     * Each line is "name::f1::f2::f3::f4::f5" with exactly six parts. f2 is passed to setDetails
     * before f1. Double.parseDouble throws NumberFormatException on malformed numbers, which is
     * not caught here and ends the whole loadAllSettings run. Newlines inside the stored value
     * were restored by readSettings, which is why splitting on "\n" finds the lines.
     */
    public static void loadSelectedCities() {
        AppUtils.selectedCities.clear();

        HashMap<String, String> hms = readSettings(SettingsKey.SELECTED_CITIES);
        if (hms.containsKey("selectedCities")) {
            //Load entries from stored file
            String[] lines = hms.get("selectedCities").split("\n");
            for (int i = 0; i < lines.length; i++) {
                String[] elements = lines[i].split("::");
                if (elements.length == 6) {
                    CityRecord selCity = new CityRecord(elements[0]);
                    selCity.setDetails(Double.parseDouble(elements[2]), Double.parseDouble(elements[1]),
                            elements[3], elements[4], elements[5]);
                    AppUtils.selectedCities.add(selCity);
                }
            }
        }

        AppUtils.recentCities.clear();

        HashMap<String, String> hms2 = readSettings(SettingsKey.RECENT_CITIES);
        if (hms2.containsKey("recentCities")) {
            String[] lines = hms2.get("recentCities").split("\n");
            for (int i = 0; i < lines.length; i++) {
                String[] elements = lines[i].split("::");
                if (elements.length == 6) {
                    CityRecord selCity = new CityRecord(elements[0]);
                    selCity.setDetails(Double.parseDouble(elements[2]), Double.parseDouble(elements[1]),
                            elements[3], elements[4], elements[5]);
                    // Recent cities are keyed by the fourth field, so two lines sharing it leave
                    // only the later one.
                    AppUtils.recentCities.put(elements[3], selCity);
                }
            }
        }
    }

    /**
     * The stored selection is "label::value", and value "ppp" is replaced by the dating option.
     * With no stored selection the category comes from applyCproCategory. A stored but malformed
     * selection falls into neither branch and leaves defaultSearchOption unchanged.
     */
    public static void loadSelectedCategory(String cproCategory) {
        String[] catProperties;
        String[] catsLoaded;

        HashMap<String, String> hms = readSettings(SettingsKey.SELECTED_CATEGORY);

        AppUtils.filteringPersonals = (hms.containsKey("filtering-personals")) ? hms.get("filtering-personals") : "";

        //Load each category for search
        AppUtils.personalsDisclaimerAccepted = (hms.containsKey("personalsDisclaimerAccepted")) && (hms.get("personalsDisclaimerAccepted").equals("1"));
        if (hms.containsKey("cProSelectedCategory")) {
            catProperties = hms.get("cProSelectedCategory").split("::");
            if (catProperties.length == 2 && catProperties[0].length() > 0 && catProperties[1].length() > 0) {
                AppUtils.categoryFilters.defaultSearchOption.label = catProperties[0];
                AppUtils.categoryFilters.defaultSearchOption.value = catProperties[1];

                if (AppUtils.categoryFilters.defaultSearchOption.value.equals("ppp")) {
                    AppUtils.categoryFilters.defaultSearchOption.label = "Dating Search";
                    AppUtils.categoryFilters.defaultSearchOption.value = "dtp";
                }
            }
        } else {
            applyCproCategory(cproCategory);
        }

        AppUtils.recentCategories.clear();
        hms = readSettings(SettingsKey.RECENT_CATEGORY);
        if (hms.containsKey("recentCategory")) {
            String[] lst = hms.get("recentCategory").split("\n");
            if (lst.length > 0) {
                for (int c = 0; c < lst.length; c++) {
                    // Recent entries are "label::value" lines, and lines with an empty part are
                    // skipped.
                    catsLoaded = lst[c].split("::");
                    if (catsLoaded.length == 2 && catsLoaded[0].length() > 0 && catsLoaded[1].length() > 0)
                        AppUtils.recentCategories.add(new LabelValuePair(catsLoaded[0], catsLoaded[1]));
                }
            }
        }
    }

    /**
     * Saves the selection, then moves it to the front of recentCategories, removing any entry with
     * the same value and trimming to maxRecentCategories. Example with a maximum of 3: [B, A, C]
     * and selecting A gives [A, B, C]. The recent list is written with a trailing "\n", which the
     * reader's split drops.
     */
    public static void saveSelectedCategory() {
        String catString = AppUtils.categoryFilters.defaultSearchOption.label + "::" + AppUtils.categoryFilters.defaultSearchOption.value;
        final String data = catString;
        final String filteringPersonalsToStore = AppUtils.filteringPersonals;
        final String personalsDisclaimerAcceptedString = AppUtils.personalsDisclaimerAccepted ? "1" : "0";

        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("filtering-personals", filteringPersonalsToStore);
                put("cProSelectedCategory", data);
                put("personalsDisclaimerAccepted", personalsDisclaimerAcceptedString);
            }
        };
        saveSettings(SettingsKey.SELECTED_CATEGORY, hms);

        //Update recent categories
        LabelValuePair lastSelected = new LabelValuePair(AppUtils.categoryFilters.defaultSearchOption.label, AppUtils.categoryFilters.defaultSearchOption.value);

        for (int i = 0; i < AppUtils.recentCategories.size(); i++) {
            if (AppUtils.recentCategories.get(i).value.equals(AppUtils.categoryFilters.defaultSearchOption.value)) {
                AppUtils.recentCategories.remove(i);
                // Steps back because remove shifts the next element into slot i, which would
                // otherwise be skipped.
                i--;
            }
        }
        AppUtils.recentCategories.add(0, lastSelected);
        while (AppUtils.recentCategories.size() > AppUtils.maxRecentCategories) {
            AppUtils.recentCategories.remove(AppUtils.recentCategories.size() - 1);
        }

        String recent = "";
        for (int i = 0; i < AppUtils.recentCategories.size(); i++) {
            recent += AppUtils.recentCategories.get(i).label + "::" + AppUtils.recentCategories.get(i).value + "\n";
        }

        final String recentSelected = recent;
        HashMap<String, String> hms2 = new HashMap<String, String>() {
            {
                put("recentCategory", recentSelected);
            }
        };
        saveSettings(SettingsKey.RECENT_CATEGORY, hms2);
    }

    /**
     * Maps an app category name to a default label and value. Unknown names fall to All For Sale
     * with value "sss", and both "cpro_dating" and "cpro_love" give the dating option.
     */
    public static void applyCproCategory(String s) {
        if (s.equals("cpro_cars")) {
            AppUtils.categoryFilters.defaultSearchOption.label = "Cars & Trucks";
            AppUtils.categoryFilters.defaultSearchOption.value = "cta";
        } else if (s.equals("cpro_electronics")) {
            AppUtils.categoryFilters.defaultSearchOption.label = "Electronics";
            AppUtils.categoryFilters.defaultSearchOption.value = "ela";
        } else if (s.equals("cpro_furniture")) {
            AppUtils.categoryFilters.defaultSearchOption.label = "Furniture";
            AppUtils.categoryFilters.defaultSearchOption.value = "fua";
        } else if (s.equals("cpro_freestuff")) {
            AppUtils.categoryFilters.defaultSearchOption.label = "Free Stuff";
            AppUtils.categoryFilters.defaultSearchOption.value = "zip";
        } else if (s.equals("cpro_donate")) {
            AppUtils.categoryFilters.defaultSearchOption.label = "Crowdfunding";
            AppUtils.categoryFilters.defaultSearchOption.value = "cmx";
        } else if (s.equals("cpro_dating") || s.equals("cpro_love")) {
            AppUtils.categoryFilters.defaultSearchOption.label = "Dating Search";
            AppUtils.categoryFilters.defaultSearchOption.value = "dtp";
        } else if (s.equals("cpro_apartments")) {
            AppUtils.categoryFilters.defaultSearchOption.label = "All Housing";
            AppUtils.categoryFilters.defaultSearchOption.value = "hhh";
        } else if (s.equals("cpro_jobs")) {
            AppUtils.categoryFilters.defaultSearchOption.label = "All Jobs";
            AppUtils.categoryFilters.defaultSearchOption.value = "jjj";
        } else {
            AppUtils.categoryFilters.defaultSearchOption.label = "All For Sale";
            AppUtils.categoryFilters.defaultSearchOption.value = "sss";
        }
    }

    public static void loadSettingsInfo() {
        AppUtils.settingsInfoFlag = 0;
        HashMap<String, String> hms = readSettings(SettingsKey.SETTINGS_INFO);
        // Integer.parseInt is not guarded here, so a stored value that is not a number throws out
        // of loadAllSettings.
        AppUtils.settingsInfoFlag = (hms.containsKey("settingsInfoFlag")) ? Integer.parseInt(hms.get("settingsInfoFlag")) : 0;
    }

    /**
     * Reads a bundled string resource rather than a settings file, and fills AppUtils.settingsInfo
     * through parseInfoSections.
     */
    public static void loadInfoText() {
        //Load settings.txt
        String stringContents2 = AppUtils.getStringResource(ResourceIdsGroupB.thirdResourceId);
        parseInfoSections(stringContents2);
    }

    /**
     * Header lines look like ":cat:sub:". With both parts empty (":::") the section is "general",
     * ":cat::" gives "cat", and ":cat:sub:" gives "cat:sub". Only lines containing "---" after a
     * header are kept, joined with \n per section, and lines before the first header are ignored.
     * A "version:x" line stores "x" under "version".
     */
    public static void parseInfoSections(String settingsTxt) {
        AppUtils.settingsInfo.clear();

        String[] lines = settingsTxt.split("\n");
        String currCategory = "";
        String currSubCategory = "";

        // A header must start the line. Each group stops at the first ":", so ":a:b:rest" gives
        // "a" and "b" and the rest of the line is ignored.
        Pattern r = Pattern.compile("^:([^:]*?):([^:]*?):");
        for (int i = 0; i < lines.length; i++) {
            // A version line can appear anywhere and does not change the current section.
            if (lines[i].startsWith("version:")) {
                String version = lines[i].replace("version:", "");
                AppUtils.settingsInfo.put("version", "" + version);
            }

            Matcher m = r.matcher(lines[i]);
            if (m.find()) {
                currCategory = m.group(1);
                currSubCategory = m.group(2);
                if (currCategory.isEmpty() && currSubCategory.isEmpty())
                    currCategory = "general";
                else if (!currSubCategory.isEmpty())
                    currCategory += ":" + currSubCategory;
            } else if (!currCategory.isEmpty() && lines[i].contains("---")) {
                //Store the line
                String categoryText = AppUtils.settingsInfo.containsKey(currCategory) ? AppUtils.settingsInfo.get(currCategory) : "";
                if (!categoryText.isEmpty()) categoryText += "\n";
                categoryText += lines[i];
                AppUtils.settingsInfo.put(currCategory, categoryText);
            }
        }
    }

    /**
     * Each matching line is one record, for example ["aa::Alpha", ["ab::Beta","ac::Gamma"]], which
     * yields the key "aa :: Alpha" with the entries "ab :: Beta" and "ac :: Gamma". Names pass
     * through TextDecoder.decode. Type 0 fills categoryAll and categoryLookup, type 1 fills
     * categoryApp, and lines without this shape are skipped.
     */
    public static void parseCategoryInfo(String stringResourceContents, int catInfoType) {
        String[] lines = stringResourceContents.split("\n");
        LinkedHashMap<String, ArrayList<String>> myCategories = new LinkedHashMap<>();
        LinkedHashMap<String, String> catLookup = new LinkedHashMap<>();

        for (int c = 0; c < lines.length; c++) {
            String catPatternString = "\\[.*?\"([^:]+?)::(.+?)\".+?\\[(.+?)\\].*?\\]";
            Pattern r = Pattern.compile(catPatternString);
            Matcher m = r.matcher(lines[c]);
            if (m.find()) {
                String catCode = m.group(1);
                String catName = (m.group(2));
                catName = TextDecoder.decode(catName);
                String levels = m.group(3);

                String parentCat = catCode + " :: " + catName;
                // A repeated parent on a later line replaces the earlier list with a new one.
                myCategories.put(parentCat, new ArrayList<String>());
                // For type 0 the parent itself is the first entry of its own list, except for code
                // "ppp". Type 1 lists only the sub-levels.
                if (!"ppp".equals(catCode) && catInfoType == 0)
                    myCategories.get(parentCat).add(catCode + " :: " + catName);

                String levelPatternString = "\"([^:]+?)::(.+?)\"";
                Pattern r2 = Pattern.compile(levelPatternString);
                Matcher m2 = r2.matcher(levels);

                while (m2.find()) {
                    String levelCode = m2.group(1);
                    String levelName = TextDecoder.decode(m2.group(2));
                    String level = levelCode + " :: " + levelName;
                    if (catInfoType == 0 || (catInfoType == 1 && myCategories.containsKey(parentCat)))
                        myCategories.get(parentCat).add(level);
                }
            }
        }

        //Prepare lookup
        if (catInfoType == 0) {
            // The lookup maps each code to its "code :: name" text. A later duplicate code
            // overwrites an earlier one, and entries whose name itself contains " :: " split into
            // more than two parts and are skipped.
            for (int i = 0; i < myCategories.size(); i++) {
                String catName = (String) myCategories.keySet().toArray()[i];
                if (myCategories.get(catName) != null) {
                    for (int j = 0; j < myCategories.get(catName).size(); j++) {
                        String p = myCategories.get(catName).get(j);
                        String[] q = p.split(" :: ");
                        if (q.length == 2) catLookup.put(q[0], p);
                    }
                }
            }
        }

        //Store the two collections - for all categories and only for the current app
        if (catInfoType == 0) AppUtils.categoryAll = myCategories;
        else AppUtils.categoryApp = myCategories;

        // Only type 0 replaces categoryLookup, so loading type 1 keeps the lookup built from all
        // categories.
        if (catInfoType == 0) AppUtils.categoryLookup = catLookup;
    }

    /**
     * For each type, uses the cached text from getCatInfo unless its timestamp is below 1. In that
     * case it parses the bundled resource instead: secondResourceId for type 0, firstResourceId
     * for type 1.
     */
    public static void loadCatInfo() {
        CatInfo catInfo;
        String catInfoText;
        String stringContents;

        for (int catInfoType = 0; catInfoType < 2; catInfoType++) {
            catInfo = getCatInfo(catInfoType);
            catInfoText = catInfo.catInfo;

            if (catInfo.timestamp < 1) {
                stringContents = AppUtils.getStringResource((catInfoType == 0) ? ResourceIdsGroupB.secondResourceId : ResourceIdsGroupB.firstResourceId);
                catInfoText = stringContents;
            }

            parseCategoryInfo(catInfoText, catInfoType);
        }
    }

    public static void loadCategoryTable() {
        // The table keeps the first column's case and stores the other three columns joined by
        // tabs. The index is keyed by the lowercased first column and holds the whole line. Only
        // lines with exactly four tab-separated columns are used.
        AppUtils.categoryTable.clear();

        String s = AppUtils.getStringResource(ResourceIdsGroupB.fourthResourceId);
        String[] lines = s.split("\n");

        for (String sLine : lines) {
            String[] elements = sLine.split("\t");
            if (elements.length == 4) {
                String catName = elements[0];
                String c = elements[1] + "\t" + elements[2] + "\t" + elements[3];
                AppUtils.categoryTable.put(catName, c);
                catName = catName.toLowerCase();
                AppUtils.categoryIndex.put(catName, sLine);
            }
        }
    }

    /**
     * A missing or unparsable timestamp stays 0, which makes loadCatInfo fall back to the bundled
     * resource.
     */
    public static CatInfo getCatInfo(int catInfoType) {	//0 - all categories, 1 - just this app
        HashMap<String, String> hms = readSettings((catInfoType == 0) ? SettingsKey.CAT_INFO_ALL : SettingsKey.CAT_INFO_APP);
        CatInfo catInfo = new CatInfo(0, "");
        catInfo.catInfo = "";
        if (hms.containsKey("catInfo")) {
            catInfo.catInfo = hms.get("catInfo");
        }
        catInfo.timestamp = 0;
        if (hms.containsKey("timestamp")) {
            try {
                catInfo.timestamp = Long.parseLong(hms.get("timestamp"));
            } catch (Exception e) {
            }
        }

        return catInfo;
    }

    /**
     * Stamps the save time in seconds, so any text saved through here counts as cached on the next
     * loadCatInfo.
     */
    public static void saveCatInfo(String cData, int catInfoType) {
        long timestamp = System.currentTimeMillis() / 1000;

        HashMap<String, String> hms = new HashMap<>();
        hms.put("timestamp", timestamp + "");
        hms.put("catInfo", cData);

        saveSettings((catInfoType == 0) ? SettingsKey.CAT_INFO_ALL : SettingsKey.CAT_INFO_APP, hms);
    }

    /**
     * clear empties the old map object, which matters to any code still holding it, and the field
     * then points at the freshly read map.
     */
    public static void loadSearchParameters() {
        AppUtils.searchParameters.clear();
        AppUtils.searchParameters = readSettings(SettingsKey.SEARCH_PARAMETERS);
    }

    public static void saveSearchParameters() {
        saveSettings(SettingsKey.SEARCH_PARAMETERS, AppUtils.searchParameters);
    }

    /**
     * Turns a query into "name,value,extra" strings. Example: "&a=1&b=[x,y]z::e&c" gives "a,1,",
     * "b,x__yz,e" and "c,,". Inside the first bracket pair commas become "__" and "::" become
     * "##", and only when "]" is not the last character. Only the text between the first and
     * second "=" is kept as the value. An empty query yields one entry ",,".
     */
    public static ArrayList<String> parseQueryParams(String query) {
        boolean remDelim = query.startsWith("&");
        String[] lst;

        if (remDelim) query = query.substring(1);
        // Removes a comma left right before "&" so it does not end up in the previous value.
        query = query.replaceAll(",&", "&");

        lst = query.split("&");

        for (int i = 0; i < lst.length; i++) {
            String[] v = lst[i].split("=");
            String name = v[0];
            String value = "";
            String extra = "";
            if (v.length > 1) {
                value = v[1];

                //Wrap any commas inside square brackets
                int openBracket = value.indexOf("[");
                int closeBracket = value.indexOf("]");
                if (openBracket != -1 && closeBracket != -1 && openBracket < closeBracket && closeBracket < value.length() - 1) {
                    value = value.substring(openBracket + 1, closeBracket).replaceAll(",", "__").replaceAll("::", "##") + value.substring(closeBracket + 1);
                }

                if (value.contains("::")) {
                    String[] parts = value.split("::");
                    value = parts[0];
                    extra = parts.length > 1 ? parts[1] : "";
                }
            }
            lst[i] = name + "," + value + "," + extra;
        }

        return new ArrayList<>(Arrays.asList(lst));
    }

    public static void loadFollowing() {
        HashMap<String, String> hms = readSettings(SettingsKey.FOLLOWING);
        // The text is stored and used as one string, and "" means none.
        AppUtils.following = hms.containsKey("following") ? hms.get("following") : "";
    }

    public static void saveFollowing() {
        HashMap<String, String> hms = new HashMap<>();
        hms.put("following", AppUtils.following);
        saveSettings(SettingsKey.FOLLOWING, hms);
    }

    /**
     * Stored as ids joined by "::". Empty pieces are skipped, so an empty or missing value gives
     * an empty map, and every id gets the value 1.
     */
    public static void loadLikedStories() {
        String likedStoriesString;
        HashMap<String, String> hms = readSettings(SettingsKey.LIKED_STORIES);
        likedStoriesString = hms.containsKey("likedStories") ? hms.get("likedStories") : "";
        AppUtils.likedStories.clear();
        String[] arr = likedStoriesString.split("::");

        for (String s : arr) {
            if (s.length() > 0) AppUtils.likedStories.put(s, 1);
        }
    }

    /**
     * Writes the map's keys joined by "::" in the map's iteration order. Empty keys are left out,
     * matching the loader that skips them.
     */
    public static void saveLikedStories() {
        HashMap<String, String> hms = new HashMap<String, String>();
        Iterator it = AppUtils.likedStories.entrySet().iterator();
        ArrayList<String> aList = new ArrayList<>();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String k = (String) pair.getKey();

            if (k.length() > 0) {
                aList.add(k);
            }
        }

        hms.put("likedStories", TextUtils.join("::", aList));
        saveSettings(SettingsKey.LIKED_STORIES, hms);
    }

    /**
     * Every key in this file is a story id and its value a timestamp. Keys whose parsed id is not
     * above 0 are skipped, and the map is cleared first, so only ids from the file remain.
     */
    public static void loadLastFollowingCheck() {
        HashMap<String, String> hms = readSettings(SettingsKey.LAST_FOLLOWING_CHECK);

        AppUtils.lastFollowingCheck.clear();

        for (String key : hms.keySet()) {
            int storyId = AppUtils.parseIntInRange(key, 0, 0, Integer.MAX_VALUE);
            long timestamp = AppUtils.parseLongOrDefault(hms.get(key), 0, 0, Long.MAX_VALUE);

            if (storyId > 0) AppUtils.lastFollowingCheck.put(storyId, timestamp);
        }
    }

    public static void saveLastFollowingCheck() {
        HashMap<String, String> hms = new HashMap<String, String>();

        // One key per story id, which lets the loader treat every key in the file as an id.
        for (int storyId : AppUtils.lastFollowingCheck.keySet()) {
            hms.put(storyId + "", AppUtils.lastFollowingCheck.get(storyId) + "");
        }

        saveSettings(SettingsKey.LAST_FOLLOWING_CHECK, hms);
    }

    /**
     * The format is "type :: lat :: lon :: name". With three or more parts the numbers are parsed
     * without a guard, so bad text throws. With fewer parts the numbers keep their current values,
     * and the name is the fourth part or "". A value without " :: " resets all four fields to zero
     * or "".
     */
    public static void loadDeviceLocationInfo() {
        HashMap<String, String> hms = readSettings(SettingsKey.DEVICE_LOCATION_INFO);
        String deviceLocationInfoString = hms.containsKey("deviceLocationInfo") ? hms.get("deviceLocationInfo") : "";

        if (deviceLocationInfoString.contains(" :: ")) {
            String[] arr = deviceLocationInfoString.split(" :: ");
            if (arr.length > 2) {
                AppUtils.deviceLocationType = Integer.parseInt(arr[0]);
                AppUtils.deviceLatitude = Double.parseDouble(arr[1]);
                AppUtils.deviceLongitude = Double.parseDouble(arr[2]);
            }
            AppUtils.deviceLocationName = arr.length > 3 ? arr[3] : "";
        } else {
            AppUtils.deviceLocationType = 0;
            AppUtils.deviceLatitude = 0;
            AppUtils.deviceLongitude = 0;
            AppUtils.deviceLocationName = "";
        }
    }

    public static void loadRandomUserId() {
        HashMap<String, String> hms = readSettings(SettingsKey.RANDOM_USER_ID);

        // Values that do not parse fall back to -1, the same as a missing key, which triggers
        // generation below.
        if (hms.containsKey("random_user_id") == true) {
            AppUtils.randomUserId = AppUtils.parseIntInRange(hms.get("random_user_id"), -1, -1, Integer.MAX_VALUE);
        }

        // Generates and stores an id only when none was loaded.
        if (AppUtils.randomUserId == -1) {
            ensureRandomUserId();
            saveRandomUserId();
        }
    }

    /**
     * Creates the id once and saves it. (int)(random * MAX) % 100000000 gives 0 to 99,999,999, and
     * adding 1,100,000,000 puts the id between 1,100,000,000 and 1,199,999,999, which fits in an
     * int. A result of 0.5 gives 1,073,741,823 % 100,000,000 = 73,741,823, so the id is
     * 1,173,741,823.
     */
    public static int ensureRandomUserId() {
        if (AppUtils.randomUserId == -1) {
            AppUtils.randomUserId = (int) (Math.random() * Integer.MAX_VALUE) % 100000000;
            AppUtils.randomUserId += 1100000000;
            saveRandomUserId();
        }
        return AppUtils.randomUserId;
    }

    public static void saveRandomUserId() {
        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("random_user_id", "" + AppUtils.randomUserId);
            }
        };
        saveSettings(SettingsKey.RANDOM_USER_ID, hms);
    }

    /**
     * Saves the four location fields in the format loadDeviceLocationInfo reads, then may start an
     * upload. AppUtils.currentUser must be non-null by then, because the session checks
     * dereference it.
     */
    public static void saveDeviceLocationInfo() {
        HashMap<String, String> hms = new HashMap<>();
        hms.put("deviceLocationInfo",
                Integer.toString(AppUtils.deviceLocationType) +
                        " :: " +
                        Double.toString(AppUtils.deviceLatitude) +
                        " :: " +
                        Double.toString(AppUtils.deviceLongitude) +
                        " :: " +
                        AppUtils.deviceLocationName);
        saveSettings(SettingsKey.DEVICE_LOCATION_INFO, hms);

        // An upload needs a non-empty location name, location enabled, an AppUtils.distance above
        // 5.0 from the last uploaded point, and session pendingId, url and extra all set.
        // LocationUploadTask adds its own 20-second throttle on top of this.
        if (!"".equals(AppUtils.deviceLocationName) && AppUtils.isLocationEnabled() && (AppUtils.distance(AppUtils.deviceLatitude, AppUtils.deviceLongitude, AppUtils.uploadedLatitude, AppUtils.uploadedLongitude) > 5.0) && AppUtils.currentUser.pendingId.length() != 0 && AppUtils.currentUser.url.length() != 0 && AppUtils.currentUser.extra.length() != 0) {
            new LocationUploadTask().execute(AppUtils.deviceLatitude + "::" + AppUtils.deviceLongitude + "::" + AppUtils.deviceLocationName);	//This call will handle the response
        }
    }

    /**
     * Records are split by "_!_::#" and fields by "#!=!#". A record needs at least nine fields,
     * and only the first seven are read. Because saveCproSavedSearches always ends a record with
     * "0", String.split keeps empty middle fields such as a blank subtitle and the count check
     * passes.
     */
    public static void loadCproSavedSearches() {
        HashMap<String, String> folderInfo = readSettings(SettingsKey.CPRO_SAVED_SEARCHES);
        AppUtils.savedSearches.clear();

        if (folderInfo.containsKey("cpro_saved_searches")) {
            String info = folderInfo.get("cpro_saved_searches");
            String[] allRecords = info.split("_!_::#");
            for (int i = 0; i < allRecords.length; i++) {
                String[] fields = allRecords[i].split("#!=!#");
                if (fields.length >= 9) {		//requires at least 9 elements
                    ResultDetails thisItem = new ResultDetails();
                    thisItem.title = fields[0];
                    thisItem.subtitle = fields[1];
                    thisItem.startTime = AppUtils.parseLongOrDefault(fields[2], 0, 0, Long.MAX_VALUE);
                    thisItem.durationMillis = AppUtils.parseLongOrDefault(fields[3], 0, 0, Long.MAX_VALUE);
                    thisItem.endTime = AppUtils.parseLongOrDefault(fields[4], 0, 0, Long.MAX_VALUE);
                    thisItem.count = AppUtils.parseIntInRange(fields[5], 0, 0, Integer.MAX_VALUE);
                    thisItem.status = fields[6];
                    AppUtils.savedSearches.add(thisItem);
                }
            }
        }
    }

    public static void saveCproSavedSearches() {
        HashMap<String, String> hms = new HashMap<String, String>();

        String allResultsData = "";
        ArrayList<String> allResultsInOneString = new ArrayList<>();

        for (int i = 0; i < AppUtils.savedSearches.size(); i++) {
            ResultDetails thisItem = AppUtils.savedSearches.get(i);

            // Ten fields per record: the seven real ones and three zeros that the loader counts
            // but does not read.
            allResultsData = thisItem.title + "#!=!#" +
                    thisItem.subtitle + "#!=!#" +
                    thisItem.startTime + "#!=!#" +
                    thisItem.durationMillis + "#!=!#" +
                    thisItem.endTime + "#!=!#" +
                    thisItem.count + "#!=!#" +
                    thisItem.status + "#!=!#" +
                    0 + "#!=!#" +
                    0 + "#!=!#" +
                    0;

            allResultsInOneString.add(allResultsData);
        }
        hms.put("cpro_saved_searches", TextUtils.join("_!_::#", allResultsInOneString));
        saveSettings(SettingsKey.CPRO_SAVED_SEARCHES, hms);
    }

    /**
     * The map read from the file becomes the field itself, and saveCproActiveFavorites writes that
     * same map object back.
     */
    public static void loadCproActiveFavorites() {
        AppUtils.cproActiveFavorites = readSettings(SettingsKey.CPRO_ACTIVE_FAVORITES);
    }

    public static void saveCproActiveFavorites() {
        saveSettings(SettingsKey.CPRO_ACTIVE_FAVORITES, AppUtils.cproActiveFavorites);
    }

    public static void loadStatsParameters() {
        HashMap<String, String> hms = readSettings(SettingsKey.STATS_PARAMETERS);
        // The state lives on EventTracker rather than AppUtils, and "" means no stored value.
        EventTracker.trackingState = hms.containsKey("active_stats") ? hms.get("active_stats") : "";
    }

    public static void saveStatsParameters() {
        HashMap<String, String> hms = new HashMap<>();
        hms.put("active_stats", EventTracker.trackingState);
        saveSettings(SettingsKey.STATS_PARAMETERS, hms);
    }

    /**
     * Each counter falls back to 0 when its key is missing. The timestamps go through
     * parseLongOrDefault and the counts through parseIntInRange.
     */
    public static void loadSearchCounters() {
        AppUtils.searchCounter = 0;
        HashMap<String, String> hms = readSettings(SettingsKey.SEARCH_CNTR);
        AppUtils.searchCounter = (hms.containsKey("counter")) ? (AppUtils.parseIntInRange(hms.get("counter"), 0, 0, Integer.MAX_VALUE)) : 0;
        AppUtils.askToPayInCproCoinsCounter = (hms.containsKey("askToPayInCproCoinsCounter")) ? ((AppUtils.parseIntInRange(hms.get("askToPayInCproCoinsCounter"), 0, 0, Integer.MAX_VALUE))) : 0;
        AppUtils.lastMoneyBackAlertTimestamp = (hms.containsKey("lastMoneyBackAlertTimestamp")) ? (AppUtils.parseLongOrDefault(hms.get("lastMoneyBackAlertTimestamp"), 0, 0, Long.MAX_VALUE)) : 0;
        AppUtils.moneyBackAlertsShown = (hms.containsKey("nMoneyBackAlertsShown")) ? (AppUtils.parseIntInRange(hms.get("nMoneyBackAlertsShown"), 0, 0, Integer.MAX_VALUE)) : 0;
        AppUtils.lastSellSomethingAlertTimestamp = (hms.containsKey("lastSellSomethingAlertTimestamp")) ? (AppUtils.parseLongOrDefault(hms.get("lastSellSomethingAlertTimestamp"), 0, 0, Long.MAX_VALUE)) : 0;
        AppUtils.lastReLoginTimestamp = (hms.containsKey("lastReLoginTimestamp")) ? (AppUtils.parseLongOrDefault(hms.get("lastReLoginTimestamp"), 0, 0, Long.MAX_VALUE)) : 0;
    }

    public static void saveSearchCounters() {
        // Writes all six counters together, because each write replaces the whole file.
        final HashMap<String, String> hms2 = new HashMap<String, String>() {
            {
                put("counter", "" + AppUtils.searchCounter);
                put("askToPayInCproCoinsCounter", "" + AppUtils.askToPayInCproCoinsCounter);
                put("lastMoneyBackAlertTimestamp", "" + AppUtils.lastMoneyBackAlertTimestamp);
                put("nMoneyBackAlertsShown", "" + AppUtils.moneyBackAlertsShown);
                put("lastSellSomethingAlertTimestamp", "" + AppUtils.lastSellSomethingAlertTimestamp);
                put("lastReLoginTimestamp", "" + AppUtils.lastReLoginTimestamp);
            }
        };
        saveSettings(SettingsKey.SEARCH_CNTR, hms2);
    }

    /**
     * Only currencyType is read here. When the key is missing, the current value stays.
     */
    public static void loadCproPurchasingParameters() {
        HashMap<String, String> hms = readSettings(SettingsKey.CPRO_PURCHASING_PARAMETERS);

        if (hms.containsKey("currencyType")) {
            AppUtils.currencyType = AppUtils.parseIntInRange(hms.get("currencyType"), 0, 0, Integer.MAX_VALUE);
        }
    }

    public static void loadCoinEarningTimestamps() {
        // Like the favorites map, the read map becomes the field, and the save method writes that
        // map object back.
        AppUtils.coinEarningTimestamps = readSettings(SettingsKey.COIN_EARNING_TIMESTAMPS);
    }

    public static void saveCoinEarningTimestamps() {
        saveSettings(SettingsKey.COIN_EARNING_TIMESTAMPS, AppUtils.coinEarningTimestamps);
    }

    /**
     * statusLoaded turns true only when a statusLevel was stored. levelFiveReached is false when
     * its key is missing, since "1".equals(null) is false.
     */
    public static void loadPenguinsStatus() {
        HashMap<String, String> hms = readSettings(SettingsKey.CPRO_PENGUINS_STATUS);

        if (hms.containsKey("statusLevel")) {
            AppUtils.statusLevel = AppUtils.parseIntInRange(hms.get("statusLevel"), -1, -1, Integer.MAX_VALUE);
            AppUtils.statusLoaded = true;
        }

        if (hms.containsKey("lastStatusCheckTimestamp")) {
            AppUtils.lastStatusCheckTimestamp = AppUtils.parseLongOrDefault(hms.get("lastStatusCheckTimestamp"), -1, -1, Long.MAX_VALUE);
        }

        if (hms.containsKey("stat_records")) {
            AppUtils.statRecords = hms.get("stat_records");
        }
        if (hms.containsKey("stat_rules")) {
            AppUtils.statRules = hms.get("stat_rules");
        }
        if (hms.containsKey("statusOfUserId")) {
            AppUtils.statusOfUserId = hms.get("statusOfUserId");
        }
        AppUtils.levelFiveReached = "1".equals(hms.get("level_five_reached"));
    }

    /**
     * Writes all six status fields as one file. The loader reads them back under the same keys.
     */
    public static void savePenguinsStatus() {
        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("statusLevel", AppUtils.statusLevel + "");
                put("lastStatusCheckTimestamp", AppUtils.lastStatusCheckTimestamp + "");
                put("stat_records", AppUtils.statRecords + "");
                put("stat_rules", AppUtils.statRules + "");
                put("statusOfUserId", AppUtils.statusOfUserId + "");
                put("level_five_reached", AppUtils.levelFiveReached ? "1" : "0");
            }
        };
        saveSettings(SettingsKey.CPRO_PENGUINS_STATUS, hms);
    }

    /** The top-level flag is kept with the level status. */
    public static void saveLevelFiveReached() {
        // The whole status file is rewritten, so the level, timestamps, records and rules are
        // saved along with the flag.
        savePenguinsStatus();
    }

    /**
     * Clears the fields in memory only. levelFiveReached and statusLoaded are not touched, and
     * savePenguinsStatus must be called to make the reset stick.
     */
    public static void resetStatusInfo() {
        AppUtils.statusOfUserId = "";
        AppUtils.statRecords = "";
        AppUtils.statRules = "";
        AppUtils.lastStatusCheckTimestamp = -1;
        AppUtils.statusLevel = -1;
    }

    /**
     * Starts from a new list. Each line is "lat" + cityFieldSeparator + "lon" + cityFieldSeparator
     * + "name" with exactly three parts, numbers are parsed without throwing, and the list is cut
     * from the end down to maxCityListSize.
     */
    public static void loadCityList() {
        AppUtils.locations = new ArrayList<>();

        HashMap<String, String> hms = readSettings(SettingsKey.CPRO_CITY_LIST);

        if (hms.containsKey("cityList")) {
            //Load entries from stored file
            String[] lines = hms.get("cityList").split("\n");
            for (int i = 0; i < lines.length; i++) {
                String[] elements = lines[i].split(cityFieldSeparator);
                if (elements.length == 3) {
                    double latitude = AppUtils.parseDouble(elements[0], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
                    double longitude = AppUtils.parseDouble(elements[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
                    AppUtils.locations.add(new GeoPoint(latitude, longitude, elements[2]));
                }
            }
        }

        //Limit the size of the list
        while (AppUtils.locations.size() > AppUtils.maxCityListSize)
            AppUtils.locations.remove(AppUtils.locations.size() - 1);
    }

    public static void saveCityList() {
        String cityString = "";

        for (int i = 0; i < AppUtils.locations.size(); i++) {
            GeoPoint currCity = AppUtils.locations.get(i);
            // Record layout must stay in step with loadCityList, which needs exactly three parts
            // per line.
            String cityRecord = currCity.latitude + cityFieldSeparator + currCity.longitude + cityFieldSeparator + currCity.name;
            if (cityString.length() > 0) cityString += "\n";
            cityString += cityRecord;
        }
        HashMap<String, String> hms = new HashMap<String, String>();
        hms.put("cityList", cityString + "");
        saveSettings(SettingsKey.CPRO_CITY_LIST, hms);
    }

    public static void loadPostGenderPrefs() {
        HashMap<String, String> hms = readSettings(SettingsKey.POST_GENDER_PREFS);
        if (hms.containsKey("gender_self")) AppUtils.genderSelf = hms.get("gender_self");
        if (hms.containsKey("gender_other")) AppUtils.genderOther = hms.get("gender_other");
        // Only the exact text "1" counts as ready, and a missing key leaves the current value.
        if (hms.containsKey("dating_ready")) AppUtils.datingReady = "1".equals(hms.get("dating_ready")) ? true : false;
    }

    public static void savePostGenderPrefs() {
        HashMap<String, String> hms = new HashMap<>();
        hms.put("gender_self", AppUtils.genderSelf);
        hms.put("gender_other", AppUtils.genderOther);
        hms.put("dating_ready", AppUtils.datingReady ? "1" : "0");
        saveSettings(SettingsKey.POST_GENDER_PREFS, hms);
    }

    public static void loadOneDayPass() {
        HashMap<String, String> hms = readSettings(SettingsKey.ONE_DAY_PASS);
        // A missing key gives 0.
        AppUtils.oneDayPassExpiration = (hms.containsKey("one_day_pass_expiration")) ? (AppUtils.parseLongOrDefault(hms.get("one_day_pass_expiration"), 0, 0, Long.MAX_VALUE)) : 0;
    }

    public static void saveOneDayPass() {
        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("one_day_pass_expiration", "" + AppUtils.oneDayPassExpiration);
            }
        };
        saveSettings(SettingsKey.ONE_DAY_PASS, hms);
    }

    public static void loadPhotoUploadPurchase() {
        HashMap<String, String> hms = readSettings(SettingsKey.PHOTO_UPLOAD_PURCHASE);
        // True only for the exact text "1", and false when the key is missing.
        AppUtils.photoUploadPurchase = (hms.containsKey("photo_upload_purchase")) && ("1".equals(hms.get("photo_upload_purchase")));
    }

    public static void savePhotoUploadPurchase() {
        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("photo_upload_purchase", "" + (AppUtils.photoUploadPurchase ? "1" : "0"));
            }
        };
        saveSettings(SettingsKey.PHOTO_UPLOAD_PURCHASE, hms);
    }

    /**
     * Stored keys map onto CategoryFilters fields with different names: listings-with-photos to
     * enabled, search-titles-only to hasFilters, exclude-nearby-listings to expanded. expanded
     * defaults to true unless the value is "0", and initial_launch defaults to true when absent.
     * sort-by uses an unguarded Integer.parseInt. lastDeviceAppIdUpdate is parsed with
     * nowSeconds() as the last bound.
     */
    public static void loadFilteringSettings() {
        HashMap<String, String> hms = readSettings(SettingsKey.FILTERING_SETTINGS);

        AppUtils.categoryFilters.enabled = hms.containsKey("listings-with-photos") && hms.get("listings-with-photos").equalsIgnoreCase("1");
        AppUtils.categoryFilters.hasFilters = hms.containsKey("search-titles-only") && hms.get("search-titles-only").equalsIgnoreCase("1");
        AppUtils.categoryFilters.expanded = !hms.containsKey("exclude-nearby-listings") || !hms.get("exclude-nearby-listings").equalsIgnoreCase("0");
        AppUtils.categoryFilters.selectedIndex = hms.containsKey("sort-by") ? Integer.parseInt(hms.get("sort-by")) : 0;
        AppUtils.selfieExplained = hms.containsKey("selfie-explained") && hms.get("selfie-explained").equalsIgnoreCase("1");
        AppUtils.initialCategoryOffered = hms.containsKey("initial-category-offered") && hms.get("initial-category-offered").equalsIgnoreCase("1");
        AppUtils.initialLaunch = hms.containsKey("initial_launch") ? hms.get("initial_launch").equalsIgnoreCase("1") : true;
        AppUtils.crowdfundingAlertShown = hms.containsKey("crowdfunding_alert_shown") && hms.get("crowdfunding_alert_shown").equalsIgnoreCase("1");
        AppUtils.lastDeviceAppIdUpdate = hms.containsKey("lastDeviceAppIdUpdate") ? AppUtils.parseLongOrDefault(hms.get("lastDeviceAppIdUpdate"), 0, 0, AppUtils.nowSeconds()) : 0;
    }

    public static void saveFilteringSettings() {
        final String searchWithPhoto = AppUtils.categoryFilters.enabled ? "1" : "0";
        final String searchTitlesOnly = AppUtils.categoryFilters.hasFilters ? "1" : "0";
        final String excludeNearbyMarkets = AppUtils.categoryFilters.expanded ? "1" : "0";
        final String sortBy = Integer.toString(AppUtils.categoryFilters.selectedIndex);
        final String selfieExplainedString = AppUtils.selfieExplained ? "1" : "0";
        final String initialCategoryOfferedString = AppUtils.initialCategoryOffered ? "1" : "0";
        // Always written as "0", so after the first save loadFilteringSettings reports
        // initialLaunch as false.
        final String initialLaunchString = "0";
        final String crowdfundingAlertShownString = AppUtils.crowdfundingAlertShown ? "1" : "0";

        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("listings-with-photos", searchWithPhoto);
                put("search-titles-only", searchTitlesOnly);
                put("exclude-nearby-listings", excludeNearbyMarkets);
                put("sort-by", sortBy);
                put("selfie-explained", selfieExplainedString);
                put("initial-category-offered", initialCategoryOfferedString);
                put("initial_launch", initialLaunchString);
                put("crowdfunding_alert_shown", crowdfundingAlertShownString);
                put("lastDeviceAppIdUpdate", "" + AppUtils.lastDeviceAppIdUpdate);
            }
        };
        saveSettings(SettingsKey.FILTERING_SETTINGS, hms);
    }

    /**
     * After parseFilterSpecs runs, each label in filterSpecs is looked up in the file. Its value
     * is "a:b:c" pieces joined by commas, and each piece puts key a with value "b:c" into
     * parsedFilters for that label. A piece with fewer than three ":" parts throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void loadGeneralSettings(CategoryFilters categoryFilters) {
        //Parse filter specs
        categoryFilters.parseFilterSpecs();

        //Read serialized filters for populate data structures quickly
        HashMap<String, String> hms = readSettings(SettingsKey.GENERAL_SETTINGS);

        Iterator<String> it = categoryFilters.filterSpecs.keySet().iterator();
        while (it.hasNext()) {
            String filterLabel = it.next();
            String[] filters = {};
            if (hms.containsKey(filterLabel)) {
                String filterValue = hms.get(filterLabel);
                if (filterValue.length() > 0) {
                    filters = filterValue.split(",");
                }
            }
            for (int i = 0; i < filters.length; i++) {
                String[] filterPair = filters[i].split(":");
                String truncated = filterPair[0];
                String filterName = filterPair[1];
                String count = filterPair[2];
                ((HashMap<String, String>) categoryFilters.parsedFilters.get(filterLabel)).put(truncated, filterName + ":" + count);
            }
        }
    }

    /**
     * Writes each label as "key:value" pairs joined by commas. Since a value is "b:c", the
     * loader's three-part split reads it back. Labels with no parsed filters are written as "",
     * which reads back as an absent key with the same result.
     */
    public static void saveGeneralSettings(CategoryFilters categoryFilters) {
        if (categoryFilters.parsedFilters == null) categoryFilters.parsedFilters = new HashMap<>();
        HashMap<String, String> hms = new HashMap<>();

        Iterator it = categoryFilters.filterSpecs.keySet().iterator();
        while (it.hasNext()) {
            String filterLabel = (String) it.next();
            String data = "";
            if (categoryFilters.parsedFilters.containsKey(filterLabel)) {
                Iterator it2 = (categoryFilters.parsedFilters.get(filterLabel)).keySet().iterator();
                while (it2.hasNext()) {
                    String key = (String) it2.next();
                    String value = categoryFilters.parsedFilters.get(filterLabel).get(key);
                    String pairToWrite = key + ":" + value;
                    data += (data.equals("") ? "" : ",") + pairToWrite;
                }
            }
            hms.put(filterLabel, data);
        }
        saveSettings(SettingsKey.GENERAL_SETTINGS, hms);
    }

    public static void loadProPlusUpgrade() {
        HashMap<String, String> hms = readSettings(SettingsKey.PRO_PLUS_UPGRADE);

        String premiumVersion = hms.containsKey("paid_version") ? hms.get("paid_version") : "";

        // Only "1", in any case, turns on the paid version, and a missing key turns it off.
        if (premiumVersion.equalsIgnoreCase("1")) {
            AppUtils.paidVersion = true;
        } else {
            AppUtils.paidVersion = false;
        }
    }

    public static void savePaidVersion() {
        HashMap<String, String> hms = new HashMap<>();
        hms.put("paid_version", AppUtils.paidVersion ? "1" : "0");
        saveSettings(SettingsKey.PRO_PLUS_UPGRADE, hms);
    }

    /**
     * Read from the file on each call, and "" when nothing is stored.
     */
    public static String getCategorySelectorState() {
        HashMap<String, String> hms = readSettings(SettingsKey.CATEGORY_SELECTOR_STATE);
        return hms.containsKey("categorySelectorState") ? hms.get("categorySelectorState") : "";
    }

    public static void saveCategorySelectorState(String state) {
        HashMap<String, String> hms = new HashMap<>();
        hms.put("categorySelectorState", state);
        saveSettings(SettingsKey.CATEGORY_SELECTOR_STATE, hms);
    }

    public static void loadResultsViewType() {
        HashMap<String, String> hms = readSettings(SettingsKey.RESULTS_VIEW_TYPE);
        // The value is stored with name(), so valueOf matches it as long as the enum constant
        // keeps its name. An unknown name throws IllegalArgumentException.
        AppUtils.resultsViewType = (hms.containsKey("viewTypeStr")) ? AppUtils.ResultsViewType.valueOf(hms.get("viewTypeStr")) : AppUtils.ResultsViewType.REGULAR;
    }

    public static void saveResultsViewType() {
        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("viewTypeStr", AppUtils.resultsViewType.name());
            }
        };
        saveSettings(SettingsKey.RESULTS_VIEW_TYPE, hms);
    }

    /**
     * A parse failure in any field resets all five to 0, including fields that parsed fine before
     * it.
     */
    public static void loadRatingParameters() {
        HashMap<String, String> hms = readSettings(SettingsKey.RATING_PARAMETERS);

        try {
            AppUtils.startCount = hms.containsKey("startCount") ? Integer.parseInt(hms.get("startCount")) : 0;
            AppUtils.lastRatingType = hms.containsKey("lastRatingType") ? Integer.parseInt(hms.get("lastRatingType")) : 0;
            AppUtils.lastRatingVersion = hms.containsKey("lastRatingVersion") ? Integer.parseInt(hms.get("lastRatingVersion")) : 0;
            AppUtils.lastMiliSecond = hms.containsKey("lastMiliSecond") ? Long.parseLong(hms.get("lastMiliSecond")) : 0;
            AppUtils.lastRatingTime = hms.containsKey("lastRatingTime") ? Long.parseLong(hms.get("lastRatingTime")) : 0;
        } catch (Exception e) {
            AppUtils.startCount = 0;
            AppUtils.lastRatingType = 0;
            AppUtils.lastRatingVersion = 0;
            AppUtils.lastMiliSecond = 0;
            AppUtils.lastRatingTime = 0;
        }
    }

    public static void saveRatingParameters() {
        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                put("startCount", Integer.toString(AppUtils.startCount));
                put("lastRatingType", Integer.toString(AppUtils.lastRatingType));
                put("lastRatingVersion", Integer.toString(AppUtils.lastRatingVersion));
                put("lastMiliSecond", Long.toString(AppUtils.lastMiliSecond));
                put("lastRatingTime", Long.toString(AppUtils.lastRatingTime));
            }
        };
        saveSettings(SettingsKey.RATING_PARAMETERS, hms);
    }

    public static void saveLastMapLocation(LatLngBounds mapBounds) {
        HashMap<String, String> hms = new HashMap<String, String>() {
            {
                // Order is northeast longitude, northeast latitude, southwest longitude, southwest
                // latitude, joined by "::".
                put("lastMapLocation", TextUtils.join("::", new String[]{mapBounds.northeast.longitude + "", mapBounds.northeast.latitude + "", mapBounds.southwest.longitude + "", mapBounds.southwest.latitude + ""}));
            }
        };
        saveSettings(SettingsKey.LAST_MAP_LOCATION, hms);
    }

    public static void loadFavorites() {
    }

    /**
     * Collects the lines of section `type`, then of `category:type`, then a ":general:" marker
     * followed by the general section. For categories starting with "zip", lines containing
     * "price" in any case are dropped from the first two sections but not from the general one.
     * Sections come from parseInfoSections.
     */
    public static String getInfoForCategory(String category, String type) {
        ArrayList<String> arr = new ArrayList<>();
        HashMap<String, String> info = AppUtils.settingsInfo;

        //Regular category
        if (info.containsKey(type)) {
            String categoryText = info.get(type);

            //Remove lines that don't apply
            String[] lines = categoryText.split("\n");
            for (String cLine : lines) {
                if (!category.startsWith("zip") || !cLine.toLowerCase().contains("price")) {
                    arr.add(cLine);
                }
            }
        }

        //Category-specific info
        String specificCategory = category + ":" + type;
        if (info.containsKey(specificCategory)) {
            String categoryText = info.get(specificCategory);

            //Remove lines that don't apply
            String[] lines = categoryText.split("\n");
            for (String cLine : lines) {
                if (!category.startsWith("zip") || !cLine.toLowerCase().contains("price")) {
                    arr.add(cLine);
                }
            }
        }

        //General settings
        if (info.containsKey("general")) {
            arr.add(":general:");
            String categoryText = info.get("general");

            String[] lines = categoryText.split("\n");
            for (String cLine : lines) arr.add(cLine);
        }

        String s = TextUtils.join("\n", arr);

        return s;
    }

    /**
     * Strips the leading text up to and including the first "---"
     */
    public static String removeLinePrefix(String line) {
        // Example: "Title---body" gives "body", and "a------b" gives "---b" because the lazy group
        // stops at the first "---". At least one character must come before "---", so "---x" is
        // returned unchanged.
        return line.replaceAll("^(.+?)\\-\\-\\-", "");
    }

    /**
     * The query comes from searchUrl when it is non-null, otherwise from the stored
     * searchParameters entry for localString. The contains check is only a quick filter: the name
     * must equal searchKey exactly. Example: "&q=lamp::x&y=2" with key "q" gives "lamp". It
     * returns "" when no entry has a non-empty value.
     */
    public static String getSearchParam(String searchKey, String localString, String searchUrl) {
        String queryString = AppUtils.searchParameters.containsKey(localString) ? AppUtils.searchParameters.get(localString) : "";
        if (searchUrl != null) queryString = searchUrl;
        if (queryString.startsWith("&")) queryString = queryString.substring(1);
        String[] lst = queryString.split("&");

        for (int i = 0; i < lst.length; i++) {
            if (lst[i].contains("=") && lst[i].contains(searchKey)) {
                String[] parts = lst[i].split("=");
                if (parts[0].equals(searchKey) && parts.length > 1 && !parts[1].isEmpty()) {
                    return parts[1].split("::")[0];
                }
            }
        }

        return "";
    }

    public static String getCampaignCache() {
        // Read from the file on each call, and "" when nothing is stored.
        HashMap<String, String> hms = readSettings(SettingsKey.CAMPAIGN_LOCAL_CACHE);
        return hms.containsKey("combinedInputString") ? hms.get("combinedInputString") : "";
    }

    /**
     * Replaces the stored cache with this one string.
     */
    public static void saveCampaignCache(String combinedInputStringStr) {
        HashMap<String, String> hms = new HashMap<>();
        hms.put("combinedInputString", combinedInputStringStr);
        saveSettings(SettingsKey.CAMPAIGN_LOCAL_CACHE, hms);
    }
}
