/*
 * Shows the signed-in user's conversations as a swipeable list, fetched from the server, with
 * blocked users left out and archived conversations hidden or highlighted. Three inputs must all
 * arrive before the list is built: the conversation fetch task, the archived-id fetch task and the
 * "blockedUsersReceived" broadcast. Each one sets its own flag and calls onAllDataLoaded, which
 * builds the list only once all three flags are true. Records are raw strings split on
 * AppUtils.fieldSeparator. They pass from fetchedConversations to allConversations (blocked
 * removed) to visibleConversations (archived dropped while hidden), and the adapter reads only
 * visibleConversations. Photos for the other user load per user id into photoStates and
 * photoCache, and the visible rows are then rebound.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.MainScreen_Integrated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;


import app.http.HttpRequests;

import app.util.ActivityListener;
import app.util.ListDividerDecoration;
import app.util.BackgroundTask;
import app.util.LoadState;
import app.util.AppUtils;
import app.util.BitmapLoader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

/**
 * Acts as its own click listener for the header button, and as the ActivityListener handed to the
 * adapter and to dialog results.
 */
public class Messaging extends FragmentActivity implements View.OnClickListener, ActivityListener {

    Button closeButton, archiveToggleButton;
    /**
     * Set before finish() or before opening the main screen. The broadcast receiver,
     * onAllDataLoaded, bindPhoto and the overlay animation check it, so late callbacks stop
     * touching the UI.
     */
    boolean isClosing = false;

    RelativeLayout headerLayout;
    SlidrInterface pullRefreshHelper;

    RecyclerView conversationList;
    private MessageAdapter adapter;
    /**
     * Keyed by the other user's id, holding a LoadState. An absent key means no download has
     * started yet, and loadPhoto relies on that to start each user's download only once.
     */
    private HashMap photoStates = new HashMap();
    /**
     * Holds a circular drawable per user id, stored only when a bitmap was actually loaded.
     */
    private HashMap photoCache = new HashMap();

    /**
     * Holds the records left after blocked users are removed, newest first. This list is the
     * source that rebuildVisibleList filters.
     */
    private ArrayList allConversations     = new ArrayList();
    /**
     * Holds every fetched record with at least 20 fields, sorted newest first by field 19, before
     * any blocking filter.
     */
    private ArrayList fetchedConversations = new ArrayList();
    /**
     * Holds the records the adapter shows. Adapter positions index straight into this list, and
     * the footer sits at index size().
     */
    private ArrayList visibleConversations = new ArrayList();

    /**
     * Set by the "blockedUsersReceived" broadcast, not by the fetch task. It is one of the three
     * gates checked in onAllDataLoaded.
     */
    private boolean conversationsLoaded = false;
    /**
     * Set when the conversation fetch response contains ":done:".
     */
    private boolean messagesLoaded = false;
    /**
     * Set when the archived-id response contains ":done:".
     */
    private boolean archivedLoaded = false;
    /**
     * Starts true, so archived conversations are hidden on first load and the toggle button reads
     * "Show archived".
     */
    private boolean hideArchived = true;
    /**
     * Maps conversation id to 1. Only whether a key is present matters. The archived fetch task,
     * setArchiveState and the bind code all read or change this map.
     */
    HashMap archivedIds = new HashMap();
    private String highlightColor = "#cccccc";
    /**
     * Looked up lazily on the first updateUnreadCard call and kept afterwards.
     */
    CardView unreadCard = null;
    ItemTouchHelper swipeHelper;

