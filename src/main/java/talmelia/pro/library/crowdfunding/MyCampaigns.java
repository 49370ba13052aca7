/*
 * Shows the signed-in user's crowdfunding campaigns in a RecyclerView with a profile header row,
 * one card per campaign and a footer row, and lets the user pause, resume, stop, edit, share and
 * open the supporters of each campaign. onCreate starts a ProfileLoader and a full CampaignLoader
 * side by side, and the loading bar gives way to the list or an empty message only after both
 * loading flags clear. Pause, resume and stop requests go to the server through HttpRequests and
 * flag the campaign in updatedIds, and a successful reply triggers a reload of that one campaign.
 * Local broadcasts trigger the same reloads. Confirmation dialogs report back through
 * onDialogResult with an action number encoded in the dialog tag.
 */
package talmelia.pro.library.crowdfunding;

import talmelia.pro.library.R;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import talmelia.pro.library.CProListingDisplay;
import talmelia.pro.library.MainScreen_Integrated;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

import app.http.HttpRequests;


import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtil;
import app.util.ListDividerDecoration;

/**
 * Implements ActivityListener so AlertDialogFragment results arrive in onDialogResult, and
 * View.OnClickListener for the home button and the empty-view button wired in onCreate.
 */
public class MyCampaigns extends FragmentActivity implements View.OnClickListener, ActivityListener {

