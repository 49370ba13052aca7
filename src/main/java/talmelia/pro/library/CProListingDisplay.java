/*
 * Shows one listing from the shared id list, fetched from the server, with paging to its
 * neighbours, a photo that follows the gallery, and buttons that hand the listing's fields to
 * other screens. show() clamps the index, clears the state and starts a fetch. Its reply reaches
 * showListing only if no newer show() has started since, which loadGeneration tracks; loadPhoto
 * checks the same counter, so a late bitmap from the previous listing is dropped. The listing map
 * stays empty until a reply with "posting_id" arrives, and every button action checks it first, so
 * taps during loading or after a failed load do nothing. The gallery reports photo changes by a
 * local broadcast, which is registered in onCreate and removed in onDestroy.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.ActivityListener;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.HttpUtil;
import app.util.SettingsStore;

/**
 * Shows the listing at "iListing" of AppUtils.listingIds, pages through that list, and opens
 * the listing's photos, map, contact, questions and reviews, or keeps it as a favourite; a
 * campaign (a record with "campaign_id") can be supported with an amount.
 */
public class CProListingDisplay extends FragmentActivity implements ActivityListener {

    /**
     * Index into AppUtils.listingIds of the shown listing; show() always keeps it between 0 and
     * size - 1.
     */
    int iListing = 0;
    /** The shown listing's fields, as the server gives them; empty while loading or missing. */
    HashMap<String, String> listing = new HashMap<>();
    /**
     * Zero-based index into photoUrls(). It is reset to 0 for each listing and set from the
     * gallery's broadcast.
     */
    int currentPhoto = 0;
    /**
     * Raised by each show(). Background replies compare the value they captured with it and are
     * ignored once it has moved on.
     */
    int loadGeneration = 0;