    /**
     * Listens on LocalBroadcastManager for the three actions registered in onCreate. Broadcasts
     * that arrive after closing has started are ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isClosing)
                return;

            String action = intent.getAction();
            if (action == null)
                return;

            if( action.equals("BlockingNewUser") ) {
                String blockingUserId = intent.getStringExtra("blockingUserId");
                // Rescans allConversations against AppUtils.blockedUsers as a whole, rather than
                // using only the id carried by the intent.
                removeBlockedConversations();
            }
            else if( action.equals("unreadConversationsUpdated") ) {
                onUnreadConversationsUpdated();
            }
            else if( action.equals("blockedUsersReceived") ) {
                // This reply to the "fetchBlockedUsers" request sent in onCreate counts as one of
                // the three loads that onAllDataLoaded waits for.
                onConversationsReceived();
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backButton) {
            isClosing = true;
            finish();
        }
        else if( v.getId() == R.id.homeButton ) {
            openMainScreen();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging);

        // Sizes the top and bottom bars to the system insets stored in AppUtils.
        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomInsetPx;

        // Attaches Slidr's slide-to-close gesture at 0.4 sensitivity. The keyboard is hidden when
        // the slide closes.
        pullRefreshHelper = Slidr.attach(this, new SlidrConfig.Builder()
                .sensitivity(0.4f)
                .listener(new SlidrListener(){
                    public void onSlideStateChanged(int state) {}
                    public void onSlideChange(float slideOffset) {}
                    public boolean onSlideClosed() {
                        AppUtils.hideKeyboard(Messaging.this);
                        return false;
                    }
                    public void onSlideOpened() {}
                }).build());

        conversationList = findViewById(R.id.conversationList);
        adapter = new MessageAdapter(this);
        conversationList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        conversationList.addItemDecoration(new ListDividerDecoration(this));
        conversationList.setAdapter(adapter);
        // The list is still empty here, so only the footer row is shown until the data arrives.
        adapter.notifyDataSetChanged();

        // The adapter doubles as the SwipeListener, so swipe results reach onSwiped and
        // onSwipeArchive.
        SwipeCallback swipeCallback = new SwipeCallback(adapter);
        swipeHelper = new ItemTouchHelper(swipeCallback);
        swipeHelper.attachToRecyclerView(conversationList);

        headerLayout = findViewById(R.id.header);

        // The overlay stays on screen until onAllDataLoaded fades it out. If any of the three
        // loads never completes, it stays.
        findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);

        Button button = findViewById(R.id.homeButton);
        button.setOnClickListener( this );
        button.setTypeface(AppUtils.appTypeface);

        archiveToggleButton = (Button) findViewById(R.id.archiveToggleButton);

        closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> onCloseClicked(v));
        archiveToggleButton.setOnClickListener(v -> onArchiveToggleClicked(v));
        archiveToggleButton.setText(hideArchived ? "Show archived" : "Hide archived");


        IntentFilter filter = new IntentFilter();
        filter.addAction("BlockingNewUser");
        filter.addAction("unreadConversationsUpdated");
        filter.addAction("blockedUsersReceived");
        // The receiver is registered before the requests below are broadcast, so their replies are
        // not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The two fetches run in parallel. Their completion order does not matter, because
        // onAllDataLoaded waits for every flag.
        new ConversationFetchTask().execute(new Void[0]);
        new ArchivedFetchTask().execute(new Void[0]);

        // The reply, "blockedUsersReceived", fills AppUtils.blockedUsers for the filters and sets
        // conversationsLoaded.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchBlockedUsers"));

        // The reply, "unreadConversationsUpdated", triggers refreshList so the unread badges and
        // the archived marker are recomputed.
        Intent intent = new Intent("fetchUnreadConversations");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A global flag that is true only while this screen is in the foreground.
        AppUtils.messagingVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.messagingVisible = true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, so broadcasts stop reaching this
        // instance once it is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Provides one row per visible conversation plus one footer row. It also handles swipe results
     * by archiving or restoring the swiped conversation.
     */
    public class MessageAdapter extends RecyclerView.Adapter implements SwipeListener{

        private final ActivityListener listener;

        public MessageAdapter(ActivityListener listener) {
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 is returned only for the footer position, as set in getItemViewType.
            if( viewType == 1 ) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer,parent,false);
                return new FooterViewHolder(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_item,parent,false);
                return new ConversationViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders are never returned to the recycled pool, so each row's views stay tied to
            // the holder this method bound.
            holder.setIsRecyclable(false);

