/*
 * Shows a scrolling feed of stories fetched page by page from the server, and lets the user like,
 * comment on, report or follow a story's poster, or block the poster. Background tasks run the
 * network calls and hand their results back to the UI thread, where they change the shared
 * `stories` list and rebind the visible rows. Local broadcasts push new stories, new replies and
 * block events into the same list while the screen is open. Actions that need a signed-in user
 * store their target first, such as `pendingReplyIndex` or `pendingBlockUser`. They finish later
 * through `onActivityResult` and `onDialogResult`, which route by numeric alert id. The `paused`,
 * `resumed`, `loading` and `destroyed` flags decide when deferred work may touch the UI.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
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
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;


import app.http.HttpRequests;
import app.http.MediaItem;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.ListDividerDecoration;
import app.util.PhotoItem;
import app.util.SettingsStore;

public class Stories extends FragmentActivity implements View.OnClickListener, ActivityListener {
    /**
     * Set in `onDestroy`, on the back key and before `finish()` calls. Task callbacks and the
     * `WaitForLoadTask` loop check it so they skip UI work on a screen that is going away.
     */
    boolean destroyed = false;
    /**
     * Starts true and is cleared only in `onResumeFragments`; `onPause` sets it again. While it is
     * true, `refreshVisibleStories` defers itself, `startStoryEntry` waits, and `handleNewStories`
     * shows no notification.
     */
    boolean paused = true;
    /**
     * Holds the interface returned by `Slidr.attach` in `onCreate`, which adds swipe-to-close to
     * this activity.
     */
    SlidrInterface imageLoader;
    /**
     * Adapter position of the story whose comment or report button was tapped; -1 means none. It
     * is stored before the sign-in check so `openReply` or `reportStory` can still find the story
     * after sign-in. Both methods reset it to -1, and so does cancelling any alert.
     */
    int pendingReplyIndex = -1;
    /**
     * Id of the story waiting for the user to confirm alert 77. `submitReport` sends it and then
     * clears it, and cancelling an alert also clears it.
     */
    String reportStoryId = "";
    int photoWidth = 900;
    int photoHeight = 900;
    /**
     * Holds `PhotoItem`s in display order. Live stories are inserted at index 0, and loaded pages
     * are appended after dropping labels already in the list.
     */
    ArrayList stories = new ArrayList();
    /**
     * Filled from the launching intent's `startingStoryId` extra. `WaitForLoadTask` scrolls to the
     * matching story once the load is finished and then clears it.
     */
    String startingStoryId = "";
    /**
     * Stays false until the first page arrives, so rows bound before then show "- views" and "-
     * likes" placeholders instead of numbers.
     */
    boolean showStats = false;
    /**
     * Counts re-login attempts. Only the first "Session expired" reply starts `ReauthTask`, and
     * nothing in this class lowers the count again.
     */
    int sessionRetries = 0;
    /**
     * Only one of these two ids is non-empty when `ReauthTask` starts. It tells `onReauthDone`
     * whether to replay the like or the follow.
     */
    String pendingStoryId = "";
    String pendingFollowId = "";
    /**
     * Keys are adapter positions that must be bound again when their row view is next attached.
     * Each key is removed once that position is bound.
     */
    HashMap pendingBinds = new HashMap();
    private boolean resumed = false;
    /**
     * Holds "userId ::: firstName" for the poster waiting for the block confirmation (alert 17).
     * `blockUser` splits it on the same separator.
     */
    String pendingBlockUser = "";
    /**
     * Maps story labels to true. `bindStory` gives those rows the `seenStoryBackground` color.
     */
    HashMap seenStories = new HashMap();
    Button postButton;
    ProgressBar loadingBar;
    TextView emptyText;
    /**
     * Adds one footer row to `getItemCount` while true. Binding that footer row starts the next
     * page load, and an empty page sets this to false, which removes the footer.
     */
    boolean hasMore = true;
    /**
     * Starts true so nothing loads before `onCreate` starts the first page. `LoadStoriesTask` sets
     * it in `onPreExecute` and clears it when the page is merged, so the footer cannot start a
     * second load while one is running.
     */
    boolean loading = true;
    /**
     * Sent as "f". It grows by the size of each non-empty page the server returns, even when some
     * items were dropped as duplicates.
     */
    int pageOffset = 0;
    int pageSize = 100;

    /**
     * Sent as "max_comments". A story can therefore arrive with fewer entries in `tags` than its
     * total comment count in `retries`, which is what shows the more-comments button.
     */
    int maxComments = 5;
    private RecyclerView recyclerView;
    private StoryAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Registered in `onCreate` for three actions and unregistered in `onDestroy`, so `getAction()`
     * is always one of them here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("newStory")) {
                String storyRecord = intent.getStringExtra("story_record");
                Stories.this.addStory(storyRecord);
            } else if (action.equals("BlockingNewUser")) {
                // The blocked id extra is read but not used. `onUserBlocked` rescans the whole
                // list against `AppUtils.blockedUsers` instead.
                intent.getStringExtra("blockingUserId");
                Stories.this.onUserBlocked();
            } else if (action.equals("DataMessageReceived")) {
                String pingType = intent.getStringExtra("ping_type");
                String params = intent.getStringExtra("params");
                // `ping_type` picks the handler, and any other ping type is ignored. Both handlers
                // move themselves to the UI thread when needed.
                if ("new_stories".equals(pingType)) {
                    Stories.this.handleNewStories(params);
                } else if ("new_story_reply".equals(pingType)) {
                    Stories.this.handleStoryReply(params);
                }
            }
        }
    };

    /**
     * Parsed from `story.caption` by `parseStoryRef`. A `photoId` of 0 means the story has no
     * photo.
     */
    private class PhotoRef {
        public String host;
        public int photoId;

        public PhotoRef(int photoId, String host) {
            this.photoId = photoId;
            this.host = host;
        }
    }

    /**
     * Waits 50 ms off the UI thread and then calls `refreshVisibleStories` on it. That method
     * starts another of these tasks while still paused, so the refresh keeps retrying until the
     * activity is resumed.
     */
    private class DelayedRefreshTask extends BackgroundTask {
        private DelayedRefreshTask() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            return delay((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onDelayFinished((Void) result);
        }

        public Void delay(Void... params) {
            try {
                // An interrupted sleep also returns null, so the refresh is attempted either way.
                Thread.sleep(50L);
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        public void onDelayFinished(Void result) {
            Stories.this.refreshVisibleStories();
        }
    }

    /**
     * Fetches one page of stories starting at `pageOffset` and merges it into `stories` on the UI
     * thread.
     */
    private class LoadStoriesTask extends BackgroundTask {
        private LoadStoriesTask() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            return loadStories((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onStoriesLoaded((ArrayList) result);
        }

        @Override
        public void onPreExecute() {
            Stories.this.loading = true;
        }

        public ArrayList loadStories(Void... params) {
            HashMap form = new HashMap();
            // The user field is sent only when a user name is set, so signed-out users still get a
            // feed.
            if (!"".equals(AppUtils.currentUser.name)) {
                form.put("u", AppUtils.currentUser.name);
            }
            form.put("f", "" + Stories.this.pageOffset);
            form.put("n", "" + Stories.this.pageSize);

            form.put("app_id", Stories.this.getPackageName());
            form.put("extended", "1");
            form.put("max_comments", "" + Stories.this.maxComments);
            // Sends "1" only when the account type is "ppp".
            form.put("in_dating", AppUtils.getAccountType().equals("ppp") ? "1" : "0");
            form.put("v2", "1");
            // The reply starts with "stories:". `replaceFirst` strips that prefix before
            // `AppUtils.parseStoryList` parses the rest.
            return AppUtils.parseStoryList(HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/ls.x", form).replaceFirst("^stories:", ""));
        }

        /**
         * Appends only stories whose label is not already listed, so a page overlapping stories
         * pushed live does not create duplicates. For example, with A and B listed and a page of B
         * and C, only C is appended, yet `pageOffset` still grows by 2.
         */
        public void onStoriesLoaded(ArrayList loaded) {
            HashMap knownLabels = new HashMap();
            for (int i = 0; i < Stories.this.stories.size(); i++) {
                knownLabels.put(((PhotoItem) Stories.this.stories.get(i)).label, 1);
            }
            for (int i = 0; i < loaded.size(); i++) {
                PhotoItem story = (PhotoItem) loaded.get(i);
                if (!knownLabels.containsKey(story.label)) {
                    Stories.this.stories.add(story);
                }
            }
            Stories.this.adapter.notifyDataSetChanged();
            Stories.this.loadingBar.setVisibility(View.GONE);
            Stories.this.showStats = true;
            // An empty page ends paging: `hasMore` becomes false, the footer row disappears, and
            // no further load is triggered.
            if (loaded.size() == 0) {
                Stories.this.hasMore = false;
            } else {
                Stories.this.hasMore = true;
                Stories.this.pageOffset += loaded.size();
            }
            // Blocked posters are filtered after the merge. The `showContent` call below notifies
            // the adapter again, so the removals show up.
            Stories.this.removeBlockedStories();
            Stories.this.loading = false;
            if (Stories.this.stories.size() == 0) {
                Stories.this.showEmptyState();
            } else {
                Stories.this.showContent();
            }
        }
    }

    /**
     * Clears the session and logs in again in the background, then replays the action that failed
     * with "Session expired". If both pending ids were set, the like would win.
     */
    private class ReauthTask extends BackgroundTask {
        private ReauthTask() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            return reauthenticate((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onReauthDone((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        public String reauthenticate(Void... params) {
            AppUtils.clearSession(Stories.this, true, false);
            AppUtils.login(Stories.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
            return "";
        }

        public void onReauthDone(String result) {
            // The activity may have closed while the login ran, so nothing is replayed then.
            if (Stories.this.destroyed) {
                return;
            }
            if (!"".equals(Stories.this.pendingStoryId)) {
                new LikeStoryTask().execute(new String[]{Stories.this.pendingStoryId});
            } else if (!"".equals(Stories.this.pendingFollowId)) {
                new FollowRequestTask().execute(new String[]{Stories.this.pendingFollowId});
            }
        }
    }

    /**
     * Sends a like as one encrypted form field. The fields are `key=value` pairs joined by a
     * separator string, encrypted with AES/CBC/PKCS5Padding, Base64-encoded, URL-encoded and
     * posted as "e". Any exception in that chain returns the error text instead, which
     * `onLikeResponse` ignores because it only reacts to "Session expired".
     */
    private class LikeStoryTask extends BackgroundTask {
        String storyId = "";

        @Override
        public Object doInBackground(Object[] params) {
            return sendLike((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onLikeResponse((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        public LikeStoryTask() {
        }

        public String sendLike(String... storyIds) {
            // Kept on the task so `onLikeResponse` can queue the same story for a retry after
            // re-login.
            this.storyId = storyIds[0];
            ArrayList fields = new ArrayList();
            fields.add("session_id=" + AppUtils.currentUser.pendingId);
            fields.add("user_id=" + AppUtils.currentUser.name);
            fields.add("story_id=" + this.storyId);
            String payload = TextUtils.join("~=#:~", fields);
            // The first 16 characters of the decoded secret become the AES key bytes as UTF-8. AES
            // only accepts 16-, 24- or 32-byte keys.
            String key = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
            String failureReply = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Mode 1 is `Cipher.ENCRYPT_MODE`. CBC needs a 16-byte IV, which is built here
                // from the decoded BLUE seed.
                cipher.init(1, new SecretKeySpec(key.getBytes("UTF8"), "AES"), new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8")));
                // Base64 flag 0 is `Base64.DEFAULT`. The encoded text is then passed through
                // `AppUtils.urlEncode` before it goes into the form.
                String encrypted = AppUtils.urlEncode(Base64.encodeToString(cipher.doFinal(payload.getBytes("UTF8")), 0));
                HashMap form = new HashMap();
                form.put("e", encrypted);
                return HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/al.x", form);
            } catch (Exception unused) {
                return failureReply;
            }
        }

        public void onLikeResponse(String response) {
            if (Stories.this.destroyed) {
                return;
            }
            // Because `sessionRetries` only ever goes up, this branch runs at most once per
            // activity instance. Clearing `pendingFollowId` makes `ReauthTask` replay this like.
            if (response.contains("Session expired") && Stories.this.sessionRetries == 0) {
                Stories.this.sessionRetries++;
                Stories.this.pendingStoryId = this.storyId;
                Stories.this.pendingFollowId = "";
                new ReauthTask().execute(new Void[0]);
            }
        }
    }

    /**
     * The fragment tag "alert:" plus the id is how `onDialogResult` later finds which action to
     * run. Any exception from `show` is swallowed, and then the dialog simply does not appear.
     */
    private void showAlert(int alertId, String title, String message, String okButtonTitle, String cancelButtonTitle) {
        try {
            AlertDialogFragment.newWithButtons(title, message, okButtonTitle, cancelButtonTitle).show(getSupportFragmentManager().beginTransaction(), "alert:" + alertId);
        } catch (Exception unused) {
        }
    }

    /**
     * Works like `showAlert`, but takes OK/Cancel visibility flags instead of button titles. The
     * same "alert:" tag routes the OK press.
     */
    private void showDialog(int alertId, String title, String message, boolean showOk, boolean showCancel) {
        DialogFragment dialog = AlertDialogFragment.newWithMessage(title, message, showOk, showCancel);
        try {
            dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + alertId);
        } catch (Exception unused) {
        }
    }

    /**
     * Hides the empty-state text and shows the list. Callers use it after both insertions and full
     * reloads, so it also notifies the adapter.
     */
    private void showContent() {
        emptyText.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * The record's fields are separated by `AppUtils.fieldSeparator`, and each field is
     * "key=::=value". The last `story_id` found is compared with every label in `stories`. For
     * example, a record with "story_id=::=42" counts as present only if some item's label is "42".
     */
    private boolean containsStory(String storyRecord) {
        String[] fields = storyRecord.split(Pattern.quote(AppUtils.fieldSeparator));
        int length = fields.length;
        // A record without a story id counts as already present.
        boolean present = true;
        String storyId = "";
        int i = 0;
        int storyIndex = 0;
        while (i < length) {
            // A field whose value itself contains "=::=" splits into more than two parts and is
            // skipped.
            String[] keyValue = fields[i].split("=::=");
            if (keyValue.length == 2 && "story_id".equals(keyValue[0])) {
                storyId = keyValue[1];
            }
            i++;
        }
        if (!"".equals(storyId)) {
            boolean found = false;
            while (storyIndex < this.stories.size()) {
                if (storyId.equals(((PhotoItem) this.stories.get(storyIndex)).label)) {
                    found = true;
                }
                storyIndex++;
            }
            present = found;
        }
        return present;
    }

    /**
     * Entry point posted through `runOnUiThread`. `handleStoryReply` now sees the main thread and
     * runs fully.
     */
    private void handleStoryReplyOnUi(String replyParams) {
        handleStoryReply(replyParams);
    }

    /**
     * Entry point posted through `runOnUiThread`, so `handleNewStories` runs on the main thread.
     */
    private void handleNewStoriesOnUi(String storyRecords) {
        handleNewStories(storyRecords);
    }

    private void scrollToTop() {
        this.recyclerView.scrollToPosition(0);
    }

    /**
     * The comment id is the text before the first ':'. The method returns the index of the story
     * labelled `storyId`, or -1 when that story already holds a comment with the same id, when no
     * story matches, or when either id is empty. For example, comment "7:..." on a story whose
     * tags hold "5:..." and "7:..." gives -1, so a reply echoed back twice is added once.
     */
    private int findStoryIndexForComment(String storyId, String comment) {
        String[] commentFields = comment.split(":");
        String commentId = commentFields[0];
        boolean noStoryId = "".equals(storyId);
        int storyIndex = -1;
        if (!noStoryId && !"".equals(commentId)) {
            int matchIndex = -1;
            for (int i = 0; i < this.stories.size(); i++) {
                if (storyId.equals(((PhotoItem) this.stories.get(i)).label)) {
                    Iterator it = ((PhotoItem) this.stories.get(i)).tags.iterator();
                    matchIndex = i;
                    while (it.hasNext()) {
                        if (commentId.equals(((String) it.next()).split(":")[0])) {
                            matchIndex = -1;
                        }
                    }
                }
            }
            storyIndex = matchIndex;
        }
        return storyIndex;
    }

    /**
     * Expects "storyId:_==:comment" with both parts non-empty, and ignores anything else. The
     * comment is appended to `tags`, and `retries` goes up because `bindStory` shows it as the
     * comment count.
     */
    private void handleStoryReply(String replyParams) {
        if (!AppUtils.isMainThread()) {
            runOnUiThread(() -> handleStoryReplyOnUi(replyParams));
            return;
        }
        String[] parts = replyParams.split(":_==:");
        if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
            String storyId = parts[0];
            String comment = parts[1];
            int storyIndex = findStoryIndexForComment(storyId, comment);
            if (storyIndex != -1) {
                ((PhotoItem) this.stories.get(storyIndex)).tags.add(comment);
                ((PhotoItem) this.stories.get(storyIndex)).retries++;
                refreshVisibleStories();
            }
        }
    }

    /**
     * Keeps only the pieces that contain the field separator. Each kept piece is inserted at index
     * 0, which reverses the order, and `addStory` then inserts each one at the top again. For
     * example, R1, R2, R3 becomes [R3, R2, R1], then ends as R1, R2, R3 at the top of the feed, in
     * arrival order.
     */
    private void handleNewStories(String storyRecords) {
        if (!AppUtils.isMainThread()) {
            runOnUiThread(() -> handleNewStoriesOnUi(storyRecords));
            return;
        }
        ArrayList records = new ArrayList();
        for (String record : storyRecords.split(Pattern.quote(AppUtils.storySeparator))) {
            if (record.contains(AppUtils.fieldSeparator)) {
                records.add(0, record);
            }
        }
        if (records.size() > 0) {
            if (!this.paused) {
                // The notification is shown only while the screen is in the foreground.
                AppUtils.showNotification(this, "New story posted", "", true, false);
            }
            Iterator it = records.iterator();
            while (it.hasNext()) {
                String record = (String) it.next();
                // Stories already in the list, and records without a story id, are skipped.
                if (!containsStory(record)) {
                    addStory(record);
                }
            }
        }
    }

    /**
     * Empty and null records are both ignored. Otherwise the story is parsed, inserted at the top,
     * and the list is scrolled up after RecyclerView handles the insertion.
     */
    private void addStory(String storyRecord) {
        if ("".equals(storyRecord) || storyRecord == null) {
            return;
        }
        PhotoItem story = AppUtils.parseStoryRecord(storyRecord);
        if (!story.label.isEmpty()) {
            // Stories added this way are marked in `seenStories`, so they get the
            // `seenStoryBackground` color when bound.
            this.seenStories.put(story.label, true);
        }
        this.stories.add(0, story);
        this.adapter.notifyItemInserted(0);
        showContent();
        // Drops any queued rebind for position 0. The int is boxed, so it matches keys that were
        // stored as positions.
        this.pendingBinds.remove(0);
        scrollToTopLater();
    }

    private void showEmptyState() {
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(AppUtils.fromHtml("No active stories. <b>Post</b> a new story."));
    }

    /**
     * If the activity is not fully resumed yet, the method hands off to `WaitForResumeTask`, which
     * calls it again later. For a "ppp" account with no checked or existing dating profile, it
     * broadcasts a request to open that profile with an alert and closes this screen. Otherwise it
     * opens `StoryEntry` with a shared-element transition.
     */
    private void startStoryEntry() {
        if (this.paused || !this.resumed) {
            new WaitForResumeTask().execute(new Void[0]);
            return;
        }
        if (AppUtils.getAccountType().equals("ppp") && !AppUtils.profileChecked && !AppUtils.hasDatingProfile()) {
            // Marked as destroyed before `finish()` so in-flight task callbacks stop touching this
            // screen.
            this.destroyed = true;
            AppUtils.markDatingPromptShown(this);
            Intent intent = new Intent("OpenMyDatingProfileWithAlert");
            intent.putExtra("alertMessage", "Please complete your Dating Profile to post your story.");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
            return;
        }
        Intent storyEntryIntent = new Intent(this, (Class<?>) StoryEntry.class);
        // 603979776 is `FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP`, which reuses an
        // existing instance instead of stacking a new one.
        storyEntryIntent.setFlags(603979776);
        startActivityForResult(storyEntryIntent, 9037, ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById(R.id.storyEntryView), "storyEntryTransition").toBundle());
    }

    /**
     * When `requireSignIn` returns false, `onActivityResult` later maps return code 1718 or 1719
     * to dialog 11. The OK button of dialog 11 calls `startStoryEntry`.
     */
    private void requireLoginThenPost() {
        if (AppUtils.requireSignIn(this, 1718, 1719, "Sign in to your cPro account to share your story.")) {
            startStoryEntry();
        }
    }

    /**
     * Expects "photoId:host". A wrong part count, an id that is not positive after
     * `AppUtils.parseIntInRange`, or an empty host all give a reference with id 0. For example,
     * "3:h" gives id 3 and host "h", while "abc" gives id 0.
     */
    private PhotoRef parseStoryRef(String ref) {
        PhotoRef photoRef = new PhotoRef(0, "");
        String[] parts = ref.split(":");
        if (parts.length == 2) {
            int photoId = AppUtils.parseIntInRange(parts[0], 0, 0, 100);
            String host = parts[1];
            if (photoId > 0 && !"".equals(host)) {
                photoRef.photoId = photoId;
                photoRef.host = host;
            }
        }
        return photoRef;
    }

    /**
     * Fills one row from `stories.get(position)`. A position equal to the list size is the footer
     * row, which shows the load-more layout and starts the next page. `refreshVisibleStories`,
     * `likeStory` and the attach listener also call this directly to redraw rows in place.
     */
    private void bindStory(int position, StoryViewHolder storyViewHolder) {
        if (this.pendingBinds.containsKey(position)) {
            this.pendingBinds.remove(position);
        }
        // Resets the photo and background first so nothing from a previously bound story stays
        // visible.
        storyViewHolder.photo.setImageBitmap(null);
        storyViewHolder.photo.getLayoutParams().height = 0;
        storyViewHolder.card.setBackgroundColor(Color.parseColor("#FFFFFF"));
        if (position < this.stories.size()) {
            storyViewHolder.noStoriesLayout.setVisibility(View.GONE);
            PhotoItem story = (PhotoItem) this.stories.get(position);
            // The holder's own `position` is what its button handlers and the
            // `updateLikeButton`/`updateFollowButton` calls below read, so it must be set before
            // them.
            storyViewHolder.position = position;
            storyViewHolder.storyText.setText(story.title);
            if (this.seenStories.containsKey(story.label) && ((Boolean) this.seenStories.get(story.label)).booleanValue()) {
                storyViewHolder.card.setBackgroundColor(getResources().getColor(R.color.seenStoryBackground));
            } else {
                storyViewHolder.card.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            PhotoRef photoRef = parseStoryRef(story.caption);
            if (photoRef.photoId == 0) {
                storyViewHolder.photo.setImageBitmap(null);
                storyViewHolder.photo.getLayoutParams().height = 0;
                storyViewHolder.setTopMargin(0);
                storyViewHolder.photoProgress.setVisibility(View.GONE);
            } else {
                // -2 is `WRAP_CONTENT`. The progress bar stays until Glide reports success or
                // failure.
                storyViewHolder.photo.getLayoutParams().height = -2;
                storyViewHolder.photoProgress.setVisibility(View.VISIBLE);
                // The photo URL is built from the host in the caption and the story label.
                storyViewHolder.loadPhoto(position, "https://" + photoRef.host + "/si/" + story.label + "/f/1");
            }
            if (this.showStats) {
                // In these items `height` holds the view count, `width` the like count and `index`
                // the follower count. Only exactly 1 uses the singular word.
                storyViewHolder.viewsCount.setText(story.height == 1 ? "1 view" : story.height + " views");
                storyViewHolder.likesCount.setText(story.width == 1 ? "1 like" : story.width + " likes");
                storyViewHolder.followersCount.setText(story.index == 1 ? "1 follower" : story.index + " followers");
            } else {
                // The follower count is not reset in this branch, so it keeps whatever the layout
                // showed.
                storyViewHolder.viewsCount.setText("- views");
                storyViewHolder.likesCount.setText("- likes");
            }
            String firstName = story.path;
            // Names over 20 characters are cut to 19 plus "...". A 25-character name becomes 22
            // characters.
            if (firstName.length() > 20) {
                firstName = firstName.substring(0, 19) + "...";
            }
            storyViewHolder.posterName.setText(AppUtils.fromHtml("<strong>" + TextUtils.htmlEncode(firstName) + "</strong>"));
            storyViewHolder.updateLikeButton(story.label);
            storyViewHolder.updateFollowButton(story.count);
            storyViewHolder.posterDate.setText(formatDate(story.timestamp));
            storyViewHolder.storyText.setText(story.title);
            // The comment views are rebuilt from `tags` on every bind, so old ones are removed
            // first.
            storyViewHolder.commentList.removeAllViews();
            TextView commentCountText = storyViewHolder.commentCount;
            // The count comes from `retries`, the total number of comments, not from the loaded
            // `tags`. So "12 comments" can sit above five shown lines.
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(story.retries);
            sb.append(" comment");
            sb.append(story.retries != 1 ? "s" : "");
            commentCountText.setText(sb.toString());
            if (story.tags.size() > 0) {
                storyViewHolder.commentsLayout.getLayoutParams().height = -2;
                storyViewHolder.commentsLayout.setVisibility(View.VISIBLE);
                for (int commentIndex = 0; commentIndex < story.tags.size(); commentIndex++) {
                    // A comment has at least five colon-separated fields: id, commenter id, time,
                    // URL-encoded name and URL-encoded text. The encoding keeps colons inside the
                    // name and text from adding fields. Entries with fewer fields are skipped.
                    String[] commentFields = ((String) story.tags.get(commentIndex)).split(":");
                    if (commentFields.length >= 5) {
                        AppUtils.parseIntInRange(commentFields[0], 0, 0, Integer.MAX_VALUE);
                        String commenterId = commentFields[1];
                        AppUtils.parseLongOrDefault(commentFields[2], 0L, 0L, Long.MAX_VALUE);
                        StringBuilder html = new StringBuilder();
                        html.append("<strong>");
                        // The decoded text is HTML-escaped before `fromHtml`, so only the
                        // `<strong>` and `<br>` added here act as markup.
                        html.append(TextUtils.htmlEncode(AppUtils.decode(commentFields[3])));
                        html.append(": </strong>");
                        html.append(TextUtils.htmlEncode(AppUtils.decode(commentFields[4]).trim()).replace("\n", "<br>"));
                        String commentHtml = html.toString();
                        TextView commentText = new TextView(this);
                        // Ids run on from a fixed base, so each comment view can be placed below
                        // the one before it. Rule 5 is `RelativeLayout.ALIGN_LEFT` and rule 3 is
                        // `RelativeLayout.BELOW`.
                        int commentViewId = commentIndex + 438797391;
                        commentText.setId(commentViewId);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                        layoutParams.addRule(5);
                        if (commentIndex > 0) {
                            layoutParams.addRule(3, commentViewId - 1);
                        }
                        commentText.setPadding(AppUtils.dpToPx(10.0f), AppUtils.dpToPx(3.0f), AppUtils.dpToPx(10.0f), AppUtils.dpToPx(3.0f));
                        commentText.setLayoutParams(layoutParams);
                        commentText.setTextColor(Color.parseColor("#555555"));
                        commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                        commentText.setText(AppUtils.fromHtml(commentHtml));
                        commentText.setTypeface(Typeface.SANS_SERIF);
                        commentText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.list_background, null));
                        commentText.setClickable(true);
                        storyViewHolder.commentList.addView(commentText);

                        // The loop index is copied into a final local so each listener opens its
                        // own comment.
                        final int commentToOpen = commentIndex;
                        commentText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Stories.this.openComment(position, commentToOpen);
                            }
                        });
                    }
                    storyViewHolder.commentList.requestLayout();
                    storyViewHolder.commentsLayout.requestLayout();
                }
                // The button is shown when more comments exist than were delivered. For example,
                // `retries` 12 with 5 tags shows it.
                if (story.retries > story.tags.size()) {
                    storyViewHolder.moreCommentsButton.setVisibility(View.VISIBLE);
                } else {
                    storyViewHolder.moreCommentsButton.setVisibility(View.GONE);
                }
            } else {
                // With no comments, the section is hidden and its height set to 0 so it takes no
                // space.
                storyViewHolder.commentsLayout.setVisibility(View.INVISIBLE);
                storyViewHolder.commentsLayout.getLayoutParams().height = 0;
            }
        } else {
            storyViewHolder.noStoriesLayout.setVisibility(View.VISIBLE);
            // The `loading` check stops repeated binds of the footer from starting parallel page
            // loads.
            if (!this.loading) {
                new LoadStoriesTask().execute(new Void[0]);
            }
        }
    }

    /**
     * Rebinds each visible row in place instead of notifying the adapter. Child i of the
     * RecyclerView is taken as adapter position first + i.
     */
    private void refreshVisibleStories() {
        // While paused, retry shortly instead of rebinding now.
        if (this.paused) {
            new DelayedRefreshTask().execute(new Void[0]);
            return;
        }
        // Both values are -1 when no item is laid out, and then nothing is rebound.
        int first = this.layoutManager.findFirstVisibleItemPosition();
        int last = this.layoutManager.findLastVisibleItemPosition();
        if (first >= 0 && last >= 0) {
            for (int i = 0; i <= last - first; i++) {
                int position = i + first;
                // Positions past the list are the footer row, which is left as it is.
                if (position < this.stories.size()) {
                    // The holder is read from the view tag set in `onCreateViewHolder`.
                    bindStory(position, (StoryViewHolder) this.recyclerView.getChildAt(i).getTag());
                }
            }
        }
    }

    /**
     * Reports whether this screen is active: true from `onCreate` and false from `onDestroy`.
     * Nothing is sent when `AppUtils.deviceId` is empty, and the reply is ignored.
     */
    private class SendActivityTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] params) {
            return sendActivity((Boolean[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onDone((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        private SendActivityTask() {
        }

        public String sendActivity(Boolean... params) {
            boolean active = params[0].booleanValue();
            boolean inDating = AppUtils.getAccountType().equals("ppp");
            if (!AppUtils.deviceId.isEmpty()) {
                HashMap form = new HashMap();
                form.put("d", AppUtils.deviceId);
                form.put("f", Stories.this.getPackageName());
                form.put("u", AppUtils.currentUser.name);
                form.put("a", active ? "1" : "0");
                // "x" carries the same "ppp" account-type flag that the page request sends as
                // "in_dating".
                form.put("x", inDating ? "1" : "0");
                HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/d_act.x", form);
            }
            return "";
        }

        public void onDone(String result) {
        }
    }

    /**
     * Sends a follow request for one user id. The payload is built and encrypted exactly like
     * `LikeStoryTask`, with a "to_follow" field, and on any exception it returns the same error
     * text.
     */
    private class FollowRequestTask extends BackgroundTask {
        String userIdToFollow = "";

        @Override
        public Object doInBackground(Object[] params) {
            return requestFollow((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onFollowResponse((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        private FollowRequestTask() {
        }

        public String requestFollow(String... userIds) {
            // Kept on the task so a "Session expired" reply can queue this user for a retry after
            // re-login.
            this.userIdToFollow = userIds[0];
            ArrayList fields = new ArrayList();
            fields.add("session_id=" + AppUtils.currentUser.pendingId);
            fields.add("user_id=" + AppUtils.currentUser.name);
            fields.add("to_follow=" + this.userIdToFollow);
            String payload = TextUtils.join("~=#:~", fields);
            String key = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
            String failureReply = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(1, new SecretKeySpec(key.getBytes("UTF8"), "AES"), new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8")));
                String encrypted = AppUtils.urlEncode(Base64.encodeToString(cipher.doFinal(payload.getBytes("UTF8")), 0));
                HashMap form = new HashMap();
                form.put("e", encrypted);
                return HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/nf.x", form);
            } catch (Exception unused) {
                return failureReply;
            }
        }

        public void onFollowResponse(String response) {
            if (Stories.this.destroyed) {
                return;
            }
            // Runs at most once per activity instance. Clearing `pendingStoryId` makes
            // `ReauthTask` replay the follow, not a like.
            if (response.contains("Session expired") && Stories.this.sessionRetries == 0) {
                Stories.this.sessionRetries++;
                Stories.this.pendingFollowId = this.userIdToFollow;
                Stories.this.pendingStoryId = "";
                new ReauthTask().execute(new Void[0]);
            }
        }
    }

    /**
     * Removes every story whose poster id, as a string, is a key in `AppUtils.blockedUsers`. The
     * index steps back after each removal so the item that slides into that slot is checked too.
     * For example, with [A blocked, B blocked, C], A and B are both removed and C stays.
     */
    private void removeBlockedStories() {
        for (int i = 0; i < this.stories.size(); i++) {
            PhotoItem story = (PhotoItem) this.stories.get(i);
            if (AppUtils.blockedUsers.containsKey("" + story.count)) {
                this.stories.remove(i);
                i--;
            }
        }
    }

    /**
     * Uses clear-top plus single-top so an existing main screen is brought forward instead of
     * stacked.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, (Class<?>) MainScreen_Integrated.class);
        intent.setFlags(603979776);
        startActivity(intent);
    }

    /**
     * Posting defers the scroll until RecyclerView has processed the pending insertion.
     */
    private void scrollToTopLater() {
        this.recyclerView.post(() -> scrollToTop());
    }

    /**
     * The story's row must be on screen, because its view is the shared element for the
     * transition. The commenter id (field 1) and decoded name (field 3) open that user's stories
     * and listings.
     */
    private void openComment(int storyIndex, int commentIndex) {
        int childIndex = storyIndex - this.layoutManager.findFirstVisibleItemPosition();
        if (storyIndex >= this.stories.size() || childIndex < 0) {
            return;
        }
        PhotoItem story = (PhotoItem) this.stories.get(storyIndex);
        View storyView = this.recyclerView.getChildAt(childIndex);
        if (commentIndex < story.tags.size()) {
            String[] commentFields = ((String) story.tags.get(commentIndex)).split(":");
            if (commentFields.length >= 5) {
                int commenterId = AppUtils.parseIntInRange(commentFields[1], 0, 0, Integer.MAX_VALUE);
                String commenterName = AppUtils.decode(commentFields[3]);
                Intent intent = new Intent(this, (Class<?>) UsersStoriesAndListings.class);
                intent.setFlags(603979776);
                intent.putExtra("user_id", commenterId);
                intent.putExtra("first_name", commenterName);
                startActivityForResult(intent, 9040, ActivityOptionsCompat.makeSceneTransitionAnimation(this, storyView, "userStoriesListingsTransition").toBundle());
            }
        }
    }

    /**
     * If the story text holds a listing link of the form "/l/cmx_<hex>", the single listing opens.
     * For example, text with "/l/cmx_ab12" gives "cmx_ab12". Otherwise the poster's stories open.
     * A click on a detached holder passes -1, which makes `childIndex` negative, so nothing opens.
     */
    private void openStory(int storyIndex) {
        int childIndex = storyIndex - this.layoutManager.findFirstVisibleItemPosition();
        if (storyIndex >= this.stories.size() || childIndex < 0) {
            return;
        }
        PhotoItem story = (PhotoItem) this.stories.get(storyIndex);
        View storyView = this.recyclerView.getChildAt(childIndex);
        Matcher matcher = Pattern.compile("/l/(cmx_[a-fA-F0-9]+)").matcher(story.title);
        String listingId = matcher.find() ? matcher.group(1) : "";
        if (listingId.contains("cmx_")) {
            // `CProListingDisplay` reads the listing from the shared `AppUtils.listingIds`, so it
            // is replaced with a one-item list and index 0 is passed.
            AppUtils.listingIds = new ArrayList(Arrays.asList(listingId));
            Intent intent = new Intent(this, (Class<?>) CProListingDisplay.class);
            intent.putExtra("iListing", 0);
            // 67108864 is `FLAG_ACTIVITY_CLEAR_TOP`. This path opens with no shared-element
            // transition.
            intent.setFlags(67108864);
            startActivityForResult(intent, 9011);
            return;
        }
        Intent userStoriesIntent = new Intent(this, (Class<?>) UsersStoriesAndListings.class);
        userStoriesIntent.setFlags(603979776);
        userStoriesIntent.putExtra("user_id", story.count);
        userStoriesIntent.putExtra("first_name", story.path);
        startActivityForResult(userStoriesIntent, 9040, ActivityOptionsCompat.makeSceneTransitionAnimation(this, storyView, "userStoriesListingsTransition").toBundle());
    }

    /**
     * Takes a time in seconds and shows a medium date plus a short time in the current locale. If
     * the date text contains ", " followed by the current year, that part is removed, so only
     * dates from other years show their year. `Calendar.get(1)` is the YEAR field, and any
     * exception gives an empty string.
     */
    private String formatDate(long timestampSeconds) {
        String fallback = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestampSeconds * 1000);
            Locale locale = getResources().getConfiguration().locale;
            DateFormat dateFormat = DateFormat.getDateInstance(2, locale);
            DateFormat timeFormat = DateFormat.getTimeInstance(3, locale);
            String datePart = dateFormat.format(calendar.getTime());
            String timePart = timeFormat.format(calendar.getTime());
            String dateText = datePart.replaceAll(", " + Calendar.getInstance().get(1), "");
            if (dateText.length() > 0) {
                // A comma is added after any non-empty date, and a space before the time.
                dateText = dateText + String.valueOf(',');
            }
            return dateText + " " + timePart;
        } catch (Exception unused) {
            return fallback;
        }
    }

    /**
     * Runs after this screen's own block broadcast, or another one, so the blocked poster's
     * stories leave the open feed.
     */
    private void onUserBlocked() {
        removeBlockedStories();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Checks every 100 ms until the page load finishes or the activity is destroyed. It then
     * scrolls to the last story whose label matches `startingStoryId`. The id is cleared even when
     * no story matches, so later resumes do not start the wait again.
     */
    private class WaitForLoadTask extends BackgroundTask {
        private WaitForLoadTask() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            return waitUntilReady((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            scrollToStartingStory((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        public String waitUntilReady(String... params) {
            while (!Stories.this.destroyed && Stories.this.loading) {
                try {
                    Thread.sleep(100L);
                } catch (Exception unused) {
                }
            }
            return "";
        }

        public void scrollToStartingStory(String result) {
            if (Stories.this.destroyed) {
                return;
            }
            int startingIndex = -1;
            for (int i = 0; i < Stories.this.stories.size(); i++) {
                if (((PhotoItem) Stories.this.stories.get(i)).label.equals(Stories.this.startingStoryId)) {
                    startingIndex = i;
                }
            }
            if (startingIndex >= 0) {
                Stories.this.recyclerView.scrollToPosition(startingIndex);
            }
            Stories.this.startingStoryId = "";
        }
    }

    /**
     * `getItemCount` adds a footer row while `hasMore` is true, and binding that row loads the
     * next page.
     */
    public class StoryAdapter extends RecyclerView.Adapter {
        public void bind(StoryViewHolder storyViewHolder, int position) {
            // Marks each holder non-recyclable before binding, so RecyclerView does not return it
            // to its pool.
            storyViewHolder.setIsRecyclable(false);
            Stories.this.bindStory(position, storyViewHolder);
        }

        public StoryAdapter() {
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public int getItemCount() {
            return Stories.this.stories.size() + (Stories.this.hasMore ? 1 : 0);
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bind((StoryViewHolder) viewHolder, position);
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public StoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View itemView = Stories.this.getLayoutInflater().inflate(R.layout.photo_list_item_v2, viewGroup, false);
            final StoryViewHolder storyViewHolder = new StoryViewHolder(itemView);
            // The holder is stored as the view tag so `refreshVisibleStories` and the attach
            // listener can get it back from a child view.
            itemView.setTag(storyViewHolder);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    StoryViewHolder clickedHolder = (StoryViewHolder) itemView.getTag();
                    // Uses the live adapter position, so a row that moved after insertions still
                    // opens the right story.
                    Stories.this.openStory(clickedHolder.getAdapterPosition());
                }
            });
            return storyViewHolder;
        }
    }

    /**
     * Button handlers use the `position` field set by `bindStory`. Each action first passes
     * `AppUtils.requireSignIn` with its own pair of return codes.
     */
    public class StoryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout card;
        TextView commentCount;
        RelativeLayout commentList;
        RelativeLayout commentsLayout;
        RelativeLayout statsRow;
        Button commentButton;
        TextView followersCount;
        Button followButton;
        TextView followingLabel;
        Button blockButton;
        Button reportButton;
        TextView likesCount;
        Button likeButton;
        Button moreCommentsButton;
        RelativeLayout noStoriesLayout;
        ImageView photo;
        RelativeLayout photoContainer;
        ProgressBar photoProgress;
        TextView posterDate;
        TextView posterName;
        int position;
        TextView storyText;
        TextView viewsCount;

        public StoryViewHolder(View view) {
            super(view);
            this.photo = (ImageView) view.findViewById(R.id.storyPhoto);
            this.card = (RelativeLayout) view.findViewById(R.id.storyCard);
            this.storyText = (TextView) view.findViewById(R.id.storyText);
            this.photoContainer = (RelativeLayout) view.findViewById(R.id.photoContainer);
            this.statsRow = (RelativeLayout) view.findViewById(R.id.statsRow);
            this.likesCount = (TextView) view.findViewById(R.id.likesCount);
            this.viewsCount = (TextView) view.findViewById(R.id.viewsCount);
            this.followersCount = (TextView) view.findViewById(R.id.followersCount);
            this.posterDate = (TextView) view.findViewById(R.id.postDate);
            this.photoProgress = (ProgressBar) view.findViewById(R.id.photoProgress);
            this.posterName = (TextView) view.findViewById(R.id.posterName);

            this.likeButton = (Button) view.findViewById(R.id.likeButton);
            this.likeButton.setTypeface(AppUtils.appTypeface);

            this.commentButton = (Button) view.findViewById(R.id.commentButton);
            this.reportButton = (Button) view.findViewById(R.id.reportButton);
            this.blockButton = (Button) view.findViewById(R.id.blockButton);
            this.followButton = (Button) view.findViewById(R.id.followButton);
            this.followingLabel = (TextView) view.findViewById(R.id.followingLabel);
            this.noStoriesLayout = (RelativeLayout) view.findViewById(R.id.loadMoreLayout);
            this.noStoriesLayout.setVisibility(View.GONE);
            this.commentsLayout = (RelativeLayout) view.findViewById(R.id.commentsLayout);
            this.commentCount = (TextView) view.findViewById(R.id.commentCount);
            this.commentList = (RelativeLayout) view.findViewById(R.id.commentList);
            TextView cardTitle = (TextView) view.findViewById(R.id.cardTitle);
            cardTitle.setTypeface(AppUtils.boldTypeface);

            this.followButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View button) {
                    if (AppUtils.requireSignIn(Stories.this, 1722, 1721, "Sign in to your cPro account to follow others.")) {
                        StoryViewHolder.this.followPoster();
                    }
                }
            });
            this.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View button) {
                    if (AppUtils.requireSignIn(Stories.this, 1724, 1723, "Sign in to your cPro account to use likes.")) {
                        StoryViewHolder.this.likeStory();
                    }
                }
            });
            this.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View button) {
                    // The position is saved before the sign-in check. If sign-in is needed, return
                    // code 1725 leads to dialog 12, whose OK calls `openReply` with this index.
                    Stories stories = StoryViewHolder.this.outerStories();
                    stories.pendingReplyIndex = StoryViewHolder.this.position;
                    if (AppUtils.requireSignIn(stories, 1726, 1725, "Sign in to your cPro account to comment on stories.")) {
                        Stories.this.openReply();
                    }
                }
            });
            this.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View button) {
                    Stories stories = StoryViewHolder.this.outerStories();
                    stories.pendingReplyIndex = StoryViewHolder.this.position;
                    // The matching sign-in return code 1729 leads to dialog 13, whose OK calls
                    // `reportStory` with the saved index.
                    if (AppUtils.requireSignIn(stories, 1726, 1729, "Sign in to your cPro account to report a story.")) {
                        Stories.this.reportStory();
                    }
                }
            });
            this.blockButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View button) {
                    if (AppUtils.requireSignIn(Stories.this, 1733, 1734, "Sign in to your cPro account to block users.")) {
                        StoryViewHolder.this.blockPoster();
                    }
                }
            });
            this.moreCommentsButton = (Button) view.findViewById(R.id.moreCommentsButton);
            this.moreCommentsButton.setOnClickListener(button -> StoryViewHolder.this.onMoreCommentsClick(button));
        }

        /**
         * Only asks for confirmation here. The OK button of alert 17 reaches `blockUser`, which
         * parses `pendingBlockUser`.
         */
        private void blockPoster() {
            if (this.position < Stories.this.stories.size()) {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(((PhotoItem) Stories.this.stories.get(this.position)).count);
                sb.append(" ::: ");
                sb.append(((PhotoItem) Stories.this.stories.get(this.position)).path);
                Stories.this.pendingBlockUser = sb.toString();
                Stories.this.showAlert(17, "", "Would you like to block this user?", "Block", "Cancel");
            }
        }

        private void onMoreCommentsClick(View view) {
            openAllComments();
        }

        /**
         * Must run after `position` is set, because it reads the poster from `stories`. The user's
         * own stories hide both the button and the label. Otherwise, membership is tested as
         * ":id:" in the colon-delimited following string. For example, ":12:34:" contains ":34:",
         * so poster 34 shows the following label.
         */
        public void updateFollowButton(int posterId) {
            if (AppUtils.currentUser.name.equals("" + ((PhotoItem) Stories.this.stories.get(this.position)).count)) {
                this.followButton.setVisibility(View.INVISIBLE);
                this.followingLabel.setVisibility(View.INVISIBLE);
                return;
            }
            if (AppUtils.following.contains(":" + posterId + ":")) {
                this.followButton.setVisibility(View.INVISIBLE);
                this.followingLabel.setVisibility(View.VISIBLE);
            } else {
                this.followButton.setVisibility(View.VISIBLE);
                this.followingLabel.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The user's own stories get a grey, disabled button. Liked stories use `likedText` color,
         * bold and disabled. All others get an enabled black button.
         */
        public void updateLikeButton(String storyId) {
            if (AppUtils.currentUser.name.equals("" + ((PhotoItem) Stories.this.stories.get(this.position)).count)) {
                this.likeButton.setTextColor(Color.parseColor("#cccccc"));
                this.likeButton.setTypeface(AppUtils.appTypeface);
                this.likeButton.setEnabled(false);
                return;
            }

            if (AppUtils.likedStories.containsKey(storyId)) {
                this.likeButton.setTextColor(ContextCompat.getColor(Stories.this, R.color.likedText));
                this.likeButton.setTypeface(AppUtils.boldTypeface);
                this.likeButton.setEnabled(false);
            } else {
                this.likeButton.setTextColor(Color.parseColor("#000000"));
                this.likeButton.setTypeface(AppUtils.appTypeface);
                this.likeButton.setEnabled(true);
            }
        }

        /**
         * Needs the row to be on screen for the shared-element transition. It passes the story's
         * text, ids, photo caption and counts to `AllStoryComments`, cutting the poster name the
         * same way `bindStory` does.
         */
        public void openAllComments() {
            int childIndex = this.position - Stories.this.layoutManager.findFirstVisibleItemPosition();
            if (this.position >= Stories.this.stories.size() || childIndex < 0) {
                return;
            }
            PhotoItem story = (PhotoItem) Stories.this.stories.get(this.position);
            View storyView = Stories.this.recyclerView.getChildAt(childIndex);
            String firstName = story.path;
            if (firstName.length() > 20) {
                firstName = firstName.substring(0, 19) + "...";
            }
            Intent intent = new Intent(Stories.this, (Class<?>) AllStoryComments.class);
            intent.setFlags(603979776);

            intent.putExtra("poster_first_name", firstName);
            intent.putExtra("story_text", story.title);
            intent.putExtra("story_id", story.label);
            intent.putExtra("user_id", story.count);
            intent.putExtra("photo_id", story.caption);
            intent.putExtra("n_likes", story.width);
            intent.putExtra("n_views", story.height);
            intent.putExtra("n_followers", story.index);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(Stories.this, storyView, "storyReplyTransition");
            Stories.this.startActivityForResult(intent, 9042, options.toBundle());
        }

        /**
         * Adds the poster to the colon-delimited following string, making sure it starts and ends
         * with ':'. For example, "" becomes ":34:", and ":12:" becomes ":12:34:". The request is
         * sent even when the poster was already followed. Visible rows are then redrawn to swap
         * the button for the label.
         */
        public void followPoster() {
            if (this.position < Stories.this.stories.size()) {
                int posterId = ((PhotoItem) Stories.this.stories.get(this.position)).count;
                if (!AppUtils.currentUser.name.equals("" + posterId)) {
                    if (!AppUtils.following.contains(":" + posterId + ":")) {
                        if ("".equals(AppUtils.following) || !AppUtils.following.substring(AppUtils.following.length() - 1).equals(":")) {
                            AppUtils.following += ":";
                        }
                        AppUtils.following += posterId + ":";
                        SettingsStore.saveFollowing();
                    }
                    new FollowRequestTask().execute(new String[]{"" + posterId});
                    Stories.this.refreshVisibleStories();
                }
            }
        }

        /**
         * Both listener callbacks only hide the progress bar. Returning false lets Glide go on to
         * put the image, or the failure result, into the view.
         */
        public void loadPhoto(int storyIndex, String photoUrl) {
            if (storyIndex < Stories.this.stories.size()) {
                ((RequestBuilder) Glide.with(Stories.this).load(photoUrl)).listener(new RequestListener() {
                    @Override // com.bumptech.glide.request.RequestListener
                    public boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
                        ProgressBar progressBar = StoryViewHolder.this.photoProgress;
                        if (progressBar == null) {
                            return false;
                        }
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override // com.bumptech.glide.request.RequestListener
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        ProgressBar progressBar = StoryViewHolder.this.photoProgress;
                        if (progressBar == null) {
                            return false;
                        }
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(this.photo);
                setTopMargin(AppUtils.dpToPx(5.0f));
            }
        }

        /**
         * Likes are recorded locally first: the id is saved in `likedStories`, the like count goes
         * up, and this row is rebound before the request is sent. The user's own stories are
         * ignored.
         */
        public void likeStory() {
            if (this.position < Stories.this.stories.size()) {
                PhotoItem story = (PhotoItem) Stories.this.stories.get(this.position);
                String storyId = story.label;
                if (AppUtils.currentUser.name.equals("" + story.count)) {
                    return;
                }
                AppUtils.likedStories.put(storyId, 1);
                SettingsStore.saveLikedStories();
                story.width++;
                Stories.this.bindStory(this.position, this);
                new LikeStoryTask().execute(new String[]{storyId});
            }
        }

        /**
         * Replaces only the top margin of the photo container, setting the other three margins to
         * 0.
         */
        public void setTopMargin(int topMargin) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.photoContainer.getLayoutParams();
            layoutParams.setMargins(0, topMargin, 0, 0);
            this.photoContainer.setLayoutParams(layoutParams);
        }

        /**
         * Gives the click listeners a reference to the enclosing activity.
         */
        final Stories outerStories() {
            return Stories.this;
        }
    }

    /**
     * Downloads the list of followed users and stores it when it differs from the current one.
     * Visible rows are redrawn only when the list changed.
     */
    private class FollowingTask extends BackgroundTask {
        private boolean changed;

        @Override
        public Object doInBackground(Object[] params) {
            return fetchFollowing((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onFollowingLoaded((String) result);
        }

        @Override
        public void onPreExecute() {
            // Reset before each run so a previous run's result cannot trigger a refresh.
            this.changed = false;
        }

        private FollowingTask() {
        }

        public String fetchFollowing(Void... params) {
            // The fetch time is recorded before the request, whether or not it succeeds.
            AppUtils.lastFollowingFetch = AppUtils.nowSeconds();
            HashMap form = new HashMap();
            if (!"".equals(AppUtils.currentUser.name)) {
                form.put("u", AppUtils.currentUser.name);
            }
            String reply = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/rf.x", form);
            if (reply != null && reply.startsWith("following:")) {
                String fetchedFollowing = reply.replaceFirst("^following:", "").trim();
                // A reply of just ":" means an empty list, and is stored as "".
                if (":".equals(fetchedFollowing)) {
                    fetchedFollowing = "";
                }
                if (!AppUtils.following.equals(fetchedFollowing)) {
                    this.changed = true;
                    AppUtils.following = fetchedFollowing;
                    SettingsStore.saveFollowing();
                }
            }
            return "";
        }

        public void onFollowingLoaded(String result) {
            if (this.changed) {
                Stories.this.refreshVisibleStories();
            }
        }
    }

    /**
     * Checks every 50 ms until the activity is both resumed and not paused, then calls
     * `startStoryEntry` again on the UI thread.
     */
    private class WaitForResumeTask extends BackgroundTask {
        private WaitForResumeTask() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            return waitForResume((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onResumeReady((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        public String waitForResume(Void... params) {
            while (Stories.this.paused || !Stories.this.resumed) {
                try {
                    Thread.sleep(50L);
                } catch (Exception unused) {
                }
            }
            return "";
        }

        public void onResumeReady(String result) {
            Stories.this.startStoryEntry();
        }
    }

    /**
     * The alert id is the number after "alert:". A missing or non-numeric id becomes -1, and the
     * dialog is ignored. OK on 17 blocks, 77 submits the report, 11 opens story entry, 12 opens
     * the reply and 13 starts a report. Cancel on any alert drops the pending reply index and
     * report id.
     */
    @Override
    public void onDialogResult(String dialogTag, boolean isCancelButton, CharSequence itemSelected) {
        if (!isCancelButton && dialogTag.startsWith("alert:")) {
            int alertId = -1;
            try {
                alertId = Integer.parseInt(dialogTag.split(":")[1]);
            } catch (Exception unused) {
            }
            if (alertId >= 0) {
                if (alertId != 17) {
                    if (alertId != 77) {
                        switch (alertId) {
                            case 11:
                                startStoryEntry();
                                return;
                            case 12:
                                openReply();
                                return;
                            case 13:
                                reportStory();
                                return;
                            default:
                                return;
                        }
                    }
                    submitReport();
                    return;
                }
                blockUser();
                return;
            }
            return;
        }
        if (isCancelButton && dialogTag.startsWith("alert:")) {
            int alertId = -1;
            try {
                alertId = Integer.parseInt(dialogTag.split(":")[1]);
            } catch (Exception unused) {
            }
            if (alertId >= 0) {
                this.pendingReplyIndex = -1;
                this.reportStoryId = "";
            }
        }
    }

    /**
     * Only a "userId ::: firstName" value with a positive id is acted on. The block request runs
     * in the background, and the user is added to `AppUtils.blockedUsers` right away. The value
     * stored there starts with the URL-encoded first name. The broadcast also reaches this
     * activity's receiver, so `onUserBlocked` removes the poster's stories here.
     */
    private void blockUser() {
        int userId;
        String[] parts = this.pendingBlockUser.split(" ::: ");
        if (parts.length != 2 || parts[0].isEmpty()) {
            return;
        }
        userId = AppUtils.parseIntInRange(parts[0], 0, 0, Integer.MAX_VALUE);
        String firstName = parts[1];
        if (userId <= 0) {
            return;
        }
        new AppUtils.BlockUserTask().execute(new String[]{"" + userId});
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(userId);
        AppUtils.blockedUsers.put(sb.toString(), AppUtils.urlEncode(firstName) + "," + AppUtils.urlEncode(AppUtils.fromHtml("").toString()));
        AppUtils.blockedUsersChanged = true;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BlockingNewUser").putExtra("blockingUserId", "" + userId));
    }

    /**
     * Needs the saved story to be on screen. It stores the story id and asks for confirmation with
     * alert 77. The index is cleared whenever it was in range, even if the row was off screen.
     */
    public void reportStory() {
        int replyIndex = this.pendingReplyIndex;
        if (replyIndex >= 0 && replyIndex < this.stories.size()) {
            int childIndex = this.pendingReplyIndex - this.layoutManager.findFirstVisibleItemPosition();
            if (this.pendingReplyIndex < this.stories.size() && childIndex >= 0) {
                this.reportStoryId = ((PhotoItem) this.stories.get(this.pendingReplyIndex)).label;
                showAlert(77, "", "Would you like to report this story as inappropriate?", "yes", "no");
            }
            this.pendingReplyIndex = -1;
        }
    }

    /**
     * Clears the id after sending, so pressing OK on alert 77 again sends nothing.
     */
    public void submitReport() {
        if ("".equals(this.reportStoryId)) {
            return;
        }
        showDialog(1, "", "Thank you for reporting an inappropriate story!", true, false);
        new SendReportTask().execute(new String[]{this.reportStoryId});
        this.reportStoryId = "";
    }

    /**
     * Posts the user name and story id. The reply is ignored.
     */
    private class SendReportTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] params) {
            return sendReport((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onReported((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        private SendReportTask() {
        }

        public String sendReport(String... storyIds) {
            String storyId = storyIds[0];
            HashMap form = new HashMap();
            MediaItem currentUser = AppUtils.currentUser;
            form.put("u", currentUser.name);
            form.put("s", storyId);
            return HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/fs.x", form);
        }

        public void onReported(String response) {
        }
    }

    /**
     * Opens the reply screen for the saved story, with a shared-element transition from its row.
     * The index is cleared whenever it was in range.
     */
    public void openReply() {
        int replyIndex = this.pendingReplyIndex;
        if (replyIndex >= 0 && replyIndex < this.stories.size()) {
            int childIndex = this.pendingReplyIndex - this.layoutManager.findFirstVisibleItemPosition();
            int storyIndex = this.pendingReplyIndex;
            if (storyIndex < this.stories.size() && childIndex >= 0) {
                View storyView = this.recyclerView.getChildAt(childIndex);
                PhotoItem story = (PhotoItem) this.stories.get(storyIndex);
                String firstName = story.path;
                if (firstName.length() > 20) {
                    firstName = firstName.substring(0, 19) + "...";
                }
                Intent intent = new Intent(this, (Class<?>) ReplyToStoryEntry.class);
                intent.setFlags(603979776);
                intent.putExtra("poster_first_name", firstName);
                intent.putExtra("story_text", story.title);
                intent.putExtra("story_id", story.label);
                startActivityForResult(intent, 9041, ActivityOptionsCompat.makeSceneTransitionAnimation(this, storyView, "storyReplyTransition").toBundle());
            }
            this.pendingReplyIndex = -1;
        }
    }

    /**
     * 9041 is the reply screen's result, and -1 is `RESULT_OK`. 9022 carries a sign-in return code
     * that picks the dialog leading back into the action the user wanted.
     */
    @Override // androidx.fragment.app.FragmentActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Bundle extras;
        String responseText;
        int commentId;
        String storyId;
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 9041 && resultCode == -1 && intent != null && (extras = intent.getExtras()) != null) {
            if (extras.containsKey("comment_id")) {
                commentId = extras.getInt("comment_id", 0);
            } else {
                commentId = 0;
            }
            if (extras.containsKey("story_id")) {
                storyId = extras.getString("story_id", "");
            } else {
                storyId = "";
            }
            if (extras.containsKey("response_text")) {
                responseText = extras.getString("response_text", "");
            } else {
                responseText = "";
            }
            // The new comment is added only when all three extras are present and non-empty.
            if (commentId > 0 && !"".equals(storyId) && !"".equals(responseText)) {
                int i = 0;
                while (i < this.stories.size()) {
                    PhotoItem story = (PhotoItem) this.stories.get(i);
                    if (storyId.equals(story.label)) {
                        long now = AppUtils.nowSeconds();
                        // Built in the same five-field format that `bindStory` parses: comment id,
                        // user name, time in seconds, then the URL-encoded first word of the
                        // user's name and the URL-encoded reply text. Encoding keeps colons in the
                        // text from adding fields.
                        story.tags.add(commentId + ":" + AppUtils.currentUser.name + ":" + now + ":" + AppUtils.urlEncode(AppUtils.currentUser.getFirstWord()) + ":" + AppUtils.urlEncode(responseText));
                        story.retries++;
                    }
                    i++;
                }
                refreshVisibleStories();
            }
        }
        if (requestCode == 9022 && resultCode == -1 && intent != null) {
            Bundle signInExtras = intent.getExtras();
            if (signInExtras == null) {
                return;
            }
            String returnCode = signInExtras.getString("return_code");
            // Both the 1718 and 1719 codes from the post flow lead to dialog 11, which continues
            // to `startStoryEntry`.
            if (returnCode.equals("1719") || returnCode.equals("1718")) {
                showDialog(11, "", "Welcome back to cPro, " + AppUtils.currentUser.getFirstWord() + ".", true, false);
                return;
            }
            if (returnCode.equals("1725")) {
                showDialog(12, "", "Welcome back to cPro, " + AppUtils.currentUser.getFirstWord() + ".", true, false);
                return;
            }
            if (returnCode.equals("1729")) {
                showDialog(13, "", "Welcome back to cPro, " + AppUtils.currentUser.getFirstWord() + ".", true, false);
            }
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (view.getId() == R.id.mainScreenButton) {
            openMainScreen();
        } else if (view.getId() == R.id.emptyText) {
            Intent intent = new Intent(this, (Class<?>) MainScreen_Integrated.class);
            intent.setFlags(603979776);
            setResult(-1, intent);
            intent.putExtra("redirectToStoryEntry", "1");
            this.destroyed = true;
            finish();
        }
    }

    @Override // android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stories_2);
        // The header and footer are sized to the top and bottom inset heights stored in
        // `AppUtils`.
        findViewById(R.id.header).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.footer).getLayoutParams().height = AppUtils.bottomInsetPx;
        this.imageLoader = Slidr.attach(this, new SlidrConfig.Builder().sensitivity(0.4f).build());
        this.stories = new ArrayList();
        this.startingStoryId = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("startingStoryId")) {
            this.startingStoryId = extras.getString("startingStoryId", "");
        }
        removeBlockedStories();
        this.postButton = (Button) findViewById(R.id.mainScreenButton);
        this.postButton.setOnClickListener(this);
        this.postButton.setTypeface(AppUtils.boldTypeface);
        this.loadingBar = (ProgressBar) findViewById(R.id.loadingProgress);

        this.recyclerView = (RecyclerView) findViewById(R.id.storiesList);
        // Binds any position queued in `pendingBinds` again once its row view is attached.
        this.recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }

            @Override
            public void onChildViewAttachedToWindow(View view) {
                StoryViewHolder storyViewHolder = (StoryViewHolder) view.getTag();
                int adapterPosition = storyViewHolder.getAdapterPosition();
                if (Stories.this.pendingBinds.containsKey(adapterPosition)) {
                    Stories.this.bindStory(adapterPosition, storyViewHolder);
                    Stories.this.pendingBinds.remove(adapterPosition);
                }
            }
        });
        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setTypeface(AppUtils.boldTypeface);
        ((Button) findViewById(R.id.newStoryButton)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                Stories.this.requireLoginThenPost();
            }
        });
        this.recyclerView = (RecyclerView) findViewById(R.id.storiesList);
        this.adapter = new StoryAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        this.layoutManager = linearLayoutManager;
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.addItemDecoration(new ListDividerDecoration(this, false));
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        this.emptyText = (TextView) findViewById(R.id.emptyText);
        this.emptyText.setOnClickListener(this);
        // The spinner stays visible, and the list and empty text stay hidden, until the first page
        // reaches `onStoriesLoaded`.
        this.loadingBar.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.GONE);
        this.emptyText.setVisibility(View.GONE);
        if (this.stories.size() > 0) {
            this.loadingBar.setVisibility(View.GONE);
            showContent();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("newStory");
        intentFilter.addAction("BlockingNewUser");
        intentFilter.addAction("DataMessageReceived");
        // The receiver is registered before the tasks start, so stories pushed during the first
        // load are not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);
        new LoadStoriesTask().execute(new Void[0]);
        new FollowingTask().execute(new Void[0]);
        new SendActivityTask().execute(new Boolean[]{true});
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    public void onDestroy() {
        // Set first so task callbacks that finish during teardown do nothing.
        this.destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        new SendActivityTask().execute(new Boolean[]{false});
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // 4 is `KEYCODE_BACK`. Marking the screen destroyed here stops task callbacks while it
        // closes.
        if (keyCode == 4) {
            this.destroyed = true;
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    public void onPause() {
        this.paused = true;
        // Both flags change here, so `startStoryEntry` and `refreshVisibleStories` wait until the
        // next resume.
        this.resumed = false;
        System.gc();
        super.onPause();
    }

    @Override // androidx.fragment.app.FragmentActivity
    public void onPostResume() {
        super.onPostResume();
        // `resumed` is set here and `paused` is cleared in `onResumeFragments`. `startStoryEntry`
        // needs both before it opens anything.
        this.resumed = true;
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    public void onResume() {
        super.onResume();
    }

    @Override // androidx.fragment.app.FragmentActivity
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Clearing `paused` here lets refreshes and story entry go ahead. The starting-story wait
        // runs on each resume until `startingStoryId` is cleared.
        this.paused = false;
        AppUtils.onActivityResumed(this);
        if (!"".equals(this.startingStoryId)) {
            new WaitForLoadTask().execute(new String[0]);
        }
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onStop() {
        super.onStop();
    }
}
