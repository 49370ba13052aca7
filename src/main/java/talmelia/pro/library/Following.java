/*
 * Shows the accounts the current user follows as a swipeable list, each row with follower counts,
 * a first name and a thumbnail. The list itself is the colon-delimited AppUtils.following string,
 * and every position lookup re-splits it, so the adapter, the unfollow code and the thumbnail code
 * always see the current list. onCreate starts LoadFollowingTask, whose completion seeds the image
 * states and shows the list. Binding rows then starts paged detail fetches and thumbnail
 * downloads, which store their results in userInfo, imageStates and bitmapCache before the visible
 * rows are rebound. Unfollowing, by swipe or by a confirmed button dialog, edits the string first
 * and then sends an encrypted request, retrying once after a session refresh.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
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

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


import app.http.HttpRequests;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.ListDividerDecoration;
import util.ListOwner;
import app.util.SettingsStore;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;

public class Following extends FragmentActivity implements View.OnClickListener, ActivityListener, ListOwner {
    /**
     * Holds the Slidr attachment made in onCreate, which lets the whole screen be swiped away;
     * nothing in this class loads images through it.
     */
    SlidrInterface imageLoader;
    Button backButton;
    ProgressBar loadingBar;
    TextView emptyText;
    RelativeLayout emptyView;
    private FollowingAdapter adapter;
    ItemTouchHelper itemTouchHelper;
    private RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * Set in onDestroy, on release of the back key and when leaving for all stories; background
     * tasks check it and drop their results once it is set.
     */
    boolean destroyed = false;
    boolean paused = true;
    /**
     * Only ever incremented, so at most one session refresh and resend of an unfollow happens per
     * activity instance.
     */
    int retryCount = 0;
    /**
     * User id that RefreshSessionTask resends once the session is renewed; 0 means there is
     * nothing to resend.
     */
    int pendingUnfollowId = 0;
    /**
     * Number of extra rows past the bound one whose thumbnails start downloading; the loop is
     * inclusive, so 5 covers the bound row plus five more.
     */
    int preloadCount = 5;
    /**
     * True while a details page is in flight, so only one LoadUserDetailsTask at a time makes a
     * request and the others return "" at once.
     */
    boolean loadingDetails = false;
    int pageSize = 100;
    /**
     * Maps user id to "followers:#following:#firstName:#image"; its size also serves as the list
     * index where the next details page starts.
     */
    HashMap userInfo = new HashMap();
    /**
     * Set by onUnfollowClick and read by onDialogResult when the confirmation comes back.
     */
    int pendingUserId = 0;
    int pendingPosition = 0;
    private int maxCachedImages = 50;
    /**
     * Maps user id to ImageState; bindRow starts a download only for ids marked IMG_NEEDED.
     */
    HashMap imageStates = new HashMap();
    // Evicting a thumbnail marks it as needed again so it is reloaded when shown
    LinkedHashMap bitmapCache = new LinkedHashMap() {
        private static final long serialVersionUID = 7157379001641128767L;

        protected boolean removeEldestEntry(Map.Entry entry) {
            // LinkedHashMap calls this after every put and keeps insertion order, so the 51st
            // bitmap drops the earliest inserted one. That user goes back to IMG_NEEDED only if
            // its download had completed, so a download still in progress is left alone.
            boolean idx = this.size() > Following.this.maxCachedImages;
            if(idx) {
                int position = ((Integer)entry.getKey()).intValue();
                if(Following.this.imageStates.containsKey(position) && Following.this.imageStates.get(position) == ImageState.DOWNLOAD_COMPLETE) {
                    Following.this.imageStates.put(position, ImageState.IMG_NEEDED);
                }
            }

            return idx;
        }
    };

    /**
     * The tag is "alert:" plus reqId, which onDialogResult parses back to choose the action; any
     * exception from show is ignored, and then no dialog appears.
     */
    private void showAlertDialog(int reqId, String title, String msg, boolean isYesClose, boolean isNoClose) {
        DialogFragment newFragment = AlertDialogFragment.newWithMessage(title, msg, isYesClose, isNoClose);

        try {
            newFragment.show(this.getSupportFragmentManager().beginTransaction(), "alert:" + reqId);
        } catch (Exception ignored) {
            ;
        }

    }

    /**
     * Used after the list loads and after an unfollow that leaves users; the full adapter refresh
     * rebinds every row.
     */
    private void showList() {
        this.emptyView.setVisibility(8);
        this.adapter.notifyDataSetChanged();
        this.recyclerView.setVisibility(0);
    }

    /**
     * Splits the trimmed following string on ':'; an empty string yields one empty piece, which
     * counts as 0 rather than 1. A trimmed "12:34" gives 2.
     */
    private int getFollowingCount() {
        String[] followings = AppUtils.trimDelimiter(AppUtils.following, ":").split(":");
        return followings.length == 1 && followings[0].isEmpty() ? 0 : followings.length;
    }

    /**
     * Used whenever the following string is empty, both after loading and after the last unfollow.
     */
    private void showEmptyState() {
        this.emptyView.setVisibility(0);
        this.emptyText.setText(AppUtils.fromHtml("You are not following anyone yet.<br><br><b>Tap here</b> to check out recent stories and see if there are some that you like."));
        this.recyclerView.setVisibility(8);
    }

    /**
     * Fills one row from cached state and never waits on the network. Missing details show the
     * details placeholder and launch LoadUserDetailsTask, which rebinds the visible rows when its
     * page arrives. A user marked IMG_NEEDED starts downloads for this row and the following rows;
     * any other state shows whatever the cache holds.
     */
    private void bindRow(int pos, final FollowingAdapter.FollowingViewHolder holder) {
        holder.position = pos;
        int userId = this.getUserIdAt(pos);
        int followings;
        int followingCount;
        String firstName;
        if(this.userInfo.containsKey(userId)) {
            holder.unfollowButton.setVisibility(0);
            holder.statsLayout.setVisibility(0);
            holder.detailsLayout.setVisibility(4);
            // Stored fields are [0] followers, [1] following count and [2] first name; missing or
            // unparsable fields fall back to 0 and "Anonymous".
            String[] data = ((String)this.userInfo.get(userId)).split(":#");
            followings = 0;
            if(data.length > 0) {
                followings = AppUtils.parseIntInRange(data[0], 0, 0, Integer.MAX_VALUE);
            }

            followingCount = 0;
            if(data.length > 1) {
                followingCount = AppUtils.parseIntInRange(data[1], 0, 0, Integer.MAX_VALUE);
            }

            // Only exactly one gets the singular, so 0 shows "0 followers".
            holder.followingsText.setText(followings == 1?"1 follower":followings + " followers");
            holder.followingText.setText(followingCount + " following");
            firstName = "Anonymous";
            if(data.length > 2 && data[2].length() > 0) {
                firstName = data[2];
            }

            holder.nameText.setText(firstName);
        } else {
            holder.detailsLayout.setVisibility(0);
            holder.unfollowButton.setVisibility(4);
            holder.statsLayout.setVisibility(4);
            (new Following.LoadUserDetailsTask()).execute(new Void[0]);
        }

        if(this.imageStates.containsKey(userId) && this.imageStates.get(userId) == ImageState.IMG_NEEDED) {
            followings = this.getFollowingCount();

            // Start thumbnail downloads for this row and the next few rows
            for(followingCount = 0; followingCount <= this.preloadCount; ++followingCount) {
                // At pos 3 with 20 users this covers positions 3 to 8; at pos 18 it covers 18 and
                // 19, then stops at 20.
                int newPos = pos + followingCount;
                if(newPos >= followings) {
                    break;
                }

                int newUserId = this.getUserIdAt(newPos);
                // Marking the user IMG_DOWNLOADING before its task starts keeps later binds of
                // overlapping rows from queuing a second download.
                if(this.imageStates.containsKey(newUserId) && this.imageStates.get(newUserId) == ImageState.IMG_NEEDED) {
                    this.imageStates.put(Integer.valueOf(newUserId), ImageState.IMG_DOWNLOADING);
                    (new Following.LoadThumbnailTask()).execute(new Integer[]{newUserId});
                }
            }
        } else {
            // The state is downloading, complete or unknown, so the row shows the cached bitmap or
            // the placeholder.
            holder.showThumbnail(pos);
        }

    }

    /**
     * Opens a user only after their details have loaded, because the first name passed along comes
     * from userInfo; taps on rows that are still loading do nothing. The tapped row is the shared
     * element of the transition.
     */
    private void openUserStories(int position, View view) {
        int userId = this.getUserIdAt(position);
        if(this.userInfo.containsKey(userId)) {
            String followings = "Anonymous";
            String[] intent = ((String)this.userInfo.get(userId)).split(":#");
            if(intent.length > 2 && intent[2].length() > 0) {
                followings = intent[2];
            }

            Intent intent1 = new Intent(this, UsersStoriesAndListings.class);
            intent1.setFlags(603979776);
            intent1.putExtra("user_id", userId);
            intent1.putExtra("first_name", followings);
            // onActivityResult only calls super, so request code 9040 has no handler in this
            // class.
            this.startActivityForResult(intent1, 9040, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "userStoriesListingsTransition").toBundle());
        }

    }

    /**
     * Rebinds the on-screen rows without a full adapter refresh. Child index i is taken as adapter
     * position first + i, and the holder comes from the tag set in onCreateViewHolder.
     */
    private void rebindVisibleRows() {
        int first = this.layoutManager.findFirstVisibleItemPosition();
        int last = this.layoutManager.findLastVisibleItemPosition();
        if(first >= 0 && last >= 0) {
            for(int i = 0; i <= last - first; ++i) {
                int pos = i + first;
                View itemView = this.recyclerView.getChildAt(i);
                if(itemView != null) {
                    FollowingAdapter.FollowingViewHolder tag = (FollowingAdapter.FollowingViewHolder)itemView.getTag();
                    if(tag != null) {
                        this.bindRow(pos, tag);
                    }
                }
            }
        }

    }

    /**
     * Only a positive answer on tag "alert:1" acts, unfollowing pendingUserId at pendingPosition.
     * An unparsable tag leaves extras at -1, and nothing happens.
     */
    public void onDialogResult(String itemTag, boolean isNo, CharSequence message) {
        if(!isNo && itemTag.startsWith("alert:")) {
            int extras = -1;

            try {
                extras = Integer.parseInt(itemTag.split(":")[1]);
            } catch (Exception ignored) {
                ;
            }

            if(extras >= 0 && extras == 1) {
                this.unfollowAt(this.pendingUserId, this.pendingPosition);
            }
        } else if(isNo && itemTag.startsWith("alert:")) {
            try {
                int extras1 = Integer.parseInt(itemTag.split(":")[1]);
            } catch (Exception ignored) {
                ;
            }
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This activity stays in place; the main screen is started on top of it.
     */
    private void openMainScreen() {
        Intent queryIntent = new Intent(this, MainScreen_Integrated.class);
        queryIntent.setFlags(603979776);
        this.startActivity(queryIntent);
    }

    /**
     * The signed-in user's own id is never removed. The local string is edited first: ":" + id +
     * ":" becomes ":", so ":12:34:" turns into ":34:", and a lone ":" left after the last user
     * becomes "". Counts and positions are read from this string, so the notifications and rebind
     * that follow already see the shorter list. The server call runs in the background, and its
     * outcome never restores the entry.
     */
    private void unfollowAt(int userId, int position) {
        if(AppUtils.currentUser.name.equals("" + userId)) {
            ;
        } else {
            String userIdStr = ":" + userId + ":";
            if(AppUtils.following.contains(userIdStr)) {
                AppUtils.following = AppUtils.following.replace(userIdStr, ":");
                if(":".equals(AppUtils.following)) {
                    AppUtils.following = "";
                }

                SettingsStore.saveFollowing();
            }

            this.adapter.notifyItemRemoved(position);
            // Every row after the removed one shifts up by one, so the remaining range is rebound.
            this.adapter.notifyItemRangeChanged(position, this.getFollowingCount());
            (new Following.UnfollowTask()).execute(new Integer[]{Integer.valueOf(userId)});
            this.rebindVisibleRows();
            if("".equals(AppUtils.following)) {
                this.showEmptyState();
            } else {
                this.showList();
            }

        }
    }

    /**
     * The all-stories path returns an OK result carrying "redirectToAllStories" = "1" and sets
     * destroyed before finishing, so tasks still running drop their results.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.backButton) {
            this.openMainScreen();
        } else if(v.getId() == R.id.allStoriesButton) {
            Intent queryIntent = new Intent(this, MainScreen_Integrated.class);
            queryIntent.setFlags(603979776);
            this.setResult(-1, queryIntent);
            queryIntent.putExtra("redirectToAllStories", "1");
            this.destroyed = true;
            this.finish();
        }

    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sizes the top and bottom bars to AppUtils insets, attaches Slidr with sensitivity 0.4 and
     * wires the list to its swipe callback. Rows may bind from the saved following string before
     * the server list arrives. imageStates is still empty then, so no thumbnail download starts
     * until onFollowingLoaded seeds it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_following);
        View topAdContainer = this.findViewById(R.id.topBar);
        ViewGroup.LayoutParams topAdContainerParams = topAdContainer.getLayoutParams();
        topAdContainerParams.height = AppUtils.topInsetPx;
        View bottomAdContainer = this.findViewById(R.id.bottomBar);
        ViewGroup.LayoutParams bottomAdContainerParams = bottomAdContainer.getLayoutParams();
        bottomAdContainerParams.height = AppUtils.bottomInsetPx;
        SlidrConfig config = (new SlidrConfig.Builder()).sensitivity(0.4F).build();
        this.imageLoader = Slidr.attach(this, config);
        this.backButton = (Button)this.findViewById(R.id.backButton);
        this.backButton.setOnClickListener(this);
        this.backButton.setTypeface(AppUtils.appTypeface);
        this.loadingBar = (ProgressBar)this.findViewById(R.id.loadingBar);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.followingList);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.followingList);
        this.adapter = new FollowingAdapter(this);
        this.layoutManager = new LinearLayoutManager(this.getApplicationContext());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.addItemDecoration(new ListDividerDecoration(this));
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        FollowingSwipeCallback callback = new FollowingSwipeCallback(this.adapter);
        this.itemTouchHelper = new ItemTouchHelper(callback);
        this.itemTouchHelper.attachToRecyclerView(this.recyclerView);
        this.emptyView = (RelativeLayout)this.findViewById(R.id.emptyView);
        this.emptyText = (TextView)this.findViewById(R.id.emptyText);
        ((Button)this.findViewById(R.id.allStoriesButton)).setOnClickListener(this);
        // Only the loading bar stays visible until LoadFollowingTask chooses between the list and
        // the empty view.
        this.loadingBar.setVisibility(0);
        this.recyclerView.setVisibility(8);
        this.emptyView.setVisibility(8);
        (new Following.LoadFollowingTask()).execute(new Void[0]);
    }

    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key code 4 is the back key; marking destroyed here lets late task results be dropped
        // before the activity closes.
        if(keyCode == 4) {
            this.destroyed = true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Instead of updating in place, relaunches with the new intent and finishes this instance,
     * with no transition animation.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.startActivity(intent);
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    public void onPause() {
        this.paused = true;
        super.onPause();
    }

    /**
     * The full refresh followed by a rebind picks up details and bitmaps that arrived while the
     * activity was paused.
     */
    public void onResume() {
        super.onResume();
        this.paused = false;
        this.adapter.notifyDataSetChanged();
        this.rebindVisibleRows();
    }

    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Re-splits the string on every call; a position outside the list yields 0, and
     * LoadThumbnailTask ignores that id because it is below 1.
     */
    private int getUserIdAt(int position) {
        String[] followings = AppUtils.trimDelimiter(AppUtils.following, ":").split(":");
        return position >= 0 && position < followings.length?AppUtils.parseIntInRange(followings[position], 0, 0, Integer.MAX_VALUE):0;
    }

    /**
     * Linear search that returns -1 when the user is no longer followed, for example after an
     * unfollow during their thumbnail download.
     */
    int indexOfUser(int userId) {
        int count = this.getFollowingCount();

        for(int i = 0; i < count; ++i) {
            if(this.getUserIdAt(i) == userId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Downloads one user's thumbnail in the background and applies it on the UI thread in
     * onPostExecute.
     */
    private class LoadThumbnailTask extends BackgroundTask {
        private int userId = -1;
        private Bitmap bmp;

        public Void loadThumbnail(Integer... params) {
            this.userId = params[0].intValue();
            if(this.userId < 1) {
                return null;
            } else {
                // Four-digit, zero-padded suffix from the current seconds modulo 10000: 12345
                // gives "2345" and 10007 gives "0007", so the request path changes from second to
                // second.
                String timestamp = String.format("%04d", new Object[]{Long.valueOf(AppUtils.nowSeconds() % 10000L)});
                Bitmap bmp = BitmapLoader.loadBitmap("https://" + AppUtils.imageHost(this.userId) + "/fx/" + this.userId + "/" + timestamp, Following.this, 240, 240);
                if(Following.this.destroyed) {
                    return null;
                } else {
                    this.bmp = bmp;
                    return null;
                }
            }
        }

        /**
         * A failed or tiny image still marks the user DOWNLOAD_COMPLETE with no cached bitmap. The
         * placeholder then stays, and bindRow does not retry until onFollowingLoaded resets the
         * states.
         */
        public void onThumbnailLoaded(Void dummy) {
            if(Following.this.destroyed) {
                ;
            } else if(this.userId <= 0) {
                ;
            } else {
                Bitmap bmp = this.bmp;
                Following.this.imageStates.put(this.userId, ImageState.DOWNLOAD_COMPLETE);
                // Images under 10 px on either side count as no image, and any older cached bitmap
                // for that user is dropped.
                if(bmp != null && bmp.getWidth() >= 10 && bmp.getHeight() >= 10) {
                    Following.this.bitmapCache.put(this.userId, bmp);
                    // The cache may have evicted the new bitmap right away
                    final boolean idx = Following.this.bitmapCache.get(Integer.valueOf(this.userId)) != bmp;
                    // The bitmap is recycled only when the cache no longer holds it after the put.
                    if(idx) {
                        bmp.recycle();
                    }
                } else if(Following.this.bitmapCache.containsKey(this.userId)) {
                    Following.this.bitmapCache.remove(Integer.valueOf(this.userId));
                }

                // Looks the row up by user id rather than by the position at download time, since
                // unfollows may have shifted positions. findViewHolderForAdapterPosition returns
                // null for rows not laid out, and those are skipped.
                int index = Following.this.indexOfUser(this.userId);
                if(index >= 0 && index < Following.this.getFollowingCount()) {
                    FollowingAdapter.FollowingViewHolder holder = (FollowingAdapter.FollowingViewHolder)Following.this.recyclerView.findViewHolderForAdapterPosition(index);
                    if(holder != null) {
                        holder.showThumbnail(index);
                    }

                }
            }
        }

        /**
         * The generic BackgroundTask hooks forward to the typed methods; onPostExecute runs on the
         * UI thread.
         */
        public Object doInBackground(Object[] params) {
            return this.loadThumbnail((Integer[])params);
        }

        public void onPostExecute(Object result) {
            this.onThumbnailLoaded((Void)result);
        }

        public void onPreExecute() {
            ;
        }
    }

    private class LoadUserDetailsTask extends BackgroundTask {
        String lastUserIds = "";
        boolean fetching = false;
        HashMap fetched = new HashMap();

        /**
         * Runs only when no other fetch is active and some followed users still lack details. It
         * requests the next page: with 250 followings and 100 cached, that is list positions 100
         * to 199. The ids are posted colon-joined as "l".
         */
        public String fetchUserDetails(Void... params) {
            if(!Following.this.loadingDetails && Following.this.getFollowingCount() > 0 && Following.this.userInfo.size() < Following.this.getFollowingCount()) {
                Following.this.loadingDetails = true;
                this.fetching = true;
                int start = Following.this.userInfo.size();
                ArrayList ids = new ArrayList();
                int allFollowings = Following.this.getFollowingCount();

                for(int makeHttpRequest = start; makeHttpRequest < start + Following.this.pageSize && makeHttpRequest < allFollowings; ++makeHttpRequest) {
                    ids.add(Integer.valueOf(Following.this.getUserIdAt(makeHttpRequest)));
                }

                this.lastUserIds = TextUtils.join(":", ids);
                HashMap params1 = new HashMap();
                params1.put("l", this.lastUserIds);
                String response = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/ulist_details.x", params1);
                String[] responseLines = response.split("\n");

                // Each "info:" line needs at least five ":#" fields: [0] user id, [1] followers,
                // [2] following, [3] encoded full name and [4] image field. The stored value is
                // "followers:#following:#firstName:#image", the layout bindRow and onUnfollowClick
                // read.
                for(String sql : responseLines) {
                    if(sql.startsWith("info:")) {
                        String userInfo1 = sql.replaceFirst("^info:", "").trim();
                        String[] info = userInfo1.split(":#");
                        if(info.length >= 5) {
                            int characterName = AppUtils.parseIntInRange(info[0], 0, 0, Integer.MAX_VALUE);
                            String placeId = info[3];
                            String settings = this.extractFirstName(placeId);
                            String imagePath = "";
                            if(info[3].length() != 0) {
                                imagePath = AppUtils.decode(info[4]);
                            }

                            // Removes every "null, " occurrence from the decoded image text.
                            imagePath = imagePath.replace("null, ", "");
                            String followings = info[1] + ":#" + info[2] + ":#" + settings + ":#" + imagePath;
                            this.fetched.put(Integer.valueOf(characterName), followings);
                        }
                    }
                }

                // Users missing from the response get placeholder details
                for(Object id : ids) {
                    // Placeholders make userInfo grow by the whole page, so the next page's start
                    // index still advances when the server omits users.
                    int userId = ((Integer)id).intValue();
                    if(!Following.this.userInfo.containsKey(Integer.valueOf(userId)) && !this.fetched.containsKey(Integer.valueOf(userId))) {
                        this.fetched.put(Integer.valueOf(userId), "0:#0:#Anonymous:#");
                    }
                }

                return response;
            } else {
                return "";
            }
        }

        /**
         * Runs on the UI thread, so userInfo is only modified there. Visible rows are rebound only
         * if this task made a request.
         */
        public void onDetailsLoaded(String response) {
            Following.this.userInfo.putAll(this.fetched);
            Following.this.loadingDetails = false;
            if(this.fetching) {
                Following.this.rebindVisibleRows();
            }

        }

        /**
         * Decodes the name and keeps the text before the first space; when that text is empty, as
         * with a name starting with a space, it returns "Anonymous".
         */
        private String extractFirstName(String fullName) {
            String firstName = "Anonymous";
            fullName = AppUtils.decode(fullName);
            String[] parts = fullName.split(" ");
            if(parts.length > 0 && parts[0].length() > 0) {
                firstName = parts[0];
            }

            return firstName;
        }

        public Object doInBackground(Object[] params) {
            return this.fetchUserDetails((Void[])params);
        }

        public void onPostExecute(Object result) {
            this.onDetailsLoaded((String)result);
        }

        /**
         * Resets the per-run state before the background step.
         */
        public void onPreExecute() {
            this.lastUserIds = "";
            this.fetching = false;
        }
    }

    private class UnfollowTask extends BackgroundTask {
        int unfollowId = 0;

        /**
         * Joins the session id, user id and target id as key=value pairs with the separator
         * "~=#:~". The text is encrypted with AES in CBC mode with PKCS5 padding, keyed by the
         * first 16 characters of the decoded key. The result is base64-encoded, URL-encoded and
         * posted as "e". Any exception returns the preset error text instead of a server response.
         */
        public String sendUnfollow(Integer... params) {
            this.unfollowId = params[0].intValue();
            ArrayList pairs = new ArrayList();
            pairs.add("session_id=" + AppUtils.currentUser.pendingId);
            pairs.add("user_id=" + AppUtils.currentUser.name);
            pairs.add("unfollow=" + this.unfollowId);
            String params1 = TextUtils.join("~=#:~", pairs);
            String rsaKey = AppUtils.getKey(1);
            rsaKey = AppUtils.decodeSecret(rsaKey, false);
            rsaKey = rsaKey.substring(0, 16);
            String serialNo = "error:Server is not responding. Please try again in about 10 minutes.";

            // The request payload is sent AES-encrypted and base64-encoded
            try {
                Cipher e = Cipher.getInstance("AES/CBC/PKCS5Padding");
                String iv = AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false);
                // CBC needs a 16-byte IV, so the decoded IV text must encode to exactly 16 UTF-8
                // bytes.
                IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF8"));
                SecretKeySpec skeySpec = new SecretKeySpec(rsaKey.getBytes("UTF8"), "AES");
                // Mode 1 is Cipher.ENCRYPT_MODE.
                e.init(1, skeySpec, ivSpec);
                byte[] ciphertext = e.doFinal(params1.getBytes("UTF8"));
                String ciphertextBase64 = Base64.encodeToString(ciphertext, 0);
                String ciphertextBase64Efficient = AppUtils.urlEncode(ciphertextBase64);
                HashMap params2 = new HashMap();
                params2.put("e", ciphertextBase64Efficient);
                serialNo = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/uf.x", params2);
                return serialNo;
            } catch (Exception ignored) {
                return serialNo;
            }
        }

        /**
         * Only a "Session expired" response is acted on, and only while retryCount is 0. The id is
         * saved and RefreshSessionTask resends it after logging in again. Other responses,
         * including the error text, are ignored.
         */
        public void onUnfollowResult(String response) {
            if(!Following.this.destroyed) {
                if(response.contains("Session expired") && Following.this.retryCount == 0) {
                    ++Following.this.retryCount;
                    Following.this.pendingUnfollowId = this.unfollowId;
                    (new Following.RefreshSessionTask()).execute(new Void[0]);
                }

            }
        }

        public Object doInBackground(Object[] params) {
            return this.sendUnfollow((Integer[])params);
        }

        public void onPostExecute(Object result) {
            this.onUnfollowResult((String)result);
        }

        public void onPreExecute() {
            ;
        }
    }

    private class LoadFollowingTask extends BackgroundTask {
        /**
         * Records the fetch time and posts the user name as "u" when one is set. Only a response
         * starting with "following:" replaces the local list, and a bare ":" means no followings.
         * Any other response keeps the saved string, and settings are written only when the list
         * actually changed.
         */
        public String fetchFollowing(Void... params) {
            AppUtils.lastFollowingFetch = AppUtils.nowSeconds();
            HashMap params1 = new HashMap();
            if(!"".equals(AppUtils.currentUser.name)) {
                params1.put("u", AppUtils.currentUser.name);
            }

            String response = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/rf.x", params1);
            if(response != null && response.startsWith("following:")) {
                String following = response.replaceFirst("^following:", "").trim();
                if(":".equals(following)) {
                    following = "";
                }

                if(!AppUtils.following.equals(following)) {
                    AppUtils.following = following;
                    SettingsStore.saveFollowing();
                }
            }

            return "";
        }

        /**
         * Drops all image states and cached bitmaps, then marks every id above 0 IMG_NEEDED. This
         * has to happen before showList, whose rebind then downloads the visible thumbnails
         * afresh.
         */
        public void onFollowingLoaded(String response) {
            Following.this.loadingBar.setVisibility(8);
            Following.this.imageStates.clear();
            Following.this.bitmapCache.clear();
            String[] ids = AppUtils.trimDelimiter(AppUtils.following, ":").split(":");

            for(String id : ids) {
                int userId = AppUtils.parseIntInRange(id, 0, 0, Integer.MAX_VALUE);
                if(userId > 0) {
                    Following.this.imageStates.put(Integer.valueOf(userId), ImageState.IMG_NEEDED);
                }
            }

            if("".equals(AppUtils.following)) {
                Following.this.showEmptyState();
            } else {
                Following.this.showList();
            }

        }

        public Object doInBackground(Object[] params) {
            return this.fetchFollowing((Void[])params);
        }

        public void onPostExecute(Object result) {
            this.onFollowingLoaded((String)result);
        }

        public void onPreExecute() {
            ;
        }
    }

    /**
     * Holds no rows of its own: the count comes from the following string, and each bind reads
     * Following's maps through bindRow.
     */
    public class FollowingAdapter extends RecyclerView.Adapter<FollowingAdapter.FollowingViewHolder> implements FollowingItemTouchListener {
        private final ListOwner listener;

        public FollowingAdapter(ListOwner listener) {
            this.listener = listener;
        }

        public void onBindViewHolder(FollowingViewHolder holder, int position) {
            this.bindHolder(holder, position);
        }

        public void bindHolder(FollowingViewHolder holder, int position) {
            // Every holder is marked non-recyclable on each bind.
            holder.setIsRecyclable(false);
            Following.this.bindRow(position, holder);
        }

        public int getItemCount() {
            return Following.this.getFollowingCount();
        }

        /**
         * A swipe unfollows immediately, without the confirmation dialog the unfollow button uses.
         */
        public void onItemSwiped(int position) {
            int userId = Following.this.getUserIdAt(position);
            Following.this.unfollowAt(userId, position);
        }

        /**
         * Only animates the move; the order of the following string is unchanged.
         */
        public boolean onItemMoved(int fromPosition, int toPosition) {
            this.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * The tag lets rebindVisibleRows find the holder. A click reads the adapter position at
         * click time, so rows shifted by an unfollow open the right user. A position of -1 maps to
         * id 0, which getUserIdAt never returns for a parsed list entry, so normally nothing
         * opens.
         */
        public FollowingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = Following.this.getLayoutInflater().inflate(R.layout.following_row, parent, false);
            FollowingViewHolder viewHolder = new FollowingViewHolder(view);
            view.setTag(viewHolder);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FollowingViewHolder holder = (FollowingViewHolder)view.getTag();
                    int position = holder.getAdapterPosition();
                    Following.this.openUserStories(position, view);
                }
            });
            return viewHolder;
        }

        public class FollowingViewHolder extends RecyclerView.ViewHolder implements DragStateListener {
            /**
             * Set by bindRow and read by the unfollow button to find the row's user.
             */
            public int position = -1;
            public ImageView thumbnail;
            public TextView nameText;
            public RelativeLayout container;
            TextView placeholderText;
            TextView followingsText;
            public Button unfollowButton;
            TextView followingText;
            RelativeLayout actionsLayout;
            CardView card;
            RelativeLayout statsLayout;
            RelativeLayout detailsLayout;

            public FollowingViewHolder(View itemView) {
                super(itemView);
                this.thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
                this.nameText = (TextView)itemView.findViewById(R.id.nameText);
                this.container = (RelativeLayout)itemView.findViewById(R.id.rowContainer);
                this.followingText = (TextView)itemView.findViewById(R.id.followingText);
                this.followingsText = (TextView)itemView.findViewById(R.id.followingsText);
                this.unfollowButton = (Button)itemView.findViewById(R.id.unfollowButton);
                this.unfollowButton.setTypeface(AppUtils.appTypeface);
                this.placeholderText = (TextView)itemView.findViewById(R.id.placeholderText);
                this.placeholderText.setTypeface(AppUtils.appTypeface);
                this.actionsLayout = (RelativeLayout)itemView.findViewById(R.id.actionsLayout);
                this.card = (CardView)itemView.findViewById(R.id.card);
                this.statsLayout = (RelativeLayout)itemView.findViewById(R.id.statsLayout);
                this.detailsLayout = (RelativeLayout)itemView.findViewById(R.id.detailsLayout);
                this.unfollowButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FollowingViewHolder.this.onUnfollowClick();
                    }
                });
            }

            /**
             * Grey highlight while the row is being swiped; onItemClear sets the background back
             * to transparent.
             */
            public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
                this.container.setBackgroundColor(Color.parseColor("#eeeeee"));
            }

            public void onItemClear(RecyclerView.ViewHolder viewHolder) {
                this.container.setBackgroundColor(Color.parseColor("#00ffffff"));
            }

            /**
             * Shows the bitmap only when the user's download has completed and the cache holds a
             * non-null bitmap; every other case shows the placeholder text.
             */
            public void showThumbnail(int position) {
                int userId = Following.this.getUserIdAt(position);
                if(Following.this.imageStates.containsKey(userId) && Following.this.imageStates.get(userId) == ImageState.DOWNLOAD_COMPLETE) {
                    if(Following.this.bitmapCache.containsKey(userId) && Following.this.bitmapCache.get(userId) != null) {
                        this.placeholderText.setVisibility(4);
                        // The thumbnail is hidden while its bitmap is swapped, then shown again.
                        this.thumbnail.setVisibility(4);
                        this.thumbnail.setImageBitmap((Bitmap)Following.this.bitmapCache.get(userId));
                        this.thumbnail.setVisibility(0);
                    } else {
                        this.placeholderText.setVisibility(0);
                        this.thumbnail.setVisibility(4);
                    }
                } else {
                    this.placeholderText.setVisibility(0);
                    this.thumbnail.setVisibility(4);
                }

            }

            /**
             * The button is shown only once details exist, so the userInfo lookup finds an entry;
             * the name comes from field [2], or "this person". The id and position are stored
             * first, because unfollowAt runs later from onDialogResult.
             */
            public void onUnfollowClick() {
                int userId = Following.this.getUserIdAt(this.position);
                String[] info = ((String)Following.this.userInfo.get(userId)).split(":#");
                String userName = info.length > 2 && info[2].length() > 0?info[2]:"this person";
                Following.this.pendingUserId = userId;
                Following.this.pendingPosition = this.position;
                Following.this.showAlertDialog(1, "", "Would you like to unfollow " + userName + "?", true, true);
            }
        }
    }

    /**
     * Clears the session and logs in again in the background, then resends pendingUnfollowId if
     * the activity is still alive. The resend's result goes back through onUnfollowResult, where
     * retryCount is now 1, so a second expiry is not retried.
     */
    private class RefreshSessionTask extends BackgroundTask {
        public String refreshSession(Void... params) {
            AppUtils.clearSession(Following.this, true, false);
            AppUtils.login(Following.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
            return "";
        }

        public void onRefreshed(String result) {
            if(!Following.this.destroyed) {
                if(Following.this.pendingUnfollowId > 0) {
                    (new Following.UnfollowTask()).execute(new Integer[]{Integer.valueOf(Following.this.pendingUnfollowId)});
                }

            }
        }

        public Object doInBackground(Object[] params) {
            return this.refreshSession((Void[])params);
        }

        public void onPostExecute(Object result) {
            this.onRefreshed((String)result);
        }

        public void onPreExecute() {
            ;
        }
    }

    private class FollowingSwipeCallback extends ItemTouchHelper.Callback {
        private final FollowingItemTouchListener listener;

        public FollowingSwipeCallback(FollowingItemTouchListener listener) {
            this.listener = listener;
        }

        /**
         * No drag directions; swipe flag 16 is ItemTouchHelper.START, so rows swipe in one
         * horizontal direction only.
         */
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = 0;
            int swipeFlags = 16;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        /**
         * Drag flags are 0 and long-press drag is off, so ItemTouchHelper has no drag that would
         * reach this method.
         */
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            this.listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        /**
         * The adapter position is read at swipe time and then forwarded to onItemSwiped, which
         * unfollows.
         */
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int pos = viewHolder.getAdapterPosition();
            this.listener.onItemSwiped(pos);
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        public boolean isLongPressDragEnabled() {
            return false;
        }

        /**
         * A non-zero state means a swipe or drag has begun, so the holder highlights itself;
         * clearView removes the highlight.
         */
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if(actionState != 0 && viewHolder instanceof Following.DragStateListener) {
                ((Following.DragStateListener)viewHolder).onItemSelected(viewHolder);
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if(viewHolder instanceof Following.DragStateListener) {
                ((Following.DragStateListener)viewHolder).onItemClear(viewHolder);
            }

        }

        /**
         * During a drag, the row fades as alpha = 1 - 0.5 * |dY| / height, so a drag of one full
         * row height gives 0.5. During a swipe with negative dX, the uncovered strip at the right
         * is painted in the accent colour with the unfollow icon on top.
         */
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if(actionState == 2) {
                float editorFontSize = 1.0F;
                float alpha = editorFontSize - Math.abs(dY) * 0.5F / (float)viewHolder.itemView.getHeight();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationY(dY);
            } else if(actionState == 1) {
                Paint p = new Paint();
                View itemView = viewHolder.itemView;
                float iconSize = AppUtils.dpToPx(24.0F);
                if(dX < 0.0F) {
                    p.setColor(AppUtils.accentColor());
                    RectF background = new RectF((float)itemView.getRight() + dX, (float)itemView.getTop(), (float)itemView.getRight(), (float)itemView.getBottom());
                    canvas.drawRect(background, p);
                    // The icon resource is decoded again on every draw frame.
                    Bitmap icon = BitmapFactory.decodeResource(Following.this.getApplicationContext().getResources(), R.drawable.unfollow_icon);
                    float iconTop = ((float)itemView.getTop() + (float)itemView.getBottom()) * 0.5F;
                    float maxIconRight = (float)itemView.getRight() - 1.5F * iconSize;
                    float divideBy2 = 0.5F;
                    float minIconRight = (float)itemView.getRight() - iconSize * divideBy2;
                    float animRight = (float)itemView.getRight() + dX * divideBy2;
                    // The icon centre follows half the swipe distance, kept between half and one and a half icon sizes from the right edge
                    float iconRight = animRight > minIconRight?minIconRight:animRight;
                    // With right 1000 and iconSize 48: dX -40 gives 980, capped to 976, so the
                    // icon spans 952 to 1000. dX -200 gives 900, raised to 928, so it spans 904 to
                    // 952.
                    iconRight = iconRight < maxIconRight?maxIconRight:iconRight;
                    float iconLeft = iconRight - iconSize * 0.5F;
                    iconRight = iconRight + iconSize * 0.5F;
                    RectF icon_dest = new RectF(iconLeft, iconTop - iconSize * 0.5F, iconRight, iconTop + iconSize * 0.5F);
                    canvas.drawBitmap(icon, (Rect)null, icon_dest, p);
                } else {
                    ;
                }
            }

            // super then offsets the row by dX and dY, so the row slides over the background and
            // icon drawn here.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Implemented by the view holder; the swipe callback checks instanceof before calling it.
     */
    public interface DragStateListener {
        void onItemSelected(RecyclerView.ViewHolder viewHolder);

        void onItemClear(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Implemented by the adapter so that the swipe callback can forward moves and swipes without
     * knowing about the following string.
     */
    public interface FollowingItemTouchListener {
        boolean onItemMoved(int fromPosition, int toPosition);

        void onItemSwiped(int position);
    }

    /**
     * Per-user thumbnail lifecycle: IMG_NEEDED goes to IMG_DOWNLOADING in bindRow, then to
     * DOWNLOAD_COMPLETE when a result arrives. It returns to IMG_NEEDED when the bitmap is evicted
     * or the list reloads.
     */
    enum ImageState {
        IMG_NEEDED,
        IMG_DOWNLOADING,
        DOWNLOAD_COMPLETE,
        IMG_FAILED;
    }
}
