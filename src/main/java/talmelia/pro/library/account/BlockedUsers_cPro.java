/*
 * Shows the accounts the current user has blocked and lets them unblock each one. The list is
 * drawn straight from the shared AppUtils.blockedUsers map. onCreate shows a loading overlay and
 * broadcasts a fetch request, and the later blockedUsersReceived broadcast refreshes the adapter
 * and hides the overlay. Tapping a row's unblock button records the id in pendingUnblocks, swaps
 * the button for a progress box and runs an UnblockTask; its result clears the pending entry and,
 * on success, drops the user from the shared map. Rows re-derive their state from both maps on
 * every bind, so recycled views match the current data.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.MainScreen_Integrated;

import java.util.ArrayList;
import java.util.HashMap;


import app.util.ActivityListener;
import app.util.BackgroundTask;
import app.util.AppUtils;

import app.http.HttpRequests;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

public class BlockedUsers_cPro extends FragmentActivity implements View.OnClickListener, ActivityListener {

    RelativeLayout contentLayout;
    SlidrInterface adHelper;
    ListView blockedList;
    Button backButton;
    /**
     * Set once navigation to the main screen starts; after that the broadcast receiver ignores
     * further list updates.
     */
    boolean leaving = false;

    BlockedUsersAdapter adapter = null;
    /**
     * Ids of users whose unblock request is in flight, keyed by the boxed int id, with the stored
     * value only marking presence. bindRow reads it so a row rebound while its request runs keeps
     * showing the progress box.
     */
    HashMap pendingUnblocks = new HashMap();

    /**
     * Called when the fetched list arrives. It syncs the empty text, redraws the rows from the map
     * and removes the overlay shown in onCreate.
     */
    private void refreshList() {
        updateEmptyView();
        adapter.notifyDataSetChanged();
        ((RelativeLayout)findViewById(R.id.loadingOverlay)).setVisibility(View.GONE);
    }

    // ─────────────────────────────────────────────────────────────────────────
// OPEN MAIN SCREEN
// ─────────────────────────────────────────────────────────────────────────

    private void openMainScreen() {
        // Marks the screen as leaving so late list broadcasts stop updating it. CLEAR_TOP with
        // SINGLE_TOP returns to an existing main screen instead of stacking another.
        leaving = true;
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    // ─────────────────────────────────────────────────────────────────────────
// BLOCKED USERS LIST ADAPTER
// ─────────────────────────────────────────────────────────────────────────
    public class BlockedUsersAdapter extends BaseAdapter {

        private View createRow(int position, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.blocked_user_row, parent, false);
        }

        private void bindRow(int position, View row) {
            // Set blocked user description
            TextView blockedUserDesc = row.findViewById(R.id.userDescription);
            TextView blockedUserEmail = row.findViewById(R.id.userEmail);

            // Row positions follow the iteration order of the map's key set, copied into a fresh
            // list on each bind. unblockUser makes the same copy, so both agree on which id a
            // position means as long as the map is unchanged.
            ArrayList<String> blockedUsers = new ArrayList<>(AppUtils.blockedUsers.keySet());
            if (position < blockedUsers.size()) {
                String bannedUserId = blockedUsers.get(position);
                if (AppUtils.blockedUsers.containsKey(bannedUserId)) {
                    String bannedUserDesc = (String) AppUtils.blockedUsers.get(bannedUserId);

                    // Each map value holds two encoded fields separated by a comma, the
                    // description first and the email second, each run through AppUtils.decode. A
                    // value with fewer than two fields skips the text and button-state updates.
                    String[] bannedData = bannedUserDesc.split(",");
                    if (bannedData.length >= 2) {
                        String desc = AppUtils.decode(bannedData[0]).trim();
                        String email = "";
                        // A failure decoding the email leaves it blank instead of dropping the
                        // row.
                        try {
                            email = AppUtils.decode(bannedData[1]).trim();
                        } catch (Exception ex) { }
                        blockedUserDesc.setText(desc);
                        blockedUserEmail.setText(email);

                        // The string key is parsed back to an int so it can match the Integer keys
                        // in pendingUnblocks.
                        int userId = AppUtils.parseIntInRange(bannedUserId, -1, -1, Integer.MAX_VALUE);
                        int state = 1;
                        if (pendingUnblocks.containsKey(userId)) {
                            state = 2;
                        }
                        setUnblockState(row, state);
                    }
                }
            }

            // Update onclick listener for button
            row.findViewById(R.id.unblockButton).setOnClickListener(new View.OnClickListener() {
                // The listener is replaced on every bind because a recycled row view can move to
                // another position. It passes that position and the row itself, so the row's state
                // can change at once.
                public void onClick(View v) {
                    unblockUser(position, row);
                }
            });
        }

        @Override
        public int getCount() {
            // One row per entry in the shared map. The header view added in onCreate is counted by
            // ListView's own wrapping adapter, not here.
            int count = AppUtils.blockedUsers.size();
            return count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // A view is inflated only when no recycled one is offered; bindRow then fills it for
            // this position.
            if (null == row) {
                row = createRow(position, parent);
            }
            bindRow(position, row);
            return row;
        }
    }

    /**
     * Shows either the unblock button (state 1) or the progress box (any other value). The button
     * becomes INVISIBLE rather than GONE, so the row keeps its layout space.
     */
    private void setUnblockState(View row, int state) {
        //  STATE:        1 = BLOCKED   2 = UNBLOCKING
        Button unblockButton = (Button)row.findViewById(R.id.unblockButton);
        RelativeLayout unblockingBox = (RelativeLayout)row.findViewById(R.id.unblockingProgress);
        unblockButton.setVisibility(state == 1 ? View.VISIBLE : View.INVISIBLE);
        unblockingBox.setVisibility(state == 1 ? View.GONE : View.VISIBLE);
    }