    /**
     * Receives "PhotoGalleryPhotoChanged". The i_listing check keeps a gallery opened for another
     * listing from moving this one's photo.
     */
    private final BroadcastReceiver galleryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The gallery tells which photo it shows; the listing keeps showing that one.
            if (intent.getIntExtra("i_listing", -1) == iListing) {
                // loadPhoto ignores an index past the photo count, so a bad value leaves the
                // current image in place.
                currentPhoto = intent.getIntExtra("i_photo", 0);
                loadPhoto();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpro_listing_display);
        // Without the extra, the first listing is shown.
        iListing = getIntent().getIntExtra("iListing", 0);
        // show() disables these buttons at the ends of the list and clamps the index anyway, so
        // neither button can leave the list.
        findViewById(R.id.prevButton).setOnClickListener(v -> show(iListing - 1));
        findViewById(R.id.nextButton).setOnClickListener(v -> show(iListing + 1));
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
        findViewById(R.id.photosButton).setOnClickListener(v -> openPhotos());
        findViewById(R.id.mapButton).setOnClickListener(v -> openMap());
        findViewById(R.id.favoriteButton).setOnClickListener(v -> addFavorite());
        findViewById(R.id.contactButton).setOnClickListener(v -> openContact());
        findViewById(R.id.questionsButton).setOnClickListener(v -> openPosterScreen(Questions_cPro.class));
        findViewById(R.id.reviewsButton).setOnClickListener(v -> openPosterScreen(Reviews_cPro.class));
        findViewById(R.id.supportButton).setOnClickListener(v -> supportCampaign());
        // Heard only between onCreate and onDestroy, where it is unregistered.
        LocalBroadcastManager.getInstance(this).registerReceiver(galleryReceiver, new IntentFilter("PhotoGalleryPhotoChanged"));
        show(iListing);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls see the new extras; a missing index keeps the
        // current listing.
        setIntent(intent);
        show(intent.getIntExtra("iListing", iListing));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(galleryReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onDialogResult(String dialogTag, boolean isCancelButton, CharSequence itemSelected) {
    }

    /** Shows the listing at index i (kept inside the list) and loads it from the server. */
    void show(int i) {
        ArrayList<String> ids = AppUtils.listingIds;
        // With no ids there is nothing to page through, so the screen closes.
        if (ids.isEmpty()) {
            finish();
            return;
        }
        // Clamps the index, e.g. with 5 ids, 7 becomes 4 and -1 becomes 0.
        iListing = Math.max(0, Math.min(ids.size() - 1, i));
        currentPhoto = 0;
        // An empty map makes the buttons ignore taps until a good reply arrives.
        listing = new HashMap<>();
        ((TextView) findViewById(R.id.listingPosition)).setText((iListing + 1) + " of " + ids.size());
        findViewById(R.id.prevButton).setEnabled(iListing > 0);
        findViewById(R.id.nextButton).setEnabled(iListing < ids.size() - 1);
        findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.listingImage)).setImageDrawable(null);
        final String id = ids.get(iListing);
        // Two quick "next" taps give generations 3 and 4; the reply for 3 arrives after 4 started
        // and is discarded.
        final int generation = ++loadGeneration;
        new BackgroundTask<Object, Void, String>() {
            @Override
            public String doInBackground(Object... p) {
                // The id is URL-encoded because it goes into the query string.
                return HttpUtil.fetchBody("https://" + AppUtils.serverHost + "/l/d.x?i=" + AppUtils.urlEncode(id));
            }

            @Override
            public void onPostExecute(String reply) {
                // The reply is also dropped once the activity is destroyed, since its views are
                // gone.
                if (generation == loadGeneration && !isDestroyed()) showListing(AppUtils.parseResponse(reply));
            }
        }.execute();
    }

    void showListing(HashMap<String, String> l) {
        findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
        // The support row depends only on "campaign_id", so it is set before the failure branch.
        findViewById(R.id.supportRow).setVisibility(l.containsKey("campaign_id") ? View.VISIBLE : View.GONE);
        // A reply without "posting_id" counts as a failed load. The server's error or a fixed text
        // replaces the title, the other fields are cleared, and the listing stays empty.
        if (!l.containsKey("posting_id")) {
            ((TextView) findViewById(R.id.listingTitle)).setText(l.containsKey("error") ? l.get("error") : "This listing could not be loaded.");
            for (int id : new int[]{R.id.listingPrice, R.id.listingLocation, R.id.listingText})
                ((TextView) findViewById(id)).setText("");
            return;
        }
        // Only a good reply becomes the listing that the buttons read.
        listing = l;
        ((TextView) findViewById(R.id.listingTitle)).setText(AppUtils.decode(l.get("title")));
        // "0?" matches both "" and "0", so those show no price; "25" shows as "$25".
        String price = l.containsKey("price") && !l.get("price").matches("0?") ? "$" + l.get("price") : "";
        ((TextView) findViewById(R.id.listingPrice)).setText(price);
        ((TextView) findViewById(R.id.listingLocation)).setText(AppUtils.decode(l.get("location")));
        ((TextView) findViewById(R.id.listingText)).setText(AppUtils.decode(l.get("text")));
        findViewById(R.id.photosButton).setEnabled(photoCount() > 0);
        loadPhoto();
        // Sent only for listings that loaded, never for failures.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "2"));
    }

    /**
     * Missing keys read as "", so the string building and split() calls below never meet null.
     */
    String field(String key) {
        String v = listing.get(key);
        return v == null ? "" : v;
    }

    /** photo_info is "<count>:<host>". */
    int photoCount() {
        // Only the part before the first ":" counts, bounded by 0 and 20; e.g. "3:..." gives 3,
        // and an empty field gives the default 0.
        return AppUtils.parseIntInRange(field("photo_info").split(":")[0], 0, 0, 20);
    }

    /**
     * Builds one URL per photo, numbered from 1. Campaign photos sit under the poster's user_id
     * with "/cmx/"; other photos sit under the posting id with a "w" suffix, e.g. posting 123 with
     * 2 photos gives ".../ph/123/1w" and ".../ph/123/2w".
     */
    ArrayList<String> photoUrls() {
        ArrayList<String> urls = new ArrayList<>();
        String id = field("posting_id");
        for (int k = 1; k <= photoCount(); k++) urls.add(listing.containsKey("campaign_id")
                ? "https://" + AppUtils.imageHost(field("user_id")) + "/cmx/" + id + "/0/" + k
                : "https://" + AppUtils.imageHost(id) + "/ph/" + id + "/" + k + "w");
        return urls;
    }

    void loadPhoto() {
        final ArrayList<String> urls = photoUrls();
        // With no photos, or an index past the end, nothing loads and the image cleared by show()
        // stays empty.
        if (currentPhoto >= urls.size()) return;
        final String url = urls.get(currentPhoto);
        // Captured without raising the counter, so the bitmap lands only if the same listing is
        // still shown.
        final int generation = loadGeneration;
        new BackgroundTask<Object, Void, Bitmap>() {
            @Override
            public Bitmap doInBackground(Object... p) {
                // Decoded for a 300 x 200 dp target.
                return BitmapLoader.loadBitmap(url, CProListingDisplay.this, AppUtils.dpToPx(300), AppUtils.dpToPx(200));
            }

            @Override
            public void onPostExecute(Bitmap b) {
                // A failed load (null) keeps whatever image is already shown.
                if (b != null && generation == loadGeneration && !isDestroyed())
                    ((ImageView) findViewById(R.id.listingImage)).setImageBitmap(b);
            }
        }.execute();
    }

    void openPhotos() {
        if (photoCount() == 0) return;
        Intent intent = new Intent(this, PhotoGallery.class);
        // The gallery gets the URLs joined by "-:-", the photo to start on, and iListing, which
        // comes back in its broadcasts for galleryReceiver to match.
        intent.putExtra("url_list", android.text.TextUtils.join("-:-", photoUrls()));
        intent.putExtra("starting_photo", currentPhoto);
        intent.putExtra("i_listing", iListing);
        startActivity(intent);
    }

    void openMap() {
        if (listing.isEmpty()) return;
        // Coordinates that can't be read or are out of range get the default 0.
        double lat = AppUtils.parseDouble(field("latitude"), 0, -90, 90), lng = AppUtils.parseDouble(field("longitude"), 0, -180, 180);
        // 0,0 counts as no position and falls back to the location text; otherwise e.g. 40.5 and
        // -73.2 give "@40.5,-73.2".
        AppUtils.mapLocation = (lat != 0 || lng != 0) ? "@" + lat + "," + lng : AppUtils.decode(field("location"));
        AppUtils.markerTitle = AppUtils.decode(field("title"));
        // The map screen is handed the statics set above, so they must be set before it starts.
        startActivity(new Intent(this, talmelia.pro.library.map.ShowSelectedOnMap.class));
    }

    void openContact() {
        // A false result from requireSignIn stops the action here.
        if (listing.isEmpty() || !AppUtils.requireSignIn(this, 0, 0, "Please log in to contact the poster.")) return;
        Intent intent = new Intent(this, ContactUser.class);
        // An unreadable user_id is passed as -1.
        intent.putExtra("user_id", AppUtils.parseIntInRange(field("user_id"), -1, -1, Integer.MAX_VALUE));
        // Only the first word of the decoded name is passed, e.g. "Ann Lee" gives "Ann"; an empty
        // name gives "".
        intent.putExtra("first_name", AppUtils.decode(field("full_name")).split(" ")[0]);
        intent.putExtra("posting_id", field("posting_id"));
        intent.putExtra("short_title", AppUtils.decode(field("title")));
        intent.putExtra("cat_subcat", field("categ"));
        startActivity(intent);
    }

    /** Pays the entered amount to the shown campaign (PayPalConnector checks the amount). */
    void supportCampaign() {
        // Only campaign records can be supported.
        if (!listing.containsKey("campaign_id") || !AppUtils.requireSignIn(this, 0, 0, "Please log in to support this campaign.")) return;
        Intent intent = new Intent(this, talmelia.pro.library.crowdfunding.PayPalConnector.class);
        // The amount goes on as typed, only trimmed.
        intent.putExtra("processPayment", ((EditText) findViewById(R.id.supportAmount)).getText().toString().trim());
        intent.putExtra("sellerMerchantId", field("merchant_id"));
        intent.putExtra("campaignId", field("campaign_id"));
        intent.putExtra("paymentDescription", AppUtils.decode(field("title")));
        startActivity(intent);
    }

    /** Questions and reviews both take the poster and the posting. */
    void openPosterScreen(Class<?> screen) {
        if (listing.isEmpty()) return;
        String uid = field("user_id");
        Intent intent = new Intent(this, screen);
        // The photo path ends in the user id's last four digits, zero-padded: 1234567 gives "4567"
        // and 42 gives "0042".
        intent.putExtra("posters_photo_url", "https://" + AppUtils.imageHost(uid) + "/fx/" + uid + "/"
                + String.format(java.util.Locale.US, "%04d", AppUtils.parseIntInRange(uid, 0, 0, Integer.MAX_VALUE) % 10000));
        intent.putExtra("posters_first_name", AppUtils.decode(field("full_name")).split(" ")[0]);
        intent.putExtra("poster_id", uid);
        intent.putExtra("posting_id", field("posting_id"));
        intent.putExtra("listing_title", AppUtils.decode(field("title")));
        intent.putExtra("listing_url", "https://" + AppUtils.serverHost + "/l/" + field("posting_id") + "/");
        // An unreadable center_id is passed as -1.
        intent.putExtra("center_id", AppUtils.parseIntInRange(field("center_id"), -1, -1, Integer.MAX_VALUE));
        startActivity(intent);
    }

    /** Keeps the listing in the favourites, as the record the favourites screen reads. */
    void addFavorite() {
        if (listing.isEmpty()) return;
        String id = field("posting_id");
        // Only the part before the first "::" is kept, e.g. "a::b" gives "a"; an empty field gives
        // "".
        String[] cat = field("categ").split("::");
        // The record is "key:value" pairs joined by "=_#" and ending in "=". An empty price is
        // stored as "0", and the time is in seconds.
        String record = "id:" + id + "=_#tt:" + field("title") + "=_#pr:" + (field("price").isEmpty() ? "0" : field("price"))
                + "=_#ct:" + cat[0] + "=_#ph:" + field("photo_info") + "=_#lc:" + field("location")
                + "=_#lt:" + field("latitude") + "=_#lg:" + field("longitude") + "=_#ex:" + field("extra")
                + "=_#ts:" + System.currentTimeMillis() / 1000 + "=";
        // The favourites' pending changes are the map that saveCproActiveFavorites keeps.
        AppUtils.cproActiveFavorites.put(id, "UPDATE:" + record);
        // The map is keyed by posting id, so saving the same listing again replaces its earlier
        // pending entry before the map is written.
        SettingsStore.saveCproActiveFavorites();
        ((TextView) findViewById(R.id.favoriteButton)).setText("Saved");
    }
}
