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
    boolean destroyed = false;
    boolean paused = true;
    SlidrInterface imageLoader;
    int pendingReplyIndex = -1;
    String reportStoryId = "";
    int photoWidth = 900;
    int photoHeight = 900;
    ArrayList stories = new ArrayList();
    String startingStoryId = "";
    boolean showStats = false;
    int sessionRetries = 0;
    String pendingStoryId = "";
    String pendingFollowId = "";
    HashMap pendingBinds = new HashMap();
    private boolean resumed = false;
    String pendingBlockUser = "";
    HashMap seenStories = new HashMap();
    Button postButton;
    ProgressBar loadingBar;
    TextView emptyText;
    boolean hasMore = true;
    boolean loading = true;
    int pageOffset = 0;
    int pageSize = 100;

    int maxComments = 5;
    private RecyclerView recyclerView;
    private StoryAdapter adapter;
    LinearLayoutManager layoutManager;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("newStory")) {
                String storyRecord = intent.getStringExtra("story_record");
                Stories.this.addStory(storyRecord);
            } else if (action.equals("BlockingNewUser")) {
                intent.getStringExtra("blockingUserId");
                Stories.this.onUserBlocked();
            } else if (action.equals("DataMessageReceived")) {
                String pingType = intent.getStringExtra("ping_type");
                String params = intent.getStringExtra("params");
                if ("new_stories".equals(pingType)) {
                    Stories.this.handleNewStories(params);
                } else if ("new_story_reply".equals(pingType)) {
                    Stories.this.handleStoryReply(params);
                }
            }
        }
    };

    private class PhotoRef {
        public String host;
        public int photoId;

        public PhotoRef(int i, String str) {
            this.photoId = i;
            this.host = str;
        }
    }

    private class DelayedRefreshTask extends BackgroundTask {
        private DelayedRefreshTask() {
        }

        @Override
        public Object doInBackground(Object[] objArr) {
            return delay((Void[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            onDelayFinished((Void) obj);
        }

        public Void delay(Void... voidArr) {
            try {
                Thread.sleep(50L);
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        public void onDelayFinished(Void r1) {
            Stories.this.refreshVisibleStories();
        }
    }

    private class LoadStoriesTask extends BackgroundTask {
        private LoadStoriesTask() {
        }

        @Override
        public Object doInBackground(Object[] objArr) {
            return loadStories((Void[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            onStoriesLoaded((ArrayList) obj);
        }

        @Override
        public void onPreExecute() {
            Stories.this.loading = true;
        }

        public ArrayList loadStories(Void... voidArr) {
            HashMap hashMap = new HashMap();
            if (!"".equals(AppUtils.currentUser.name)) {
                hashMap.put("u", AppUtils.currentUser.name);
            }
            hashMap.put("f", "" + Stories.this.pageOffset);
            hashMap.put("n", "" + Stories.this.pageSize);

            hashMap.put("app_id", Stories.this.getPackageName());
            hashMap.put("extended", "1");
            hashMap.put("max_comments", "" + Stories.this.maxComments);
            hashMap.put("in_dating", AppUtils.getAccountType().equals("ppp") ? "1" : "0");
            hashMap.put("v2", "1");
            return AppUtils.parseStoryList(HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/ls.x", hashMap).replaceFirst("^stories:", ""));
        }

        public void onStoriesLoaded(ArrayList arrayList) {
            HashMap hashMap = new HashMap();
            for (int i = 0; i < Stories.this.stories.size(); i++) {
                hashMap.put(((PhotoItem) Stories.this.stories.get(i)).label, 1);
            }
            for (int i2 = 0; i2 < arrayList.size(); i2++) {
                PhotoItem photoItem = (PhotoItem) arrayList.get(i2);
                if (!hashMap.containsKey(photoItem.label)) {
                    Stories.this.stories.add(photoItem);
                }
            }
            Stories.this.adapter.notifyDataSetChanged();
            Stories.this.loadingBar.setVisibility(View.GONE);
            Stories.this.showStats = true;
            if (arrayList.size() == 0) {
                Stories.this.hasMore = false;
            } else {
                Stories.this.hasMore = true;
                Stories.this.pageOffset += arrayList.size();
            }
            Stories.this.removeBlockedStories();
            Stories.this.loading = false;
            if (Stories.this.stories.size() == 0) {
                Stories.this.showEmptyState();
            } else {
                Stories.this.showContent();
            }
        }
    }

    private class ReauthTask extends BackgroundTask {
        private ReauthTask() {
        }

        @Override
        public Object doInBackground(Object[] objArr) {
            return reauthenticate((Void[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            onReauthDone((String) obj);
        }

        @Override
        public void onPreExecute() {
        }

        public String reauthenticate(Void... voidArr) {
            AppUtils.clearSession(Stories.this, true, false);
            AppUtils.login(Stories.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
            return "";
        }

        public void onReauthDone(String str) {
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

    private class LikeStoryTask extends BackgroundTask {
        String storyId = "";

        @Override
        public Object doInBackground(Object[] objArr) {
            return sendLike((String[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            onLikeResponse((String) obj);
        }

        @Override
        public void onPreExecute() {
        }

        public LikeStoryTask() {
        }

        public String sendLike(String... strArr) {
            this.storyId = strArr[0];
            ArrayList arrayList = new ArrayList();
            arrayList.add("session_id=" + AppUtils.currentUser.pendingId);
            arrayList.add("user_id=" + AppUtils.currentUser.name);
            arrayList.add("story_id=" + this.storyId);
            String join = TextUtils.join("~=#:~", arrayList);
            String normalizeKey = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
            String str = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                instance.init(1, new SecretKeySpec(normalizeKey.getBytes("UTF8"), "AES"), new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8")));
                String escapeField = AppUtils.urlEncode(Base64.encodeToString(instance.doFinal(join.getBytes("UTF8")), 0));
                HashMap hashMap = new HashMap();
                hashMap.put("e", escapeField);
                return HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/al.x", hashMap);
            } catch (Exception unused) {
                return str;
            }
        }

        public void onLikeResponse(String str) {
            if (Stories.this.destroyed) {
                return;
            }
            if (str.contains("Session expired") && Stories.this.sessionRetries == 0) {
                Stories.this.sessionRetries++;
                Stories.this.pendingStoryId = this.storyId;
                Stories.this.pendingFollowId = "";
                new ReauthTask().execute(new Void[0]);
            }
        }
    }

    private void showAlert(int i, String str, String str2, String str3, String str4) {
        try {
            AlertDialogFragment.newWithButtons(str, str2, str3, str4).show(getSupportFragmentManager().beginTransaction(), "alert:" + i);
        } catch (Exception unused) {
        }
    }

    private void showDialog(int i, String str, String str2, boolean z, boolean z2) {
        DialogFragment alertDialogFragmentNewWithMessage = AlertDialogFragment.newWithMessage(str, str2, z, z2);
        try {
            alertDialogFragmentNewWithMessage.show(getSupportFragmentManager().beginTransaction(), "alert:" + i);
        } catch (Exception unused) {
        }
    }

    private void showContent() {
        emptyText.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    private boolean containsStory(String str) {
        String[] strArrSplit = str.split(Pattern.quote(AppUtils.fieldSeparator));
        int length = strArrSplit.length;
        // A record without a story id counts as already present.
        boolean z = true;
        String strDecode = "";
        int i = 0;
        int i2 = 0;
        while (i < length) {
            String[] strArrSplit2 = strArrSplit[i].split("=::=");
            if (strArrSplit2.length == 2 && "story_id".equals(strArrSplit2[0])) {
                strDecode = strArrSplit2[1];
            }
            i++;
        }
        if (!"".equals(strDecode)) {
            boolean z2 = false;
            while (i2 < this.stories.size()) {
                if (strDecode.equals(((PhotoItem) this.stories.get(i2)).label)) {
                    z2 = true;
                }
                i2++;
            }
            z = z2;
        }
        return z;
    }

    private void handleStoryReplyOnUi(String str) {
        handleStoryReply(str);
    }

    private void handleNewStoriesOnUi(String str) {
        handleNewStories(str);
    }

    private void scrollToTop() {
        this.recyclerView.scrollToPosition(0);
    }

    private int findStoryIndexForComment(String str, String str2) {
        String[] strArrSplit = str2.split(":");
        String str3 = strArrSplit[0];
        boolean z = "".equals(str);
        int i2 = -1;
        if (!z && !"".equals(str3)) {
            int i3 = -1;
            for (int i4 = 0; i4 < this.stories.size(); i4++) {
                if (str.equals(((PhotoItem) this.stories.get(i4)).label)) {
                    Iterator it = ((PhotoItem) this.stories.get(i4)).tags.iterator();
                    i3 = i4;
                    while (it.hasNext()) {
                        if (str3.equals(((String) it.next()).split(":")[0])) {
                            i3 = -1;
                        }
                    }
                }
            }
            i2 = i3;
        }
        return i2;
    }

    private void handleStoryReply(String str) {
        if (!AppUtils.isMainThread()) {
            runOnUiThread(() -> handleStoryReplyOnUi(str));
            return;
        }
        String[] strArrSplit = str.split(":_==:");
        if (strArrSplit.length == 2 && !strArrSplit[0].isEmpty() && !strArrSplit[1].isEmpty()) {
            String str2 = strArrSplit[0];
            String str3 = strArrSplit[1];
            int iFindStoryIndexForComment = findStoryIndexForComment(str2, str3);
            if (iFindStoryIndexForComment != -1) {
                ((PhotoItem) this.stories.get(iFindStoryIndexForComment)).tags.add(str3);
                ((PhotoItem) this.stories.get(iFindStoryIndexForComment)).retries++;
                refreshVisibleStories();
            }
        }
    }

    private void handleNewStories(String str) {
        if (!AppUtils.isMainThread()) {
            runOnUiThread(() -> handleNewStoriesOnUi(str));
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (String str2 : str.split(Pattern.quote(AppUtils.storySeparator))) {
            if (str2.contains(AppUtils.fieldSeparator)) {
                arrayList.add(0, str2);
            }
        }
        if (arrayList.size() > 0) {
            if (!this.paused) {
                AppUtils.showNotification(this, "New story posted", "", true, false);
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                String str3 = (String) it.next();
                if (!containsStory(str3)) {
                    addStory(str3);
                }
            }
        }
    }

    private void addStory(String str) {
        if ("".equals(str) || str == null) {
            return;
        }
        PhotoItem photoItemParseStoryRecord = AppUtils.parseStoryRecord(str);
        if (!photoItemParseStoryRecord.label.isEmpty()) {
            this.seenStories.put(photoItemParseStoryRecord.label, true);
        }
        this.stories.add(0, photoItemParseStoryRecord);
        this.adapter.notifyItemInserted(0);
        showContent();
        this.pendingBinds.remove(0);
        scrollToTopLater();
    }

    private void showEmptyState() {
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(AppUtils.fromHtml("No active stories. <b>Post</b> a new story."));
    }

    private void startStoryEntry() {
        if (this.paused || !this.resumed) {
            new WaitForResumeTask().execute(new Void[0]);
            return;
        }
        if (AppUtils.getAccountType().equals("ppp") && !AppUtils.profileChecked && !AppUtils.hasDatingProfile()) {
            this.destroyed = true;
            AppUtils.markDatingPromptShown(this);
            Intent intent = new Intent("OpenMyDatingProfileWithAlert");
            intent.putExtra("alertMessage", "Please complete your Dating Profile to post your story.");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
            return;
        }
        Intent intent2 = new Intent(this, (Class<?>) StoryEntry.class);
        intent2.setFlags(603979776);
        startActivityForResult(intent2, 9037, ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById(R.id.storyEntryView), "storyEntryTransition").toBundle());
    }

    private void requireLoginThenPost() {
        if (AppUtils.requireSignIn(this, 1718, 1719, "Sign in to your cPro account to share your story.")) {
            startStoryEntry();
        }
    }

    private PhotoRef parseStoryRef(String str) {
        PhotoRef photoRef = new PhotoRef(0, "");
        String[] strArrSplit = str.split(":");
        if (strArrSplit.length == 2) {
            int iParseIntInRange = AppUtils.parseIntInRange(strArrSplit[0], 0, 0, 100);
            String str2 = strArrSplit[1];
            if (iParseIntInRange > 0 && !"".equals(str2)) {
                photoRef.photoId = iParseIntInRange;
                photoRef.host = str2;
            }
        }
        return photoRef;
    }

    private void bindStory(int i, StoryViewHolder storyViewHolder) {
        if (this.pendingBinds.containsKey(i)) {
            this.pendingBinds.remove(i);
        }
        storyViewHolder.photo.setImageBitmap(null);
        storyViewHolder.photo.getLayoutParams().height = 0;
        storyViewHolder.card.setBackgroundColor(Color.parseColor("#FFFFFF"));
        if (i < this.stories.size()) {
            storyViewHolder.noStoriesLayout.setVisibility(View.GONE);
            PhotoItem photoItem = (PhotoItem) this.stories.get(i);
            storyViewHolder.position = i;
            storyViewHolder.storyText.setText(photoItem.title);
            if (this.seenStories.containsKey(photoItem.label) && ((Boolean) this.seenStories.get(photoItem.label)).booleanValue()) {
                storyViewHolder.card.setBackgroundColor(getResources().getColor(R.color.seenStoryBackground));
            } else {
                storyViewHolder.card.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            PhotoRef photoRefParseStoryRef = parseStoryRef(photoItem.caption);
            if (photoRefParseStoryRef.photoId == 0) {
                storyViewHolder.photo.setImageBitmap(null);
                storyViewHolder.photo.getLayoutParams().height = 0;
                storyViewHolder.setTopMargin(0);
                storyViewHolder.photoProgress.setVisibility(View.GONE);
            } else {
                storyViewHolder.photo.getLayoutParams().height = -2;
                storyViewHolder.photoProgress.setVisibility(View.VISIBLE);
                storyViewHolder.loadPhoto(i, "https://" + photoRefParseStoryRef.host + "/si/" + photoItem.label + "/f/1");
            }
            if (this.showStats) {
                storyViewHolder.viewsCount.setText(photoItem.height == 1 ? "1 view" : photoItem.height + " views");
                storyViewHolder.likesCount.setText(photoItem.width == 1 ? "1 like" : photoItem.width + " likes");
                storyViewHolder.followersCount.setText(photoItem.index == 1 ? "1 follower" : photoItem.index + " followers");
            } else {
                storyViewHolder.viewsCount.setText("- views");
                storyViewHolder.likesCount.setText("- likes");
            }
            String str = photoItem.path;
            if (str.length() > 20) {
                str = str.substring(0, 19) + "...";
            }
            storyViewHolder.posterName.setText(AppUtils.fromHtml("<strong>" + TextUtils.htmlEncode(str) + "</strong>"));
            storyViewHolder.updateLikeButton(photoItem.label);
            storyViewHolder.updateFollowButton(photoItem.count);
            storyViewHolder.posterDate.setText(formatDate(photoItem.timestamp));
            storyViewHolder.storyText.setText(photoItem.title);
            storyViewHolder.commentList.removeAllViews();
            TextView textView = storyViewHolder.commentCount;
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(photoItem.retries);
            sb.append(" comment");
            sb.append(photoItem.retries != 1 ? "s" : "");
            textView.setText(sb.toString());
            if (photoItem.tags.size() > 0) {
                storyViewHolder.commentsLayout.getLayoutParams().height = -2;
                storyViewHolder.commentsLayout.setVisibility(View.VISIBLE);
                for (int i2 = 0; i2 < photoItem.tags.size(); i2++) {
                    String[] strArrSplit = ((String) photoItem.tags.get(i2)).split(":");
                    if (strArrSplit.length >= 5) {
                        AppUtils.parseIntInRange(strArrSplit[0], 0, 0, Integer.MAX_VALUE);
                        String str2 = strArrSplit[1];
                        AppUtils.parseLongOrDefault(strArrSplit[2], 0L, 0L, Long.MAX_VALUE);
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("<strong>");
                        sb2.append(TextUtils.htmlEncode(AppUtils.decode(strArrSplit[3])));
                        sb2.append(": </strong>");
                        sb2.append(TextUtils.htmlEncode(AppUtils.decode(strArrSplit[4]).trim()).replace("\n", "<br>"));
                        String string = sb2.toString();
                        TextView textView2 = new TextView(this);
                        int i3 = i2 + 438797391;
                        textView2.setId(i3);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                        layoutParams.addRule(5);
                        if (i2 > 0) {
                            layoutParams.addRule(3, i3 - 1);
                        }
                        textView2.setPadding(AppUtils.dpToPx(10.0f), AppUtils.dpToPx(3.0f), AppUtils.dpToPx(10.0f), AppUtils.dpToPx(3.0f));
                        textView2.setLayoutParams(layoutParams);
                        textView2.setTextColor(Color.parseColor("#555555"));
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                        textView2.setText(AppUtils.fromHtml(string));
                        textView2.setTypeface(Typeface.SANS_SERIF);
                        textView2.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.list_background, null));
                        textView2.setClickable(true);
                        storyViewHolder.commentList.addView(textView2);

                        final int i4 = i2;
                        textView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Stories.this.openComment(i, i4);
                            }
                        });
                    }
                    storyViewHolder.commentList.requestLayout();
                    storyViewHolder.commentsLayout.requestLayout();
                }
                if (photoItem.retries > photoItem.tags.size()) {
                    storyViewHolder.moreCommentsButton.setVisibility(View.VISIBLE);
                } else {
                    storyViewHolder.moreCommentsButton.setVisibility(View.GONE);
                }
            } else {
                storyViewHolder.commentsLayout.setVisibility(View.INVISIBLE);
                storyViewHolder.commentsLayout.getLayoutParams().height = 0;
            }
        } else {
            storyViewHolder.noStoriesLayout.setVisibility(View.VISIBLE);
            if (!this.loading) {
                new LoadStoriesTask().execute(new Void[0]);
            }
        }
    }

    private void refreshVisibleStories() {
        // While paused, retry shortly instead of rebinding now.
        if (this.paused) {
            new DelayedRefreshTask().execute(new Void[0]);
            return;
        }
        int first = this.layoutManager.findFirstVisibleItemPosition();
        int last = this.layoutManager.findLastVisibleItemPosition();
        if (first >= 0 && last >= 0) {
            for (int i = 0; i <= last - first; i++) {
                int position = i + first;
                if (position < this.stories.size()) {
                    bindStory(position, (StoryViewHolder) this.recyclerView.getChildAt(i).getTag());
                }
            }
        }
    }

    private class SendActivityTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] objArr) {
            return sendActivity((Boolean[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            onDone((String) obj);
        }

        @Override
        public void onPreExecute() {
        }

        private SendActivityTask() {
        }

        public String sendActivity(Boolean... boolArr) {
            boolean zBooleanValue = boolArr[0].booleanValue();
            boolean z = AppUtils.getAccountType().equals("ppp");
            if (!AppUtils.deviceId.isEmpty()) {
                HashMap map = new HashMap();
                map.put("d", AppUtils.deviceId);
                map.put("f", Stories.this.getPackageName());
                map.put("u", AppUtils.currentUser.name);
                map.put("a", zBooleanValue ? "1" : "0");
                map.put("x", z ? "1" : "0");
                HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/d_act.x", map);
            }
            return "";
        }

        public void onDone(String str) {
        }
    }

    private class FollowRequestTask extends BackgroundTask {
        String userIdToFollow = "";

        @Override
        public Object doInBackground(Object[] objArr) {
            return requestFollow((String[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            onFollowResponse((String) obj);
        }

        @Override
        public void onPreExecute() {
        }

        private FollowRequestTask() {
        }

        public String requestFollow(String... strArr) {
            this.userIdToFollow = strArr[0];
            ArrayList arrayList = new ArrayList();
            arrayList.add("session_id=" + AppUtils.currentUser.pendingId);
            arrayList.add("user_id=" + AppUtils.currentUser.name);
            arrayList.add("to_follow=" + this.userIdToFollow);
            String join = TextUtils.join("~=#:~", arrayList);
            String normalizeKey = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
            String str = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                instance.init(1, new SecretKeySpec(normalizeKey.getBytes("UTF8"), "AES"), new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8")));
                String escapeField = AppUtils.urlEncode(Base64.encodeToString(instance.doFinal(join.getBytes("UTF8")), 0));
                HashMap map = new HashMap();
                map.put("e", escapeField);
                return HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/nf.x", map);
            } catch (Exception unused) {
                return str;
            }
        }

        public void onFollowResponse(String str) {
            if (Stories.this.destroyed) {
                return;
            }
            if (str.contains("Session expired") && Stories.this.sessionRetries == 0) {
                Stories.this.sessionRetries++;
                Stories.this.pendingFollowId = this.userIdToFollow;
                Stories.this.pendingStoryId = "";
                new ReauthTask().execute(new Void[0]);
            }
        }
    }

    private void removeBlockedStories() {
        for (int i = 0; i < this.stories.size(); i++) {
            PhotoItem photoItem = (PhotoItem) this.stories.get(i);
            if (AppUtils.blockedUsers.containsKey("" + photoItem.count)) {
                this.stories.remove(i);
                i--;
            }
        }
    }

    private void openMainScreen() {
        Intent intent = new Intent(this, (Class<?>) MainScreen_Integrated.class);
        intent.setFlags(603979776);
        startActivity(intent);
    }

    private void scrollToTopLater() {
        this.recyclerView.post(() -> scrollToTop());
    }

    private void openComment(int i, int i2) {
        int first = i - this.layoutManager.findFirstVisibleItemPosition();
        if (i >= this.stories.size() || first < 0) {
            return;
        }
        PhotoItem photoItem = (PhotoItem) this.stories.get(i);
        View childAt = this.recyclerView.getChildAt(first);
        if (i2 < photoItem.tags.size()) {
            String[] strArrSplit = ((String) photoItem.tags.get(i2)).split(":");
            if (strArrSplit.length >= 5) {
                int iParseIntInRange = AppUtils.parseIntInRange(strArrSplit[1], 0, 0, Integer.MAX_VALUE);
                String strUnescapeField = AppUtils.decode(strArrSplit[3]);
                Intent intent = new Intent(this, (Class<?>) UsersStoriesAndListings.class);
                intent.setFlags(603979776);
                intent.putExtra("user_id", iParseIntInRange);
                intent.putExtra("first_name", strUnescapeField);
                startActivityForResult(intent, 9040, ActivityOptionsCompat.makeSceneTransitionAnimation(this, childAt, "userStoriesListingsTransition").toBundle());
            }
        }
    }

    private void openStory(int i) {
        int first = i - this.layoutManager.findFirstVisibleItemPosition();
        if (i >= this.stories.size() || first < 0) {
            return;
        }
        PhotoItem photoItem = (PhotoItem) this.stories.get(i);
        View childAt = this.recyclerView.getChildAt(first);
        Matcher matcher = Pattern.compile("/l/(cmx_[a-fA-F0-9]+)").matcher(photoItem.title);
        String strGroup = matcher.find() ? matcher.group(1) : "";
        if (strGroup.contains("cmx_")) {
            AppUtils.listingIds = new ArrayList(Arrays.asList(strGroup));
            Intent intent = new Intent(this, (Class<?>) CProListingDisplay.class);
            intent.putExtra("iListing", 0);
            intent.setFlags(67108864);
            startActivityForResult(intent, 9011);
            return;
        }
        Intent intent2 = new Intent(this, (Class<?>) UsersStoriesAndListings.class);
        intent2.setFlags(603979776);
        intent2.putExtra("user_id", photoItem.count);
        intent2.putExtra("first_name", photoItem.path);
        startActivityForResult(intent2, 9040, ActivityOptionsCompat.makeSceneTransitionAnimation(this, childAt, "userStoriesListingsTransition").toBundle());
    }

    private String formatDate(long j) {
        String string = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(j * 1000);
            Locale locale = getResources().getConfiguration().locale;
            DateFormat dateInstance = DateFormat.getDateInstance(2, locale);
            DateFormat timeInstance = DateFormat.getTimeInstance(3, locale);
            String strFormat = dateInstance.format(calendar.getTime());
            String strFormat2 = timeInstance.format(calendar.getTime());
            String strReplaceAll = strFormat.replaceAll(", " + Calendar.getInstance().get(1), "");
            if (strReplaceAll.length() > 0) {
                strReplaceAll = strReplaceAll + String.valueOf(',');
            }
            return strReplaceAll + " " + strFormat2;
        } catch (Exception unused) {
            return string;
        }
    }

    private void onUserBlocked() {
        removeBlockedStories();
        this.adapter.notifyDataSetChanged();
    }

    private class WaitForLoadTask extends BackgroundTask {
        private WaitForLoadTask() {
        }

        @Override
        public Object doInBackground(Object[] objArr) {
            return waitUntilReady((String[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            scrollToStartingStory((String) obj);
        }

        @Override
        public void onPreExecute() {
        }

        public String waitUntilReady(String... strArr) {
            while (!Stories.this.destroyed && Stories.this.loading) {
                try {
                    Thread.sleep(100L);
                } catch (Exception unused) {
                }
            }
            return "";
        }

        public void scrollToStartingStory(String str) {
            if (Stories.this.destroyed) {
                return;
            }
            int i2 = -1;
            for (int i3 = 0; i3 < Stories.this.stories.size(); i3++) {
                if (((PhotoItem) Stories.this.stories.get(i3)).label.equals(Stories.this.startingStoryId)) {
                    i2 = i3;
                }
            }
            if (i2 >= 0) {
                Stories.this.recyclerView.scrollToPosition(i2);
            }
            Stories.this.startingStoryId = "";
        }
    }

    public class StoryAdapter extends RecyclerView.Adapter {
        public void bind(StoryViewHolder storyViewHolder, int i) {
            storyViewHolder.setIsRecyclable(false);
            Stories.this.bindStory(i, storyViewHolder);
        }

        public StoryAdapter() {
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public int getItemCount() {
            return Stories.this.stories.size() + (Stories.this.hasMore ? 1 : 0);
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bind((StoryViewHolder) viewHolder, i);
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public StoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View viewInflate = Stories.this.getLayoutInflater().inflate(R.layout.photo_list_item_v2, viewGroup, false);
            final StoryViewHolder storyViewHolder = new StoryViewHolder(viewInflate);
            viewInflate.setTag(storyViewHolder);
            viewInflate.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    StoryViewHolder storyViewHolder2 = (StoryViewHolder) viewInflate.getTag();
                    Stories.this.openStory(storyViewHolder2.getAdapterPosition());
                }
            });
            return storyViewHolder;
        }
    }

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
            TextView textView = (TextView) view.findViewById(R.id.cardTitle);
            textView.setTypeface(AppUtils.boldTypeface);

            this.followButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view2) {
                    if (AppUtils.requireSignIn(Stories.this, 1722, 1721, "Sign in to your cPro account to follow others.")) {
                        StoryViewHolder.this.followPoster();
                    }
                }
            });
            this.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view2) {
                    if (AppUtils.requireSignIn(Stories.this, 1724, 1723, "Sign in to your cPro account to use likes.")) {
                        StoryViewHolder.this.likeStory();
                    }
                }
            });
            this.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view2) {
                    Stories stories = StoryViewHolder.this.outerStories();
                    stories.pendingReplyIndex = StoryViewHolder.this.position;
                    if (AppUtils.requireSignIn(stories, 1726, 1725, "Sign in to your cPro account to comment on stories.")) {
                        Stories.this.openReply();
                    }
                }
            });
            this.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view2) {
                    Stories stories = StoryViewHolder.this.outerStories();
                    stories.pendingReplyIndex = StoryViewHolder.this.position;
                    if (AppUtils.requireSignIn(stories, 1726, 1729, "Sign in to your cPro account to report a story.")) {
                        Stories.this.reportStory();
                    }
                }
            });
            this.blockButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view2) {
                    if (AppUtils.requireSignIn(Stories.this, 1733, 1734, "Sign in to your cPro account to block users.")) {
                        StoryViewHolder.this.blockPoster();
                    }
                }
            });
            this.moreCommentsButton = (Button) view.findViewById(R.id.moreCommentsButton);
            this.moreCommentsButton.setOnClickListener(view2 -> StoryViewHolder.this.onMoreCommentsClick(view2));
        }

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

        public void updateFollowButton(int i) {
            if (AppUtils.currentUser.name.equals("" + ((PhotoItem) Stories.this.stories.get(this.position)).count)) {
                this.followButton.setVisibility(View.INVISIBLE);
                this.followingLabel.setVisibility(View.INVISIBLE);
                return;
            }
            if (AppUtils.following.contains(":" + i + ":")) {
                this.followButton.setVisibility(View.INVISIBLE);
                this.followingLabel.setVisibility(View.VISIBLE);
            } else {
                this.followButton.setVisibility(View.VISIBLE);
                this.followingLabel.setVisibility(View.INVISIBLE);
            }
        }

        public void updateLikeButton(String str) {
            if (AppUtils.currentUser.name.equals("" + ((PhotoItem) Stories.this.stories.get(this.position)).count)) {
                this.likeButton.setTextColor(Color.parseColor("#cccccc"));
                this.likeButton.setTypeface(AppUtils.appTypeface);
                this.likeButton.setEnabled(false);
                return;
            }

            if (AppUtils.likedStories.containsKey(str)) {
                this.likeButton.setTextColor(ContextCompat.getColor(Stories.this, R.color.likedText));
                this.likeButton.setTypeface(AppUtils.boldTypeface);
                this.likeButton.setEnabled(false);
            } else {
                this.likeButton.setTextColor(Color.parseColor("#000000"));
                this.likeButton.setTypeface(AppUtils.appTypeface);
                this.likeButton.setEnabled(true);
            }
        }

        public void openAllComments() {
            int iFindFirstVisibleItemPosition = this.position - Stories.this.layoutManager.findFirstVisibleItemPosition();
            if (this.position >= Stories.this.stories.size() || iFindFirstVisibleItemPosition < 0) {
                return;
            }
            PhotoItem photoItem = (PhotoItem) Stories.this.stories.get(this.position);
            View childAt = Stories.this.recyclerView.getChildAt(iFindFirstVisibleItemPosition);
            String str = photoItem.path;
            if (str.length() > 20) {
                str = str.substring(0, 19) + "...";
            }
            Intent intent = new Intent(Stories.this, (Class<?>) AllStoryComments.class);
            intent.setFlags(603979776);

            intent.putExtra("poster_first_name", str);
            intent.putExtra("story_text", photoItem.title);
            intent.putExtra("story_id", photoItem.label);
            intent.putExtra("user_id", photoItem.count);
            intent.putExtra("photo_id", photoItem.caption);
            intent.putExtra("n_likes", photoItem.width);
            intent.putExtra("n_views", photoItem.height);
            intent.putExtra("n_followers", photoItem.index);
            ActivityOptionsCompat activityOptionsCompatMakeSceneTransitionAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation(Stories.this, childAt, "storyReplyTransition");
            Stories.this.startActivityForResult(intent, 9042, activityOptionsCompatMakeSceneTransitionAnimation.toBundle());
        }

        public void followPoster() {
            if (this.position < Stories.this.stories.size()) {
                int i = ((PhotoItem) Stories.this.stories.get(this.position)).count;
                if (!AppUtils.currentUser.name.equals("" + i)) {
                    if (!AppUtils.following.contains(":" + i + ":")) {
                        if ("".equals(AppUtils.following) || !AppUtils.following.substring(AppUtils.following.length() - 1).equals(":")) {
                            AppUtils.following += ":";
                        }
                        AppUtils.following += i + ":";
                        SettingsStore.saveFollowing();
                    }
                    new FollowRequestTask().execute(new String[]{"" + i});
                    Stories.this.refreshVisibleStories();
                }
            }
        }

        public void loadPhoto(int i, String str) {
            if (i < Stories.this.stories.size()) {
                ((RequestBuilder) Glide.with(Stories.this).load(str)).listener(new RequestListener() {
                    @Override // com.bumptech.glide.request.RequestListener
                    public boolean onLoadFailed(GlideException glideException, Object obj, Target target, boolean z) {
                        ProgressBar progressBar = StoryViewHolder.this.photoProgress;
                        if (progressBar == null) {
                            return false;
                        }
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override // com.bumptech.glide.request.RequestListener
                    public boolean onResourceReady(Object obj, Object obj2, Target target, DataSource dataSource, boolean z) {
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

        public void likeStory() {
            if (this.position < Stories.this.stories.size()) {
                PhotoItem photoItem = (PhotoItem) Stories.this.stories.get(this.position);
                String str = photoItem.label;
                if (AppUtils.currentUser.name.equals("" + photoItem.count)) {
                    return;
                }
                AppUtils.likedStories.put(str, 1);
                SettingsStore.saveLikedStories();
                photoItem.width++;
                Stories.this.bindStory(this.position, this);
                new LikeStoryTask().execute(new String[]{str});
            }
        }

        public void setTopMargin(int i) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.photoContainer.getLayoutParams();
            layoutParams.setMargins(0, i, 0, 0);
            this.photoContainer.setLayoutParams(layoutParams);
        }

        final Stories outerStories() {
            return Stories.this;
        }
    }

    private class FollowingTask extends BackgroundTask {
        private boolean changed;

        @Override
        public Object doInBackground(Object[] objArr) {
            return fetchFollowing((Void[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            onFollowingLoaded((String) obj);
        }

        @Override
        public void onPreExecute() {
            this.changed = false;
        }

        private FollowingTask() {
        }

        public String fetchFollowing(Void... voidArr) {
            AppUtils.lastFollowingFetch = AppUtils.nowSeconds();
            HashMap map = new HashMap();
            if (!"".equals(AppUtils.currentUser.name)) {
                map.put("u", AppUtils.currentUser.name);
            }
            String strRequest = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/rf.x", map);
            if (strRequest != null && strRequest.startsWith("following:")) {
                String strTrim = strRequest.replaceFirst("^following:", "").trim();
                if (":".equals(strTrim)) {
                    strTrim = "";
                }
                if (!AppUtils.following.equals(strTrim)) {
                    this.changed = true;
                    AppUtils.following = strTrim;
                    SettingsStore.saveFollowing();
                }
            }
            return "";
        }

        public void onFollowingLoaded(String str) {
            if (this.changed) {
                Stories.this.refreshVisibleStories();
            }
        }
    }

    private class WaitForResumeTask extends BackgroundTask {
        private WaitForResumeTask() {
        }

        @Override
        public Object doInBackground(Object[] objArr) {
            return waitForResume((Void[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            onResumeReady((String) obj);
        }

        @Override
        public void onPreExecute() {
        }

        public String waitForResume(Void... voidArr) {
            while (Stories.this.paused || !Stories.this.resumed) {
                try {
                    Thread.sleep(50L);
                } catch (Exception unused) {
                }
            }
            return "";
        }

        public void onResumeReady(String str) {
            Stories.this.startStoryEntry();
        }
    }

    @Override
    public void onDialogResult(String str, boolean z, CharSequence charSequence) {
        if (!z && str.startsWith("alert:")) {
            int i = -1;
            try {
                i = Integer.parseInt(str.split(":")[1]);
            } catch (Exception unused) {
            }
            if (i >= 0) {
                if (i != 17) {
                    if (i != 77) {
                        switch (i) {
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
        if (z && str.startsWith("alert:")) {
            int i2 = -1;
            try {
                i2 = Integer.parseInt(str.split(":")[1]);
            } catch (Exception unused2) {
            }
            if (i2 >= 0) {
                this.pendingReplyIndex = -1;
                this.reportStoryId = "";
            }
        }
    }

    private void blockUser() {
        int iParseIntInRange;
        String[] strArrSplit = this.pendingBlockUser.split(" ::: ");
        if (strArrSplit.length != 2 || strArrSplit[0].isEmpty()) {
            return;
        }
        iParseIntInRange = AppUtils.parseIntInRange(strArrSplit[0], 0, 0, Integer.MAX_VALUE);
        String str = strArrSplit[1];
        if (iParseIntInRange <= 0) {
            return;
        }
        new AppUtils.BlockUserTask().execute(new String[]{"" + iParseIntInRange});
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(iParseIntInRange);
        AppUtils.blockedUsers.put(sb.toString(), AppUtils.urlEncode(str) + "," + AppUtils.urlEncode(AppUtils.fromHtml("").toString()));
        AppUtils.blockedUsersChanged = true;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BlockingNewUser").putExtra("blockingUserId", "" + iParseIntInRange));
    }

    public void reportStory() {
        int i = this.pendingReplyIndex;
        if (i >= 0 && i < this.stories.size()) {
            int iFindFirstVisibleItemPosition = this.pendingReplyIndex - this.layoutManager.findFirstVisibleItemPosition();
            if (this.pendingReplyIndex < this.stories.size() && iFindFirstVisibleItemPosition >= 0) {
                this.reportStoryId = ((PhotoItem) this.stories.get(this.pendingReplyIndex)).label;
                showAlert(77, "", "Would you like to report this story as inappropriate?", "yes", "no");
            }
            this.pendingReplyIndex = -1;
        }
    }

    public void submitReport() {
        if ("".equals(this.reportStoryId)) {
            return;
        }
        showDialog(1, "", "Thank you for reporting an inappropriate story!", true, false);
        new SendReportTask().execute(new String[]{this.reportStoryId});
        this.reportStoryId = "";
    }

    private class SendReportTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] objArr) {
            return sendReport((String[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            onReported((String) obj);
        }

        @Override
        public void onPreExecute() {
        }

        private SendReportTask() {
        }

        public String sendReport(String... strArr) {
            String str = strArr[0];
            HashMap map = new HashMap();
            MediaItem mediaItem = AppUtils.currentUser;
            map.put("u", mediaItem.name);
            map.put("s", str);
            return HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/fs.x", map);
        }

        public void onReported(String str) {
        }
    }

    public void openReply() {
        int i = this.pendingReplyIndex;
        if (i >= 0 && i < this.stories.size()) {
            int iFindFirstVisibleItemPosition = this.pendingReplyIndex - this.layoutManager.findFirstVisibleItemPosition();
            int i2 = this.pendingReplyIndex;
            if (i2 < this.stories.size() && iFindFirstVisibleItemPosition >= 0) {
                View childAt = this.recyclerView.getChildAt(iFindFirstVisibleItemPosition);
                PhotoItem photoItem = (PhotoItem) this.stories.get(i2);
                String str = photoItem.path;
                if (str.length() > 20) {
                    str = str.substring(0, 19) + "...";
                }
                Intent intent = new Intent(this, (Class<?>) ReplyToStoryEntry.class);
                intent.setFlags(603979776);
                intent.putExtra("poster_first_name", str);
                intent.putExtra("story_text", photoItem.title);
                intent.putExtra("story_id", photoItem.label);
                startActivityForResult(intent, 9041, ActivityOptionsCompat.makeSceneTransitionAnimation(this, childAt, "storyReplyTransition").toBundle());
            }
            this.pendingReplyIndex = -1;
        }
    }

    @Override // androidx.fragment.app.FragmentActivity
    protected void onActivityResult(int i, int i2, Intent intent) {
        Bundle extras;
        String string;
        int iParseIntInRange;
        String stringExtra;
        super.onActivityResult(i, i2, intent);
        if (i == 9041 && i2 == -1 && intent != null && (extras = intent.getExtras()) != null) {
            if (extras.containsKey("comment_id")) {
                iParseIntInRange = extras.getInt("comment_id", 0);
            } else {
                iParseIntInRange = 0;
            }
            if (extras.containsKey("story_id")) {
                stringExtra = extras.getString("story_id", "");
            } else {
                stringExtra = "";
            }
            if (extras.containsKey("response_text")) {
                string = extras.getString("response_text", "");
            } else {
                string = "";
            }
            if (iParseIntInRange > 0 && !"".equals(stringExtra) && !"".equals(string)) {
                int i5 = 0;
                while (i5 < this.stories.size()) {
                    PhotoItem photoItem = (PhotoItem) this.stories.get(i5);
                    if (stringExtra.equals(photoItem.label)) {
                        long jCurrentTimestamp = AppUtils.nowSeconds();
                        photoItem.tags.add(iParseIntInRange + ":" + AppUtils.currentUser.name + ":" + jCurrentTimestamp + ":" + AppUtils.urlEncode(AppUtils.currentUser.getFirstWord()) + ":" + AppUtils.urlEncode(string));
                        photoItem.retries++;
                    }
                    i5++;
                }
                refreshVisibleStories();
            }
        }
        if (i == 9022 && i2 == -1 && intent != null) {
            Bundle extras2 = intent.getExtras();
            if (extras2 == null) {
                return;
            }
            String string2 = extras2.getString("return_code");
            if (string2.equals("1719") || string2.equals("1718")) {
                showDialog(11, "", "Welcome back to cPro, " + AppUtils.currentUser.getFirstWord() + ".", true, false);
                return;
            }
            if (string2.equals("1725")) {
                showDialog(12, "", "Welcome back to cPro, " + AppUtils.currentUser.getFirstWord() + ".", true, false);
                return;
            }
            if (string2.equals("1729")) {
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_stories_2);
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
        TextView textView = (TextView) findViewById(R.id.titleText);
        textView.setTypeface(AppUtils.boldTypeface);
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
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);
        new LoadStoriesTask().execute(new Void[0]);
        new FollowingTask().execute(new Void[0]);
        new SendActivityTask().execute(new Boolean[]{true});
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    public void onDestroy() {
        this.destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        new SendActivityTask().execute(new Boolean[]{false});
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        if (i == 4) {
            this.destroyed = true;
        }
        return super.onKeyUp(i, keyEvent);
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    public void onPause() {
        this.paused = true;
        this.resumed = false;
        System.gc();
        super.onPause();
    }

    @Override // androidx.fragment.app.FragmentActivity
    public void onPostResume() {
        super.onPostResume();
        this.resumed = true;
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    public void onResume() {
        super.onResume();
    }

    @Override // androidx.fragment.app.FragmentActivity
    protected void onResumeFragments() {
        super.onResumeFragments();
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