// ─────────────────────────────────────────────────────────────────────────
// ASYNC TASKs
// ─────────────────────────────────────────────────────────────────────────

    private class UnblockTask extends BackgroundTask {
        /**
         * Kept on the task so that onUnblocked, which runs after the request, knows which id to
         * clear.
         */
        int userId = -1;

        @Override
        public void onPreExecute() { }

        /**
         * Called from doInBackground with the single id passed to execute. It posts that id
         * together with the current user's name and extra field, and returns the raw response
         * text.
         */
        public String sendUnblock(Integer... ids) {
            userId = ids[0];
            HashMap post = new HashMap<>();
            post.put("u", AppUtils.currentUser.name);
            post.put("k", AppUtils.currentUser.extra);
            post.put("a", "u");
            post.put("o", "" + userId);
            return HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/a/b.x", post);
        }

        /**
         * The user leaves the pending map either way. Only a reply that is not an error removes
         * them from the blocked list; after an error their row shows the unblock button again.
         */
        public void onUnblocked(String response) {
            pendingUnblocks.remove(new Integer(userId));
            // Map keys are strings, so the id is turned back into its decimal text to find the
            // entry.
            if (!response.startsWith("error:")) AppUtils.blockedUsers.remove("" + userId);
            adapter.notifyDataSetChanged();
            // Both calls are needed: the adapter only redraws rows, and the empty text is a
            // separate view outside it.
            updateEmptyView();
        }

        @Override
        public Object doInBackground(Object[] input) {
            return sendUnblock((Integer[]) input);
        }

        @Override
        public void onPostExecute(Object result) {
            onUnblocked((String) result);
        }
    }