            if( holder instanceof ConversationViewHolder ) {
                ConversationViewHolder viewHolder = ((ConversationViewHolder) holder);
                viewHolder.boundPosition = position;
                // A position with no record reads "". That splits into a single empty field, so
                // every field below falls back to "" or 0.
                String conversationData = position < visibleConversations.size() ? (String)visibleConversations.get(position) : "";
                String[] parts = conversationData.split(AppUtils.fieldSeparator);

                // Field 0 is the conversation id, and fields 1 and 2 are the two participants. If
                // the current user is not user 1, the other user is taken to be user 1.
                String user1Id = parts.length >= 2 ? parts[1] : "";
                String user2Id = parts.length >= 3 ? parts[2] : "";

                boolean isMeUser1 = AppUtils.currentUser.name.equals(user1Id);
                String otherUserId = AppUtils.currentUser.name.equals(user1Id) ? user2Id : user1Id;
                String conversationId = parts.length >= 1 ? parts[0] : "";

                // With at least 17 fields, the other user's name, location and GPS flag sit at
                // fields 14 to 16 when the current user is user 1, and at 11 to 13 otherwise. For
                // example, if parts[1] equals the current name, the name shown is parts[14].
                String otherUserName = parts.length >= 17 ? (isMeUser1 ? parts[14] : parts[11]) : "";
                String otherUserLocation = parts.length >= 17 ? (isMeUser1 ? parts[15] : parts[12]) : "";
                String otherUserOnGps = parts.length >= 17 ? (isMeUser1 ? parts[16] : parts[13]) : "";

                long user1LastResponse = parts.length >= 17 ? AppUtils.parseLongOrDefault(parts[4], 0, 0, Long.MAX_VALUE) : 0;
                long user1LastViewed = parts.length >= 17 ? AppUtils.parseLongOrDefault(parts[5], 0, 0, Long.MAX_VALUE) : 0;
                long user2LastViewed = parts.length >= 17 ? AppUtils.parseLongOrDefault(parts[6], 0, 0,Long.MAX_VALUE) : 0;

                // Records with 20 or more fields take the last message from field 17. Shorter
                // records with at least 17 fields fall back to field 10.
                String lastMessage = parts.length >= 20 ? parts[17] : (parts.length >= 17 ? parts[10] : "");

                // An empty id is never treated as archived.
                boolean isArchived = !"".equals(conversationId) ? archivedIds.containsKey(conversationId) : false;

                viewHolder.isArchived = isArchived;
                viewHolder.container.setBackgroundColor(Color.parseColor(isArchived ? highlightColor : "#00ffffff"));
                viewHolder.nameText.setText(otherUserName);
                viewHolder.locationText.setText(otherUserLocation);
                viewHolder.messageText.setText(lastMessage);

                // Field 18 holds the sender of the last message. Text sent by the current user is
                // drawn in plain grey, and anything else in the accent colour at medium weight.
                boolean isOtherLastMessageSentByMe = parts.length >= 20 ? AppUtils.currentUser.name.equals(parts[18]) : false;

                viewHolder.messageText.setTextColor(isOtherLastMessageSentByMe ? Color.parseColor("#555555") : AppUtils.accentColor());
                viewHolder.messageText.setTypeface(Typeface.create((isOtherLastMessageSentByMe ? "sans-serif" : "sans-serif-medium"), Typeface.NORMAL));

                boolean showBadge = false;
                // The badge shows only when the unread map holds exactly 1 for this conversation.
                // Other values, or a missing key, leave it invisible.
                if (!"".equals(conversationId) && AppUtils.unreadConversations.containsKey(conversationId) &&  ((int) AppUtils.unreadConversations.get(conversationId)) == 1) {
                    showBadge = true;
                }

                viewHolder.badgeCard.setVisibility( showBadge ? View.VISIBLE : View.INVISIBLE );

                // A known, finished state draws at once. Otherwise a spinner shows and a load task
                // starts. Repeated binds while a download runs start tasks that return early,
                // because loadPhoto finds the key already set.
                if( photoStates.containsKey(otherUserId) && photoStates.get(otherUserId) != LoadState.DOWNLOADING ) {
                    bindPhoto( holder, position );
                }
                else {
                    viewHolder.loadingLayout.setVisibility(View.VISIBLE);
                    viewHolder.photoView.setVisibility(View.INVISIBLE);
                    viewHolder.photoPlaceholder.setVisibility(View.INVISIBLE);

                    new PhotoLoadTask().execute(new String[]{otherUserId});
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra item is always counted for the footer.
            if (visibleConversations == null) {
                return 0;
            }
            return visibleConversations.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The index just past the last conversation is the footer. Every other position uses
            // the default view type, 0.
            if( position == visibleConversations.size() ) {
                return 1;
            }

            return super.getItemViewType(position);
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Receives highlight callbacks from SwipeCallback while it is being swiped. Its isArchived
         * flag decides which swipe direction is allowed.
         */
        public class ConversationViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {

            public RelativeLayout container;
            public TextView nameText;
            public TextView locationText;
            public TextView messageText;
            public CardView badgeCard;
            public ImageView photoView;
            public RelativeLayout photoPlaceholder;
            public RelativeLayout loadingLayout;
            /**
             * Records the position this holder was last bound at. Clicks use getAdapterPosition
             * instead.
             */
            public int boundPosition;
            /**
             * Copied from archivedIds on each bind. getMovementFlags reads it to allow only the
             * restore direction on archived rows.
             */
            public boolean isArchived = false;

            public ConversationViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.itemContainer);
                nameText = view.findViewById(R.id.nameText);
                locationText = view.findViewById(R.id.locationText);
                messageText = view.findViewById(R.id.messageText);
                badgeCard = view.findViewById(R.id.unreadBadge);
                photoView = view.findViewById(R.id.photo);
                photoPlaceholder = view.findViewById(R.id.photoPlaceholder);
                loadingLayout = view.findViewById(R.id.photoLoading);

                view.setOnClickListener(v -> onItemClicked(v));
            }

            private void onItemClicked(View v) {
                // getAdapterPosition can return -1 for a holder being removed. openConversation's
                // range check ignores that case.
                openConversation( getAdapterPosition() );
            }

            public void onSelected( RecyclerView.ViewHolder viewHolder ) {
                container.setBackgroundColor(Color.parseColor("#eeeeee"));
            }

            /**
             * Restores the same background onBindViewHolder chose, archived highlight or
             * transparent.
             */
            public void onCleared( RecyclerView.ViewHolder viewHolder ) {
                container.setBackgroundColor(Color.parseColor(isArchived ? highlightColor : "#00ffffff"));
            }
        }

        /**
         * Runs the archive change on the UI thread, because it edits visibleConversations and
         * notifies the adapter.
         */
        public void onSwiped(int position) {
            runOnUiThread(() -> onSwipeArchive(position));
        }
        /**
         * Swiping an archived row restores it, and the row stays where it is. Swiping any other
         * row archives it. It is then removed from the visible list while archived rows are
         * hidden, but stays in allConversations so the toggle can bring it back. notifyItemChanged
         * redraws rows that stay.
         */
        private void onSwipeArchive(int position) {
            if (isArchived(position)) {
                setArchiveState(position, 0);
                notifyItemChanged(position);
            }
            else {
                setArchiveState(position, 1);
                if (hideArchived) {
                    visibleConversations.remove(position);
                    notifyItemRemoved(position);
                }
                else {
                    notifyItemChanged(position);
                }
            }
        }

        /**
         * Returns true without reordering anything. Dragging cannot start, because the drag flags
         * are 0 and long-press drag is off.
         */
        public boolean onMove(int fromPos, int toPos) {
            return true;
        }
    }

