/*
 * Shows the signed-in user's own stories in a RecyclerView and lets them delete a story, reply to
 * it or open its comments. On create, FetchStoriesTask posts the user name and session to the
 * server, parses the "stories:" reply into PhotoItem rows and marks every row's photo as needed; a
 * "Session expired" reply leads to one session refresh and refetch, and to the login screen after
 * that. Binding a row starts an ImagePrefetchTask that downloads its photo into imageCache, a
 * 20-entry LinkedHashMap keyed by row position. The stories list, imageStates, cachedKeys and
 * imageCache are all read and changed while holding the imageCache lock. A delete removes the row
 * locally at once and sends DeleteStoryTask, which reloads the list if the server answers with an
 * error.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.http.HttpRequests;
import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.ListDividerDecoration;
import util.ListOwner;
import app.util.PhotoItem;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;

//Fetch and display the stories that the user has posted

public class MyStories extends FragmentActivity implements View.OnClickListener, ActivityListener, ListOwner {

    ProgressBar loadingBar;
    LinearLayoutManager layoutManager;
    TextView hintText;
    TextView emptyText;
    RelativeLayout emptyView;
    /**
     * Handle returned by Slidr.attach in onCreate; it is stored but not used elsewhere in this
     * class.
     */
    SlidrInterface imageLoader;
    ItemTouchHelper touchHelper;
    Button homeButton;
    /**
     * Rows as PhotoItem objects, replaced wholesale on each fetch; list index is the adapter
     * position and the key used in imageStates and imageCache.
     */
    ArrayList stories;
    /**
     * Counts session refreshes; it is only ever incremented, so a second "Session expired" reply
     * during this activity's life goes to login instead of refreshing again.
     */
    int retryCount = 0;
    /**
     * Set on destroy, back key and every path that finishes; loadImage checks it after a download
     * and drops the result.
     */
    boolean finishing = false;
    /**
     * Starts true and stays true until onResume; loadVisibleImages keeps deferring itself through
     * DelayTask while it is set.
     */
    boolean paused = true;
    /**
     * Row waiting for the delete confirmation dialog, or -1 when none is pending.
     */
    int pendingDeletePos = -1;
    /**
     * Upper bounds in pixels passed to BitmapLoader when decoding a story photo.
     */
    int maxWidth = 900;
    int maxHeight = 900;
    private RecyclerView list;
    /**
     * Row position to ImageState; reset to IMG_NEEDED for every row whenever the list is reloaded
     * or a row is deleted.
     */
    HashMap imageStates = new HashMap();
    /**
     * Mirrors the keys currently held in imageCache, kept in step on insert, failure and eviction.
     */
    private HashMap cachedKeys = new HashMap();
    /**
     * Most bitmaps imageCache keeps before its eldest entry is evicted.
     */
    private int cacheSize = 20;
    /**
     * Request id put in the dialog tag as "alert:2" so onDialogResult can tell the delete
     * confirmation apart.
     */
    final static int iDELETE_CONFIRM = 2;

    /**
     * Per-row photo lifecycle: IMG_NEEDED becomes IMG_DOWNLOADING when a prefetch claims the row,
     * then DOWNLOAD_COMPLETE or IMG_FAILED; eviction from imageCache moves DOWNLOAD_COMPLETE back
     * to IMG_NEEDED.
     */
    enum ImageState {IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE, IMG_FAILED }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (requestCode == 9041 &&
                responseCode == RESULT_OK && intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int commentId = bundle.containsKey("comment_id")
                        ? bundle.getInt("comment_id", 0) : 0;
                String storyId = bundle.containsKey("story_id")
                        ? bundle.getString("story_id", "") : "";
                String commentText = bundle.containsKey("response_text")
                        ? bundle.getString("response_text", "") : "";
                // A result missing any of the three extras falls to 0 or "" and is ignored, so a
                // partial reply never adds a comment.
                if (commentId > 0 && !"".equals(storyId) && !"".equals(commentText)) {
                    for (int i=0; i<stories.size(); i++) {
                        PhotoItem item = (PhotoItem) stories.get(i);
                        // Matches by story id in item.label; every row with that id gets the new
                        // comment.
                        if (storyId.equals(item.label)) {
                            long nowSecs = AppUtils.nowSeconds();
                            // Builds a comment entry in the same five-field colon-separated layout
                            // that bindStory splits: id, poster, seconds, URL-encoded first name,
                            // URL-encoded text.
                            String tagsSpec = commentId
                                    + ":" + AppUtils.currentUser.name
                                    + ":" + nowSecs
                                    + ":" + AppUtils.urlEncode(AppUtils.currentUser.getFirstWord())
                                    + ":" + AppUtils.urlEncode(commentText);
                            // item.tags holds the comments shown under the story, and item.retries
                            // is the comment count shown in the row header.
                            item.tags.add(tagsSpec);
                            item.retries++;
                        }
                    }
                    // If story is visible, re-draw it
                    loadVisibleImages();
                }
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.my_stories);

        View topBar = findViewById(R.id.topBar);
        // The top and bottom bars are sized to the system insets stored in AppUtils, so content
        // clears the status and navigation bars.
        topBar.getLayoutParams().height = AppUtils.topInsetPx;
        View bottomBar = findViewById(R.id.bottomBar);
        bottomBar.getLayoutParams().height = AppUtils.bottomInsetPx;
        imageLoader = Slidr.attach(this, new SlidrConfig.Builder()
                .scrimStartAlpha(0.4f)
                .build());
        stories = new ArrayList();
        homeButton = (Button) findViewById(R.id.homeButton);
        homeButton.setOnClickListener(this);
        homeButton.setTypeface(AppUtils.boldTypeface);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);

        list = (RecyclerView) findViewById(R.id.storyList);
        list = (RecyclerView) findViewById(R.id.storyList);
        // The adapter reads the stories field directly, which starts empty here and is replaced
        // once FetchStoriesTask finishes.
        adapter = new StoryAdapter(this);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new ListDividerDecoration(this));
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The same adapter is the ItemTouchListener, so a swipe dismissal goes through
        // StoryAdapter.onItemDismiss to deleteStory.
        SwipeCallback swipeCallback = new SwipeCallback(adapter);
        touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(list);

        hintText = (TextView) findViewById(R.id.hintText);
        emptyText = (TextView) findViewById(R.id.emptyText);
        emptyView = (RelativeLayout) findViewById(R.id.emptyView);
        Button newPostButton = (Button) findViewById(R.id.newStoryButton);
        newPostButton.setOnClickListener(this);
        // Tapping anywhere on the empty view acts as the new-story button.
        emptyView.setOnClickListener(v -> newPostButton.performClick());

        // Only the spinner shows until the fetch decides between showList and showEmpty.
        loadingBar.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        new FetchStoriesTask().execute(new Void[0]);
    }

    public void onDestroy() {
        finishing = true;
        super.onDestroy();
    }

    @Override
    public void onDialogResult(String badge, boolean cancelled, CharSequence param) {
        // Dialog tags have the form "alert:<id>", as built in showAlert; for "alert:2" the id
        // parses to 2 and a confirmed dialog deletes the pending row.
        if (! cancelled && badge.startsWith("alert:")) {
            int requestId = -1;
            try {
                // A tag without a numeric second part leaves requestId at -1 and the result is
                // ignored.
                requestId = Integer.parseInt(badge.split(":")[1]);
            } catch (Exception ex) {
            }
            if (requestId >= 0) {
                if (requestId == iDELETE_CONFIRM) {
                    // deleteStory checks the range again and returns early for position == size,
                    // so only a real row is removed before the adapter is told.
                    if (pendingDeletePos >= 0 && pendingDeletePos <= stories.size()) {
                        deleteStory(pendingDeletePos);
                        adapter.notifyItemRemoved(pendingDeletePos);
                    }
                    // The pending position is cleared whether or not a row was deleted, so a later
                    // dialog cannot reuse it.
                    pendingDeletePos = -1;
                }
            }
        } else if (cancelled && badge.startsWith("alert:")){
            int requestId = -1;
            try {
                requestId = Integer.parseInt(badge.split(":")[1]);
            } catch (Exception ex) {
            }
            // A cancelled confirmation only forgets the pending row; nothing is deleted.
            if (requestId >= 0 && requestId == iDELETE_CONFIRM) {
                pendingDeletePos = -1;
            }
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Marks finishing so downloads still in flight drop their results.
            finishing = true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void onPause() {
        paused = true;
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        paused = false;
    }

    protected void onResumeFragments() {
        super.onResumeFragments();
        // Hands this activity to AppUtils on every fragment resume.
        AppUtils.onActivityResumed(this);
    }

    protected void onStop() {
        super.onStop();
    }

    public void openComments(int position) {
        // Converts the adapter position to a child index in the RecyclerView, which is counted
        // from the first visible row; a row above the viewport gives a negative index and nothing
        // opens.
        int filePosition = position - layoutManager.findFirstVisibleItemPosition();
        if (position < stories.size() && filePosition >= 0) {
            View viewportRow = list.getChildAt(filePosition);
            PhotoItem item = (PhotoItem) stories.get(position);
            String firstName = item.path;
            // Names longer than 20 characters are cut to 19 plus "...", so a 25-character name
            // becomes 22 characters.
            if (firstName.length() > 20) {
                firstName = firstName.substring(0,19) + "...";
            }
            Intent intent = new Intent(this, AllStoryComments.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("poster_first_name", firstName);
            intent.putExtra("story_text", item.title);
            intent.putExtra("story_id", item.label);
            // The extras take their values from PhotoItem fields: count is the user id, caption
            // the photo spec, width the like count, height the view count and index the follower
            // count.
            intent.putExtra("user_id", item.count);
            intent.putExtra("photo_id", item.caption);
            intent.putExtra("n_likes", item.width);
            intent.putExtra("n_views", item.height);
            intent.putExtra("n_followers", item.index);
            // The visible row view is the shared element for the "storyReplyTransition" scene
            // animation.
            ActivityOptionsCompat animation =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, viewportRow, "storyReplyTransition");
            startActivityForResult(intent, 9042, animation.toBundle());
        }
    }

    /**
     * Runs on the prefetch task's worker path, outside the lock, because BitmapLoader may block on
     * the network. The URL is built from the third argument as host and the second as path
     * segment; the second is also compared with the row's label to detect a changed row.
     */
    public void loadImage(int position, String imageId, String host) {
        String imageUrl = "https://" + host + "/si/" + imageId + "/f/1";
        Bitmap image = BitmapLoader.loadCachedBitmap(imageUrl, this, maxWidth, maxHeight, false);
        if (finishing) {
            return;
        }
        // Locks imageCache so the position check and the state and cache updates cannot interleave
        // with a reload, delete or eviction.
        synchronized (imageCache) {
        // A row whose story was deleted or reloaded meanwhile keeps its new state.
        if (position >= stories.size() || !imageId.equals(((PhotoItem) stories.get(position)).label)) {
            return;
        }
        // Cache keys are the row position as a string, e.g. "3" for the fourth row;
        // removeEldestEntry parses this key back into a position.
        String cacheKey = "" + position;
        // A missing bitmap or one narrower or shorter than 10 px marks the row IMG_FAILED; no path
        // retries a failed row until a reload or delete resets every state.
        if (image == null || image.getWidth() < 10 || image.getHeight() < 10) {
            imageStates.put(position, ImageState.IMG_FAILED);
            cachedKeys.remove(cacheKey);
            imageCache.remove(cacheKey);
        } else {
            // Putting into imageCache may evict its eldest entry, which also resets that row's
            // state to IMG_NEEDED.
            imageCache.put(cacheKey, image);
            cachedKeys.put(cacheKey, "exists");
            // If the cache no longer holds this bitmap after the put, nothing else references it,
            // so it is recycled.
            if (imageCache.get(cacheKey) != image) {
                image.recycle();
            }
            imageStates.put(position, ImageState.DOWNLOAD_COMPLETE);
        }
        }
    }

    /**
     * Opens the reply screen for a visible row; the result comes back to onActivityResult with
     * code 9041.
     */
    public void replyToStory(int position) {
        int filePosition = position - layoutManager.findFirstVisibleItemPosition();
        if (position < stories.size() && filePosition >= 0) {
            View viewportRow = list.getChildAt(filePosition);
            PhotoItem item = (PhotoItem) stories.get(position);
            String firstName = item.path;
            // Same 20-character cut as in openComments.
            if (firstName.length() > 20) {
                firstName = firstName.substring(0,19) + "...";
            }
            Intent intent = new Intent(this, ReplyToStoryEntry.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("poster_first_name", firstName);
            intent.putExtra("story_text", item.title);
            intent.putExtra("story_id", item.label);
            ActivityOptionsCompat animation =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, viewportRow, "storyReplyTransition");
            startActivityForResult(intent, 9041, animation.toBundle());
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.homeButton) {
            goHome();
        } else if (view.getId() == R.id.newStoryButton) {
            // The new-story button closes this activity and passes MainScreen_Integrated an intent
            // with "redirectToStoryEntry" set, instead of starting a screen directly.
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            setResult(RESULT_OK, intent);
            intent.putExtra("redirectToStoryEntry", "1");
            finishing = true;
            finish();
        }
    }

    /**
     * Used when the server has no "stories:" reply, the parsed list is empty, or the last row was
     * deleted.
     */
    private void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        emptyText.setText
                (AppUtils.fromHtml("No active stories...<br><br><b>Tap here</b> to post a new story."));
    }

    /**
     * Re-logs in after the server reports an expired session, then fetches the stories again.
     */
    private class RefreshSessionTask extends BackgroundTask {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object[] objects) {
            return refreshSession((Void[]) objects);
        }

        @Override
        public void onPostExecute(Object result) {
            onSessionRefreshed((String)result);
        }

        public String refreshSession(Void... params) {
            // Clears the stored session and logs in again with the current user's stored
            // credentials before the refetch runs.
            AppUtils.clearSession(MyStories.this, true, false);
            AppUtils.login(MyStories.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
            return "";
        }

        public void onSessionRefreshed(String result) {
            (new FetchStoriesTask()).execute(new Void[0]);
        }
    }

    private class FetchStoriesTask extends BackgroundTask {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object[] objects) {
            return requestStories((Void[]) objects);
        }

        @Override
        public void onPostExecute(Object result) {
            onStoriesLoaded((String)result);
        }

        /**
         * Posts the user name, session id and max_comments=2, so each story arrives with at most
         * two comments, and returns the raw reply text.
         */
        public String requestStories(Void... params) {
            HashMap data = new HashMap();
            data.put("u", AppUtils.currentUser.name);
            data.put("s", AppUtils.currentUser.pendingId);
            data.put("max_comments", "2");
            String result = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/rs.x", data);
            return result;
        }

        public void onStoriesLoaded(String result) {
            loadingBar.setVisibility(View.GONE);
            // The first "Session expired" reply triggers one refresh; any later one sends the user
            // to login.
            if (result.contains("Session expired")) {
                if (retryCount == 0) {
                    ++retryCount;
                    (new RefreshSessionTask()).execute(new Void[0]);
                } else {
                    returnToLogin();
                }
                return;
            }
            // Old rows, states and bitmaps are dropped together under the lock so a download still
            // running cannot store a bitmap against a position of the old list.
            synchronized (imageCache) {
            stories.clear();
            imageStates.clear();
            cachedKeys.clear();
            imageCache.clear();
            }
            // A reply without the "stories:" marker, including an error, is shown as an empty
            // list.
            if (! result.contains("stories:")) {
                showEmpty();
                return;
            }
            // Strips only the leading marker before AppUtils parses the rest into PhotoItem rows.
            result = result.replaceFirst("^stories:", "");
            synchronized (imageCache) {
            stories = AppUtils.parseStoryList(result);
            for (int i=0; i<stories.size(); i++) {
                // Every new row starts as IMG_NEEDED so binding it starts a download.
                imageStates.put(i, ImageState.IMG_NEEDED);
            }
            }
            if (stories.size() == 0) {
                showEmpty();
            } else {
                showList();
            }
        }
    }

    /**
     * Finishes with "needRelogin" in the result intent for MainScreen_Integrated to act on.
     */
    private void returnToLogin() {
        // Session is expired, must log back in
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(RESULT_OK, intent);
        intent.putExtra("needRelogin", "1");
        finishing = true;
        finish();
    }

    /**
     * Parsed form of a story's photo field; width 0 means the story has no photo.
     */
    private class PhotoSpec {
        public int width;
        public String photoId;
        public PhotoSpec(int theWidth, String theId) {
            width = theWidth;
            photoId = theId;
        }
    }

    private PhotoSpec parsePhotoSpec(String photoSpec) {
        // Photo as <width>:<photoId>
        PhotoSpec spec = new PhotoSpec(0, "");
        // "80:abc" gives width 80 and id "abc"; a value with no colon or more than one colon gives
        // two parts neither way and falls back to width 0.
        String[] parts = photoSpec.split(":");
        if (parts.length != 2) {
            return spec;
        }
        // The width is parsed through AppUtils.parseIntInRange with bounds 0 and 100; a result of
        // 0 or less, or an empty id, leaves the empty spec.
        int width = AppUtils.parseIntInRange(parts[0], 0, 0, 100);
        String photoId = parts[1];
        if (width <= 0 || "".equals(photoId)) {
            return spec;
        }
        spec.width = width;
        spec.photoId = photoId;
        return spec;
    }

    private void showList() {
        emptyView.setVisibility(View.GONE);
        // The data set is refreshed before the list is shown, so the first visible frame shows the
        // current rows.
        adapter.notifyDataSetChanged();
        list.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
    }

    /**
     * Feeds stories to the RecyclerView and receives dismiss and move events from SwipeCallback.
     */
    public class StoryAdapter extends RecyclerView.Adapter implements ItemTouchListener {

        private final ListOwner owner;

        public StoryAdapter(ListOwner theOwner) {
            owner = theOwner;
        }

        public StoryViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.story_row, parentView, false);
            StoryViewHolder viewHolder = new StoryViewHolder(view);
            // The holder is stored as the view's tag so loadVisibleImages can get it from a child
            // view.
            view.setTag(viewHolder);
            return viewHolder;
        }

        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindViewHolder((StoryViewHolder) viewHolder, position);
        }

        public int getItemCount() {
            return stories.size();
        }

        public void bindViewHolder(StoryViewHolder viewHolder, int position)  {
            // Holders are marked not recyclable, so each row keeps its own holder and the position
            // it was bound with.
            viewHolder.setIsRecyclable(false);
            bindStory(position, viewHolder);
        }

        @Override
        public void onItemDismiss(int position) {
            // Removes the row through deleteStory, which also sends the server delete, then
            // animates the removal.
            deleteStory(position);
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Only the visible rows are moved; the stories list order is left unchanged.
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }

    /**
     * Implemented by row holders that change their look while being touched.
     */
    public interface SelectionListener {
        void onItemSelected(RecyclerView.ViewHolder viewHolder);
        void onItemCleared(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Link from the touch callback to the adapter.
     */
    public interface ItemTouchListener {
        void onItemDismiss(int position);
        boolean onItemMove(int fromPosition, int toPosition);
    }

    /**
     * Touch handling for the list: draws a delete background and icon while swiping left, and
     * fades rows while dragging.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {

        private final ItemTouchListener listener;

        public SwipeCallback(ItemTouchListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Any active touch state highlights the row; clearView removes the highlight.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof SelectionListener) {
                    SelectionListener selectionListener = (SelectionListener) viewHolder;
                    selectionListener.onItemSelected(viewHolder);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The holder's current adapter position is used because earlier removals may have
            // shifted rows.
            listener.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof SelectionListener) {
                SelectionListener selectionListener = (SelectionListener) viewHolder;
                selectionListener.onItemCleared(viewHolder);
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Allows swiping toward the start edge and no drag directions.
            return makeMovementFlags(0, ItemTouchHelper.START);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onChildDraw (Canvas canvas, RecyclerView recyclerView,
                                 RecyclerView.ViewHolder viewHolder,
                                 float dX, float dY,int actionState,boolean isCurrentlyActive)
        {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                Paint paint = new Paint();
                View itemView = viewHolder.itemView;
                float iconWidth = AppUtils.dpToPx(24.0f);
                // Negative dX is a swipe toward the left; the revealed strip from the row's right
                // edge to the moved edge is filled with the accent color.
                if (dX < 0) {
                    paint.setColor(AppUtils.accentColor());
                    RectF background = new RectF
                            (itemView.getRight() + dX, itemView.getTop(),
                                    itemView.getRight(), itemView.getBottom());
                    canvas.drawRect(background, paint);
                    Context context = getApplicationContext();
                    // The icon is decoded from resources on each frame of the swipe.
                    Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.delete_icon);
                    float destCenterY = ((float)itemView.getTop() + itemView.getBottom()) * 0.5f;
                    // The icon centres in the revealed strip but stays between 0.5 and 1.5 icon
                    // widths from the right edge. If the icon is 72 px wide and the right edge is
                    // 1080, dX -100 gives 1030, kept as is; dX -400 gives 880, raised to 972.
                    float destCenterX = 0.5f * dX +itemView.getRight();
                    if (destCenterX > itemView.getRight() - iconWidth * 0.5f) {
                        destCenterX = itemView.getRight() - iconWidth * 0.5f;
                    }
                    float maxCenterX = itemView.getRight() - iconWidth * 1.5f;
                    if (destCenterX < maxCenterX) {
                        destCenterX = maxCenterX;
                    }
                    float left = destCenterX - iconWidth * 0.5f;
                    float top = destCenterY - iconWidth * 0.5f;
                    float right = destCenterX + iconWidth * 0.5f;
                    float bottom = destCenterY + iconWidth * 0.5f;
                    RectF dest = new RectF(left, top, right, bottom);
                    canvas.drawBitmap(icon, null, dest, paint);
                }
            } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // Fades with drag distance: a drag by the row's full height gives alpha 0.5, and
                // by twice its height gives 0.
                float alpha = 1.0f - Math.abs(dY) * 0.5f / viewHolder.itemView.getHeight();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationY(dY);
            }
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public boolean onMove
                (RecyclerView recyclerView, RecyclerView.ViewHolder source,
                 RecyclerView.ViewHolder target) {
            // The move result is ignored and the drag is always accepted.
            listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }
    }

    /**
     * Holds a story row's views and the adapter position it was last bound to, which its button
     * handlers use.
     */
    public class StoryViewHolder extends RecyclerView.ViewHolder implements SelectionListener {
        public TextView text;
        public ImageView photo;
        /**
         * Set by bindStory; the delete, reply and view-all buttons act on this position.
         */
        public int position = -1;
        TextView likes;
        TextView views;
        TextView timestamp;
        public Button deleteButton;
        Button replyButton;
        RelativeLayout container;
        RelativeLayout commentsLayout;
        TextView commentCountText;
        TextView commentsText;
        Button viewAllButton;
        RelativeLayout footer;

        public StoryViewHolder(View view) {
            super(view);
            photo = (ImageView) view.findViewById(R.id.storyPhoto);
            text = (TextView) view.findViewById(R.id.storyText);
            container = (RelativeLayout) view.findViewById(R.id.storyContainer);
            likes = (TextView) view.findViewById(R.id.likesText);
            views = (TextView) view.findViewById(R.id.viewsText);
            timestamp = (TextView) view.findViewById(R.id.timestampText);
            deleteButton = (Button) view.findViewById(R.id.deleteButton);
            deleteButton.setTypeface(AppUtils.appTypeface);
            deleteButton.setOnClickListener
                    (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Remembers the row before asking, so a confirmed dialog knows which
                            // story to delete.
                            pendingDeletePos = position;
                            showAlert(iDELETE_CONFIRM, "",
                                    "Would you like to delete this story?", true, true);
                        }
                    });
            replyButton = (Button) view.findViewById(R.id.replyButton);
            replyButton.setTypeface(AppUtils.boldTypeface);
            replyButton.setOnClickListener(this::onReplyClicked);
            // The reply button starts hidden and no shown code makes it visible.
            replyButton.setVisibility(View.GONE);
            commentsLayout = (RelativeLayout) view.findViewById(R.id.commentsLayout);
            commentCountText = (TextView) view.findViewById(R.id.commentCountText);
            commentsText = (TextView) view.findViewById(R.id.commentsText);
            viewAllButton = (Button) view.findViewById(R.id.viewAllButton);
            viewAllButton.setOnClickListener
                    (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openComments(position);
                        }
                    });
            footer = (RelativeLayout) view.findViewById(R.id.footer);
        }

        private void onReplyClicked(View view) {
            replyToStory(position);
        }

        @Override
        public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
            container.setBackgroundColor(Color.parseColor("#eeeeee"));
        }

        @Override
        public void onItemCleared(RecyclerView.ViewHolder viewHolder) {
            container.setBackgroundColor(Color.parseColor("#00ffffff"));
        }

        /**
         * Only draws a row whose photo is DOWNLOAD_COMPLETE, reading the bitmap from imageCache
         * under its lock.
         */
        public void showImage(int position) {
            synchronized (imageCache) {
            if (imageStates.containsKey(position) && imageStates.get(position) == ImageState.DOWNLOAD_COMPLETE) {
                String cacheKey = "" + position;
                int imgWidth = ((Bitmap) imageCache.get(cacheKey)).getWidth();
                int imgHeight = ((Bitmap) imageCache.get(cacheKey)).getHeight();
                int height = 0;
                float aspectRatio = 0.0f;
                if (imgHeight > 0 && imgWidth > 0) {
                    // Height follows the list width and the photo's aspect ratio, with tall photos
                    // limited to a 0.67 ratio. If the list is 1080 px wide, a 900x600 photo gives
                    // 720 px and a 600x1200 photo gives 1080/0.67, about 1611 px.
                    aspectRatio = (1.0f * imgWidth) / (1.0f * imgHeight);
                    if (aspectRatio < 0.67f) {
                        aspectRatio = 0.67f;
                    }
                    height = (int) (((float) list.getMeasuredWidth() / aspectRatio));
                }
                photo.getLayoutParams().height = height;
                photo.setImageBitmap((Bitmap) imageCache.get(cacheKey));
                // A shown photo pushes the story text down by 5 dp; rows without a photo use a
                // zero margin.
                setImageTopMargin(AppUtils.dpToPx(5.0f));
            }
            }
        }

        public void setImageTopMargin(int marginPx) {
            // The top margin is set on the text's layout params, so the space appears between
            // photo and text.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
            params.setMargins(0, marginPx, 0, 0);
            text.setLayoutParams(params);
        }
    }

    /**
     * Downloads one row's photo away from the UI and then shows it if the row is still on screen.
     */
    private class ImagePrefetchTask extends BackgroundTask {

        int position = 0;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object[] objects) {
            return prepareImage((Integer[]) objects);
        }

        @Override
        public void onPostExecute(Object result) {
            onImageReady((Void) result);
        }

        public Void prepareImage(Integer... params) {
            position = (int) params[0];
            PhotoItem item = null;
            String imageId = null;
            synchronized (imageCache) {
            // Under the lock, claims the row by moving IMG_NEEDED to IMG_DOWNLOADING, so repeated
            // binds of one row start only one download.
            if (position >= 0 && position < stories.size()) {
                item = (PhotoItem) stories.get(position);
                PhotoSpec photoSpec = parsePhotoSpec(item.caption);
                if (photoSpec.width > 0) {
                    if (imageStates.containsKey(position) && imageStates.get(position) == ImageState.IMG_NEEDED) {
                        imageStates.put(position, ImageState.IMG_DOWNLOADING);
                        imageId = photoSpec.photoId;
                    }
                }
            }
            }
            // The download runs outside the lock.
            if (imageId != null) {
                // Passes the row's label and the photo id to loadImage as its second and third
                // arguments.
                loadImage(position, item.label, imageId);
            }
            return null;
        }

        public void onImageReady(Void result) {
            // The list may have been reloaded while downloading, so the position and state are
            // checked again before drawing.
            if (position >= 0 && position < stories.size()) {
                if (imageStates.containsKey(position) && imageStates.get(position) == ImageState.DOWNLOAD_COMPLETE) {
                    // A row scrolled off screen has no holder; it draws the cached bitmap the next
                    // time it is bound.
                    StoryViewHolder viewHolder = (StoryViewHolder) list.findViewHolderForAdapterPosition(position);
                    if (viewHolder != null) {
                        viewHolder.showImage(position);
                    }
                }
            }
        }
    }

    /**
     * Waits 50 ms and then retries loadVisibleImages, which keeps scheduling itself while the
     * activity is paused.
     */
    private class DelayTask extends BackgroundTask {

        @Override
        public Object doInBackground(Object[] objects) {
            return waitBriefly((Void[]) objects);
        }

        @Override
        public void onPostExecute(Object result) {
            refreshVisible((Void) result);
        }

        public Void waitBriefly(Void... params) {
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
            return null;
        }

        public void refreshVisible(Void result) {
            loadVisibleImages();
        }
    }

    /**
     * Re-binds each on-screen row, e.g. to show a comment just added; it assumes child views are
     * in position order starting at the first visible row.
     */
    private void loadVisibleImages() {
        if (paused) {
            (new DelayTask()).execute(new Void[0]);
            return;
        }
        int min = layoutManager.findFirstVisibleItemPosition();
        int max = layoutManager.findLastVisibleItemPosition();
        if (min >= 0 && max >= 0) {
            // For first 4 and last 7, children 0 to 3 are bound to positions 4 to 7.
            for (int i = 0; i <= max - min; i++) {
                int position = i + min;
                if (position < stories.size()) {
                    StoryViewHolder viewHolder = (StoryViewHolder) list.getChildAt(i).getTag();
                    bindStory(position, viewHolder);
                }
            }
        }
    }

    /**
     * Fills a row from its PhotoItem: counts, time, photo, text, up to the comments in tags, and
     * the footer on the last row.
     */
    private void bindStory(int position, StoryViewHolder viewHolder) {
        viewHolder.position = position;
        PhotoItem item = (PhotoItem) stories.get(position);
        // height is the view count and width the like count, with the singular form for exactly 1.
        viewHolder.views.setText(item.height == 1 ? "1 view" : item.height + " views");
        viewHolder.likes.setText(item.width == 1 ? "1 like" : item.width + " likes");
        viewHolder.timestamp.setText(formatTimestamp(item.timestamp));

        PhotoSpec photoSpec = parsePhotoSpec(item.caption);
        if (photoSpec.width > 0) {
            if (imageStates.containsKey(position) && imageStates.get(position) == ImageState.DOWNLOAD_COMPLETE) {
                viewHolder.showImage(position);
            } else {
                viewHolder.setImageTopMargin(0);
                (new ImagePrefetchTask()).execute(new Integer[]{position});
            }
        } else {
            // Rows without a photo collapse the image view to zero height.
            viewHolder.photo.setImageBitmap(null);
            viewHolder.photo.getLayoutParams().height = 0;
            viewHolder.setImageTopMargin(0);
        }
        viewHolder.text.setText(item.title);
        viewHolder.commentCountText.setText("" + item.retries + " comment" + (item.retries != 1 ? "s" : ""));
        if (item.tags.size() > 0) {
            viewHolder.commentsLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            viewHolder.commentsLayout.setVisibility(View.VISIBLE);
            String comments = "";
            for (int i = 0; i < item.tags.size(); i++) {
                String text = (String) item.tags.get(i);
                String[] parts = text.split(":");
                // Entries with fewer than five colon-separated fields are skipped; the first shown
                // entry gets no leading break.
                if (parts.length < 5) {
                    continue;
                }
                int commentId = AppUtils.parseIntInRange(parts[0], 0, 0, Integer.MAX_VALUE);
                String posterId = parts[1];
                long timestamp = AppUtils.parseLongOrDefault(parts[2], 0, 0, Long.MAX_VALUE);
                String posterFirstName = AppUtils.decode(parts[3]);
                String comment = AppUtils.decode(parts[4]).trim();
                if (i > 0) {
                    comments += "<br><br>";
                }
                comments = comments
                        + "<strong>" + posterFirstName + ": </strong>"
                        + comment.replace("\n", "<br>");
            }
            viewHolder.commentsText.setText(AppUtils.fromHtml(comments));
            // "View all" appears only when there are more comments than shown, e.g. a count of 5
            // with 2 shown entries.
            viewHolder.viewAllButton.setVisibility(item.retries > item.tags.size() ? View.VISIBLE : View.GONE);
        } else {
            // With no comments the block is both hidden and given zero height, so it takes no
            // space.
            viewHolder.commentsLayout.setVisibility(View.INVISIBLE);
            viewHolder.commentsLayout.getLayoutParams().height = 0;
        }
        // The footer is shown only on the last row.
        viewHolder.footer.setVisibility(position == stories.size() - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns Unix seconds into the device-locale medium date and short time, dropping ", <this
     * year>" from dates in the current year; any exception yields "".
     */
    private String formatTimestamp(long timestamp) {
        String retval = "";
        try {
            Calendar theDate = Calendar.getInstance();
            theDate.setTimeInMillis(timestamp * 1000L);
            Resources res = getResources();
            Configuration config = res.getConfiguration();
            Locale locale = config.locale;
            DateFormat dateStrFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            DateFormat timeStrFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            String dateStr = dateStrFormat.format(theDate.getTime());
            String timeStr = timeStrFormat.format(theDate.getTime());
            Calendar now = Calendar.getInstance();
            String year = "" + now.get(Calendar.YEAR);
            String editDate = dateStr.replaceAll(", " + year, "");
            // A non-empty date gets a trailing comma, so the result reads as date, comma, space,
            // time.
            retval = (editDate.length() > 0 ? (editDate + ",") : editDate) + " " + timeStr;
        } catch (Exception ex) {
        }
        return retval;
    }

    /**
     * Out-of-range positions are ignored. The row is removed locally at once, and when the server
     * refuses the delete, onDeleteFinished loads the list again so the story shows again.
     */
    private void deleteStory(int position) {
        // Positions outside the list are ignored.
        if (position < 0 || position >= stories.size()) {
            return;
        }
        PhotoItem item = (PhotoItem) stories.get(position);
        DeleteStoryTask task = new DeleteStoryTask();
        // The server delete starts before the local removal, reading the row's label while it is
        // still in the list.
        task.execute(new String[]{item.label});
        synchronized (imageCache) {
        stories.remove(position);
        // Photo states and bitmaps are kept by row, so after the removal every row loads its photo again.
        imageStates.clear();
        cachedKeys.clear();
        imageCache.clear();
        // Every remaining row is reset to IMG_NEEDED so it downloads again under its new position
        // key.
        for (int i = 0; i < stories.size(); i++) {
            imageStates.put(i, ImageState.IMG_NEEDED);
        }
        }
        if (stories.size() == 0) {
            showEmpty();
        } else {
            showList();
        }
    }

    /**
     * Sends the delete request for one story id and reloads the list if the server refuses it.
     */
    private class DeleteStoryTask extends BackgroundTask {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object[] objects) {
            return requestDelete((String[]) objects);
        }

        @Override
        public void onPostExecute(Object result) {
            onDeleteFinished((String) result);
        }

        public String requestDelete(String... params) {
            String storyId = params[0];
            HashMap data = new HashMap();
            data.put("u", AppUtils.currentUser.name);
            data.put("s", AppUtils.currentUser.pendingId);
            data.put("i", storyId);
            // Posts user, session and story id; the reply text goes to onDeleteFinished.
            String result = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/ds.x", data);
            return result;
        }

        public void onDeleteFinished(String result) {
            // A reply starting with "error:" reloads the whole list from the server, which shows
            // the story again.
            if (result.startsWith("error:")) {
                new FetchStoriesTask().execute(new Void[0]);
            }
        }
    }

    /**
     * Shows an AlertDialogFragment tagged "alert:<requestId>"; onDialogResult parses that tag to
     * route the answer. Exceptions from showing the dialog are swallowed, and then no dialog
     * appears.
     */
    private void showAlert(int requestId, String title, String message,
                           boolean hasCancel, boolean fragmentContainer)
    {
        DialogFragment newFragment =
                AlertDialogFragment.newWithMessage(title, message, hasCancel, fragmentContainer);
        try {
            String tag = "alert:" + requestId;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            newFragment.show(ft, tag);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the main screen and leaves this activity running.
     */
    private void goHome() {
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private StoryAdapter adapter;
    /**
     * Bitmap cache keyed by row position as a string, in insertion order; it is also the lock for
     * the stories list and the image state maps.
     */
    LinkedHashMap imageCache = new LinkedHashMap() {
        private static final long serialVersionUID = 7157379001641128767L;
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // Evicts once a put makes the size exceed cacheSize, e.g. the 21st bitmap with
            // cacheSize 20 pushes out the oldest one.
            boolean doRemove = size() > cacheSize;
            // Update status of image in list if it is bumped out of the cache
            if (doRemove) {
                int position = AppUtils.parseIntInRange
                        ((String) eldest.getKey(), 0, 0, Integer.MAX_VALUE);
                // An evicted row marked DOWNLOAD_COMPLETE goes back to IMG_NEEDED, so showImage
                // never reads a bitmap missing from the cache and the next bind downloads it
                // again.
                if (imageStates.containsKey(position)
                        && imageStates.get(position) == ImageState.DOWNLOAD_COMPLETE)
                {
                    imageStates.put(position, ImageState.IMG_NEEDED);
                }
                cachedKeys.remove(eldest.getKey());
            }
            return doRemove;
        }
    };
}
