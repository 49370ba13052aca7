/*
 * Shows one member's public profile as a single scrolling list: a header row with name, location,
 * join date, follower counts and avatar, then the member's stories, then their listings. onCreate
 * reads the user id from the intent extras and starts background tasks that fetch profile info,
 * stories, listings and the avatar; each task's onPostExecute stores results in the activity's
 * fields and rebinds the visible rows. Story and listing images download lazily when a row binds,
 * land in one bounded bitmap cache guarded by its own lock, and reach the screen through a
 * pending-refresh map applied when a download ends or on scroll. Follow, like, comment, message,
 * report and block actions go through sign-in checks, alert dialogs, child activities and
 * encrypted POST requests, with at most one session-refresh retry for likes and follows.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.http.HttpRequests;
import app.listing.ListingItem;
import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.HttpUtil;
import app.util.ListDividerDecoration;
import app.util.PhotoItem;
import app.util.SettingsStore;

/**
 * ActivityListener supplies onDialogResult, which acts on the key carried in the tag given when an
 * alert was shown; View.OnClickListener handles the close button.
 */
public class UsersStoriesAndListings extends FragmentActivity implements View.OnClickListener, ActivityListener {
	/**
	 * Set on close, back key, block or destroy; the task completion handlers that check it drop
	 * their results once it is set, and the image loaders skip caching.
	 */
	boolean finished;
	boolean paused;
	SlidrInterface imageLoader;
	Button closeButton;
	int alertSelection;
	/**
	 * Target decode size handed to BitmapLoader for story and listing images; onCreate sets both
	 * to 900.
	 */
	int imageWidth, imageHeight;
	/**
	 * stories holds PhotoItem objects in server order and listings holds ListingItem objects
	 * newest first; both are appended on the UI thread only after their task has finished.
	 */
	ArrayList stories;
	ArrayList listings;
	/**
	 * Turns true only after the whole stories response is parsed, so rows bound earlier show '-'
	 * for views and likes.
	 */
	boolean storiesLoaded;
	/**
	 * Only incremented, never reset after onCreate, so a like or follow gets at most one automatic
	 * re-login during the life of this screen; retryStoryId and retryFollowId name the action
	 * SessionRefreshTask should replay.
	 */
	int sessionRetries;
	String retryStoryId, retryFollowId;
	int userId;
	String firstName, location;
	long firstJoined;
    /**
     * While true, an empty section shows the 'loading' placeholder with a spinner; once false it
     * shows the 'no recent stories' or 'no active listings' text.
     */
    boolean storiesLoading;
    boolean listingsLoading;
    /**
     * avatarRequested stops the avatar fetch from starting on every header bind; avatarLoaded is
     * set when the fetch ends, even if no bitmap came back.
     */
    boolean avatarRequested;
    boolean avatarLoaded;
    Bitmap avatarBitmap;
    /**
     * -1 means not yet known and is shown as '-' in the header.
     */
    int followerCount, followingCount;
    /**
     * Keys are adapter positions whose image finished downloading but whose row has not been
     * rebound yet; only the keys are read.
     */
    HashMap pendingRefresh;
    /**
     * Download state per listing posting id, the listing counterpart of PhotoItem.state for
     * stories; removeEldestEntry reads and writes it on whichever thread puts into the cache.
     */
    HashMap imageStates;
    private boolean resumed;
    private int cacheSize;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * One cache for both story images, keyed by story label, and listing images, keyed by posting
     * id. The default constructor keeps insertion order, so eviction drops the oldest insert, not
     * the least recently read; removeEldestEntry runs after every put. Loads put from background
     * threads while binds read on the UI thread, so each access in this class sits inside
     * synchronized (bitmapCache).
     */
    LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>() {
    	private static final long serialVersionUID = 7157379001641128767L;
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // an evicted story image has to be downloaded again
        	boolean shouldDelete = size() > cacheSize;
        	// With cacheSize 50, the put that brings size() to 51 evicts the oldest entry; at 50
        	// or fewer nothing is touched.
        	if (!shouldDelete)
        		return shouldDelete;
            // The key is a story id or a posting id; only an image that had completed is reset.
            for (Object o : stories) {
	            PhotoItem story = (PhotoItem) o;
	            if (story.label.equals(eldest.getKey()) && story.state == PhotoItem.DownloadState.DOWNLOAD_COMPLETE)
	            	story.state = PhotoItem.DownloadState.IMG_NEEDED;
            }
            // Resetting to IMG_NEEDED is what makes the next bind of that row start a fresh
            // download; a row still in IMG_DOWNLOADING keeps its state.
            if (imageStates.get(eldest.getKey()) == PhotoItem.DownloadState.DOWNLOAD_COMPLETE)
            	imageStates.put(eldest.getKey(), PhotoItem.DownloadState.IMG_NEEDED);
        	return shouldDelete;
        }
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Up to 50 bitmaps stay cached; the counts start at -1 so the header shows '-' until
        // StoriesTask reports them.
        cacheSize = 50;
        finished = false;
        followerCount = -1;
        followingCount = -1;
        // paused starts true so contactUser waits for the first resume if it is triggered early.
        paused = true;
        alertSelection = -1;
        imageWidth = 900;
        imageHeight = 900;
        stories = new ArrayList();
        listings = new ArrayList();
        storiesLoaded = false;
        sessionRetries = 0;
        retryStoryId = "";
        retryFollowId = "";
        userId = 0;
        firstName = "";
        location = "";
        firstJoined = 0L;
        storiesLoading = true;
        listingsLoading = true;
        avatarRequested = false;
        avatarLoaded = false;
        avatarBitmap = null;
        pendingRefresh = new HashMap();
        imageStates = new HashMap();
        resumed = false;
        RecyclerView.OnScrollListener onScrollListener;
        
        setContentView(R.layout.users_stories_and_listings);
        View topBar = findViewById(R.id.top_bar);
        // The top and bottom bars take the inset heights held in AppUtils so the list content sits
        // between them.
        topBar.getLayoutParams().height = AppUtils.topInsetPx;
        View bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.getLayoutParams().height = AppUtils.bottomInsetPx;      