    /**
     * Counts session refresh attempts after a Session expired reply. The first such reply starts
     * SessionRefreshTask; any later one sends the user back to the main screen.
     */
    int sessionRetries=0;
    /**
     * Raw list of CrowdfundingCampaign objects in server order. Adapter position p shows element
     * p-1, because position 0 is the profile header and position size()+1 is the footer.
     */
    ArrayList campaigns = new ArrayList();
    /**
     * Set when the activity is leaving (back key, destroy, relogin). Each loader and DelayTask
     * onPostExecute checks it first and returns without touching views.
     */
    boolean finishing = false;
    /**
     * Starts true and is cleared in onResume. While it is true, refreshVisibleRows defers itself
     * through DelayTask instead of touching row views.
     */
    boolean paused = true;
    /**
     * Holds the interface returned by attaching Slidr to this activity in onCreate.
     */
    SlidrInterface imageLoader;
    Button homeButton;
    ProgressBar loadingBar;
    TextView listTitle;
    /**
     * List index of the campaign that a pending confirmation dialog acts on, or -1. The stop,
     * pause and edit handlers set it before the dialog opens, and onDialogResult reads it.
     */
    int selectedIndex = -1;
    /**
     * Both flags start true and each loader clears its own. showContentWhenLoaded acts only once
     * both are false, so whichever loader finishes second reveals the content.
     */
    boolean loadingCampaigns = true;
    boolean loadingProfile = true;
    /**
     * Maps a campaign id to 1 while a pause, resume or stop request for it is outstanding.
     * bindCampaignRow shows the review-pending box and hides the action buttons for flagged ids,
     * and a single-campaign reload removes the entry.
     */
    HashMap updatedIds = new HashMap();
    /**
     * Key-value data parsed from the profile reply. bindHeaderRow reads has_photo from it, and
     * ProfileLoader derives reviewStatus from its review_status entry.
     */
    HashMap profileData = new HashMap();
    /**
     * Stays LOADING until ProfileLoader parses the profile. It decides the header badge and the
     * campaign captions, and whether new campaigns, campaign edits and profile edits need a
     * confirmation first.
     */
    AppUtils.ReviewState reviewStatus = AppUtils.ReviewState.LOADING;
    boolean loadingPhoto = false;
    private RecyclerView recyclerView;
    private CampaignAdapter adapter;
    LinearLayoutManager layoutManager;
    ItemTouchHelper touchHelper;
    RelativeLayout emptyView;
    TextView emptyText;
    /**
     * Handles the two local broadcasts registered in onCreate. CampaignUpdated with a campaign_id
     * flags that campaign and reloads only it; without an id (null is treated as empty) the empty
     * string makes CampaignLoader reload the whole list. UpdateReviewStatusIndicator re-reads the
     * profile so reviewStatus is refreshed.
     */
    private BroadcastReceiver updateReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("CampaignUpdated")) {
                String campaignId = intent.getStringExtra("campaign_id");
                if (campaignId == null) {
                    campaignId = "";
                }
                if (!"".equals(campaignId)) {
                    markCampaignUpdated(campaignId);
                }
                new CampaignLoader().execute(new String[]{campaignId});
            }
            if (action.equals("UpdateReviewStatusIndicator")) {
                new ProfileLoader().execute();
            }
        }
    };

    /**
     * Runs only after both loaders have finished. It hides the loading bar, then shows the empty
     * message when no campaigns came back and the list otherwise.
     */
    private void showContentWhenLoaded () {
        if (!loadingCampaigns && !loadingProfile) {
            loadingBar.setVisibility(View.GONE);
            if (campaigns.size() == 0) {
                showEmptyMessage();
            } else {
                showCampaignList();
            }
        }
    }

    /**
     * Rebinds every row now on screen in place instead of waiting for the adapter. While the
     * activity is paused it schedules a DelayTask, which calls back here after about 50 ms, so it
     * keeps retrying until onResume clears paused or the activity is finishing.
     */
    private void refreshVisibleRows () {
        if (paused) {
            new DelayTask().execute();
            return;
        }
        int first=layoutManager.findFirstVisibleItemPosition();
        int last=layoutManager.findLastVisibleItemPosition();
        if ((first >= 0) && (last >= 0)) {
            // Child i of the RecyclerView is taken to hold adapter position first+i. Example:
            // first 2 and last 4 give children 0 to 2, bound as positions 2, 3 and 4.
            for (int i=0; i <= last-first; ++i) {
                int index=i+first;
                // The holder comes from the view tag set in onCreateViewHolder, and its viewType
                // chooses the bind method.
                BaseViewHolder vh = (BaseViewHolder) recyclerView.getChildAt(i).getTag();
                if (vh.viewType==0) { // header
                    HeaderViewHolder hvh = (HeaderViewHolder) vh;
                    bindHeaderRow(hvh);
                } else if (vh.viewType==1) { // body
                    CampaignViewHolder cvh = (CampaignViewHolder) vh;
                    bindCampaignRow(index, cvh);
                } else { // footer
                    FooterViewHolder fvh = (FooterViewHolder) vh;
                    showFooterButtons(fvh);
                }
            }
        }
    }

    /**
     * Colours and labels the profile status card from reviewStatus. LOADING and any state not
     * listed fall to the default and read as incomplete.
     */
    private void bindReviewStatus (HeaderViewHolder hvh) {
        CardView statusCard=hvh.headerCard;
        TextView statusText=hvh.headerText;
        switch (reviewStatus) {
            case WAITING_FOR_REVIEW:
                statusCard.setCardBackgroundColor(Color.parseColor("#F6BE00"));
                statusText.setText("waiting for review");
                break;
            case IN_REVIEW:
                statusCard.setCardBackgroundColor(Color.parseColor("#0CA6F5"));
                statusText.setText("in review");
                break;
            case REJECTED:
                statusCard.setCardBackgroundColor(Color.parseColor("#ff0000"));
                statusText.setText("rejected");
                break;
            case APPROVED:
                statusCard.setCardBackgroundColor(Color.parseColor("#00cc00"));
                statusText.setText("approved");
                break;
            default: // incomplete
                statusCard.setCardBackgroundColor(Color.parseColor("#ff8888"));
                statusText.setText("incomplete");
                break;
        }
    }

    /**
     * Resumes a paused campaign without a confirmation dialog; an index outside the list does
     * nothing. The campaign is flagged before the request, so its card shows review pending until
     * the reply arrives.
     */
    private void resumeCampaignAt (int index) {
        CrowdfundingCampaign campaign = ((index >= 0) && (index < campaigns.size()))?
                (CrowdfundingCampaign) campaigns.get(index) : null;
        if (campaign == null) {
            return;
        }
        markCampaignUpdated(campaign.id);
        sendPauseRestart(campaign.id, true);
    }

    /**
     * Brings an existing main screen to the top and clears activities above it, instead of
     * stacking a new one.
     */
    private void openMainScreen () {
        Intent intent=new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Reached from onDialogResult after the stop confirmation. It flags the campaign and sends the
     * stop request; out-of-range indexes are ignored.
     */
    private void stopCampaignAt (int index) {
        CrowdfundingCampaign campaign = ((index >= 0) && (index < campaigns.size()))?
                (CrowdfundingCampaign) campaigns.get(index) : null;
        if (campaign == null) {
            return;
        }
        markCampaignUpdated(campaign.id);
        requestStopCampaign(campaign.id);
    }

    /**
     * Posts the user name, pendingId and campaign id as fields to the stop endpoint on
     * AppUtils.serverHost. The reply is handed, together with the id, to onCampaignStopResult.
     */
    private void requestStopCampaign (final String campaignId) {
        HashMap map=new HashMap();
        map.put("u", AppUtils.currentUser.name);
        map.put("s", AppUtils.currentUser.pendingId);
        map.put("c", campaignId);
        String url="https://"+AppUtils.serverHost+"/cm/cm_stop_campaign.x";
        new HttpRequests.RequestTask(result -> onCampaignStopResult(campaignId, result))
                .execute("POST", url, map, null);
    }

    /**
     * Passes a copy of the campaign through AppUtils.selectedCampaign, because the intent carries
     * no campaign data, and then opens the supporters screen.
     */
    private void openCampaignSupporters (int index) {
        CrowdfundingCampaign campaign = ((index >= 0) && (index < campaigns.size()))?
                (CrowdfundingCampaign) campaigns.get(index) : null;
        if (campaign == null) {
            return;
        }
        AppUtils.selectedCampaign = new CrowdfundingCampaign(campaign);
        Intent intent=new Intent(this, Crowdfunding_CampaignSupporters.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Turns a timestamp in seconds into a localized medium date plus a short time. A comma is
     * appended to the date before the time. Any exception yields an empty string.
     */
    private String formatDate (long d) {
        try {
            Calendar post_time= Calendar.getInstance();
            // Converts seconds into the milliseconds Calendar expects.
            post_time.setTimeInMillis(d*1000L);
            Locale cur_locale=getResources().getConfiguration().locale;
            DateFormat dfDate = DateFormat.getDateInstance(DateFormat.MEDIUM, cur_locale);
            DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT, cur_locale);
            String stime=dfTime.format(post_time.getTime());
            String sdate=dfDate.format(post_time.getTime());
            // Removes the text made of a comma, a space and the current year, so a date in this
            // year reads as month and day only and dates from other years keep their year.
            // replaceAll reads its argument as a regex, but a comma, a space and digits match
            // literally.
            sdate=sdate.replaceAll(", "+Calendar.getInstance().get(Calendar.YEAR), "");
            if (sdate.length()>0) {
                sdate=sdate+",";
            }
            return sdate+" "+stime;
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Sets AppUtils.selectedCampaign to null before opening the supporters screen, whereas
     * openCampaignSupporters stores one campaign there.
     */
    private void openAllSupporters () {
        AppUtils.selectedCampaign = null;
        Intent intent=new Intent(this, Crowdfunding_CampaignSupporters.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * UTF-8 form encoding for query values; an encoding exception produces an empty string.
     */
    private String urlEncode (String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Status lookup that returns UNKNOWN for an index outside the list instead of throwing.
     */
    private CrowdfundingCampaign.CampaignStatus getCampaignStatus (int index) {
        CrowdfundingCampaign campaign = ((index >= 0) && (index < campaigns.size()))?
                (CrowdfundingCampaign) campaigns.get(index) : null;
        return (campaign == null)? CrowdfundingCampaign.CampaignStatus.UNKNOWN : campaign.status;
    }

    /**
     * Copies only when getCampaignLink returns a non-empty link, that is, for an index inside the
     * list. Otherwise nothing happens and no toast is shown.
     */
    private void copyCampaignLink (int index) {
        // copy the campaign link to the clipboard
        String link=getCampaignLink(index);
        if (!"".equals(link)) {
            ClipboardManager clipboard=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip=ClipData.newPlainText("campaign link", link);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Campaign link was copied.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dialog with custom button captions. The tag alert:<action> is how onDialogResult later
     * learns which action was confirmed. Any exception while showing is swallowed, so the dialog
     * is then silently skipped.
     */
    private void showAlertDialog (int action, String title, String message, String okCaption, String cancelCaption) {
        try {
            DialogFragment alertDialog = AlertDialogFragment.newWithButtons(
                    title, message, okCaption, cancelCaption);
            alertDialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + action);
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the same tagging scheme as showAlertDialog but the message-style dialog. addCancel and
     * checkPref are passed unchanged to AlertDialogFragment.newWithMessage.
     */
    private void showConfirmDialog (int action, String title, String message, boolean addCancel, boolean checkPref) {
        DialogFragment alertDialog = AlertDialogFragment.newWithMessage(
                title, message, addCancel, checkPref);
        try {
            alertDialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + action);
        } catch (Exception ex) {
        }
    }

    /**
     * Hides the empty view, refreshes the adapter, shows the list and its title, and then rebinds
     * the visible rows directly.
     */
    private void showCampaignList () {
        emptyView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        listTitle.setVisibility(View.VISIBLE);
        refreshVisibleRows();
    }

    /**
     * Opens the campaign editor for an existing campaign by passing its id as campaign_id.
     * startNewCampaign opens the same screen without that extra.
     */
    private void openCampaignEditor (int index) {
        CrowdfundingCampaign camp = ((index >= 0) && (index < campaigns.size()))?
                (CrowdfundingCampaign) campaigns.get(index) : null;
        if (camp == null) {
            return;
        }
        Intent intent=new Intent(this, Campaign_Posting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("campaign_id", camp.id);
        startActivity(intent);
    }

    /**
     * Opens the crowdfunding profile editor, either directly or after confirmation dialog 69 or
     * 71.
     */
    private void openProfileEditor () {
        Intent intent=new Intent(this, Campaign_Profile.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * An approved profile needs confirmation (action 69) because editing it starts a new review;
     * any other review state opens the editor at once.
     */
    private void confirmProfileEdit () {
        if (reviewStatus!= AppUtils.ReviewState.APPROVED) {
            openProfileEditor();
            return;
        }
        showAlertDialog(69,
                "", "Editing an approved profile will result in a review of the revised profile. Active crowdfunding campaigns will be suspended while the profile is under review " +
                        "and will require a re-review thereafter. Would you like to edit your crowdfunding profile?", "Edit", "Cancel");
    }

    /**
     * Builds the public link from the campaign id. An out-of-range index gives the empty string,
     * which callers use to disable or skip link actions.
     */
    private String getCampaignLink (int index) {
        CrowdfundingCampaign campaign = ((index >= 0) && (index < campaigns.size()))?
                (CrowdfundingCampaign) campaigns.get(index) : null;
        return (campaign==null)? "" : "https://campaigns.example/l/"+campaign.id;
    }

    /**
     * Confirmed dialogs are dispatched by the number after alert: in the tag. 2 stops and 3 pauses
     * the campaign at selectedIndex, 4 opens its editor, and 69 and 71 open the profile editor;
     * other numbers, such as 1, do nothing. A malformed tag leaves action at -1 and is ignored. On
     * cancel, only action 2 clears selectedIndex.
     */
    @Override
    public void onDialogResult (String tag, boolean canceled, CharSequence userInput) {
        if (!canceled) {
            if (tag.startsWith("alert:")) {
                int action = -1;
                try {
                    // Example: the tag alert:3 splits into alert and 3, so action becomes 3.
                    action = Integer.parseInt(tag.split(":")[1]);
                } catch (Exception ex) {
                }
                if (action >= 0) {
                    switch (action) {
                        case 2:
                            if ((selectedIndex >= 0) && (selectedIndex <= campaigns.size())) {
                                stopCampaignAt(selectedIndex);
                            }
                            selectedIndex = -1;
                            break;
                        case 3:
                            if ((selectedIndex >= 0) && (selectedIndex <= campaigns.size())) {
                                pauseCampaignAt(selectedIndex);
                            }
                            selectedIndex = -1;
                            break;
                        case 4:
                            openCampaignEditor(selectedIndex);
                            break;
                        case 69:
                        case 71:
                            openProfileEditor();
                            break;
                    }
                }
            }
        } else if (tag.startsWith("alert:")) {
            int action = -1;
            try {
                action = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ex) {
            }
            if (action >= 0) {
                switch (action) {
                    case 2:
                        selectedIndex = -1;
                        break;
                }
            }
        }
    }

    /**
     * Reply handler for pause and resume. Only a reply beginning with campaign_updated:1 reloads
     * that campaign. Any other reply, including null, leaves its updatedIds flag set until a
     * reload of that id removes it.
     */
    private void onCampaignUpdateResult (String campaignId, String result) {
        if ((result != null) && result.startsWith("campaign_updated:1")) {
            // load the most recent campaign data
            new CampaignLoader().execute(new String[]{campaignId});
        }
    }

    /**
     * Works like onCampaignUpdateResult but for the stop endpoint, whose success reply begins with
     * campaign_stopped:1.
     */
    private void onCampaignStopResult (String campaignId, String result) {
        if ((result != null) && result.startsWith("campaign_stopped:1")) {
            // load the most recent campaign data
            new CampaignLoader().execute(new String[]{campaignId});
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ends this activity with RESULT_OK and an intent aimed at the main screen. finishing is set
     * first, so loaders still running skip their UI work.
     */
    private void returnToMainAfterRelogin() {
        // return to the main screen after session refresh
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.setResult(RESULT_OK, intent);
        intent.putExtra("needRelogin", "1");
        finishing = true;
        this.finish();
    }

    /**
     * Handles only the top-bar home button and the button in the empty view. Card, header and
     * footer buttons are wired in their view holders.
     */
    @Override
    public void onClick (View v) {
        if (v.getId() == R.id.homeButton) {
            openMainScreen();
        } else if (v.getId() == R.id.emptyNewCampaignButton) { // create a new campaign...
            startNewCampaign();
        }

    }

    /**
     * Gate for creating a campaign. Without an approved profile the user gets an under-review
     * notice, or for other states a prompt (action 71) that can open the profile editor. With
     * approval, every campaign whose status is not STOPPED counts toward
     * AppUtils.maxActiveCampaigns, including campaigns in review or UNKNOWN.
     */
    private void startNewCampaign () {
        // check if the campaign profile has been completed...
        if (reviewStatus!= AppUtils.ReviewState.APPROVED) {
            if ((reviewStatus == AppUtils.ReviewState.WAITING_FOR_REVIEW) ||
                    (reviewStatus == AppUtils.ReviewState.IN_REVIEW)) {
                showConfirmDialog(1, "", "Your crowdfunding profile is currently under review. You will receive an email notification once the review is completed. " +
                        "After that, you will be able to start a crowdfunding campaign.", true, false);
            } else {
                showConfirmDialog(71, "", "Please complete your Crowdfunding Profile before starting a crowdfunding campaign, so you are ready to receive donation deposits into your PayPal account.",
                        true, true);
            }
        } else {
            // check how many active campaigns are running...
            int numActiveCampaigns=0;
            // Example: with a limit of 3 and campaigns that are running, paused, in review and
            // stopped, the count is 3, so the limit notice is shown instead of the editor.
            for (int i = 0; i< campaigns.size(); ++i) {
                if (getCampaignStatus(i)!= CrowdfundingCampaign.CampaignStatus.STOPPED) {
                    numActiveCampaigns++;
                }
            }
            if (numActiveCampaigns >= AppUtils.maxActiveCampaigns) {
                showConfirmDialog(1, "", "The number of active crowdfunding campaigns cannot exceed "+AppUtils.maxActiveCampaigns+". Please edit an existing campaign or stop one of your running campaigns before starting a new one.",
                        true, false);
            } else {
                // start a new campaign...
                Intent intent=new Intent(this, Campaign_Posting.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onConfigurationChanged (Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Builds the UI, registers the broadcast receiver and starts both loaders. The list and the
     * empty view stay hidden behind the loading bar until showContentWhenLoaded runs.
     */
    @Override
    public void onCreate (Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.my_campaigns);

        // Both spacers take the top inset height held in AppUtils.
        findViewById(R.id.statusBarSpacer).getLayoutParams().height=AppUtils.topInsetPx;
        findViewById(R.id.topBar).getLayoutParams().height=AppUtils.topInsetPx;

        imageLoader= Slidr.attach(this, new SlidrConfig.Builder()
                .sensitivity(0.4F).build());

        homeButton=(Button) findViewById(R.id.homeButton);
        homeButton.setOnClickListener(this);
        homeButton.setTypeface(AppUtils.appTypeface);
        loadingBar=(ProgressBar) findViewById(R.id.loadingBar);

        recyclerView = findViewById(R.id.campaignList);
        recyclerView = findViewById(R.id.campaignList);
        // specify an adapter
        adapter = new CampaignAdapter(this);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The swipe helper reaches the adapter through SwipeMoveListener and allows swipes toward
        // the start edge only on running or paused cards.
        SwipeTouchCallback touchCallback=new SwipeTouchCallback(adapter);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        listTitle=(TextView) findViewById(R.id.listTitle);
        emptyText=(TextView) findViewById(R.id.emptyText);
        emptyView=(RelativeLayout) findViewById(R.id.emptyView);
        Button b=(Button) findViewById(R.id.emptyNewCampaignButton);
        b.setOnClickListener(this);

        loadingBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // The receiver is registered before the loaders start, so a broadcast sent during the
        // first load still triggers its reload. It is unregistered in onDestroy.
        IntentFilter filter=new IntentFilter();
        filter.addAction("CampaignUpdated");
        filter.addAction("UpdateReviewStatusIndicator");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);

        new ProfileLoader().execute();
        // The empty id asks for a full reload that replaces the whole list.
        new CampaignLoader().execute("");
    }

    @Override
    public void onDestroy () {
        // Raising finishing makes loader callbacks that complete after destruction return before
        // touching views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        finishing=true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        // The back key marks the activity as finishing before the default handling closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishing=true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // Row refreshes are deferred while paused; see refreshVisibleRows.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shown only when both loaders are done and the list is empty. The caption is HTML, rendered
     * through AppUtils.fromHtml.
     */
    private void showEmptyMessage () {
        emptyView.setVisibility(View.VISIBLE);
        String caption="No active campaigns...<br><br><b>Tap here</b> to start a new crowdfunding campaign.";
        emptyText.setText(AppUtils.fromHtml(caption));
    }

    /**
     * The listing screen reads its ids from AppUtils.listingIds, so a one-element list with
     * iListing 0 shows only this campaign.
     */
    private void viewCampaignListing (int index) {
        CrowdfundingCampaign campaign = ((index >= 0) && (index < campaigns.size()))?
                (CrowdfundingCampaign) campaigns.get(index) : null;
        if (campaign == null) {
            return;
        }
        AppUtils.listingIds = new ArrayList<String>(Arrays.asList(campaign.id));
        Intent intent = new Intent(this, CProListingDisplay.class);
        intent.putExtra("iListing", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 9011);
    }

    /**
     * Reached from onDialogResult after the pause confirmation. The campaign is flagged before
     * sending, so its card shows review pending; out-of-range indexes are ignored.
     */
    private void pauseCampaignAt (int index) {
        // ask the server to pause the campaign...
        CrowdfundingCampaign campaign = ((index >= 0) && (index < campaigns.size()))?
                (CrowdfundingCampaign) campaigns.get(index) : null;
        if (campaign == null) {
            return;
        }
        markCampaignUpdated(campaign.id);
        // send a pause request for the campaign
        sendPauseRestart(campaign.id, false);
    }

    /**
     * Single entry point for the pause button and the swipe gesture. A running campaign needs
     * confirmation (action 3) and its index is stored in selectedIndex. A paused one resumes at
     * once. Other statuses do nothing.
     */
    private void requestPauseOrResume (int index) {
        CrowdfundingCampaign.CampaignStatus status=getCampaignStatus(index);
        if ((status == CrowdfundingCampaign.CampaignStatus.APPROVED_PAUSED) ||
                (status == CrowdfundingCampaign.CampaignStatus.APPROVED_RUNNING)) {
            // launch the pause request
            if (status == CrowdfundingCampaign.CampaignStatus.APPROVED_RUNNING) {
                selectedIndex = index;
                showConfirmDialog(3, "", "Would you like to temporarily suspend this campaign? Donations will be halted during the suspension.", true, true);
            } else {
                resumeCampaignAt(index);
            }
        }
    }

    /**
     * Posts the user, pendingId, campaign id and r to the pause/restart endpoint, with r set to 1
     * to resume and 0 to pause. The reply goes to onCampaignUpdateResult.
     */
    private void sendPauseRestart (String id, boolean resume) {
        HashMap map=new HashMap();
        map.put("u", AppUtils.currentUser.name);
        map.put("s", AppUtils.currentUser.pendingId);
        map.put("c", id);
        map.put("r", (resume)? "1" : "0");
        String url="https://"+AppUtils.serverHost+"/cm/cm_pause_restart_campaign.x";
        new HttpRequests.RequestTask(result -> onCampaignUpdateResult(id, result))
                .execute("POST", url, map, null);
    }

    /**
     * Fills one campaign card. The adapter position is shifted by one for the header, so position
     * 1 binds list element 0, and positions outside the list leave the card untouched. Buttons and
     * captions follow the campaign status, the profile review state and whether the id is flagged
     * in updatedIds.
     */
    private void bindCampaignRow(int index, CampaignViewHolder cvh) {
        cvh.position=index-1;
        if ((cvh.position >= 0) && (cvh.position < campaigns.size())) {
            boolean editAllowed=false;
            boolean stopAllowed=false;
            CrowdfundingCampaign campaign = (CrowdfundingCampaign) campaigns.get(cvh.position);
            // Singular only for exactly one: 1 view, but 0 views and 2 views.
            cvh.viewsText.setText(((campaign.views == 1) ? "1 view" : (campaign.views + " views")));
            cvh.dateText.setText(formatDate(campaign.postTime));
            if (campaign.photoCount > 0) {
                // The photo spans the screen width less 20 dp at a 4:3 ratio. If dpToPx returns
                // 1020, h is 765 and Glide is asked to decode at 2040 by 1530.
                int w = AppUtils.dpToPx(AppUtils.screenWidth - 20);
                int h = (int) (w * 0.75);

                ImageView photo = cvh.photoImage;
                photo.setImageBitmap(null);
                photo.getLayoutParams().height = h;
                // The last path segment is the current time in seconds modulo 10000, zero-padded
                // to four digits, so a value ending in 123 gives 0123. The URL therefore differs
                // from one second to the next.
                String pid = String.format("%04d", (int) (System.currentTimeMillis() / 1000) % 10000);
                String campaignPhotoUrl = "https://" + AppUtils.imageHost(AppUtils.currentUser.name) + "/cmx/" +
                        campaign.id + "/0/" + pid;
                photo.setImageBitmap(null);
                Glide.with(this).load(campaignPhotoUrl).centerCrop().override(w * 2, h * 2).listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        if (photo != null) {
                            photo.getLayoutParams().height = 0;
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(photo);
            } else {
                // no photo...
                cvh.photoImage.setImageBitmap(null);
                // Without photos the image is collapsed and the title is moved to the top of the
                // card.
                cvh.photoImage.getLayoutParams().height = 0;
                // adjust the top margin for the title text
                cvh.setTitleTopMargin(0);
            }
            cvh.titleText.setText(campaign.title);
            CrowdfundingCampaign.CampaignStatus status = campaign.status;
            // Editing is enabled for every status except UNKNOWN and STOPPED. Stop and pause are
            // offered only for running or paused campaigns. The pause button shows one icon glyph
            // when the campaign is paused and another otherwise.
            editAllowed = (status != CrowdfundingCampaign.CampaignStatus.UNKNOWN) && (status != CrowdfundingCampaign.CampaignStatus.STOPPED);
            cvh.editButton.setEnabled(editAllowed);
            boolean somethingRunning = (status == CrowdfundingCampaign.CampaignStatus.APPROVED_RUNNING) || (status == CrowdfundingCampaign.CampaignStatus.APPROVED_PAUSED);
            stopAllowed = somethingRunning;
            boolean isPaused = status == CrowdfundingCampaign.CampaignStatus.APPROVED_PAUSED;
            cvh.pauseButton.setText((isPaused) ? "\ue037" : "\ue034");
            int statusColor = Color.parseColor("#ffffff");
            String statusCaption = "";
            // Statuses not listed below fall to the default, whose caption depends on the profile
            // review state: waiting for review when approved, a profile-under-review note while
            // waiting or in review, and profile incomplete otherwise.
            switch (status) {
                default:
                    statusColor = Color.parseColor("#F6BE00");
                    statusCaption = (reviewStatus == AppUtils.ReviewState.APPROVED) ? "waiting for review" :
                            ((reviewStatus == AppUtils.ReviewState.IN_REVIEW) || (reviewStatus == AppUtils.ReviewState.WAITING_FOR_REVIEW)) ? "crowdfunding profile being reviewed" :
                                    "crowdfunding profile incomplete";
                    break;
                case IN_REVIEW:
                    statusColor = Color.parseColor("#0CA6F5");
                    statusCaption = "in review";
                    break;
                case REJECTED:
                    statusColor = Color.parseColor("#ff0000");
                    statusCaption = "requires changes";
                    break;
                case STOPPED:
                    statusColor = Color.parseColor("#777777");
                    statusCaption = "finished";
                    break;
                case APPROVED_PAUSED:
                    statusColor = Color.parseColor("#aaaaaa");
                    statusCaption = "paused";
                    break;
                case APPROVED_RUNNING:
                    statusColor = Color.parseColor("#00cc00");
                    statusCaption = "running";
                    break;
            }
            cvh.statusCard.setCardBackgroundColor(statusColor);
            cvh.statusText.setText(statusCaption);
            // The link is shown without its scheme. An empty link disables the view and copy
            // buttons.
            String link = getCampaignLink(cvh.position).replace("https://", "");
            cvh.linkText.setText(link);
            if ("".equals(link)) {
                cvh.viewListingButton.setEnabled(false);
                cvh.copyLinkButton.setEnabled(false);
            } else {
                cvh.viewListingButton.setEnabled(true);
                cvh.copyLinkButton.setEnabled(true);
            }
            // The running controls and their row are visible only for a running campaign.
            if (status==CrowdfundingCampaign.CampaignStatus.APPROVED_RUNNING) {
                cvh.runningControls.setVisibility(View.VISIBLE);
                cvh.runningRow.setVisibility(View.VISIBLE);
            } else {
                cvh.runningControls.setVisibility(View.GONE);
                cvh.runningRow.setVisibility(View.GONE);
            }
            // Both amounts go through AppUtils.formatAmount behind a dollar sign; the goal text
            // carries its own separating slash.
            cvh.amountRaisedText.setText("$"+AppUtils.formatAmount(campaign.raised));
            cvh.goalAmountText.setText(" /$"+AppUtils.formatAmount(campaign.goal));
            // A supporter count below 1 disables the supporters button and greys the count;
            // exactly 1 uses the singular.
            if (campaign.supporterCount<1) {
                cvh.supportersButton.setEnabled(false);
                cvh.supportersCountText.setTextColor(Color.parseColor("#888888"));
                cvh.supportersCountText.setText("0 supporters");
            } else {
                cvh.supportersButton.setEnabled(true);
                cvh.supportersCountText.setTextColor(AppUtils.accentColor());
                if (campaign.supporterCount==1) {
                    cvh.supportersCountText.setText("1 supporter");
                } else {
                    cvh.supportersCountText.setText(campaign.supporterCount+" supporters");
                }
            }
            // Percent of goal, rounded to nearest and clamped to 1..100, so the bar never looks
            // empty. Examples: raised 250 of 1000 gives 25; 3 of 1000 gives 0, which becomes 1;
            // 1500 of 1000 gives 150, which becomes 100; a goal below 1 gives 1.
            int progress = (campaign.goal < 1) ? 1 : (int) Math.floor((double) (campaign.raised) * 100 / (double) (campaign.goal) + 0.5);
            if (progress < 1) {
                progress = 1;
            }
            if (progress > 100) {
                progress = 100;
            }
            cvh.progressBar.setProgress(progress);
            // While the id is flagged in updatedIds, the card shows the review-pending box and
            // hides edit, stop and pause, so no second request can start from it until a reload
            // clears the flag.
            boolean oneUpdate = updatedIds.containsKey(campaign.id) && (((Integer) updatedIds.get(campaign.id)).intValue() == 1);
            cvh.reviewPendingBox.setVisibility((oneUpdate) ? View.VISIBLE : View.GONE);
            cvh.editButton.setVisibility((oneUpdate) ? View.GONE : View.VISIBLE);
            cvh.stopButton.setVisibility((!oneUpdate) && (stopAllowed) ? View.VISIBLE : View.GONE);
            cvh.pauseButton.setVisibility((!oneUpdate) && (stopAllowed) ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Sets only the new-campaign button's visibility; the all-supporters button keeps its layout
     * visibility.
     */
    private void showFooterButtons (FooterViewHolder fvh) {
        fvh.newCampaignButton.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the profile photo when has_photo is 1, with the same per-second URL suffix as campaign
     * photos. The photo gets full alpha on success and zero alpha on failure or when there is no
     * photo. Ends by painting the review status card.
     */
    private void bindHeaderRow (HeaderViewHolder hvh) {
        if (profileData.containsKey("has_photo") && "1".equals(profileData.get("has_photo"))) {
            // loadingPhoto stays true from the start of the load until either listener callback
            // runs.
            loadingPhoto = true;
            String pid = String.format("%04d", (int) (System.currentTimeMillis() / 1000) % 10000);
            ImageView photo = hvh.photoImage;
            String campaignPhotoUrl = "https://images.example/cf/" + AppUtils.currentUser.name + "/" + pid;
            Glide.with(this).load(campaignPhotoUrl).centerCrop().listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    if (photo != null) {
                        photo.setAlpha(0f);
                    }
                    loadingPhoto = false;
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    if (photo != null) {
                        photo.setAlpha(1f);
                    }
                    loadingPhoto = false;
                    return false;
                }
            }).into(photo);
        } else {
            View photo = hvh.photoImage;
            photo.setAlpha(0f);
        }
        bindReviewStatus(hvh);
    }

    /**
     * Opens an SMS composer with the message and link as sms_body. If no app handles the intent,
     * the exception is swallowed and nothing happens.
     */
    private void shareBySms (int index) {
        String link=getCampaignLink(index);
        String shareBody="Please support my cPro crowdfunding campaign.\n"+link+"\n";
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", shareBody);
        sendIntent.setType("vnd.android-dir/mms-sms");
        try {
            startActivity(sendIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the Facebook share page with ACTION_VIEW. The message text is URL-encoded and the link
     * is appended as it stands. An empty link from a bad index still opens the page.
     */
    private void shareOnFacebook (int index) {
        String link=getCampaignLink(index);
        String url = "https://www.facebook.com/sharer/sharer.php?u=" + link + "&t=" +
                urlEncode("Please support my cPro crowdfunding campaign.");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Targets the Instagram app by package name. When it is absent, startActivity throws
     * ActivityNotFoundException and a toast says so.
     */
    private void shareOnInstagram (int index) {
        String link=getCampaignLink(index);
        Uri uri = Uri.parse("instagram://share");
        Intent shareIntent = new Intent(Intent.ACTION_VIEW, uri);
        shareIntent.putExtra(Intent.EXTRA_TITLE, "Please support my cPro crowdfunding campaign.");
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
        shareIntent.setPackage("com.instagram.android");
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, "Instagram not installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a Twitter tweet-intent URL from the encoded text and the link as the url parameter,
     * and opens it with ACTION_VIEW.
     */
    private void shareOnTwitter (int index) {
        String link=getCampaignLink(index);
        String tweetText="Please support my cPro crowdfunding campaign.";
        String url = "https://twitter.com/intent/tweet?text=" + urlEncode(tweetText) + "&url=" + link;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Flags the id in updatedIds and redraws its card, so the review-pending box appears at once.
     * The loop keeps the last matching index. If the id is not in the list, only the flag is
     * stored.
     */
    public void markCampaignUpdated (String id) {
        // mark the campaign as updated and show the "Review Pending" box...
        updatedIds.put(id, 1);

        int pos = -1;
        for (int i = 0; i < campaigns.size(); ++i) {
            CrowdfundingCampaign campaign = (CrowdfundingCampaign) campaigns.get(i);
            if (id.equals(campaign.id)) {
                pos = i;
            }
        }
        if ((pos >= 0) && (pos < campaigns.size())) {
            adapter.notifyItemChanged(pos);
            refreshVisibleRows();
        }
    }

    /**
     * Implemented by campaign cards, so SwipeTouchCallback can highlight a card while it is swiped
     * or dragged and restore it afterwards.
     */
    public interface DragStateListener {
        void onItemSelected (RecyclerView.ViewHolder vh);
        void onItemCleared (RecyclerView.ViewHolder vh);
    }

    /**
     * Bridge from SwipeTouchCallback to the adapter. Positions are absolute adapter positions,
     * with the header at 0.
     */
    public interface SwipeMoveListener {
        void onSwiped (int pos);
        boolean onMoved (int srcPos, int dstPos);
    }

    /**
     * Common holder type for the three row kinds. viewType is 0 for the header, 1 for a campaign
     * card and 2 for the footer, and refreshVisibleRows and bindHolder cast on it.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        int viewType = 1;
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Footer row after the last campaign, offering a new campaign and the supporters of all
     * campaigns.
     */
    public class FooterViewHolder extends BaseViewHolder {

        Button newCampaignButton;
        Button supportersAllButton;
        public FooterViewHolder (View itemView) {
            super(itemView);
            viewType=2;
            FooterViewHolder fvh=this;
            newCampaignButton=(Button) itemView.findViewById(R.id.footerNewCampaignButton);
            newCampaignButton.setOnClickListener(v -> { fvh.onNewCampaignClicked(v); });
            supportersAllButton=(Button) itemView.findViewById(R.id.allSupportersButton);
            supportersAllButton.setOnClickListener(v -> { fvh.onSupportersAllClicked(v); });
        }
        private void onNewCampaignClicked (View v) {
            startNewCampaign();
        }
        private void onSupportersAllClicked (View v) {
            openAllSupporters();
        }
    }

    /**
     * Profile header at adapter position 0 with the profile photo, the review status card and the
     * edit-profile button, which goes through confirmProfileEdit.
     */
    public class HeaderViewHolder extends BaseViewHolder {

        ImageView iconImage;
        ImageView photoImage;
        CardView headerCard;
        TextView headerText;
        Button createButton;
        public HeaderViewHolder (View itemView) {
            super(itemView);
            viewType=0;
            HeaderViewHolder hvh=this;
            iconImage=(ImageView) itemView.findViewById(R.id.profileIcon);
            photoImage=(ImageView) itemView.findViewById(R.id.profilePhoto);
            headerCard=(CardView) itemView.findViewById(R.id.profileStatusCard);
            headerText=(TextView) itemView.findViewById(R.id.profileStatusText);
            createButton=(Button) itemView.findViewById(R.id.editProfileButton);
            createButton.setOnClickListener(v -> { hvh.onCreateClicked(v); });
        }
        private void onCreateClicked (View v) {
            confirmProfileEdit();
        }
    }

    /**
     * Card for one campaign. position holds the list index, not the adapter position, and is set
     * on each bind. Every button handler passes it to the activity's index-based methods, which
     * ignore values outside the list.
     */
    public class CampaignViewHolder extends BaseViewHolder implements DragStateListener {
        /**
         * Stays -1 until bindCampaignRow assigns the list index.
         */
        public int position = -1;
        public ImageView photoImage;
        public TextView titleText;
        public RelativeLayout cardContainer;
        TextView viewsLabel;
        TextView viewsText;
        TextView dateText;
        public Button stopButton;
        public Button pauseButton;
        public Button editButton;
        public Button viewListingButton;
        TextView linkText;
        public Button copyLinkButton;
        RelativeLayout runningControls;
        RelativeLayout runningRow;
        RelativeLayout reviewPendingBox;
        TextView statusText;
        CardView statusCard;
        TextView amountRaisedText;
        TextView goalAmountText;
        ProgressBar progressBar;
        AppCompatImageButton twitterButton;
        AppCompatImageButton facebookButton;
        AppCompatImageButton smsButton;
        AppCompatImageButton instagramButton;
        RelativeLayout supportersRow;
        Button supportersButton;
        TextView supportersCountText;

        public CampaignViewHolder (View itemView) {
            super(itemView);
            viewType=1;
            CampaignViewHolder cvh=this;
            photoImage=(ImageView) itemView.findViewById(R.id.campaignPhoto);
            titleText = (TextView) itemView.findViewById(R.id.campaignTitle);
            cardContainer = (RelativeLayout) itemView.findViewById(R.id.campaignCard);
            viewsLabel = (TextView) itemView.findViewById(R.id.viewsLabel);
            viewsText = (TextView) itemView.findViewById(R.id.viewsCount);
            dateText = (TextView) itemView.findViewById(R.id.campaignDate);
            stopButton = (Button) itemView.findViewById(R.id.stopButton);
            stopButton.setTypeface(AppUtils.iconTypeface);
            stopButton.setOnClickListener(v -> { cvh.onStopClicked(v); });
            pauseButton = (Button) itemView.findViewById(R.id.pauseButton);
            pauseButton.setTypeface(AppUtils.iconTypeface);
            pauseButton.setOnClickListener(v -> { cvh.onPauseClicked(v); });
            editButton = (Button) itemView.findViewById(R.id.editButton);
            editButton.setOnClickListener(v -> { cvh.onEditClicked(v); });
            viewListingButton = (Button) itemView.findViewById(R.id.viewListingButton);
            viewListingButton.setOnClickListener(v -> { cvh.onViewListingClicked(v); });
            viewListingButton.setOnLongClickListener(v -> {
                return cvh.onCopyLinkLongClicked(v);
            });
            linkText=(TextView) itemView.findViewById(R.id.linkText);
            copyLinkButton=(Button) itemView.findViewById(R.id.copyLinkButton);
            copyLinkButton.setTypeface(AppUtils.appTypeface);
            copyLinkButton.setOnClickListener(v -> { cvh.onCopyLinkClicked(v); });
            runningControls=(RelativeLayout) itemView.findViewById(R.id.runningControls);
            runningRow=(RelativeLayout) itemView.findViewById(R.id.runningRow);
            reviewPendingBox=(RelativeLayout) itemView.findViewById(R.id.reviewPendingBox);
            statusText=(TextView) itemView.findViewById(R.id.statusText);
            statusCard=(CardView) itemView.findViewById(R.id.statusCard);
            amountRaisedText=(TextView) itemView.findViewById(R.id.amountRaised);
            goalAmountText=(TextView) itemView.findViewById(R.id.goalAmount);
            progressBar=(ProgressBar) itemView.findViewById(R.id.progressBar);
            twitterButton=(AppCompatImageButton) itemView.findViewById(R.id.twitterButton);
            twitterButton.setOnClickListener(v -> { cvh.onTwitterClicked(v); });
            facebookButton=(AppCompatImageButton) itemView.findViewById(R.id.facebookButton);
            facebookButton.setOnClickListener(v -> { cvh.onFacebookClicked(v); });
            smsButton=(AppCompatImageButton) itemView.findViewById(R.id.smsButton);
            smsButton.setOnClickListener(v -> { cvh.onSmsClicked(v); });
            instagramButton=(AppCompatImageButton) itemView.findViewById(R.id.instagramButton);
            instagramButton.setOnClickListener(v -> { cvh.onInstagramClicked(v); });
            supportersRow=(RelativeLayout) itemView.findViewById(R.id.supportersRow);
            supportersButton=(Button) itemView.findViewById(R.id.supportersButton);
            supportersCountText=(TextView) itemView.findViewById(R.id.supportersCount);
            supportersButton.setOnClickListener(v -> { cvh.onSupportersClicked(v); });
        }

        private void onSupportersClicked(View v) {
            openCampaignSupporters(position);
        }

        /**
         * Stop is permanent, so it always goes through confirmation action 2, with the index saved
         * in selectedIndex.
         */
        private void onStopClicked(View v) {
            selectedIndex = position;
            showConfirmDialog(2, "", "Are you sure you want to permanently STOP this campaign? This action cannot be undone. If you wish to temporarily suspend the campaign, please use the pause button instead.", true, true);
        }

        private void onPauseClicked(View v) {
            selectedIndex = position;
            requestPauseOrResume(selectedIndex);
        }

        /**
         * Edit flow: ignored for bad positions, empty ids, UNKNOWN or STOPPED. Without an approved
         * profile the profile editor opens instead. Running or paused campaigns need confirmation
         * (action 4) because editing sends them back to review. Other statuses open the editor
         * directly.
         */
        private void onEditClicked(View v) {
            if ((position >= 0) && (position < campaigns.size())) {
                CrowdfundingCampaign camp = (CrowdfundingCampaign) campaigns.get(position);
                // open the campaign editor
                if ((!"".equals(camp.id))) {
                    CrowdfundingCampaign.CampaignStatus status = getCampaignStatus(position);
                    if ((status != CrowdfundingCampaign.CampaignStatus.UNKNOWN) && (status != CrowdfundingCampaign.CampaignStatus.STOPPED)) {
                        if (reviewStatus != AppUtils.ReviewState.APPROVED) {
                            // open the campaign profile editor
                            openProfileEditor();
                            return;
                        }
                        if ((status == CrowdfundingCampaign.CampaignStatus.APPROVED_PAUSED) || (status == CrowdfundingCampaign.CampaignStatus.APPROVED_RUNNING)) {
                            selectedIndex = position;
                            showAlertDialog(4, "", "Editing an approved campaign will result in a review of the revised campaign, and the campaign will be paused during the review. Would you like to edit this campaign?", "Edit", "Cancel");
                        } else {
                            openCampaignEditor(position);
                        }
                    }
                }
            }
        }

        private void onViewListingClicked(View v) {
            viewCampaignListing(position);
        }

        /**
         * A long press on the view-listing button copies the link. Returning true consumes the
         * press, so the normal click does not also fire.
         */
        private boolean onCopyLinkLongClicked (View v) {
            copyCampaignLink(position);
            return true;
        }

        private void onCopyLinkClicked(View v) {
            copyCampaignLink(position);
        }

        private void onTwitterClicked(View v) {
            shareOnTwitter(position);
        }

        private void onFacebookClicked(View v) {
            shareOnFacebook(position);
        }

        private void onSmsClicked(View v) {
            shareBySms(position);
        }

        private void onInstagramClicked(View v) {
            shareOnInstagram(position);
        }

        /**
         * Replaces all four margins with only the given top margin.
         */
        public void setTitleTopMargin (int topMargin) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            params.setMargins(0, topMargin, 0, 0);
            titleText.setLayoutParams(params);
        }
        /**
         * Grey highlight while the card is swiped or dragged; onItemCleared sets a fully
         * transparent colour.
         */
        @Override
        public void onItemSelected (RecyclerView.ViewHolder vh) {
            cardContainer.setBackgroundColor(Color.parseColor("#eeeeee"));
        }
        @Override
        public void onItemCleared(RecyclerView.ViewHolder vh) {
            cardContainer.setBackgroundColor(Color.parseColor("#00ffffff"));
        }
    }

    /**
     * Adapter over the campaigns list plus one header row and one footer row. It also receives
     * swipe callbacks from SwipeTouchCallback.
     */
    public class CampaignAdapter extends RecyclerView.Adapter<BaseViewHolder> implements SwipeMoveListener {

        /**
         * The ActivityListener passed at construction; onCreate passes this activity.
         */
        private final ActivityListener host;

        public CampaignAdapter (ActivityListener host) {
            this.host=host;
        }

        @Override
        public BaseViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
            // The inflated layout and holder depend on viewType. The holder is stored as the view
            // tag, so refreshVisibleRows can find it from a child view.
            View v = null;
            BaseViewHolder vh = null;

            if (viewType == 0) { // profile header
                v = getLayoutInflater().inflate(R.layout.campaign_header, parent, false);
                vh = new HeaderViewHolder(v);
            } else if (viewType == 1) { // campaign body
                v = getLayoutInflater().inflate(R.layout.campaign_item, parent, false);
                vh = new CampaignViewHolder(v);
            } else { // footer
                v = getLayoutInflater().inflate(R.layout.campaign_footer, parent, false);
                vh = new FooterViewHolder(v);
            }
            v.setTag(vh);
            return vh;
        }

        @Override
        public int getItemCount() {
            // One header plus one footer: 3 campaigns give 5 rows, with positions 1 to 3 as
            // campaigns and 4 as the footer. An empty list still has 2 rows.
            return campaigns.size()+1+1;
        }

        @Override
        public int getItemViewType (int position) {
            // Position 0 is the header, 1 to size are the campaigns, and anything after that is
            // the footer.
            if (position==0) { // header
                return 0;
            } else if (position<=campaigns.size()) { // body
                return 1;
            }
            // footer
            return 2;
        }

        @Override
        public void onBindViewHolder (BaseViewHolder holder, int index) {
            bindHolder(holder, index);
        }

        /**
         * Called from onBindViewHolder. Holders are marked non-recyclable, so a view that started
         * a Glide load for one campaign is never rebound to another row.
         */
        public void bindHolder(BaseViewHolder vh, int index) {
            vh.setIsRecyclable(false);
            if (vh.viewType == 0) { // header
                HeaderViewHolder hvh = (HeaderViewHolder) vh;
                bindHeaderRow(hvh);
            } else if (vh.viewType == 1) { // body
                CampaignViewHolder cvh=(CampaignViewHolder) vh;
                bindCampaignRow(index, cvh);
            } else {
                FooterViewHolder fvh = (FooterViewHolder) vh;
                showFooterButtons(fvh);
            }
        }

        /**
         * Converts the adapter position to a list index, starts the pause or resume flow, and
         * notifies that the row changed so the swiped card is drawn back in place. Header and
         * footer positions are ignored.
         */
        @Override
        public void onSwiped (int pos) { // swipe to pause or resume
            if ((pos > 0) && (pos <= campaigns.size())) {
                int index = pos - 1;
                requestPauseOrResume(index);
                adapter.notifyItemChanged(pos);
            }
        }

        /**
         * Only reports the move to the RecyclerView; the order of the campaigns list does not
         * change.
         */
        @Override
        public boolean onMoved (int srcPos, int dstPos) {
            notifyItemMoved(srcPos, dstPos);
            return true;
        }

    }

    /**
     * ItemTouchHelper callback. Long-press dragging is off, and only running or paused campaigns
     * can be swiped, toward the start edge. While swiping, it paints the uncovered strip in the
     * accent colour with the pause or resume glyph.
     */
    private class SwipeTouchCallback extends ItemTouchHelper.Callback {

        private final SwipeMoveListener listener;

        public SwipeTouchCallback(SwipeMoveListener listener) {
            this.listener=listener;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }
        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
            // Forwards the swipe by absolute adapter position; the adapter subtracts one for the
            // header.
            listener.onSwiped(vh.getAbsoluteAdapterPosition());
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
            listener.onMoved(vh.getAbsoluteAdapterPosition(), target.getAbsoluteAdapterPosition());
            return true;
        }
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
            // Any active swipe or drag highlights a campaign card. Header and footer holders do
            // not implement DragStateListener and are skipped.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (vh instanceof DragStateListener) {
                    DragStateListener dsl=(DragStateListener) vh;
                    dsl.onItemSelected(vh);
                }
            }
            // super is called after the highlight, so ItemTouchHelper's default handling still
            // runs.
            super.onSelectedChanged(vh, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder vh) {
            super.clearView(recyclerView, vh);
            if (vh instanceof DragStateListener) {
                DragStateListener dsl=(DragStateListener) vh;
                dsl.onItemCleared(vh);
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder vh) {
            // only running or paused campaigns can be swiped
            int dragFlags = 0;
            int swipeFlags = 0;
            // Header and footer fall outside 1..size and get no flags. Campaign cards get START
            // only when running or paused.
            int index=vh.getAbsoluteAdapterPosition();
            if ((index>0) && (index<=campaigns.size())) {
                CrowdfundingCampaign.CampaignStatus status = ((CrowdfundingCampaign) campaigns.get(index - 1)).status;
                boolean running= (status== CrowdfundingCampaign.CampaignStatus.APPROVED_RUNNING) ||
                        (status== CrowdfundingCampaign.CampaignStatus.APPROVED_PAUSED);
                swipeFlags = (running)? ItemTouchHelper.START : 0;
            }
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder vh,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                Paint p = new Paint();
                // draw the background only for a right-to-left swipe...
                View itemView=vh.itemView;
                // dX is negative for a leftward swipe, and the filled rectangle spans from
                // right+dX to the right edge. Example: right 1080 and dX -300 fill 780 to 1080 and
                // centre the glyph at x 930.
                if (dX < 0) {
                    // draw the pause or resume icon
                    p.setColor(AppUtils.accentColor());
                    RectF rect=new RectF(itemView.getRight()+dX, itemView.getTop(), itemView.getRight(),
                            itemView.getBottom());
                    c.drawRect(rect, p);
                    float yCenter=(itemView.getTop()+itemView.getBottom())*0.5f;
                    float xCenter=itemView.getRight()+0.5f*dX;
                    p.setTypeface(AppUtils.iconTypeface);
                    p.setTextSize(AppUtils.dpToPx(26f));
                    p.setColor(Color.parseColor("#FFFFFF"));
                    p.setTextAlign(Paint.Align.CENTER);
                    int index=vh.getAbsoluteAdapterPosition()-1;
                    if ((index>=0) && (index<campaigns.size())) {
                        CrowdfundingCampaign.CampaignStatus status = getCampaignStatus(index);
                        String caption = (status == CrowdfundingCampaign.CampaignStatus.APPROVED_PAUSED) ? "\ue037" : "\ue034";
                        // Uses the same glyph the pause button shows for that status. The text
                        // baseline sits 13 dp below the row's vertical centre.
                        c.drawText(caption, xCenter, yCenter + AppUtils.dpToPx(13f), p);
                    }
                }
            } else if (actionState==ItemTouchHelper.ACTION_STATE_DRAG) {
                // fade the view as it is dragged away from its place
                final float alpha = 1.0f - Math.abs(dY) * 0.5f / vh.itemView.getHeight();
                // Alpha falls linearly with vertical offset: moving by one full row height gives
                // 0.5.
                vh.itemView.setAlpha(alpha);
                vh.itemView.setTranslationY(dY);
            }
            super.onChildDraw(c, recyclerView, vh, dX,
                    dY, actionState, isCurrentlyActive);
        }

    }

    /**
     * Reads the profile with the session id and user name as query parameters. A reply that is not
     * a JSON object becomes an error string: session-expired text is kept as is and anything else
     * is replaced by a generic message. On success, profileData and reviewStatus are replaced from
     * the parsed reply.
     */
    private class ProfileLoader extends BackgroundTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
            // reviewStatus reads LOADING until the reply is parsed, and bindReviewStatus shows
            // LOADING as incomplete.
            reviewStatus= AppUtils.ReviewState.LOADING;
        }
        @Override
        public String doInBackground(Void... voids) {
            // get the profile data
            String url="https://"+AppUtils.serverHost+"/cm/cm_read_profile.x"+
                    "?s="+AppUtils.currentUser.pendingId+"&u="+AppUtils.currentUser.name;
            String profileBody= HttpUtil.fetchBody(url);
            String errorMessage = "";
            if (!profileBody.startsWith("{")) {
                // this is an error message...
                if (!profileBody.startsWith("Session expired")) {
                    errorMessage="The server is not responding. Please try again in a few minutes";
                } else {
                    errorMessage=profileBody;
                }
            }
            if ("".equals(errorMessage)) {
                // read the profile information from the JSON
                profileData = AppUtils.parseResponse(profileBody);
                reviewStatus = AppUtils.parseReviewStatus((String) profileData.get("review_status"));
            }
            return errorMessage;
        }

        @Override
        public void onPostExecute(String result) {
            if (finishing) {
                return;
            }
            // loadingProfile is cleared even on error, but an error returns before
            // showContentWhenLoaded. On that path the content appears only if the campaign loader
            // finishes afterwards.
            loadingProfile = false;
            if (result.length() > 0) {
                return;
            }
            showContentWhenLoaded();
        }
    }

    /**
     * Fetches all of the user's campaigns. With an empty id it rebuilds the whole list in
     * loadedCampaigns, which onPostExecute swaps into campaigns. With an id it finds that
     * campaign's current index and replaces only that entry from the reply. Session-expired
     * replies lead to the refresh or relogin path.
     */
    private class CampaignLoader extends BackgroundTask<String, Void, String> {

        /**
         * These fields carry state from doInBackground to onPostExecute; an empty campaignId marks
         * a full reload.
         */
        String campaignId="";
        int campaignPos=-1;
        ArrayList loadedCampaigns = new ArrayList();

        @Override
        public void onPreExecute() {
        }
        @Override
        public String doInBackground(String... ids) {
            // get the ID of the campaign
            if (ids[0].length()>0) {
                campaignId = ids[0];
            } else { // reload the entire list
                loadedCampaigns.clear();
            }
            HashMap headers=new HashMap();
            headers.put("u", AppUtils.currentUser.name);
            headers.put("s", AppUtils.currentUser.pendingId);
            String url="https://"+AppUtils.serverHost+"/cm/cm_fetch_campaigns.x";
            // The server returns every campaign even for a single-campaign reload; the id filter
            // is applied below.
            String result = HttpRequests.request("POST", url, headers);
            // update the individual campaign...
            if (!"".equals(campaignId)) {
                // The loop keeps the last index whose id matches. If none matches, campaignPos
                // stays -1 and no entry is replaced.
                for (int i = 0; i < campaigns.size(); ++i) {
                    CrowdfundingCampaign campaign = (CrowdfundingCampaign) campaigns.get(i);
                    if (campaignId.equals(campaign.id)) {
                        campaignPos = i;
                    }
                }
            }
            // A reply that is not a JSON object, such as a session-expired message, leaves a full
            // reload with an empty list. The raw reply is still returned so
            // onPostExecute can inspect it.
            try {
                JSONObject dataObject = new JSONObject(result);
                // Each top-level key holds one campaign object, visited in the order the
                // JSONObject iterator gives.
                Iterator names = dataObject.keys();
                while (names.hasNext()) {
                    String key = (String) names.next();
                    JSONObject camp = dataObject.getJSONObject(key);
                    CrowdfundingCampaign campaign = AppUtils.parseCampaign(camp);
                    if ("".equals(campaignId)) { // add to the end of the list
                        loadedCampaigns.add(campaign);
                    } else { // update the campaign data in the list...
                        if (campaignId.equals(campaign.id) && (campaignPos >= 0) && (campaignPos < campaigns.size())) {
                            campaigns.set(campaignPos, campaign);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            return result;
        }

        @Override
        public void onPostExecute (String result) {
            if (finishing) {
                return;
            }
            if ("".equals(campaignId)) { // replace the whole list on the UI thread
                campaigns.clear();
                campaigns.addAll(loadedCampaigns);
                adapter.notifyDataSetChanged();
            }
            loadingCampaigns = false;
            // The first session-expired reply starts one SessionRefreshTask, which ends in a new
            // full reload. A later one, with sessionRetries already at 1, sends the user back to
            // the main screen. Both paths return before content is shown.
            if (result.contains("Session expired")) {
                // try to refresh the session
                if (sessionRetries == 0) {
                    ++sessionRetries;
                    new SessionRefreshTask().execute();
                } else {
                    returnToMainAfterRelogin();
                }
                return;
            }
            // A single reload removes the updatedIds flag for that id whatever the reply was, so
            // the card's buttons come back.
            if (!"".equals(campaignId)) { // a single campaign was reloaded
                updatedIds.remove(campaignId);
                if ((campaignPos >= 0) && (campaignPos < campaigns.size())) {
                    adapter.notifyItemChanged(campaignPos);
                    refreshVisibleRows();
                }
            }
            showContentWhenLoaded();
        }
    }

    /**
     * Clears the session and logs in again with the stored user url and mimeType, then starts a
     * full campaign reload whatever the login outcome.
     */
    private class SessionRefreshTask extends BackgroundTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... v) {
            AppUtils.clearSession(MyCampaigns.this, true, false);
            AppUtils.login(MyCampaigns.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
            return "";
        }

        @Override
        public void onPostExecute (String result) {
            // refresh the campaign list
            new CampaignLoader().execute("");
        }
    }

    /**
     * Waits about 50 ms and then retries refreshVisibleRows, which schedules another DelayTask if
     * the activity is still paused. finishing stops the cycle.
     */
    private class DelayTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        public void onPostExecute (Void result) {
            if (finishing) {
                return;
            }
            // show all visible rows
            refreshVisibleRows();
        }
    }

}