// ─────────────────────────────────────────────────────────────────────────
// BANNED USERS
// ─────────────────────────────────────────────────────────────────────────

    private void updateEmptyView() {
        if (AppUtils.blockedUsers.size() > 0) { ((TextView)findViewById(R.id.emptyText)).setVisibility(View.GONE); }
        else { ((TextView)findViewById(R.id.emptyText)).setVisibility(View.VISIBLE); }
    }

    private void unblockUser(int userPosition, View rowView) {
        ArrayList<String> userKeys = new ArrayList<>(AppUtils.blockedUsers.keySet());
        // Out-of-range positions do nothing, for example a tap on a row whose entry was removed
        // after it was bound.
        if (userPosition >= 0 && userPosition < userKeys.size()) {
            String selectedUser = userKeys.get(userPosition);
            int userId = AppUtils.parseIntInRange(selectedUser, -1, -1, Integer.MAX_VALUE);
            pendingUnblocks.put(userId, 1);
            if (userId != -1) {
                // The row switches to the progress box before the task starts, and the hidden
                // button can no longer take a second tap.
                setUnblockState(rowView, 2);
                new UnblockTask().execute(new Integer[]{userId});
            }
        }
    }

// ─────────────────────────────────────────────────────────────────────────
// BROADCAST RECEIVER
// ─────────────────────────────────────────────────────────────────────────

    private BroadcastReceiver blockedUsersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (leaving) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("blockedUsersReceived")) {
                refreshList();
            }

        }
    };

// ─────────────────────────────────────────────────────────────────────────
// ALERT DIALOG COMPLETION
// ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onDialogResult(String dialogTag, boolean cancelled, CharSequence actionData) {
        if (cancelled == false && dialogTag.startsWith("alert:")) {
            int resultCode = -1;
            try { resultCode = Integer.parseInt(dialogTag.split(":")[1]); }
            catch (Exception ex) {}
        }
        else if (cancelled == true && dialogTag.startsWith("alert:")) {
            int resultCode = -1;
            try { resultCode = Integer.parseInt(dialogTag.split(":")[1]); }
            catch (Exception ex) {}
        }
    }

// ─────────────────────────────────────────────────────────────────────────
// ON CLICK HANDLINGS
// ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // The home button is the only view wired to this listener.
        if (id == R.id.homeButton) {
            openMainScreen();
        }

    }

// ─────────────────────────────────────────────────────────────────────────
// LIFECYCLE METHODS
// ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blocked_users);
        // Bar heights come from the pixel insets stored in AppUtils.
        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomInsetPx;

        // Slidr lets the user close this activity by swiping; 0.4 sets the swipe sensitivity.
        adHelper = Slidr.attach(this, new SlidrConfig.Builder()
                .sensitivity(0.4f).build());

        // Configure ListView for blocked users
        blockedList = (ListView) findViewById(R.id.blockedUsersList);
        RelativeLayout emptyLayout = (RelativeLayout) View.inflate(this, R.layout.blocked_users_header, null);
        // On older Android versions, headers must be added before setAdapter, so this step comes
        // before the adapter setup below.
        blockedList.addHeaderView(emptyLayout);

        // Configure buttons
        backButton = (Button)findViewById(R.id.homeButton);
        backButton.setTypeface(AppUtils.appTypeface);
        backButton.setOnClickListener(this);

        adapter = new BlockedUsersAdapter();
        blockedList.setAdapter(adapter);
        blockedList.setDivider(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.list_divider, null));

        contentLayout = (RelativeLayout)findViewById(R.id.contentLayout);
        ((RelativeLayout)findViewById(R.id.loadingOverlay)).setVisibility(View.VISIBLE);

        // prepare broadcast receiver for the blocked users list
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("blockedUsersReceived");
        // Registered before the fetch broadcast at the end of onCreate. The blockedUsersReceived
        // reply, which clears the loading overlay shown above, then has a listener.
        LocalBroadcastManager.getInstance(this).registerReceiver(blockedUsersReceiver, iFilter);

        // Keep keyboard hidden
        android.view.Window win = getWindow();
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Asks another component to load the list. Nothing in this class fills the map, so the
        // screen relies on that reply.
        Intent i = new Intent("fetchBlockedUsers");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Reports this activity to AppUtils each time its fragments resume.
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate. Otherwise the LocalBroadcastManager singleton
        // would keep holding the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(blockedUsersReceiver);
        super.onDestroy();
    }

}