		// Slidr lets the user swipe the screen away; 0.40 sets how readily the gesture triggers.
		imageLoader = Slidr.attach(this, new SlidrConfig.Builder()
				.sensitivity(0.40f).build());
        stories = new ArrayList();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	if (extras.containsKey("user_id"))
        		userId = extras.getInt("user_id", 0);
        	if (extras.containsKey("first_name"))
        		firstName = extras.getString("first_name", "");
        }
        // finish() only schedules the close, so the rest of onCreate still runs after it.
        if (userId < 1)
        	finish();

		TextView nameText = (TextView)findViewById(R.id.name_text);
		nameText.setText(firstName);
		closeButton = (Button)findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		closeButton.setTypeface(AppUtils.iconTypeface);

        recyclerView = findViewById(R.id.recycler_view);
    	// Each scroll retries rows whose image finished while they were off screen, so a row
    	// coming into view picks up its cached bitmap.
    	onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                applyPendingUpdates();                    
          }
        };
        recyclerView.addOnScrollListener(onScrollListener);
        
        // setup RecyclerView
        recyclerView = findViewById(R.id.recycler_view);
        // The adapter works from counts only, so it can be attached before any data arrives: at
        // first it has three rows, the header plus one stories placeholder and one listings
        // placeholder.
        adapter = new ItemAdapter();
        final Context context = getApplicationContext();
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this, false));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    	recyclerView.setVisibility(View.VISIBLE);
 
        // The fetches run independently and each writes its own fields, so they may finish in any
        // order; each completion rebinds what is visible.
        new UserInfoTask().execute(new Void[0]);
        new StoriesTask().execute(new Void[0]);
        new ListingsTask().execute(new Void[0]); 
        // AppUtils.following is a colon-delimited string of user ids; wrapping the id in colons
        // keeps id 12 from matching inside 123. A profile-view notice goes out only for members
        // the current user follows.
        String userToken = ":" + userId + ":";
        if (AppUtils.following.contains(userToken))
        	new ProfileViewTask().execute(new Void[0]);
        // The static timestamp throttles the follow-list refresh across every profile screen to
        // once per 300 seconds; it is set before the request so a second screen opened meanwhile
        // skips it.
        if (AppUtils.nowSeconds() - AppUtils.lastFollowingFetch > 300) {
        	AppUtils.lastFollowingFetch = AppUtils.nowSeconds();
        	new FollowingRefreshTask().execute(new Void[0]);
        }
    }
    
    /**
     * Key 17 comes back in the dialog tag as 'alert:17', which onDialogResult maps to blocking
     * this user.
     */
    private void confirmBlock() {
    	String title = "";
    	String prompt = "Would you like to block this user?";
    	String buttonLabel1 = "Block";
    	String buttonLabel2 = "Cancel";
    	int alertKey = 17;
    	showAlert(alertKey, title, prompt, buttonLabel1, buttonLabel2);
    }
     
    /**
     * The tag 'alert:<key>' is the only link between the dialog and onDialogResult. Exceptions
     * from show, such as committing after the state was saved, are swallowed and the alert just
     * does not appear.
     */
    private void showAlert(int alertKey, String title, String prompt, 
    		String buttonLabel1, String buttonLabel2) {
        try {
            DialogFragment alertDialogFragment = 
            		AlertDialogFragment.newWithButtons(title, prompt, buttonLabel1, buttonLabel2);
            FragmentManager fm = getSupportFragmentManager();
        	alertDialogFragment.show(fm.beginTransaction(), "alert:" + alertKey);
        } catch (Exception e) { }      	
    }
    
    /**
     * Message-only variant using the same 'alert:<key>' tag scheme.
     */
    private void showInfoAlert(int alertKey, String title, String prompt, boolean centered, boolean large) {
        DialogFragment alertDialogFragment = 
        		AlertDialogFragment.newWithMessage(title, prompt, centered, large);
        try {
            FragmentManager fm = getSupportFragmentManager();
        	alertDialogFragment.show(fm.beginTransaction(), "alert:" + alertKey);
        } catch (Exception e) { }  
    }
    
    /**
     * An empty list still counts as one row, the placeholder that shows the loading or 'no active
     * listings' text; getItemCount and the position arithmetic in the bind and click code depend
     * on this.
     */
    private int listingCount() {
    	int n = listings.size();
    	if (n == 0)
    		n = 1;
    	return n;
    }
    
    /**
     * Same rule for stories: with no stories position 1 is the placeholder and listings start at
     * position 2.
     */
    private int storyCount() {
    	int n = stories.size();
    	if (n == 0)
    		n = 1;
    	return n;
    }
    
    /**
     * The whole id list and the clicked index go to the display screen through the static
     * AppUtils.listingIds, so that screen can page through this user's listings.
     */
    private void openListing(int position) {
    	int nListings = listings.size();
		ArrayList listingIdsForDisplay = new ArrayList();
		String query = "";
		int clickedIndex = 0;
		for (int i = 0; i < nListings; i++) {
			listingIdsForDisplay.add(((ListingItem)listings.get(i)).postingId);
			if (i == position) {
				// The clicked listing's title, with its HTML stripped, is passed to the display
				// screen as searchQuery.
				query = AppUtils.fromHtml(((ListingItem)listings.get(i)).title).toString();
				clickedIndex = i;
			}
		}
		AppUtils.listingIds = new ArrayList(listingIdsForDisplay);
		Intent intent = new Intent(this, CProListingDisplay.class);
		intent.putExtra("iListing", clickedIndex);
		intent.putExtra("searchQuery", query);
		// CLEAR_TOP with SINGLE_TOP brings an existing listing display screen to the front instead
		// of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);					
		startActivityForResult(intent, 9011);
    }
    
    /**
     * Parses a story caption of the form 'size:host'. Only exactly two parts, with a size from
     * AppUtils.parseIntInRange above 0 and a non-empty host, fill the result; anything else
     * returns size 0 and an empty host, which callers treat as no photo. A caption with three
     * parts or with size 0 therefore yields no photo.
     */
    private PhotoRef parsePhotoRef(String s) {
    	PhotoRef photoRef = new PhotoRef(0, "");
    	String[] segments = s.split(":");
    	if (segments.length == 2) {
    		int photoSize = AppUtils.parseIntInRange(segments[0], 0, 0, 100);
    		String photoUrl = segments[1];
    		if (photoSize > 0 && !"".equals(photoUrl)) {
    	    	photoRef.photoSize = photoSize;
    	    	photoRef.photoUrl = photoUrl;
    		}    
    	}
    	return photoRef;
    }

    /**
     * Routes by adapter position. With 3 stories, 0 is the profile header, 1 to 3 are stories and
     * 4 onward are listings; with no stories the single placeholder sits at 1 and listings start
     * at 2.
     */
    private void bindItem(int position, ItemViewHolder holder) {
    	if (position == 0)
    		bindProfileHeader(holder);
    	else if (position <= storyCount())
    		bindStoryRow(position, holder);
    	else
    		bindListingRow(position, holder);
	}
    
    /**
     * One cell layout serves every row kind, so each bind hides the other kinds' sections before
     * filling its own; a recycled header cell would otherwise keep showing its profile block.
     */
    private void bindListingRow(int position, ItemViewHolder holder) {
    	// With 3 stories, position 5 gives ltgIndex 1, the second listing.
    	int ltgIndex = position - storyCount() - 1;
    	if (ltgIndex < 0 || ltgIndex >= listingCount())
    		return;
    	holder.profileLayout.setVisibility(View.GONE);
    	holder.storiesHeaderRow.setVisibility(View.GONE);
    	// Only the first listing row shows the section header.
    	holder.listingsHeader.setVisibility(ltgIndex == 0 ? View.VISIBLE : View.GONE);
    	holder.listingsHeader.setText("LISTINGS");
    	// With no listings the single row becomes a placeholder: a spinner and wait glyph while
    	// ListingsTask runs, or 'no active listings' and another glyph after it has finished.
    	if (listings.size() == 0) {
    		holder.loadingLayout.setVisibility(View.VISIBLE);
    		holder.listingsHeaderRow.setVisibility(View.GONE);
    		if (listingsLoading) {
    			holder.loadingText.setText("loading listings...");
    			holder.loadingSpinner.setVisibility(View.VISIBLE);
    			holder.profileHeaderText.setText("\uf252");
			} else {
				holder.loadingText.setText("no active listings");
				holder.loadingSpinner.setVisibility(View.GONE);
				holder.profileHeaderText.setText("\uf4d8");
			}
    		return;
    	} else {
    		holder.loadingLayout.setVisibility(View.GONE);
    		holder.loadingSpinner.setVisibility(View.GONE);
    		holder.listingsHeaderRow.setVisibility(View.VISIBLE);
        	if (ltgIndex < listings.size()) {
        		ListingItem listing = (ListingItem) listings.get(ltgIndex);
        		holder.listingTitleText.setText(AppUtils.fromHtml(listing.title));
            	holder.listingPriceText.setText(AppUtils.fromHtml(listing.details));
                // For category 'ppp' no dollar sign is added, a price of '0' becomes empty and the
                // price label is hidden; otherwise the trimmed price is cut to 25 characters and
                // prefixed, so '1200' shows as '$1200'.
                String price = listing.price.trim();
                if (price.length() > 0) {					
                	String dollar = "$";
                	if ("ppp".equals(listing.category))
                		dollar = "";
                	if ("ppp".equals(listing.category) && "0".equals(price))
                		price = "";
                	else
                		price = dollar + price.substring(0, Math.min(25, price.length()));
				}
                holder.listingPriceLabel.setText(price);
                holder.listingPriceLabel.setVisibility("ppp".equals(listing.category) ? View.GONE : View.VISIBLE);
                holder.listingDateText.setText(AppUtils.categoryName(listing.subcategory));
                // The spinner stays until the state reaches DOWNLOAD_COMPLETE;
                // onListingImageLoaded sets that state whether or not a bitmap was cached, so a
                // failed load ends with neither spinner nor image.
                holder.listingProgress.setVisibility(imageStates.get(listing.postingId) == PhotoItem.DownloadState.DOWNLOAD_COMPLETE ? View.GONE : View.VISIBLE);
                // The state check and the cache lookup sit under the same lock because a
                // background load can evict this entry between them.
                synchronized (bitmapCache) {
                if (imageStates.get(listing.postingId) == PhotoItem.DownloadState.DOWNLOAD_COMPLETE &&
                		bitmapCache.containsKey(listing.postingId)) {
                	holder.showListingImage(ltgIndex);
                } else {
                	// Without a bitmap the image collapses to zero height and the title takes a 10
                	// dp top margin; showListingImage sets 20 dp once the image is drawn.
                	holder.listingImage.setImageBitmap(null);
                	holder.listingImage.getLayoutParams().height = 0;
                	holder.setListingMargin(AppUtils.dpToPx(10.0f));
                    // Only IMG_NEEDED starts a download, and the state switches to IMG_DOWNLOADING
                    // first so rebinding the row while the task runs does not start a second one.
                    if (imageStates.get(listing.postingId) == PhotoItem.DownloadState.IMG_NEEDED) {
                        imageStates.put(listing.postingId, PhotoItem.DownloadState.IMG_DOWNLOADING);
                        new ListingImageTask().execute(new String[]{listing.postingId, listing.imageUrl});
                    }
    			}
                }
			}
    	}
	}
    
    private void bindStoryRow(int position, ItemViewHolder holder) {
    	// Row 1 is story 0 because row 0 is the profile header.
    	final int iStory = position - 1;
    	if (iStory < 0 || iStory >= storyCount())
    		return;
    	holder.profileLayout.setVisibility(View.GONE);
    	holder.listingsHeaderRow.setVisibility(View.GONE);
    	holder.listingsHeader.setVisibility(iStory == 0 ? View.VISIBLE : View.GONE);
    	holder.listingsHeader.setText("STORIES");
    	// With no stories the single row becomes the stories placeholder, chosen by storiesLoading
    	// just as in bindListingRow.
    	if (stories.size() == 0) {
    		holder.loadingLayout.setVisibility(View.VISIBLE);
    		holder.storiesHeaderRow.setVisibility(View.GONE);
    		if (storiesLoading) {
    			holder.loadingText.setText("loading stories...");
    			holder.loadingSpinner.setVisibility(View.VISIBLE);
    			holder.profileHeaderText.setText("\uf252");
			} else {
				holder.loadingText.setText("no recent stories");
				holder.loadingSpinner.setVisibility(View.GONE);				
				holder.profileHeaderText.setText("\uf4d8");
			}
    		return;
    	} else {
    		holder.loadingLayout.setVisibility(View.GONE);
    		holder.loadingSpinner.setVisibility(View.GONE);
    		holder.storiesHeaderRow.setVisibility(View.VISIBLE);
        	if (iStory < stories.size()) {
        		PhotoItem story = (PhotoItem) stories.get(iStory);
        		// The story index is stored for the like, comment and open-comments buttons, whose
        		// listeners read it at click time; updateLikeButton below also reads it.
        		holder.position = iStory;
        		holder.storyText.setText(story.title);
                // a story without a photo counts as fully loaded
                PhotoRef photoRef = parsePhotoRef(story.caption);
                if (photoRef.photoSize == 0) {
    	    		story.state = PhotoItem.DownloadState.DOWNLOAD_COMPLETE;
    	    		synchronized (bitmapCache) { bitmapCache.remove(story.label); }
                }
                holder.storyProgress.setVisibility(story.state == PhotoItem.DownloadState.DOWNLOAD_COMPLETE ? 
                		View.GONE : View.VISIBLE);
                // story.height is shown as views and story.width as likes, so 1 gives '1 like' and
                // 0 gives '0 likes'; until the whole response is parsed both show '-' and
                // StoriesTask rebinds afterwards.
                if (storiesLoaded) {
    	            String views = story.height == 1 ? "1 view" : story.height + " views";
    	            holder.viewsText.setText(views);
    	            String likes = story.width == 1 ? "1 like" : story.width + " likes";
    	            holder.likesText.setText(likes);
                } else {
    	            holder.viewsText.setText("- views");
    	            holder.likesText.setText("- likes");
                }
                holder.updateLikeButton(story.label);
                String date = formatDate(story.timestamp);
                holder.dateText.setText(date);
                holder.storyText.setText(story.title);
                // story.retries is the comment total and story.tags holds only the comments sent
                // with the list, at most 2 as StoriesTask requests; a story with 5 comments shows
                // 2 here plus the open-comments button.
                holder.commentCountText.setText(story.retries + " comment" + 
        				(story.retries == 1 ? "" : "s"));
                if (story.tags.size() > 0) {
    				holder.commentsLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    				holder.commentsLayout.setVisibility(View.VISIBLE);
    				String commentsAll = "";
    				for (int commentCount = 0; commentCount < story.tags.size(); commentCount++) {
    					String commentJson = (String) story.tags.get(commentCount);
    					// Each comment is 'id:user:timestamp:name:text' with name and text
    					// encoded, the same form onActivityResult builds; entries with fewer than
    					// five parts are skipped. The shown comments are joined as HTML: bold
    					// name, newlines as <br>, and a blank line between comments.
    					String[] v = commentJson.split(":");
    					if (v.length >= 5) {
    						int commentId = AppUtils.parseIntInRange(v[0], 0, 0, Integer.MAX_VALUE);
    						String userName = v[1];
    						long commentTimestamp = AppUtils.parseLongOrDefault(v[2], 0L, 0L, Long.MAX_VALUE);
    						String firstName = AppUtils.decode(v[3]);
    						String commentText = AppUtils.decode(v[4]).trim();
    		        		if (commentCount > 0) 
    		        			commentsAll += "<br><br>";
    		        		commentsAll += "<strong>" + firstName + ": </strong>";
    		        		commentsAll += commentText.replace("\n", "<br>");
    					}
    				}
    				holder.commentsBodyText.setText(AppUtils.fromHtml(commentsAll));
					holder.openCommentsButton.setVisibility(story.retries > story.tags.size() ? View.VISIBLE : View.GONE);
				} else {
    				// INVISIBLE alone would keep the section's space, so its height is also set to
    				// 0.
    				holder.commentsLayout.setVisibility(View.INVISIBLE);
					holder.commentsLayout.getLayoutParams().height = 0;
				}
                synchronized (bitmapCache) {
                if (story.state == PhotoItem.DownloadState.DOWNLOAD_COMPLETE &&
                		bitmapCache.containsKey(story.label)) {
                	holder.showStoryImage(iStory);
                }
                else {
                	// Until the bitmap arrives the image collapses to zero height with no top
                	// margin; showStoryImage sets a 5 dp margin when it draws the image.
                	holder.storyImage.setImageBitmap(null);
                	holder.storyImage.getLayoutParams().height = 0;
                	holder.setStoryMargin(0);
                    // Switching to IMG_DOWNLOADING before the task starts keeps rebinds from
                    // launching duplicates; the task receives the story index and reads the story
                    // again in the background.
                    if (story.state == PhotoItem.DownloadState.IMG_NEEDED) {
                        story.state = PhotoItem.DownloadState.IMG_DOWNLOADING;
                        new StoryImageTask().execute(new Integer[]{iStory});
                    }
    			}
                }
			}
    	}
	}
    
    private void bindProfileHeader(ItemViewHolder holder) {
    	holder.listingsHeader.setVisibility(View.GONE);
    	holder.listingsHeaderRow.setVisibility(View.GONE);
		holder.storiesHeaderRow.setVisibility(View.GONE);
		holder.loadingSpinner.setVisibility(View.GONE);
		holder.loadingLayout.setVisibility(View.GONE);
		holder.profileLayout.setVisibility(View.VISIBLE);

    	holder.profileNameText.setText(firstName);
		holder.locationText.setText(AppUtils.fromHtml(location).toString());
		// firstJoined is in seconds; 0 means unknown, which UserInfoTask also assigns to values
		// outside 0 to now, and hides the joined line.
		if (firstJoined < 1) {
			holder.joinedText.setVisibility(View.GONE);
		} else {
			Date dateJoined = new Date(firstJoined * 1000);
			// The pattern gives an abbreviated month, an apostrophe and a two-digit year; a join
			// more than 31536000 seconds (365 days) ago shows 'over a year ago' instead.
			SimpleDateFormat MMMyy = new SimpleDateFormat("MMM ''yy");
			String joinedMMMyy = MMMyy.format(dateJoined);
			long moreThanOneYearAgo = AppUtils.nowSeconds() - 31536000;
			if (firstJoined < moreThanOneYearAgo) {
				joinedMMMyy = "over a year ago";
			}
			holder.joinedText.setText(AppUtils.fromHtml("joined <b>" + joinedMMMyy + "</b>"));
			holder.joinedText.setVisibility(View.VISIBLE);
		}
		// A count of -1 shows '- followers', 1 shows '1 follower' and 0 shows '0 followers';
		// counts below 1 are drawn grey, the rest in the accent color.
		String followerLabel = 
				(followerCount < 0 ? "-" : "" + followerCount) + 
				" follower" + (followerCount == 1 ? "" : "s");
		holder.followersText.setText(followerLabel);
    	holder.followersText.setTextColor(followerCount < 1 ? Color.parseColor("#888888") : AppUtils.accentColor());
		String followingLabel = 
				(followingCount >= 0 ? "" + followingCount : "-") +
				" following";
		holder.followingText.setText(followingLabel);
    	holder.followingText.setTextColor(followingCount < 1 ? Color.parseColor("#888888") : AppUtils.accentColor());
		// The placeholder icon shows until a bitmap exists; avatarLoaded alone is not enough
		// because a failed load leaves avatarBitmap null.
		if (avatarLoaded && avatarBitmap != null) {
			holder.avatarView.setImageBitmap(avatarBitmap);
    		holder.avatarView.setVisibility(View.VISIBLE);
    		holder.followersLabel.setVisibility(View.GONE);
		} else {
    		holder.followersLabel.setVisibility(View.VISIBLE);
    		holder.avatarView.setVisibility(View.GONE);
		}
		holder.updateFollowButton();
		// The avatar fetch starts on the first header bind only, not on every rebind.
		if (!(avatarRequested || avatarLoaded)) {
			avatarRequested = true;
			new AvatarLoadTask().execute(new Integer[0]);
		}
	}
    
    /**
     * Rebinds only rows that are both pending and on screen and removes only those keys, so rows
     * still off screen stay pending until a scroll brings them into view.
     */
    private void applyPendingUpdates() {
    	if (pendingRefresh.keySet().isEmpty())
    		return;
    	int firstN = layoutManager.findFirstVisibleItemPosition();
    	int lastVisibleN = layoutManager.findLastVisibleItemPosition();
    	for (int n = firstN; n <= lastVisibleN; n++) {
    		if (pendingRefresh.containsKey(n)) {
    			// Child index is the position minus the first visible position: first visible 4
    			// and pending 6 gives child 2.
    			int lastPosition = n - firstN;
    			View v = recyclerView.getChildAt(lastPosition);
    			if (v != null) {
        			ItemViewHolder holder = (ItemViewHolder) v.getTag();
		    		bindItem(n, holder);
					pendingRefresh.remove(n);
    			}
    		}
		}
    	
	}
    
    /**
     * Called whenever shared data changes (profile info, counts, follow list, avatar, new
     * comments) to refresh what is on screen without notifying the adapter; rows off screen get
     * the new data when they next bind.
     */
    private void rebindVisibleItems() {
    	int firstN = layoutManager.findFirstVisibleItemPosition();
    	int lastVisibleN = layoutManager.findLastVisibleItemPosition();
    	// findFirstVisibleItemPosition returns -1 when nothing is laid out, in which case there is
    	// nothing to rebind.
    	if (firstN < 0 || lastVisibleN < 0)
    		return;
    	for (int n = firstN; n <= lastVisibleN; n++) {
			int lastPosition = n - firstN;
			View v = recyclerView.getChildAt(lastPosition);
	   	    ItemViewHolder holder = (ItemViewHolder) v.getTag();
    		bindItem(n, holder);
		}
	}

    /**
     * The thank-you alert appears right away, before ReportTask's request is sent, and the reply
     * is not shown.
     */
    private void reportPosting() {
        String prompt = "Thank you for reporting inappropriate postings!" + 
        		" If you reported by mistake don't worry, our team will review this user's postings next.";
		showInfoAlert(1, "", prompt, true, false);
        new ReportTask().execute(new Void[0]);
	}
    
    /**
     * Holds every view of the shared story_list_cell layout. Listeners are installed once per cell
     * and read the holder's position field or the activity's state at click time, so they still
     * act on the right story after the cell is recycled.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder  {
		ImageView storyImage;
		TextView storyText, dateText, viewsText, likesText;
		RelativeLayout storyContainer, storyImageContainer;
		RelativeLayout listingsHeaderRow, commentsLayout, storiesHeaderRow, profileLayout, loadingLayout;
		RelativeLayout followBar;
		TextView commentCountText;
		TextView commentsBodyText;
		TextView locationText;
		TextView profileNameText;
		Button commentButton;
		Button followButton, messageButton;
		Button followingButton;
		Button followersButton;
		Button blockButton, reportButton;
		TextView followersText, followingText;
		Button likeButton, openCommentsButton;
    	ProgressBar storyProgress;
    	TextView listingTitleText, listingPriceText, listingPriceLabel, listingDateText;
    	ProgressBar listingProgress;
		ImageView listingImage, avatarView;
		TextView profileHeaderText, followersLabel;
		TextView listingsHeader;
		ProgressBar loadingSpinner;
		TextView loadingText;
		TextView joinedText;
		TextView followStatusText;
		/**
		 * Story index set by bindStoryRow; the row's adapter position is one more because of the
		 * header.
		 */
		int position;
        
        public ItemViewHolder(View view)  {
            super(view);
            storyImage = view.findViewById(R.id.story_image);
            storyText = (TextView) view.findViewById(R.id.story_text);
            storyContainer = (RelativeLayout) view.findViewById(R.id.story_container);
            storyImageContainer = (RelativeLayout) view.findViewById(R.id.story_image_container);
            likesText = (TextView) view.findViewById(R.id.likes_text);
            viewsText = (TextView) view.findViewById(R.id.views_text);
            dateText = (TextView) view.findViewById(R.id.date_text);
        	storyProgress = (ProgressBar) view.findViewById(R.id.story_progress);
        	likeButton = (Button) view.findViewById(R.id.like_button);
        	likeButton.setTypeface(AppUtils.appTypeface);
        	followButton = view.findViewById(R.id.follow_button);
        	reportButton = view.findViewById(R.id.report_button);
            blockButton = view.findViewById(R.id.block_button);
            messageButton = view.findViewById(R.id.message_button);
        	followersButton = view.findViewById(R.id.followers_button);
        	followingButton = view.findViewById(R.id.following_button);
            followStatusText = (TextView) view.findViewById(R.id.follow_status_text);
            profileHeaderText = (TextView) view.findViewById(R.id.loading_icon);
            profileHeaderText.setTypeface(AppUtils.iconTypeface);
            listingsHeader = (TextView) view.findViewById(R.id.section_header);
            loadingText = (TextView) view.findViewById(R.id.loading_text);
            loadingSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
        	loadingLayout = (RelativeLayout) view.findViewById(R.id.loading_layout);
        	listingsHeaderRow = (RelativeLayout) view.findViewById(R.id.listing_row);
            storiesHeaderRow = (RelativeLayout) view.findViewById(R.id.story_row);
            profileLayout = (RelativeLayout) view.findViewById(R.id.profile_layout);
            profileNameText = (TextView) view.findViewById(R.id.profile_name);
            followersText = (TextView) view.findViewById(R.id.followers_text);

            followingText = (TextView) view.findViewById(R.id.following_text);
            followersLabel = (TextView) view.findViewById(R.id.avatar_placeholder);
            followersLabel.setTypeface(AppUtils.iconTypeface);
            avatarView = view.findViewById(R.id.avatar_image);
            locationText = (TextView) view.findViewById(R.id.location_text);
            joinedText = (TextView) view.findViewById(R.id.joined_text);
            // The codes 1721 and 1722 given here are the ones onActivityResult looks for under
            // request 9022 to run followUser after sign-in.
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1722, 1721,
							"Sign in to your cPro account to follow others."))
		        		UsersStoriesAndListings.this.followUser();
                }
            });

            // Likewise 1727 and 1728 are the codes onActivityResult maps back to contactUser.
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1728, 1727,
							"Sign in to your cPro account to contact others."))
		        		UsersStoriesAndListings.this.contactUser();
                }
            });

            // likeStory is this holder's own method and likes the story at the holder's current
            // position.
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1724, 1723,
                            "Sign in to your cPro account to use likes."))
                        likeStory();
                }
            });

            // 0 opens the following list and 1 the followers list; nothing opens while the count
            // is 0 or still unknown at -1.
            followingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	if (UsersStoriesAndListings.this.followingCount > 0)
                		UsersStoriesAndListings.this.openFollowers(0);
                }
            });

            followersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	if (UsersStoriesAndListings.this.followerCount > 0)
                		UsersStoriesAndListings.this.openFollowers(1);
                }
            });

            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1732, 1729,
                            "Sign in to your cPro account to report inappropriate postings."))
                        UsersStoriesAndListings.this.confirmReport();
                }
            });

            blockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1733, 1734,
                            "Sign in to your cPro account to block users."))
                        UsersStoriesAndListings.this.confirmBlock();
                }
            });
            
            listingImage = view.findViewById(R.id.listing_image);
            listingTitleText = (TextView) view.findViewById(R.id.listing_title);
            listingPriceText = (TextView) view.findViewById(R.id.listing_details);
            listingPriceLabel = (TextView) view.findViewById(R.id.listing_price);
            listingDateText = (TextView) view.findViewById(R.id.listing_subcategory);
            listingProgress = (ProgressBar) view.findViewById(R.id.listing_progress);
            followBar = (RelativeLayout) view.findViewById(R.id.follow_bar);
            commentsLayout = (RelativeLayout) view.findViewById(R.id.comments_layout);
            commentCountText = (TextView) view.findViewById(R.id.comment_count_text);
            commentsBodyText = (TextView) view.findViewById(R.id.comments_body_text);
			openCommentsButton = (Button) view.findViewById(R.id.open_comments_button);        
			// The position field is read when clicked, so a recycled cell opens the comments of
			// the story it shows now.
			openCommentsButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
                    UsersStoriesAndListings.this.openStoryComments(position);
				}
			});

			commentButton = (Button) view.findViewById(R.id.comment_button);
        	commentButton.setTypeface(AppUtils.iconTypeface);
			commentButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1726, 1725,
                            "Sign in to your cPro account to comment on stories."))
                        UsersStoriesAndListings.this.replyToStory(position);
                }
			});
        }

        /**
         * AppUtils.currentUser.name holds the signed-in user id as text; on one's own profile the
         * whole follow bar is hidden. Otherwise membership in the colon-delimited follow list
         * swaps the follow button for the status text, and INVISIBLE keeps both in place so the
         * bar does not shift.
         */
        public void updateFollowButton() {
            String userToken = "" + userId;
            if (AppUtils.currentUser.name.equals(userToken)) {
            	followBar.setVisibility(View.GONE);
	        	return;
	        }
            userToken = ":" + userId + ":";
    		if (AppUtils.following.contains(userToken)) {
    			followButton.setVisibility(View.INVISIBLE);
    			followStatusText.setVisibility(View.VISIBLE);
    		} else {
    			followButton.setVisibility(View.VISIBLE);
    			followStatusText.setVisibility(View.INVISIBLE);
    		}
    	}

        /**
         * story.count is compared with the signed-in id, so one's own stories get a grey, disabled
         * like button. A story already in AppUtils.likedStories shows in the accent color with the
         * icon font and stays disabled; any other story gets a black, enabled button. The holder's
         * position must be set before this runs.
         */
        public void updateLikeButton(String postingId) {
        	String userToken = "" + ((PhotoItem) stories.get(position)).count;
	        if (AppUtils.currentUser.name.equals(userToken)) {
		        likeButton.setTextColor(Color.parseColor("#cccccc"));					                	
		        likeButton.setTypeface(AppUtils.appTypeface);
		    	likeButton.setEnabled(false);
	        	return;
	        }
    		if (AppUtils.likedStories.containsKey(postingId)) {
    	        likeButton.setTextColor(ContextCompat.getColor(UsersStoriesAndListings.this, R.color.accent));
    	        likeButton.setTypeface(AppUtils.iconTypeface);
    	    	likeButton.setEnabled(false);
    		} else {
		        likeButton.setTextColor(Color.parseColor("#000000"));
		        likeButton.setTypeface(AppUtils.appTypeface);
		        likeButton.setEnabled(true);
    		}
    	}

        /**
         * The caller holds the cache lock and has checked that the posting id is cached.
         */
        public void showListingImage(int iListing) {
        	if (iListing < listings.size()) {
        		ListingItem listing = (ListingItem) listings.get(iListing);
                int bitmapWidth = 0;
                int bitmapHeight = 0;
                bitmapWidth = bitmapCache.get(listing.postingId).getWidth();
                bitmapHeight = bitmapCache.get(listing.postingId).getHeight();
                int heightPx = 0;
                if (bitmapHeight > 0 && bitmapWidth > 0) {
                	// Height is list width divided by the width-to-height ratio, with the ratio
                	// kept at 0.67 or more. With a list 1080 px wide, a 900 by 600 bitmap (ratio
                	// 1.5) gets 720 px, while a 600 by 1200 bitmap (ratio 0.5, raised to 0.67)
                	// gets 1611 px instead of 2160.
                	float desiredRatio = 1.0f * bitmapWidth / (bitmapHeight * 1.0f);
                	if (desiredRatio < 0.67f)
                		desiredRatio = 0.67f;
                	heightPx = (int) (1.0f * recyclerView.getMeasuredWidth() / desiredRatio);
                }
	            listingImage.getLayoutParams().height = heightPx;
                listingImage.setImageBitmap(bitmapCache.get(listing.postingId));
                setListingMargin(AppUtils.dpToPx(20.0f));
			}
    	}

        public void setListingMargin(int topMarginPx) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listingTitleText.getLayoutParams();
            params.setMargins(0, topMarginPx, 0, 0);
		    listingTitleText.setLayoutParams(params);
    	}

        /**
         * Same sizing as showListingImage, keyed by story label; the caller holds the cache lock
         * and has checked the key.
         */
        public void showStoryImage(int iStory) {
        	if (iStory < stories.size()) {
        		PhotoItem story = (PhotoItem) stories.get(iStory);
                int bitmapWidth = 0;
                int bitmapHeight = 0;
                bitmapWidth = bitmapCache.get(story.label).getWidth();
                bitmapHeight = bitmapCache.get(story.label).getHeight();
                int heightPx = 0;
                if (bitmapHeight > 0 && bitmapWidth > 0) {
                	float desiredRatio = 1.0f * bitmapWidth / (bitmapHeight * 1.0f);
                	if (desiredRatio < 0.67f)
                		desiredRatio = 0.67f;
                	heightPx = (int) (1.0f * recyclerView.getMeasuredWidth() / desiredRatio);
                }
	            storyImage.getLayoutParams().height = heightPx;
                storyImage.setImageBitmap(bitmapCache.get(story.label));
                setStoryMargin(AppUtils.dpToPx(5.0f));
			}
    	}

        /**
         * Local state changes before the request: the like is recorded in AppUtils.likedStories
         * and saved, the like count in story.width goes up, and the row at position + 1 is rebound
         * so the button disables at once. StoryLikeTask then sends it; its reply only matters for
         * an expired session. One's own stories return early.
         */
        public void likeStory() {
            if (position < stories.size()) {
                String storyId = ((PhotoItem) stories.get(position)).label;
                String userToken = "" + ((PhotoItem) stories.get(position)).count;
                if (AppUtils.currentUser.name.equals(userToken))
                	return;
                AppUtils.likedStories.put(storyId, 1);
                SettingsStore.saveLikedStories();
                ((PhotoItem) stories.get(position)).width++;
                bindItem(position + 1, this);
                new StoryLikeTask().execute(new String[]{storyId});
            }
        }

        public void setStoryMargin(int topMarginPx) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) storyContainer.getLayoutParams();
            params.setMargins(0, topMarginPx, 0, 0);
			storyContainer.setLayoutParams(params);
    	}

    }
    
    /**
     * All rows share one view type and one layout; what a row shows is decided in bindItem from
     * its position.
     */
    public class ItemAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        	bindHolder((ItemViewHolder) holder, position); 
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.story_list_cell, parent, false);
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            // The holder is stored as the view tag so applyPendingUpdates, rebindVisibleItems and
            // the click listener can get it back from a child view.
            view.setTag(viewHolder);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemViewHolder holder = (ItemViewHolder) v.getTag();
                    int position = holder.getAdapterPosition();
                    onItemClick(position);
               }
            });
            return viewHolder;
        }
        @Override
        public int getItemCount() {
            // One header row plus the story and listing sections, each at least one row: 2 stories
            // and no listings give 4 rows.
            return storyCount() + 1 + listingCount();
        }

		public void bindHolder(ItemViewHolder holder, int position) {
    		bindItem(position, holder);			
		}
    }
    
	/**
	 * Listing rows open the listing display and the header opens the avatar in the gallery once a
	 * bitmap exists; story rows and the listings placeholder do nothing here.
	 */
	private void onItemClick(int position) {
		if (position > 0) { 
			if (position > storyCount() && listings.size() > 0)
				openListing(position - storyCount() - 1);
		} else if (avatarBitmap != null) {
				openPhotoGallery();
		}
	}

	/**
	 * The gallery gets the same avatar URL AvatarLoadTask fetched, as a one-entry list starting at
	 * photo 0.
	 */
	private void openPhotoGallery() {
    	if (avatarLoaded || avatarBitmap != null ) {
            // The last four digits of the id, zero-padded: 123456 gives '3456' and 42 gives
            // '0042'.
            String postingId4d = String.format("%04d", userId % 10000);
            String baseUrl = "https://" + AppUtils.imageHost(userId) +
                "/fx/" + userId + "/" + postingId4d;
            String imageUrlList = baseUrl;
            Intent intent = new Intent(this, PhotoGallery.class);
            intent.putExtra("url_list", imageUrlList);
            intent.putExtra("starting_photo", 0);
            startActivity(intent);
        }
	}

  	/**
  	 * Opens the follower screen for this profile; 0 asks for whom they follow, 1 for who follows
  	 * them.
  	 */
  	public void openFollowers(int followingOrFollowers) {
		Intent intent = new Intent(this, Followers.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("user_id", userId);
		intent.putExtra("first_name", firstName);
		intent.putExtra("followingOrFollowers", followingOrFollowers);
		startActivity(intent);

    }

    /**
     * position is a story index; adding 1 for the header and subtracting the first visible row
     * gives the child used as the shared element, so story 3 with first visible row 2 uses child
     * 2. The story's counts and ids travel as extras.
     */
    public void openStoryComments(final int position) {
        int m = layoutManager.findFirstVisibleItemPosition();
        int list_postition = position + 1 - m;		        
        if (position < stories.size() && list_postition >= 0) {
	        View storyBar = recyclerView.getChildAt(list_postition); 
	        PhotoItem story = (PhotoItem) stories.get(position);
	        String posterFirstName = story.path;
	        // A 25-character name becomes its first 19 characters plus '...'.
	        if (posterFirstName.length() > 20)
	        	posterFirstName = posterFirstName.substring(0, 19) + "...";
	        Intent intent = new Intent(this, AllStoryComments.class);	
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        intent.putExtra("poster_first_name", posterFirstName);
	        intent.putExtra("story_text", story.title);
	        intent.putExtra("story_id", story.label);
	        intent.putExtra("user_id", story.count);
	        intent.putExtra("photo_id", story.caption);
	        intent.putExtra("n_likes", story.width);
	        intent.putExtra("n_views", story.height);
	        intent.putExtra("n_followers", story.index);
	
	        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
	                this,
	                storyBar,
	                "storyReplyTransition"
	        );
	
	        startActivityForResult(intent, 9042, options.toBundle());
        }
	}

	/**
	 * The transition needs a resumed activity. When called while paused, including from
	 * onActivityResult which runs before onResume, it hands off to WaitForResumeTask, which calls
	 * back here once onPostResume has run.
	 */
	public void contactUser() {
    	if (paused || !resumed) {
    		new WaitForResumeTask().execute(new Void[0]);
    		return;
    	}
        int m = 0;
        // The first child on screen serves as the shared element; with no children nothing opens.
        View storyBar = recyclerView.getChildAt(m); 
        if (storyBar != null) {
            Intent intent = new Intent(this, ContactUser.class);	
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("user_id", userId);
            intent.putExtra("first_name", firstName);

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    storyBar,
                    "storyReplyTransition"
            );

            startActivityForResult(intent, 9043, options.toBundle());
        }
	}

	/**
	 * One's own profile is ignored. The id is appended to the local follow list with a colon
	 * separator ensured, so '' becomes ':42:' and ':7:' becomes ':7:42:'. The follower count rises
	 * locally before FollowTask sends the request, and the rebind swaps the follow button for the
	 * status text.
	 */
	public void followUser() {
    	if (AppUtils.currentUser.name.equals("" + userId	))
    		return;
    	String userToken = ":" + userId + ":";
    	if (!AppUtils.following.contains(userToken)) {
    		if ("".equals(AppUtils.following) || 
    				!AppUtils.following.substring(AppUtils.following.length() - 1).equals(":"))
    				AppUtils.following = AppUtils.following + ":";
    		AppUtils.following += "" + userId + ":";
    		SettingsStore.saveFollowing();
    	}
    	followerCount++;
    	new FollowTask().execute(new String[]{"" + userId});
    	rebindVisibleItems();
	}

    /**
     * The alert key is read back from the tag 'alert:<key>'; a tag without a number leaves it at
     * -1 and nothing happens. Confirming key 17 blocks the user, key 77 reports them.
     */
    @Override
    public void onDialogResult(String tag, boolean cancelled, CharSequence chosenName)
    {
		int alertCode = -1;
    	if (!cancelled && tag.startsWith("alert:")) {
        	try {
        		alertCode = Integer.parseInt(tag.split(":")[1]);
        	} catch (Exception e) { }
    		if (alertCode >= 0) {
    			switch (alertCode) {
    			case 17:
                    // Blocking runs the server call in the background, stores a local entry of
                    // encoded name and location under the user id, flags the blocked list as
                    // changed, broadcasts 'BlockingNewUser' with the id to other screens, then
                    // closes this profile.
                    new AppUtils.BlockUserTask().execute(new String[]{"" + userId});
		        	AppUtils.blockedUsers.put("" + userId, AppUtils.urlEncode(firstName) + "," +
		        			AppUtils.urlEncode(AppUtils.fromHtml(location).toString()));
					AppUtils.blockedUsersChanged = true;
					Intent blockedMe = new Intent("BlockingNewUser").putExtra("blockingUserId", "" + userId);
					LocalBroadcastManager.getInstance(this).sendBroadcast(blockedMe);
    				finished = true;
		            finish();	
    				break;
    			case 77:
    		        reportPosting();
    		        break;
    			}
			}
    		
    	} else if (cancelled && tag.startsWith("alert:")) {
        	alertCode = -1;
        	try {
        		alertCode = Integer.parseInt(tag.split(":")[1]);
        	} catch (Exception e) { }
        	if (alertCode >= 0) { 
        		if (alertCode == 2) {
        			alertSelection = -1;
                }
        	}
        }
    }

    /**
     * Key 77 comes back through onDialogResult, which then calls reportPosting.
     */
    public void confirmReport() {
    	String title = "";
    	String prompt = "Would you like to report this user for inappropriate postings?";
    	String buttonLabel1 = "yes";
    	String buttonLabel2 = "no";
    	int alertKey = 77;
    	showAlert(alertKey, title, prompt, buttonLabel1, buttonLabel2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 9041 is the reply screen from replyToStory. A returned comment with id, story id
		// and text is appended to the matching story in the 'id:user:timestamp:name:text' form the
		// server sends, and the comment total grows by one, so the row shows it without a reload.
		if (requestCode == 9041 && resultCode == RESULT_OK) {
			if (data != null &&
	        		data.getExtras() != null) {
	        	Bundle bundle = data.getExtras();
	        	int commentId = 0;
	        	if (bundle.containsKey("comment_id"))
	        		commentId = bundle.getInt("comment_id", 0);
	        	String storyId = "";
	        	if (bundle.containsKey("story_id"))
	        		storyId = bundle.getString("story_id", "");
	        	String responseText = "";
	        	if (bundle.containsKey("response_text"))
	        		responseText = bundle.getString("response_text", "");
	        	if (commentId > 0 && 
	        			!"".equals(storyId) && !"".equals(responseText)) {
					// add comment to cached story object
					for (int i = 0; i < stories.size(); i++) {
				        PhotoItem story = (PhotoItem) stories.get(i);
				        if (storyId.equals(story.label)) {
							long timestamp = AppUtils.nowSeconds(); 
							String newCommentJson = commentId + ":" + 
						        	AppUtils.currentUser.name + ":" + timestamp + ":" + 
						        	AppUtils.urlEncode(AppUtils.currentUser.getFirstWord()) + ":" +
						        	AppUtils.urlEncode(responseText);
				            story.tags.add(newCommentJson);
				            story.retries++;
				        }
					}
					rebindVisibleItems();
	            }
	        }
					
		} else if (requestCode == 9022 && resultCode == RESULT_OK) {
			// Request 9022 carries the sign-in outcome; return_code picks whether to resume
			// following or contacting.
			if (data != null) {
	        	Bundle bundle = data.getExtras();
	        	if (bundle != null) {
		        	String responseCode = bundle.getString("return_code");
		        	if (responseCode.equals("1721") || responseCode.equals("1722")) {
			        	followUser();
		        	} else if (responseCode.equals("1727") || responseCode.equals("1728")) {
			        	contactUser();
		        	}
	        	}
	        }
		}
    	
	}
	
	/**
	 * timestamp is in seconds. The date uses the device locale's medium date and short time
	 * formats; the text ', <current year>' is removed so posts from this year show no year, and a
	 * comma joins date and time. Any exception returns ''.
	 */
	private String formatDate(long timestamp)
	{
		String date = "";
		try {
			Calendar postingC = Calendar.getInstance();
			postingC.setTimeInMillis(1000 * timestamp);
			Locale locale = getResources().getConfiguration().locale;
			DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
			DateFormat shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
			String dateString = mediumDateFormat.format(postingC.getTime());
			String timeString = shortTimeFormat.format(postingC.getTime());
			String thisYear = "" + Calendar.getInstance().get(Calendar.YEAR);
			dateString = dateString.replaceAll(", " + thisYear, "");
			if (dateString.length() > 0)
				dateString += ",";
			date = dateString + " " + timeString;
		} catch (Exception e) {			
		}
		return date;
	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back sets finished before the activity closes so tasks completing during the exit drop
        // their results.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            finished = true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onDestroy() {
    	// Marks the screen finished so background tasks that end later leave the views alone.
    	finished = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed is cleared here and set only in onPostResume, so contactUser proceeds only after
        // both callbacks have run.
        paused = false;
        resumed = false;
    }

    @Override
    public void onPostResume() {
    	super.onPostResume();
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    protected void onNewIntent(Intent newintent) {
        super.onNewIntent(newintent);
        // A new intent delivered to this running instance is started as a fresh activity and this
        // one finishes without an animation, so onCreate reads the new extras from scratch.
        startActivity(newintent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.close_button) {
    		finished = true;
    		finish();
    	}
    }

    /**
     * Runs on a background thread from ListingImageTask. Bitmaps under 10 pixels on a side count
     * as failures and remove any cached entry; once the screen is finished the bitmap is not
     * cached at all.
     */
    public void loadListingImage(String imageUrl, String listingId) {
    	int width = imageWidth;
    	int height = imageHeight;
        boolean fullSize = false;
        Bitmap bitmap = BitmapLoader.loadCachedBitmap(imageUrl, this, width, height, fullSize);
        if (finished)
        	return;
        synchronized (bitmapCache) {
        if (bitmap == null || bitmap.getWidth() < 10 || bitmap.getHeight() < 10) {
        	bitmapCache.remove(listingId);
        } else {
    		bitmapCache.put(listingId, bitmap);
        	// If the cache no longer maps the id to this bitmap after the put, the bitmap is
        	// recycled.
        	boolean discarded = bitmapCache.get(listingId) != bitmap;
        	if (discarded)
        		bitmap.recycle();
        }
        }
	}

    /**
     * The URL is the caption's host plus '/si/<story id>/f/1'; the rest matches loadListingImage,
     * keyed by story id.
     */
    public void loadStoryImage(String storyId, String photoUrl) {
     	String baseUrlSi = "https://" + photoUrl + "/si/" + storyId + "/f/1";
    	int width = imageWidth;
    	int height = imageHeight;
        boolean fullSize = false;
        Bitmap bitmap = BitmapLoader.loadCachedBitmap(baseUrlSi, this, width, height, fullSize);
        if (finished)
        	return;
        synchronized (bitmapCache) {
        if (bitmap == null || bitmap.getWidth() < 10 || bitmap.getHeight() < 10) {
        	bitmapCache.remove(storyId);
        } else {
    		bitmapCache.put(storyId, bitmap);
        	boolean discarded = bitmapCache.get(storyId) != bitmap;
        	if (discarded)
        		bitmap.recycle();
        }
        }
	}

    /**
     * Uses the same child lookup and name cut as openStoryComments; onActivityResult reads request
     * 9041 to add the new comment to the story locally.
     */
    public void replyToStory(final int position) {
        int m = layoutManager.findFirstVisibleItemPosition();
        int list_postition = position + 1 - m;		        
        if (position < stories.size() && list_postition >= 0) {
	        View storyBar = recyclerView.getChildAt(list_postition); 
	        PhotoItem story = (PhotoItem) stories.get(position);
	        String posterFirstName = story.path;
	        if (posterFirstName.length() > 20)
	        	posterFirstName = posterFirstName.substring(0, 19) + "...";
			Intent intent = new Intent(this, ReplyToStoryEntry.class);	
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("poster_first_name", posterFirstName);
			intent.putExtra("story_text", story.title);
			intent.putExtra("story_id", story.label);

			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
			        this,
			        storyBar,
			        "storyReplyTransition"
			);

			startActivityForResult(intent, 9041, options.toBundle());

        }
	}
 
    /**
     * Result of parsePhotoRef; a size of 0 means the caption names no photo.
     */
    private class PhotoRef { 
    		public int photoSize;
    		public String photoUrl;
    
    		public PhotoRef(int photoSize, String photoUrl) {
    			this.photoSize = photoSize;
    			this.photoUrl = photoUrl;
    		}
    	}
	  
    private class UserInfoTask extends BackgroundTask {
        
    	@Override
		public void onPreExecute() {
    	}
    	
        @Override
		public Object doInBackground(Object[] args) {
    		return loadUserInfo((Void[]) args);
        }
    	            
        @Override
        public void onPostExecute(Object result) {
			onUserInfoLoaded((String) result);            
        }   
        
        /**
         * The request carries the user id and AppUtils.signatureFor(userId) in one URL-encoded 'p'
         * parameter with fields separated by '#_$^'. Location and firstJoined are written from the
         * background thread; onUserInfoLoaded then rebinds the visible rows so the header shows
         * them.
         */
        public String loadUserInfo(Void... args) {
    		String result = "";
			String userToken = AppUtils.signatureFor(userId);
			String postVars = "s=#_$^u=" + userId + 
					"#_$^k=" + userToken;
			String request_url = "https://" + 
					AppUtils.serverHost + "/a/ui.x?p=" + 
					AppUtils.urlEncode(postVars);
			String response = HttpUtil.fetchBody(request_url);
			HashMap valueMap = AppUtils.parseResponse(response);
	        if (!valueMap.containsKey("error")) {
	        	if (valueMap.containsKey("location"))
	        		location = AppUtils.decode((String) valueMap.get("location"));
	        	if (valueMap.containsKey("first_joined")) {
	        		firstJoined = AppUtils.parseLongOrDefault((String) valueMap.get("first_joined"), 0L, 0L, Long.MAX_VALUE);
		        	long now = AppUtils.nowSeconds();
		        	// A join time below 0 or after now is treated as unknown and hides the joined
		        	// line.
		        	if (firstJoined < 0 || firstJoined > now)
		        		firstJoined = 0;
	        	}
	        	result = "";
	        } else {
	        	result = (String) valueMap.get("error");
	        }
			return result;
        }
        
        public void onUserInfoLoaded(String result) {
        	if (finished)
        		return;
        	rebindVisibleItems();
        }
    }
	
    private class StoriesTask extends BackgroundTask {
        
    	@Override
		public void onPreExecute() {
    		storiesLoading = true;
    	}
    	
        @Override
		public Object doInBackground(Object[] args) {
    		return fetchStories((Void[]) args);
        }
    	            
        @Override
        public void onPostExecute(Object result) {
			parseStories((String) result);       
        }   
        
        /**
         * POSTs the user id and asks for at most 2 comments per story.
         */
        public String fetchStories(Void... args) {
    		String result = "";
			String url = "https://" + AppUtils.serverHost + "/st/user_s.x";
			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("u", "" + userId);
			postParams.put("max_comments", "2");
			result = HttpRequests.request("POST", url, postParams); 
			return result;
        }
        
        /**
         * 'stories:' lines hold the list AppUtils.parseStoryList decodes; 'n_followers:' and
         * 'n_following:' give the header counts. The flags change only after all lines are read,
         * then notifyDataSetChanged and a rebind refresh every row with real counts.
         */
        public void parseStories(String result) {
        	for(String s : result.split("\n")) {
    			if (s.startsWith("stories:")) {
    				String storyList  = s.replaceFirst("^stories:", "");
    				ArrayList newStories = AppUtils.parseStoryList(storyList);
        			for (int i = 0; i< newStories.size(); i++) {
        				PhotoItem story = (PhotoItem) newStories.get(i);
        				stories.add(story);
        				// The first story takes over the placeholder row at position 1, so the
        				// item count stays the same and a rebind suffices; each later story adds a
        				// row.
        				if (stories.size() == 1)
        					rebindVisibleItems();
        				else
        				adapter.notifyItemInserted(stories.size() - 1);            
        			}
    			}
    			else if (s.startsWith("n_followers:")) {
    				followerCount = AppUtils.parseIntInRange(s.replaceFirst("n_followers:", ""),
    						0, 0, Integer.MAX_VALUE);
    			}
    			else if (s.startsWith("n_following:")) {
    				followingCount = AppUtils.parseIntInRange(s.replaceFirst("n_following:", ""),
    						0, 0, Integer.MAX_VALUE);
    			}
        	}
    		storiesLoaded = true;
        	storiesLoading = false;
        	adapter.notifyDataSetChanged();
	    	recyclerView.setVisibility(View.VISIBLE);
            rebindVisibleItems();
        }
    }
    
    /**
     * Tells the server the current user viewed this profile; only sent for followed members, and
     * the reply is ignored.
     */
    private class ProfileViewTask extends BackgroundTask {
        
    	@Override
		public void onPreExecute() {
    	}
    	
        @Override
		public Object doInBackground(Object[] args) {
    		return sendProfileView((Void[]) args);
        }
    	            
        @Override
        public void onPostExecute(Object result) {
			onProfileViewSent((String) result);            
        }   
        
        public String sendProfileView(Void... args) {
    		String result = "";
            String requestUrl = "https://" + AppUtils.serverHost + "/st/slc.x";
            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("u", AppUtils.currentUser.name);
	        postParams.put("f", "" + userId);
            HttpRequests.request("POST", requestUrl, postParams);
    		return result;
        }
        
        public void onProfileViewSent(String result) {
        }
    }
    
    /**
     * fetchedListings is filled on the background thread and copied into listings on the UI
     * thread, so the adapter never sees a half-built list.
     */
    private class ListingsTask extends BackgroundTask {
    	ArrayList<ListingItem> fetchedListings = new ArrayList<ListingItem>();
        
    	@Override
		public void onPreExecute() {
    	}
    	
        @Override
		public Object doInBackground(Object[] args) {
    		return fetchListings((Void[]) args);
        }
    	            
        @Override
        public void onPostExecute(Object result) {
			onListingsLoaded((String) result);        
        }   
        
        public String fetchListings(Void... args) {
    		String result = "";
			String url = "https://" + AppUtils.serverHost + "/a/ut.x?u=" + userId;
    		String response = HttpUtil.fetchLines(url);
        	
    		// parse response into listings, newest first
        	ArrayList<ListingItem> newListings = new ArrayList<ListingItem>();
        	for(String s : response.split("\n")) {
        		// Only lines containing 'posting_id' become ListingItem objects.
        		if (!s.contains("posting_id")) {
            		continue;
            	}
				ListingItem listing = new ListingItem(s);
		    	newListings.add(listing);
			}
			Collections.sort(newListings, new Comparator<ListingItem>() {
			    @Override
			    public int compare(final ListingItem object1, final ListingItem object2) {
			        if (object1.updatedTime < object2.updatedTime)
			            return 1;
			        else if (object1.updatedTime > object2.updatedTime)
			            return -1;
			        else return 0;
			    }
			});
        	fetchedListings = newListings;
        	
			return result;
        }
        
        public void onListingsLoaded(String result) {
        	if (finished)
        		return;
        	// Listings and their IMG_NEEDED states are added under the cache lock because
        	// removeEldestEntry reads imageStates from loader threads.
        	synchronized (bitmapCache) {
        	for (ListingItem listing: fetchedListings) {
				listings.add(listing);
				imageStates.put(listing.postingId,
					PhotoItem.DownloadState.IMG_NEEDED);
        	}
        	}
        	listingsLoading = false;
    		adapter.notifyDataSetChanged();
	    	recyclerView.setVisibility(View.VISIBLE);
            rebindVisibleItems();
        }
    }
    
    private class ListingImageTask extends BackgroundTask {
		
		String listingId = "";

    	@Override
		public void onPreExecute() {
    	}
    	
        @Override
		public Object doInBackground(Object[] args) {
    		return loadImage((String[]) args);
        }
    	            
        @Override
        public void onPostExecute(Object result) {
			onListingImageLoaded((Void) result);        
        }   
        
        public Void loadImage(String... args) {
    		listingId = args[0];
            String imageUrl = args[1];
            if (!"".equals(imageUrl))
            	loadListingImage(imageUrl, listingId);
            return null;
        }
        
        public void onListingImageLoaded(Void result) {
        	for (int i = 0; i < listings.size(); i++) {
        		ListingItem listing = (ListingItem) listings.get(i);
    			if (!listing.postingId.equals(listingId))
    				continue;
    			imageStates.put(listingId, 
    				PhotoItem.DownloadState.DOWNLOAD_COMPLETE);
    			// The row index skips the header and the stories section: listing 0 after 3
    			// stories is row 4.
    			int iRow = storyCount() + i + 1;
    			pendingRefresh.put(iRow, 1);
    			applyPendingUpdates();
    		}
        }
    }
    
    /**
     * Mirrors ListingImageTask for stories: the index comes in, the story id is kept for
     * onStoryImageLoaded, and a caption with no photo skips the download.
     */
    private class StoryImageTask extends BackgroundTask {
		
		String storyId = "";

    	@Override
		public void onPreExecute() {
    	}
    	
        @Override
		public Object doInBackground(Object[] args) {
    		return loadImage((Integer[]) args);
        }
    	            
        @Override
        public void onPostExecute(Object result) {
			onStoryImageLoaded((Void) result);        
        }   
        
        public Void loadImage(Integer... args) {
    		int iStory = args[0];
    		if (iStory >= 0 && iStory < stories.size()) {
	    		PhotoItem story = (PhotoItem) stories.get(iStory);
	    		storyId = story.label;
	            PhotoRef photoRef = parsePhotoRef(story.caption);
	            if (photoRef.photoSize > 0) {
		            loadStoryImage(storyId, photoRef.photoUrl);
	            }
    		}
            return null;
        }
        
        public void onStoryImageLoaded(Void result) {
        	for (int i = 0; i < stories.size(); i++) {
    			PhotoItem story = (PhotoItem) stories.get(i);
    			if (!story.label.equals(storyId))
    				continue;
	    		story.state = PhotoItem.DownloadState.DOWNLOAD_COMPLETE;
    			// Story rows sit one after the header, so story i is row i + 1.
    			pendingRefresh.put(i + 1, 1);
    			applyPendingUpdates();
			}
        }
    }
	
    /**
     * Replaces the stored follow list with the server's copy when they differ, then rebinds so the
     * follow button matches. The request omits 'u' when no one is signed in. changed is written in
     * the background and read in onPostExecute.
     */
    private class FollowingRefreshTask extends BackgroundTask { 
 	   	
    	private boolean changed;
    	
    	@Override
		public void onPreExecute() {
    		changed = false;
    	}
    	
        @Override
		public Object doInBackground(Object[] args) {
        	return refreshFollowing((Void[]) args);
        }
    	            
        @Override
        public void onPostExecute(Object result) {
        	onFollowingRefreshed((String) result);        
        }   
        
        public String refreshFollowing(Void... args) {
        	HashMap<String, String> postParams = new HashMap<String, String>();
        	if (!"".equals(AppUtils.currentUser.name)) {
	            postParams.put("u", AppUtils.currentUser.name);
        	}
            String result = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/rf.x",
            		postParams);
            if (result != null && result.startsWith("following:")) {
            	String followingList = result.replaceFirst("^following:", "").trim();
            	// A reply of only ':' means the user follows no one and is stored as an empty
            	// list.
            	if (":".equals(followingList))
            		followingList = "";
            	if (!AppUtils.following.equals(followingList)) {
            		changed = true;
            		AppUtils.following = followingList;
            		SettingsStore.saveFollowing();
            	}
            }
            return "";
        }
        
        public void onFollowingRefreshed(String result) {
    		if (changed)
    			rebindVisibleItems();
        }
    }
 
    /**
     * avatarBitmap is written on the background thread; onAvatarLoaded then sets avatarLoaded even
     * if it stayed null, which is why bindProfileHeader checks both.
     */
    private class AvatarLoadTask extends BackgroundTask {
         
        @Override
		public void onPreExecute() {
    	}
    	
        @Override
		public Object doInBackground(Object[] args) {
    		return loadAvatar((Integer[]) args);
        }
    	            
        @Override
        public void onPostExecute(Object result) {
	        onAvatarLoaded((String) result);        
        }   
        
        public String loadAvatar(Integer... args) {
    		String result = "";
            // Same URL as openPhotoGallery; the avatar is decoded at up to 300 by 300.
            String postingId4d = String.format("%04d", userId % 10000);
            String baseUrl = "https://" + AppUtils.imageHost(userId) + "/fx/" + userId + "/" + postingId4d; 
            avatarBitmap = BitmapLoader.loadBitmap(baseUrl, UsersStoriesAndListings.this, 300, 300);
        	return result;
        }
        
        public void onAvatarLoaded(String result) {
        	if (finished)
        		return;
        	avatarLoaded = true;
    		rebindVisibleItems();
        }
    }
    
    private class FollowTask extends BackgroundTask { 
    	
    	String toFollow = "";
    	
        @Override
		public void onPreExecute() {    		
    	}
    	
        @Override
		public Object doInBackground(Object[] args) {
    		return sendFollow((String[]) args);
        }
        
        @Override
        public void onPostExecute(Object reply) {
        	onFollowResponse((String) reply);
        }
        
        // the session details are sent AES-encrypted
        public String sendFollow(String... args) {
    		// Fields are joined with '~=#:~' and encrypted with AES/CBC/PKCS5Padding, the key
    		// being the first 16 characters of a decoded app secret and the IV coming from
    		// AppUtils.ivSeed; the result is Base64 and then URL-encoded into parameter 'e'. Any
    		// exception leaves the preset 'Server is not responding' reply.
    		toFollow = args[0];
			int padLength = 16;
        	String reply = "error:Server is not responding. Please try again in about 10 minutes.";
			ArrayList<String> sendVars = new ArrayList<String>();
			sendVars.add("session_id=" + AppUtils.currentUser.pendingId);
			sendVars.add("user_id=" + AppUtils.currentUser.name);
			sendVars.add("to_follow=" + toFollow);

			String toEncrypt = TextUtils.join("~=#:~", sendVars);
			String key1 = AppUtils.getKey(1);
			key1 = AppUtils.decodeSecret(key1, false).substring(0, padLength);
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				String key2 = AppUtils.ivSeed(AppUtils.KeyColor.BLUE);
				String iv = AppUtils.decodeSecret(key2, false);
				IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes("UTF8"));
				SecretKeySpec skeySpec = new SecretKeySpec(key1.getBytes("UTF8"), "AES");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
				byte[] encryptedBytes = cipher.doFinal(toEncrypt.getBytes("UTF8"));
				String encoded = Base64.encodeToString(encryptedBytes, Base64.DEFAULT); 
				encoded = AppUtils.urlEncode(encoded);
	        	HashMap<String, String> postParams = new HashMap<String, String>();
	    		postParams.put("e", encoded);
	    		reply = HttpRequests.request("POST", "https://" + AppUtils.serverHost + 
						"/st/nf.x", postParams); 
			} catch (Exception e) { }
        	return reply;
        }
        
        /**
         * A 'Session expired' reply starts one session refresh and stores the id to follow; the
         * like retry id is cleared so SessionRefreshTask replays the follow. Other replies change
         * nothing locally.
         */
        public void onFollowResponse(String reply)  {
			if (finished)
				return;
        	if (reply.contains("Session expired")) {
 	        	if (sessionRetries == 0) {
 	        		sessionRetries++;
 		        	retryStoryId = "";
 		        	retryFollowId = toFollow;
 	        		new SessionRefreshTask().execute(new Void[0]);
 	        	}
	    	}
        }
    }
	 
    private class StoryLikeTask extends BackgroundTask { 
    	
	 	String storyIdToLike = "";
	 	
	     @Override
		public void onPreExecute() {    		
	 	}
	 	
	     @Override
		public Object doInBackground(Object[] args) {
	 		return sendLike((String[]) args);
	     }
	     
	     @Override
	     public void onPostExecute(Object reply) {
	     	onStoryLikeResponse((String) reply);
	     }
	     
	     // the session details are sent AES-encrypted
	     public String sendLike(String... args) {
	 		// Same envelope as sendFollow, with story_id in place of to_follow and a different
	 		// endpoint.
	 		storyIdToLike = args[0];
				int padLength = 16;
	     	String reply = "error:Server is not responding. Please try again in about 10 minutes.";
				ArrayList<String> sendVars = new ArrayList<String>();
				sendVars.add("session_id=" + AppUtils.currentUser.pendingId);
				sendVars.add("user_id=" + AppUtils.currentUser.name);
				sendVars.add("story_id=" + storyIdToLike);

				String toEncrypt = TextUtils.join("~=#:~", sendVars);
				String key1 = AppUtils.getKey(1);
				key1 = AppUtils.decodeSecret(key1, false).substring(0, padLength);
				try {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					String key2 = AppUtils.ivSeed(AppUtils.KeyColor.BLUE);
					String iv = AppUtils.decodeSecret(key2, false);
					IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes("UTF8"));
					SecretKeySpec skeySpec = new SecretKeySpec(key1.getBytes("UTF8"), "AES");
					cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
					byte[] encryptedBytes = cipher.doFinal(toEncrypt.getBytes("UTF8"));
					String encoded = Base64.encodeToString(encryptedBytes, Base64.DEFAULT); 
					encoded = AppUtils.urlEncode(encoded);
	        	HashMap<String, String> postParams = new HashMap<String, String>();
	    		postParams.put("e", encoded);
	    		reply = HttpRequests.request("POST", "https://" + AppUtils.serverHost + 
						"/st/al.x", postParams); 
				} catch (Exception e) { }
	     	return reply;
	     }
	     
	     /**
	      * A 'Session expired' reply starts one session refresh and stores the story id, clearing
	      * the follow retry, so the like is replayed afterwards.
	      */
	     public void onStoryLikeResponse(String reply)  { 
				if (finished)
					return;
	     	if (reply.contains("Session expired")) {
	 	        	if (sessionRetries == 0) {
		 	        	retryStoryId = storyIdToLike;
		 	        	retryFollowId = "";
	 	        		sessionRetries++;
	 	        		new SessionRefreshTask().execute(new Void[0]);
	 	        	}
		    	}
       }
    }
 
    /**
     * POSTs the signed-in id and this profile's id; onReportSent does nothing with the reply.
     */
    private class ReportTask extends BackgroundTask { 
    	
        @Override
		public void onPreExecute() {
    	}
    	
        @Override
		public Object doInBackground(Object[] args) {
        	return sendReport((Void[]) args);
        }
    	            
        @Override
        public void onPostExecute(Object result) {
        	onReportSent((String) result);            
        }   
        
        public String sendReport(Void... args) {
        	HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("u", AppUtils.currentUser.name);
            postParams.put("p", "" + userId);
            String result = HttpRequests.request("POST", "https://" + AppUtils.serverHost + 
					"/st/fpr.x", postParams);
            return result;
        }
        
        public void onReportSent(String result) {
        }
    }
    
    /**
     * Clears the session and logs in again with AppUtils.currentUser.url and mimeType in the
     * background, then replays the pending like or, if there is none, the pending follow.
     * sessionRetries stays above 0, so a second expiry does not refresh again.
     */
    private class SessionRefreshTask extends BackgroundTask {

        @Override
		public void onPreExecute() { }
        
        @Override
		public Object doInBackground(Object[] args) {
			return refreshSession((Void[]) args);
        }

        @Override
		public void onPostExecute(Object result) {
			onSessionRefreshed((String) result);
        }

        public String refreshSession(Void... args) {
			AppUtils.clearSession(UsersStoriesAndListings.this, true, false);
			AppUtils.login(UsersStoriesAndListings.this,
					AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
        	return "";
        }

		public void onSessionRefreshed(String result) {
			if (finished)
				return;
			if (!"".equals(retryStoryId))
				new StoryLikeTask().execute(new String[]{retryStoryId});
			else if (!"".equals(retryFollowId))
				new FollowTask().execute(new String[]{retryFollowId});
		}

    }
    
    // contacting the user waits until the activity is fully resumed
    private class WaitForResumeTask extends BackgroundTask {
        
        @Override
		public void onPreExecute() { }
		
		@Override
		public Object doInBackground(Object[] args) {
			return waitForResume((Void[]) args);
		}

		@Override
		public void onPostExecute(Object result) { 
			onResumed((String) result);
		}

		/**
		 * Polls every 50 ms on a background thread until onResume and onPostResume have both run;
		 * interrupts are ignored and polling goes on.
		 */
		public String waitForResume(Void... args) {
			while(paused || !resumed)
				try {
					Thread.sleep(50);
				} catch (Exception e) { }
			return "";
		}

		public void onResumed(String result) {
			contactUser();
		}

	}
}