    /**
     * Shows the archived-unread marker when any conversation in allConversations is both archived
     * and has any entry in the unread map. Unlike the row badge, the value is not checked. The
     * marker is shown only while archived rows are hidden.
     */
    private void updateUnreadCard() {
        boolean showMarker = false;
        for (Iterator it = allConversations.iterator(); it.hasNext();) {
            String conversationData = (String)it.next();
            String[] parts = conversationData.split(AppUtils.fieldSeparator);
            String conversationId = parts.length >= 1 ? parts[0] : "";
            if( !"".equals(conversationId) ) {
                if (archivedIds.containsKey(conversationId) && AppUtils.unreadConversations.containsKey(conversationId)) {
                    showMarker = true;
                }
            }
        }
        // With archived rows visible, their own badges already show, so the marker is forced off.
        showMarker = hideArchived && showMarker;

        if( unreadCard == null ) {
            unreadCard = findViewById(R.id.archivedUnreadMarker);
        }
        if( unreadCard != null )
            unreadCard.setVisibility(showMarker ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * State 0 restores and state 1 archives. Any other state, an out-of-range position, or a
     * record with fewer than 3 fields does nothing. The local map changes immediately, and the
     * server request runs separately. onArchiveDone does nothing with its reply.
     */
    private void setArchiveState(int position, int state) {
        if (position >= 0 && position < visibleConversations.size()) {
            String conversationData = (String)visibleConversations.get(position);
            String[] parts = conversationData.split(AppUtils.fieldSeparator);
            if( parts.length >= 3) {
                String conversationId = parts[0];
                if (state == 0) {
                    archivedIds.remove(conversationId);
                    new ArchiveRequestTask().execute(new String[]{conversationId, "0"});
                    showToast("restored");
                }
                else if( state == 1 ) {
                    archivedIds.put(conversationId, 1);
                    new ArchiveRequestTask().execute(new String[]{conversationId, "1"});
                    showToast("archived");
                }
            }
        }
    }

    /**
     * Flips the filter and rebuilds the visible list. The adapter is detached and reattached so
     * every row is rebound with the new archived state.
     */
    private void toggleArchivedVisibility() {
        hideArchived = !hideArchived;

        archiveToggleButton.setText(hideArchived ? "Show archived" : "Hide archived");

        rebuildVisibleList();
        conversationList.setAdapter(null);
        conversationList.setAdapter(adapter);
        // Scrolls to index size(), which is the footer, so the list lands at its end.
        conversationList.scrollToPosition(visibleConversations.size());

        adapter.notifyDataSetChanged();

        updateUnreadCard();
    }

    private void closeScreen() {
        // Set first, so callbacks arriving during finish() skip their UI work.
        isClosing = true;
        Intent resultIntent = new Intent();
        setResult(9991, resultIntent);
        finish();
    }

    /**
     * Reached from the "blockedUsersReceived" broadcast. That broadcast can arrive again later,
     * and each time it re-runs the full rebuild.
     */
    private void onConversationsReceived() {
        conversationsLoaded = true;
        onAllDataLoaded();
    }

    /**
     * Downloads the conversation records. The background step fills fetchedConversations, and the
     * UI-thread step sets messagesLoaded.
     */
    private class ConversationFetchTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] params) { return fetchConversations((Void[]) params); }
        @Override
        public void onPostExecute(Object r) { onFetchDone((String) r); }
        @Override
        public void onPreExecute() {}

        /**
         * Posts the user name, pendingId and action "rc". The ":done:" marker is stripped from the
         * records, but the raw response is still returned so onFetchDone can test for it.
         */
        public String fetchConversations(Void... voids) {

            HashMap params = new HashMap();
            params.put("u", AppUtils.currentUser.name);
            params.put("s", AppUtils.currentUser.pendingId);
            params.put("a", "rc" );

            String url = "https://" + AppUtils.serverHost;

            String response = HttpRequests.request("POST", url + "/msg/msg.x", params);

            // Runs on the background thread and replaces the previous contents of
            // fetchedConversations.
            fetchedConversations.clear();
            for (String conversationData : response.replace(":done:","").split(AppUtils.recordSeparator)) {
                String[] parts = conversationData.split(AppUtils.fieldSeparator);

                // Records with fewer than 20 fields are dropped. Later code can therefore index up
                // to field 19 on anything in these lists.
                if( parts.length >= 20 ) {
                    fetchedConversations.add( conversationData );
                }
            }

            // Sorts newest first by field 19.
            Collections.sort(fetchedConversations, (a, b) -> compareByTimestamp((String)a,(String)b));

            return response;
        }

        /**
         * Orders records by field 19 in descending order. For example, a=100 and b=250 gives
         * signum(150)=1, so b sorts before a.
         */
        private static int compareByTimestamp(String conversationA,String conversationB) {
            String[] partsA = conversationA.split(AppUtils.fieldSeparator);
            String[] partsB = conversationB.split(AppUtils.fieldSeparator);
            int lastActivityA = AppUtils.parseIntInRange(partsA[19], 0, 0, Integer.MAX_VALUE);
            int lastActivityB = AppUtils.parseIntInRange(partsB[19], 0, 0, Integer.MAX_VALUE);
            return Integer.signum(lastActivityB - lastActivityA);
        }

        /**
         * Without ":done:" in the response, messagesLoaded stays false and the list is never
         * built.
         */
        public void onFetchDone(String response) {
            if (response.contains(":done:")) {
                messagesLoaded = true;
                onAllDataLoaded();
            }
        }
    }

    /**
     * Builds the list only once all three loads have reported, and not while closing.
     * Conversations where either participant is blocked, or with fewer than 3 fields, are dropped.
     * The remaining records keep the sorted order from the fetch.
     */
    private void onAllDataLoaded() {
        if (conversationsLoaded && messagesLoaded  && archivedLoaded && !isClosing) {
            allConversations.clear();
            for (Iterator it = fetchedConversations.iterator(); it.hasNext();) {
                String conversationData = (String)it.next();
                String[] parts = conversationData.split(AppUtils.fieldSeparator);
                if( parts.length >= 3) {
                    String user1Id = parts[1];
                    String user2Id = parts[2];
                    boolean isBlocked = AppUtils.blockedUsers.containsKey(user1Id) || AppUtils.blockedUsers.containsKey(user2Id);
                    if (!isBlocked) {
                        allConversations.add(conversationData);
                    }
                }
            }

            // The empty view is decided from fetchedConversations, the list before blocked users
            // are filtered out.
            updateEmptyState();

            rebuildVisibleList();

            adapter.notifyDataSetChanged();

            // Fades the overlay over 250 ms. At the end it is set to GONE and its alpha reset to
            // 1, so showing it again would make it fully opaque.
            findViewById(R.id.loadingOverlay).animate()
                    .alpha(0f)
                    .setDuration(250)
                    .setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd( Animator animator) {
                                    super.onAnimationEnd(animator);
                                    if (!isClosing) {
                                        findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
                                        findViewById(R.id.loadingOverlay).setAlpha(1f);
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Loads the ids of archived conversations into archivedIds. archivedLoaded is set once the
     * response contains ":done:".
     */
    private class ArchivedFetchTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] params) { return fetchArchivedIds((Void[]) params); }
        @Override
        public void onPostExecute(Object r) { onArchivedDone((String) r); }
        @Override
        public void onPreExecute() {}

        /**
         * Posts the user name with action "2". Each response line exactly 12 characters long is
         * taken as an archived id, and other lines such as ":done:" are skipped. Ids are added to
         * any already in the map, and none are removed.
         */
        public String fetchArchivedIds(Void... voids) {
            HashMap params = new HashMap();
            params.put("u", AppUtils.currentUser.name);
            params.put("a", "2");
            String url = "https://" + AppUtils.serverHost;
            String response = HttpRequests.request("POST", url + "/msg/arc.x", params);

            for (String id : response.split("\n")) {
                if (id.length() == 12) {
                    archivedIds.put(id, 1);
                }
            }
            return response;
        }

        public void onArchivedDone(String response) {
            if (response.contains(":done:")) {
                archivedLoaded = true;
                onAllDataLoaded();
            }
        }
    }

    /**
     * Returns false for out-of-range positions and empty ids.
     */
    private boolean isArchived(int position) {
        boolean isArchived = false;
        if (position >= 0 && position < visibleConversations.size()) {
            String conversationData = (String)visibleConversations.get(position);
            String[] parts = conversationData.split(AppUtils.fieldSeparator);
            String conversationId = parts.length >= 1 ? parts[0] : "";
            if( !"".equals(conversationId) ) {
                isArchived = archivedIds.containsKey(conversationId);
            }
        }
        return isArchived;
    }

    /**
     * Sends an archive or restore request. The UI has already been updated before the request
     * runs.
     */
    private class ArchiveRequestTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] params) { return sendArchiveRequest((String[]) params); }
        @Override
        public void onPostExecute(Object r) { onArchiveDone((String) r); }
        @Override
        public void onPreExecute() {}

        /**
         * Expects a conversation id and a state "0" or "1". With fewer than 2 arguments no request
         * is sent. It always returns "".
         */
        public String sendArchiveRequest(String... strings) {
           if( strings.length >= 2) {
               String conversationId = strings[0];
               String archiveState = strings[1];

               HashMap params = new HashMap();
               params.put("c", conversationId);
               params.put("u", AppUtils.currentUser.name);
               params.put("a", archiveState);
               String url = "https://" + AppUtils.serverHost;
               String response = HttpRequests.request("POST", url + "/msg/arc.x", params);
           }
           return "";
        }

        public void onArchiveDone(String response) {
        }
    }

    /**
     * Runs loadPhoto off the UI thread. Refreshing the rows is left to loadPhoto's own
     * runOnUiThread call.
     */
    private class PhotoLoadTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] params) { return loadPhotoInBackground((String[]) params); }
        @Override
        public void onPostExecute(Object r) { onPhotoLoaded((String) r); }
        @Override
        public void onPreExecute() {}

        public String loadPhotoInBackground(String... strings) {
            String otherUserId = strings[0];
            loadPhoto(otherUserId);
            return "";
        }

        public void onPhotoLoaded(String result) {
        }
    }
    
    /**
     * Rebinds only the visible rows whose other user matches the given id.
     */
    private void refreshPhotoFor(String otherUserId) {
        refreshVisibleItems(otherUserId);
    }

    private void onCloseClicked(View v) {
        closeScreen();
    }

    private void onArchiveToggleClicked(View v) {
        toggleArchivedVisibility();
    }

    /**
     * Rebinds every row, picking up new unread badges, and recomputes the archived-unread marker.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();

        updateUnreadCard();
    }

    /**
     * Stamps the viewer's last-viewed time into the record: field 5 if the current user is user 1,
     * field 6 otherwise. It then broadcasts the details needed to open the chat. Records reaching
     * here passed the 20-field filter, so both indexes exist.
     */
    private void openConversation(int position) {
        if( position >= 0 && position < visibleConversations.size() ) {
            String conversationData = (String) visibleConversations.get(position);
            String[] parts = conversationData.split(AppUtils.fieldSeparator);

            String user1Id = parts.length >= 2 ? parts[1] : "";
            String user2Id = parts.length >= 3 ? parts[2] : "";

            boolean isMeUser1 = AppUtils.currentUser.name.equals(user1Id);
            String otherUserId = AppUtils.currentUser.name.equals(user1Id) ? user2Id : user1Id;
            String conversationId = parts.length >= 1 ? parts[0] : "";

            String otherUserName = parts.length >= 17 ? (isMeUser1 ? parts[14] : parts[11]) : "";
            String otherUserLocation = parts.length >= 17 ? (isMeUser1 ? parts[15] : parts[12]) : "";
            String otherUserOnGps = parts.length >= 17 ? (isMeUser1 ? parts[16] : parts[13]) : "";
            String postingId = parts.length >= 17 ? parts[9] : "";
            String postingTitle = parts.length >= 17 ? parts[10] : "";
            long currentTime = AppUtils.nowSeconds();
            if( isMeUser1 )
                parts[5] = (currentTime + "");
            else
                parts[6] = (currentTime + "");
            String conversationDataWithUpdatedLatestViewed = TextUtils.join(AppUtils.fieldSeparator, parts);
            // Only visibleConversations gets the updated record. allConversations keeps the old
            // one, so the next rebuildVisibleList brings back the earlier time.
            visibleConversations.set(position, conversationDataWithUpdatedLatestViewed);
            adapter.notifyDataSetChanged();

            // Another component listening for "OpenMessagingInterface" opens the chat screen. This
            // activity does not start it.
            Intent intent = new Intent("OpenMessagingInterface");
            intent.putExtra("other_user_id", otherUserId);
            intent.putExtra("conversation_id", conversationId);
            intent.putExtra("posting_title", postingTitle);
            intent.putExtra("posting_id", postingId);
            intent.putExtra("other_name", otherUserName);
            intent.putExtra("other_location", otherUserLocation);
            intent.putExtra("other_gps_on", otherUserOnGps);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
    
    /**
     * Uses the same participant rule as onBindViewHolder. Records with fewer than 3 fields, or
     * positions past the end, give "".
     */
    private String getOtherUserId(int position) {
        if( position < visibleConversations.size() ) {
            String conversationData = position < visibleConversations.size() ? (String) visibleConversations.get(position) : "";
            String[] parts = conversationData.split(AppUtils.fieldSeparator);

            String user1Id = parts.length >= 3 ? parts[1] : "";
            String user2Id = parts.length >= 3 ? parts[2] : "";

            boolean isMeUser1 = AppUtils.currentUser.name.equals(user1Id);
            String otherUserId = AppUtils.currentUser.name.equals(user1Id) ? user2Id : user1Id;

            return otherUserId;

        }
        return "";
    }

    /**
     * Copies allConversations in order, skipping archived ids while hideArchived is set. The
     * newest-first order is kept.
     */
    private void rebuildVisibleList() {
        visibleConversations.clear();
        for (Iterator it = allConversations.iterator(); it.hasNext();) {
            String conversationData = (String)it.next();
            String[] parts = conversationData.split(AppUtils.fieldSeparator);
            String conversationId = parts.length >= 1 ? parts[0] : "";
            if (hideArchived && archivedIds.containsKey(conversationId) ) {
                continue;
            }
            visibleConversations.add(conversationData);
        }
    }

    /**
     * A null holder is looked up by position, which finds only rows currently attached. The row is
     * drawn only once its photo state is FINISHED or NO_PHOTO. The placeholder shows when no
     * drawable is cached or no photo exists.
     */
    public void bindPhoto(RecyclerView.ViewHolder holder, int position) {
        if( holder == null ) {
            holder = conversationList.findViewHolderForAdapterPosition(position);
        }
        if( holder != null && holder.itemView != null && !isClosing && position < visibleConversations.size() ) {
            String otherUserId = getOtherUserId(position);

            if (photoStates.containsKey(otherUserId) && (photoStates.get(otherUserId) == LoadState.FINISHED || photoStates.get(otherUserId) == LoadState.NO_PHOTO)) {
                RelativeLayout loadingPanel = holder.itemView.findViewById(R.id.photoLoading);
                ImageView photoView = holder.itemView.findViewById(R.id.photo);
                RelativeLayout photoPlaceholder = holder.itemView.findViewById(R.id.photoPlaceholder);

                loadingPanel.setVisibility(View.GONE);

                boolean isNoPhoto = photoStates.get(otherUserId) == LoadState.NO_PHOTO;
                boolean showPhotoPlaceholder = !photoCache.containsKey(otherUserId) || photoCache.get(otherUserId) == null || isNoPhoto;
                if (showPhotoPlaceholder) {
                    photoView.setVisibility(View.INVISIBLE);
                    photoPlaceholder.setVisibility(View.VISIBLE);
                } else {
                    photoView.setVisibility(View.VISIBLE);
                    photoPlaceholder.setVisibility(View.INVISIBLE);
                    photoView.setImageDrawable((Drawable) photoCache.get(otherUserId));
                }
            }
        }
    }

    /**
     * Runs on a background thread. The DOWNLOADING mark placed before the network call keeps later
     * binds from starting the same download.
     */
    public void loadPhoto(String otherUserId) {
        if( photoStates.containsKey(otherUserId) )
            return;

        photoStates.put(otherUserId, LoadState.DOWNLOADING);

        // The numeric form of the user id picks both the image host and the path segment.
        int imageType = AppUtils.parseIntInRange(otherUserId, 0, 0, Integer.MAX_VALUE);
        // Derives a four-digit suffix from the current second. For example, 1234567 gives 4567,
        // and 45 gives "0045".
        long randomNumber = AppUtils.nowSeconds() % 10000;
        String randomNumberString = String.format("%04d", randomNumber);
        String server = AppUtils.imageHost(imageType);
        String url = "https://" + server + "/ff/" + imageType + "/" + randomNumberString;
        int size = 360;
        Bitmap b = BitmapLoader.loadBitmap(url, this, size, size);
        boolean foundPhoto = b != null;
        if(foundPhoto) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), b);
            drawable.setCircular( true );
            photoCache.put( otherUserId, drawable );
        }

        // A failed load is recorded as NO_PHOTO, so the row shows the placeholder and no retry
        // starts.
        photoStates.put(otherUserId, foundPhoto ? LoadState.FINISHED : LoadState.NO_PHOTO);

        // The row views can only be changed on the UI thread, so the refresh is posted there.
        runOnUiThread(() -> refreshPhotoFor( otherUserId ));
    }

    public void refreshVisibleItems( String otherUserId ) {
        // The cast holds because onCreate sets a LinearLayoutManager. With nothing visible, both
        // positions are -1, and the single pass reads "" and skips it.
        LinearLayoutManager layoutManager = (LinearLayoutManager) conversationList.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // Only positions firstVisible through lastVisible inclusive are checked. The footer slot reads "" and
        // splits to one field, so the 17-field test skips it.
        for (int itemPosition = firstVisible; itemPosition <= lastVisible; itemPosition++) {
            String conversationData = itemPosition >= 0 && itemPosition < visibleConversations.size() ? (String)visibleConversations.get(itemPosition) : "";
            String[] parts = conversationData.split(AppUtils.fieldSeparator);
            if( parts.length >= 17 ) {
                String user1Id = parts.length >= 2 ? parts[1] : "";
                String user2Id = parts.length >= 3 ? parts[2] : "";
                boolean isMeUser1 = AppUtils.currentUser.name.equals(user1Id);
                String calculatedOtherUserId = AppUtils.currentUser.name.equals(user1Id) ? user2Id : user1Id;
                if (calculatedOtherUserId.equals(otherUserId)) {
                    bindPhoto(null, itemPosition);
                }
            }
        }
    }

    /**
     * Takes the number after "alert:" from the tag, for example "alert:3" gives 3. A tag with
     * nothing after the colon throws inside the try, and the number stays 0.
     */
    @Override
    public void onDialogResult(String tag, boolean cancelled, CharSequence input) {
        if (!cancelled && tag.startsWith("alert:")) {
            int alertNumber = 0;
            try {
                alertNumber = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ex) {
            }
        }
        else if (cancelled && tag.startsWith("alert:")) {
            int alertNumber = 0;
            try {
                alertNumber = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Posted to the UI thread, because the broadcast can arrive while the list is being laid out.
     */
    private void onUnreadConversationsUpdated() {
        runOnUiThread(() -> refreshList());
    }

    /**
     * Shows the empty view and hides the list when no record passed the fetch filter.
     */
    private void updateEmptyState() {
        if (fetchedConversations.size() > 0) {
            findViewById(R.id.emptyView).setVisibility(View.GONE);
            conversationList.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            conversationList.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Removes conversations that involve any blocked user. Records with fewer than 3 fields stay.
     */
    private void removeBlockedConversations() {
        for (int i = 0; i < allConversations.size(); i++) {
            String conversationData = (String)allConversations.get(i);
            String[] parts = conversationData.split(AppUtils.fieldSeparator);
            if( parts.length >= 3) {
                String user1Id = parts[1];
                String user2Id = parts[2];
                boolean isBlocked = AppUtils.blockedUsers.containsKey(user1Id) || AppUtils.blockedUsers.containsKey(user2Id);
                if (isBlocked) {
                    allConversations.remove(i);
                    // After a removal the next element shifts into index i. Stepping back one
                    // means it is checked too. For example, removing index 2 brings the old index
                    // 3 to 2, which is then checked.
                    i--;
                }
            }
        }

        rebuildVisibleList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the swipe gestures on conversation rows. Swipe flag 16 is ItemTouchHelper.START and
     * 32 is END, so unarchived rows swipe toward the start to archive and archived rows swipe
     * toward the end to restore. The footer cannot be swiped.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {

        private final SwipeListener listener;
        /**
         * The value is used only as the END swipe flag in getMovementFlags.
         */
        private static final int BTN_WIDTH = 32;

        public SwipeCallback(SwipeListener listener) {
            this.listener = listener;
        }

        /**
         * Any active gesture highlights the row. Clearing the highlight is left to clearView.
         */
        public void onSelectedChanged( RecyclerView.ViewHolder viewHolder, int actionState ) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if( viewHolder instanceof ItemStateListener ) {
                    ((ItemStateListener)viewHolder).onSelected(viewHolder);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public int getMovementFlags( RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The footer gets no drag or swipe, so it can never reach onSwiped.
            if( viewHolder instanceof MessageAdapter.FooterViewHolder ) {
                int swipeFlags = 0;
                int dragFlags = 0;
                return ItemTouchHelper.Callback.makeMovementFlags(swipeFlags, dragFlags);
            }
            else if( viewHolder instanceof MessageAdapter.ConversationViewHolder ) {
                MessageAdapter.ConversationViewHolder conversationViewHolder = (MessageAdapter.ConversationViewHolder)viewHolder;
                int swipeFlags = 16;
                if (conversationViewHolder.isArchived) {
                    swipeFlags = BTN_WIDTH;
                }
                int dragFlags = 0;
                return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
            }
            else {
                int swipeFlags = 0;
                int dragFlags = 0;
                return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);

            }
        }

        public boolean isLongPressDragEnabled() {
            return false;
        }
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            listener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        /**
         * Passes on the adapter position, which the adapter then uses to index
         * visibleConversations.
         */
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            listener.onSwiped(viewHolder.getAdapterPosition());
        }

        /**
         * Runs once the gesture ends, so the row drops the swipe highlight and returns to its
         * bound background.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if( viewHolder instanceof ItemStateListener ) {
                ((ItemStateListener)viewHolder).onCleared(viewHolder);
            }
        }

        /**
         * Draws the archive strip behind a row swiped toward the left, and the restore strip
         * behind one swiped right. The icon side is height/3. For example, a 90 px row gets a 30
         * px icon inset 30 px from the top and bottom, placed 30 to 60 px in from the swiped edge.
         * The super call then moves the row by dX.
         */
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                Paint paint = new Paint();
                View itemView = viewHolder.itemView;
                float height = (float) itemView.getBottom() - itemView.getTop() - 0;
                float width = height / 3;
                if (dX < 0) {
                    paint.setColor(AppUtils.accentColor());
                    RectF background = new RectF(   itemView.getRight() + dX,
                                                    itemView.getTop(),
                                                    itemView.getRight(),
                                                    itemView.getBottom());

                    c.drawRect(background, paint);

                    Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.archive_icon);
                    RectF icon = new RectF( 
                            itemView.getRight() - 2 * width, // left
                            itemView.getTop() + width,      // Top
                            itemView.getRight() - width,     // right
                            itemView.getBottom() - width   // bottom
                            );
                    c.drawBitmap(bitmap, null, icon, paint);
                }
                else if (dX > 0) {
                    paint.setColor(Color.parseColor("#00cc00"));
                    RectF background = new RectF(    0,
                                                    itemView.getTop(),
                                                    dX,
                                                    itemView.getBottom());
                    c.drawRect(background, paint);

                    Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.restore_icon);

                    RectF icon = new RectF( width,                      // left
                            itemView.getTop() + width,      // Top
                            2* width,                       // right
                            itemView.getBottom() - width    // bottom
                            );
                    c.drawBitmap(bitmap, null, icon, paint);
                }
            }
            else if( actionState == ItemTouchHelper.ACTION_STATE_DRAG ) {
                // Alpha falls linearly with vertical offset. A drag of one full row height gives
                // alpha 0.5.
                float alpha = 1.0f - (Math.abs(dY) * 0.5f) / viewHolder.itemView.getHeight();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationY(dY);
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
    /**
     * Lets SwipeCallback highlight and restore a row without depending on its concrete holder
     * type.
     */
    public interface ItemStateListener {
        public void onSelected(RecyclerView.ViewHolder viewHolder);
        public void onCleared(RecyclerView.ViewHolder viewHolder);        
    }
    /**
     * Connects SwipeCallback to the adapter using adapter positions.
     */
    public interface SwipeListener {
        public boolean onMove(int fromPosition, int toPosition);
        public void onSwiped(int position);
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        if( toast != null ){
            toast.show();
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing main screen instance to the front and
     * closes the activities above it in the task. isClosing is set first so pending callbacks stop
     * touching the UI.
     */
    private void openMainScreen() {
        isClosing = true;
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        flags = flags|Intent.FLAG_ACTIVITY_SINGLE_TOP;
        intent.setFlags(flags);
        startActivity(intent);
    }
}
