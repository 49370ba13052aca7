/*
 * Loads the supporter records of the selected campaign from the server and lists them in a
 * RecyclerView. When every record's user_id matches the current user's numeric id, it also shows
 * net amounts, fee lines and refund actions. onCreate registers a local update receiver and starts
 * FetchSupportersTask. That task fills the shared supporters list and picks the mode, and its
 * completion runs onLoadFinished to show either the list or the empty state. A refund goes through
 * confirmRefund, a confirmation dialog tagged with request code 12, onDialogResult,
 * sendRefundRequest and onRefundResult. updateVisibleItems then rebinds the on-screen rows in
 * place, and while paused it polls through RefreshDelayTask.
 */
package talmelia.pro.library.crowdfunding;

import talmelia.pro.library.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.UsersStoriesAndListings;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

import com.r0adkll.slidr.Slidr;

import app.text.TextDecoder;


import app.http.HttpRequests;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.ListDividerDecoration;

import model.Supporter;

/**
 * Implements ActivityListener so that confirmation dialogs shown through AlertDialogFragment
 * report back to onDialogResult with their tag.
 */
public class Crowdfunding_CampaignSupporters extends FragmentActivity implements View.OnClickListener, ActivityListener{

    Button homeButton;
    Button closeButton;
    private RecyclerView recyclerView;
    private SupporterAdapter adapter;
    LinearLayoutManager layoutManager;
    ProgressBar loadingBar;
    TextView emptyText;
    RelativeLayout emptyLayout;
    SlidrInterface imageTransformer;

    /**
     * Shared by the fetch task, the adapter, the row click handlers and the refund callbacks.
     * Every position passed between those methods is an index into this list.
     */
    ArrayList<Supporter> supporters = new ArrayList<>();
    /**
     * Set in onDestroy and on a back-key release. Once set, the receiver, the fetch completion and
     * updateVisibleItems all return early without touching views.
     */
    boolean destroyed = false;
    /**
     * Starts true and is cleared only in onResume. While it is true, updateVisibleItems defers its
     * work to RefreshDelayTask instead of rebinding rows.
     */
    boolean paused = true;
    /**
     * Cleared only when the fetch completes. onLoadFinished does nothing while it is set.
     */
    boolean loading = true;
    /**
     * The index and button of the row whose refund is awaiting confirmation, stored here because
     * the dialog result carries only its tag. The index is -1 until confirmRefund runs.
     */
    int pendingRefundPosition = -1;
    Button pendingRefundButton = null;

    /**
     * Stays REGULAR until fetchSupporters decides otherwise. bindSupporter reads it to pick the
     * gross or net amount and to show or hide the actions row.
     */
    Crowdfunding_CampaignSupporters.SupporterMode mode = Crowdfunding_CampaignSupporters.SupporterMode.REGULAR;
    /**
     * Rebinds the visible rows whenever a "SupporterUpdated" local broadcast arrives. Broadcasts
     * with no action, or arriving after destruction, are ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (destroyed) return;

            String action = intent.getAction();
            if (action == null) return;
            if (action.equals("SupporterUpdated")) {
                updateVisibleItems();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crowdfunding_campaign_supporters);

        // Sizes the top and bottom frames to the inset heights kept in AppUtils, so the content
        // clears the system bars.
        View backgroundFrame = findViewById(R.id.background_frame);
        backgroundFrame.getLayoutParams().height = AppUtils.topInsetPx;

        View interiorFrame = findViewById(R.id.interior_frame);
        interiorFrame.getLayoutParams().height = AppUtils.bottomInsetPx;

        // Slidr adds swipe-to-dismiss to this activity. A sensitivity of 0.4 sets how readily the
        // swipe gesture starts.
        imageTransformer = Slidr.attach(this, new SlidrConfig.Builder()
                .sensitivity(0.4f)
                .build());

        homeButton = (Button) findViewById(R.id.home);
        homeButton.setOnClickListener(this);
        homeButton.setTypeface(AppUtils.appTypeface);
        closeButton = (Button) findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        closeButton.setTypeface(AppUtils.appTypeface);

        loadingBar = (ProgressBar) findViewById(R.id.l_bar);
        recyclerView = (RecyclerView) findViewById(R.id.q__list);
        recyclerView = (RecyclerView) findViewById(R.id.q__list);
        // The adapter is attached while the list is still empty, so it reports zero items until
        // showList notifies it after the fetch.
        adapter = new Crowdfunding_CampaignSupporters.SupporterAdapter();
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        emptyText = (TextView) findViewById(R.id.no_results_np_text);
        emptyLayout = (RelativeLayout) findViewById(R.id.no_results_layout);

        // Only the spinner is visible until onLoadFinished swaps in either the list or the empty
        // layout.
        loadingBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);

        // The receiver is registered before the fetch starts and is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("SupporterUpdated");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);

        // The single empty-string parameter is passed through but never read by fetchSupporters.
        FetchSupportersTask fetchTask = new FetchSupportersTask();
        fetchTask.execute(new String[]{""});
    }


  @Override
  public void onDestroy() {

        // Unregistering comes before the flag is set and before super, so no broadcast reaches a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        destroyed = true;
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
        // The flag is cleared after super, so a pending RefreshDelayTask loop finds the activity
        // resumed on its next pass and rebinds.
        paused = false;
    }

  @Override
  protected void onResumeFragments() {

        super.onResumeFragments();
        // Reports this activity to AppUtils each time its fragments resume.
        AppUtils.onActivityResumed(this);
    }

  @Override
  protected void onStop() {

      super.onStop();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

  }


    /**
     * doInBackground runs fetchSupporters and returns its raw response string. onPostExecute casts
     * that result back to String for onSupportersFetched.
     */
    private class FetchSupportersTask extends BackgroundTask {

        @Override
        public Object doInBackground(Object[] params) {
            return fetchSupporters((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onSupportersFetched((String) result);
        }

        /**
         * Rebuilds the supporters list from the server response and sets the mode. Each entry of
         * the top-level JSON object becomes one Supporter, and keys not named in the switch are
         * ignored. Any parse failure ends the loop, keeping the records already added. The raw
         * response is returned unchanged.
         */
        public String fetchSupporters(String... params) {

            supporters.clear();

            // Keys "u" and "s" always go in the request. "c" carries the selected campaign's id
            // only when a campaign is selected.
            HashMap<String,String> dataMap = new HashMap<>();
            dataMap.put("u", AppUtils.currentUser.name);
            dataMap.put("s", AppUtils.currentUser.pendingId);
            if (AppUtils.selectedCampaign != null) dataMap.put("c", AppUtils.selectedCampaign.id);

            String response = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/cm/cm_fetch_supporters.x", dataMap);
            String myId = AppUtils.currentUser.name;
            // The current user's name parsed as an integer. EXTENDED mode requires this value to
            // be above zero.
            int myIdNumeric = AppUtils.parseIntInRange(myId, 0, 0, Integer.MAX_VALUE);
            // Starts true and turns false at the first record whose userId differs from
            // myIdNumeric.
            boolean showSupporterFeesInfo = true;
            try {
                JSONObject jObject = new JSONObject(response);
                Iterator<String> keys = jObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject inner = jObject.getJSONObject(key);
                    Supporter supporter = new Supporter();
                    Iterator<String> innerKeys = inner.keys();
                    while (innerKeys.hasNext()) {
                        String innerKey = innerKeys.next();
                        switch (innerKey) {
                            case "campaign_id":
                                supporter.campaignId = inner.getString(innerKey);
                                break;
                            case "transaction_id":
                                supporter.transactionId = inner.getString(innerKey);
                                break;
                            case "comment":
                                // The comment is decoded first, then cleanComment converts literal
                                // backslash-n pairs into line breaks and strips the remaining
                                // backslashes.
                                supporter.comment = cleanComment(AppUtils.decode(inner.getString(innerKey)));
                                break;
                            case "user_id":
                                supporter.userId = inner.getInt(innerKey);
                                break;
                            case "supporter_id":
                                supporter.supporterId = inner.getInt(innerKey);
                                break;
                            case "supporter_location":
                                supporter.location = AppUtils.decode(inner.getString(innerKey)).trim();
                                break;
                            case "supporter_full_name":
                                supporter.name = AppUtils.decode(inner.getString(innerKey)).trim();
                                break;
                            case "refunded":
                                // Only the value 1 counts as refunded. Any other integer leaves
                                // the flag false.
                                supporter.refunded = inner.getInt(innerKey) == 1;
                                break;
                            case "timestamp":
                                supporter.timestamp = inner.getLong(innerKey);
                                break;
                            case "amount_value":
                                supporter.amountValue = inner.getDouble(innerKey);
                                break;
                            case "currency":
                                supporter.currency = inner.getString(innerKey);
                                break;
                            case "gross_amount":
                                supporter.grossAmount = inner.getDouble(innerKey);
                                break;
                            case "paypal_fee":
                                supporter.paypalFee = inner.getDouble(innerKey);
                                break;
                            case "platform_fees":
                                supporter.platformFees = inner.getDouble(innerKey);
                                break;
                            case "net_amount":
                                supporter.netAmount = inner.getDouble(innerKey);
                                break;
                        }
                    }
                    // Only the first name is shown
                    if (supporter.name.contains(" ")) {
                        // For example, "Ana Maria Lopez" splits on single spaces and keeps "Ana".
                        String words[] = supporter.name.split(" ");
                        supporter.name = words[0];
                    }
                    // The shortened name is decoded a second time, with TextDecoder, and trimmed
                    // again.
                    supporter.name = TextDecoder.decode(supporter.name).trim();

                    int supporterUserId = supporter.userId;
                    if (myIdNumeric != supporterUserId) showSupporterFeesInfo = false;

                    supporters.add(supporter);
                }
            } catch (Exception e) {

            }

            // Fees and refund actions are shown only when every record belongs to the current user
            mode = (showSupporterFeesInfo && supporters.size() > 0 && myIdNumeric > 0) ?
            Crowdfunding_CampaignSupporters.SupporterMode.EXTENDED : Crowdfunding_CampaignSupporters.SupporterMode.REGULAR;

            // In REGULAR mode refunded records are dropped. After each removal the index steps
            // back so the element that shifted into slot i is checked too. For example, with [A
            // refunded, B refunded, C], i=0 removes A, then i=0 removes B, and C stays.
            if (mode == Crowdfunding_CampaignSupporters.SupporterMode.REGULAR) {
                for (int i = 0; i < supporters.size(); i++) {
                    if (supporters.get(i).refunded) {
                        supporters.remove(i);
                        i--;
                    }
                }
            }

            return response;
        }

        @Override
        public void onPreExecute() {}

        /**
         * The response is not read here. The list and mode were already set by fetchSupporters.
         */
        public void onSupportersFetched(String response) {
            if (destroyed) return;

            loading = false;
            onLoadFinished();
        }
    }

    /**
     * Waits 50 ms and then calls updateVisibleItems. Because that method starts another delay
     * while paused, the two form a polling loop that ends once the activity resumes or is
     * destroyed.
     */
    private class RefreshDelayTask extends BackgroundTask {

        @Override
        public Object doInBackground(Object[] params) {
            return waitBriefly((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onDelayFinished((Void) result);
        }

        public Void waitBriefly(Void... params) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {

            }
            return null;
        }

        public void onDelayFinished(Void response) {
            updateVisibleItems();
        }
    }

    /**
     * Hides the spinner and shows the empty layout or the list. In the empty case the RecyclerView
     * stays GONE, as onCreate left it.
     */
    private void onLoadFinished() {

        if (loading) return;

        loadingBar.setVisibility(View.GONE);

        if (supporters.size() == 0) showEmptyState();
        else showList();
    }

    private void showEmptyState() {
        emptyLayout.setVisibility(View.VISIBLE);
        // The message passes through AppUtils.fromHtml before it is displayed.
        emptyText.setText(AppUtils.fromHtml("No campaign supporters yet..."));
    }

    private void showList() {
        emptyLayout.setVisibility(View.GONE);
        // Notifying here makes the adapter pick up the records added while it was reporting zero
        // items.
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the outer supporters list directly. Changes to that list therefore reach the screen
     * only through notifyDataSetChanged in showList or through the in-place rebinds of
     * updateVisibleItems.
     */
    public class SupporterAdapter extends RecyclerView.Adapter {

        @Override
        public Crowdfunding_CampaignSupporters.SupporterViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = getLayoutInflater().inflate(R.layout.crowdfunding_campaign_supporter_view, parent, false);
            Crowdfunding_CampaignSupporters.SupporterViewHolder vh = new Crowdfunding_CampaignSupporters.SupporterViewHolder(v);
            // The holder is stored as the row view's tag so that updateVisibleItems can recover it
            // from a child view of the RecyclerView.
            v.setTag(vh);

            return vh;
        }

        public void bindItem(Crowdfunding_CampaignSupporters.SupporterViewHolder vh, int position) {
            // Marks the holder as not recyclable, so RecyclerView does not reuse it for another
            // position. Each row therefore keeps its own views and any refund spinner shown on
            // them.
            vh.setIsRecyclable(false);
            bindSupporter(position, vh);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((Crowdfunding_CampaignSupporters.SupporterViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {

            return supporters.size();
        }
    }

    /**
     * Holds one row's views. position is the index last bound by bindSupporter, and it stays -1
     * until the first bind. Both click handlers pass it to methods that ignore out-of-range
     * indexes.
     */
    public class SupporterViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar refundProgress;
        public RelativeLayout actionsLayout;
        public Button storiesButton;
        public Button refundButton;
        public ImageView image;
        public TextView nameText;
        public TextView dateText;
        public TextView grossText;
        public TextView paypalFeeText;
        public TextView transactionFeeText;
        public TextView paymentText;
        public TextView refundedText;
        public TextView commentText;
        public TextView locationText;

        public CardView imageCard;

        public int position = -1;

        public SupporterViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.image);
            imageCard = (CardView) view.findViewById(R.id.image_card);
            nameText = (TextView) view.findViewById(R.id.supporter_name);
            locationText = (TextView) view.findViewById(R.id.supporter_location);
            grossText = (TextView) view.findViewById(R.id.supporter_contribution_gross);
            paypalFeeText = (TextView) view.findViewById(R.id.supporter_paypal_fee);
            transactionFeeText = (TextView) view.findViewById(R.id.supporter_transaction_fee);
            paymentText = (TextView) view.findViewById(R.id.supporter_payment);
            commentText = (TextView) view.findViewById(R.id.supporter_comment);
            dateText = (TextView) view.findViewById(R.id.supporter_date);
            refundedText = (TextView) view.findViewById(R.id.supporter_refunded);
            actionsLayout = (RelativeLayout) view.findViewById(R.id.supporter_actions_layout);
            refundProgress = (ProgressBar) view.findViewById(R.id.fund_progress);

            storiesButton = (Button) view.findViewById(R.id.stories_button);
            // The button lambdas read position when clicked rather than when wired, so they always
            // act on the row's latest binding.
            storiesButton.setOnClickListener(v -> onStoriesClick(v));
            refundButton = (Button) view.findViewById(R.id.refund_button);
            refundButton.setOnClickListener(v -> onRefundClick(v));
        }

        private void onStoriesClick(View view) {
            openSupporterStories(position, storiesButton);
        }

        private void onRefundClick(View view) {
            confirmRefund(position, refundButton);
        }
    }

    /**
     * REGULAR shows each supporter's gross amount and hides the actions row. EXTENDED shows the
     * net amount plus either the refund button or the refunded label.
     */
    enum SupporterMode {
        REGULAR,
        EXTENDED;
    }

    /**
     * The tag "alert:" plus the request code is what onDialogResult parses to route the answer.
     * Exceptions thrown while showing the dialog are swallowed.
     */
    private void showAlert(int requestCode, String title, String message, String positiveButtonText, String negativeButtonText) {
        try {
            AlertDialogFragment.newWithButtons(title, message, positiveButtonText, negativeButtonText).show(getSupportFragmentManager().beginTransaction(), "alert:" + requestCode);
        } catch (Exception e) {

        }
    }

    /**
     * A message-only dialog that uses the same tag scheme as showAlert, so its confirmation also
     * reaches onDialogResult.
     */
    private void showAlertDialog(int requestCode, String title, String message, boolean keepNotificationVisible, boolean largeFont)
    {
        DialogFragment dialog = AlertDialogFragment.newWithMessage(title, message, keepNotificationVisible, largeFont);
        try {
            dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + requestCode);
        } catch (Exception e) {

        }
    }

    /**
     * Parses the number after the colon in the tag, so "alert:12" yields 12 and an unparseable tag
     * leaves -1. On confirmation, 12 sends the pending refund and 13 rebinds the visible rows. A
     * cancelled dialog has its code parsed but triggers nothing.
     */
    @Override
    public void onDialogResult(String tag, boolean cancelled, CharSequence chosenText)
    {
        int requestCode = -1;
        String key = "alert:";
        if (!cancelled && tag.startsWith(key)) {
            try {
                requestCode = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) {

            }
            if (requestCode >= 0) {
                switch(requestCode) {
                    case 12:
                        sendRefundRequest();
                        break;
                    case 13:
                        updateVisibleItems();
                        break;
                }
            }
        }
        else if (cancelled && tag.startsWith(key)) {
            try {
                requestCode = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) {

            }
        }

    }

    /**
     * Opens UsersStoriesAndListings for the supporter's supporterId and first name with request
     * code 9040. The stories button is the shared element of the scene transition.
     * onActivityResult only calls super, so the result is not used.
     */
    private void openSupporterStories(int position, Button storiesButton) {
        if (position < 0 || position >= supporters.size()) return;

        Supporter supporter = supporters.get(position);

        Intent intent = new Intent(this, UsersStoriesAndListings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("user_id", supporter.supporterId);
        intent.putExtra("first_name", supporter.name);
        startActivityForResult(intent, 9040, ActivityOptionsCompat.makeSceneTransitionAnimation(this, storiesButton, "userStoriesListingsTransition").toBundle());
    }

    /**
     * Stores the row before showing the dialog, because onDialogResult receives only the tag and
     * sendRefundRequest reads the stored values.
     */
    private void confirmRefund(int position, Button refundButton) {
        if (position < 0 || position >= supporters.size()) return;

        pendingRefundPosition = position;
        pendingRefundButton = refundButton;
        showAlert(12, "", "Would you like to refund this payment?", "REFUND", "CANCEL");
    }

    /**
     * Swaps the row's refund button for the progress bar found in the button's parent, then posts
     * the refund for the stored row's transaction. position is copied into a final local, so the
     * callback updates the row that was confirmed even if another refund is confirmed later.
     */
    private void sendRefundRequest() {
        final int position = pendingRefundPosition;
        final View refundButton = pendingRefundButton;
        refundButton.setVisibility(View.INVISIBLE);
        if (refundButton.getParent() != null) {
            RelativeLayout buttonContainer = (RelativeLayout) refundButton.getParent();
            ProgressBar refundProgress = (ProgressBar) buttonContainer.findViewById(R.id.fund_progress);
            refundProgress.setVisibility(View.VISIBLE);
        }

        Supporter supporter = supporters.get(position);
        String transactionId = supporter.transactionId;
        // An empty transaction id stops here, before any request is built.
        if ("".equals(transactionId)) return;

        // Math.random() is below 1, so the cast gives 0 to 899999999 and the sum is always a
        // nine-digit number. For example, 0.5 gives 450000000 + 100000000 = 550000000, sent as
        // "request_550000000".
        int requestId = (int) (900000000 * Math.random()) + 100000000;
        String paypalRequestId = "request_" + requestId;
        String packageName = getPackageName();

        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("s", AppUtils.currentUser.pendingId);
        dataMap.put("t", transactionId);
        dataMap.put("c", "1");
        dataMap.put("www", "0");
        dataMap.put("a", packageName);
        // Sent as "1" or "0" according to AppUtils.sandboxMode.
        dataMap.put("sandbox", "" + (AppUtils.sandboxMode ? 1 : 0));
        dataMap.put("paypalRequestId", paypalRequestId);

        // The arguments are method, URL, form map and null. The response is handed to
        // onRefundResult along with the captured row index.
        new HttpRequests.RequestTask(response -> onRefundResult(position, response)).execute(new Object[]{"POST", "https://" + AppUtils.serverHost + "/pp/refund_purchase.x", dataMap, null});
    }

    /**
     * Any response starting with "refunded:1" counts as success: the record is marked refunded and
     * the rebind shows the refunded label and hides the spinner. Any other response, including
     * null, shows an error dialog with code 13. Confirming that dialog rebinds the row, which
     * hides the spinner and brings the refund button back.
     */
    private void onRefundResult(int position, String response) {
        if (response != null && response.startsWith("refunded:1")) {
            if (position >= 0 && position < supporters.size()) {
                Supporter supporter = supporters.get(position);
                supporter.refunded = true;
            }
            updateVisibleItems();
        }
        else {
            showAlertDialog(13, "", "Unable to refund this transaction at the moment. Please try again in a few minutes.", true, false);
        }
    }

    /**
     * Fills one row from supporters[position]. position is stored in the holder before the range
     * check, so the click handlers still see the index they were bound with.
     */
    private void bindSupporter(int position, SupporterViewHolder vh) {
        vh.position = position;
        if (position < 0 || position >= supporters.size()) return;

        final Supporter supporter = supporters.get(position);
        String dateText = formatTimestamp(supporter.timestamp);
        vh.dateText.setText(dateText);

        // imageState -1 marks a supporter whose image failed to load before. Such rows skip the
        // request and hide the image card.
        if (supporter.imageState != -1) {
            final ImageView image = vh.image;
            final CardView imageCard = vh.imageCard;
            image.setImageBitmap(null);
            imageCard.setVisibility(View.VISIBLE);
            int supporterId = supporter.supporterId;
            // Keeps the id's last four digits, zero-padded, so 123456 gives "3456" and 42 gives
            // "0042".
            String imageFileSuffix = String.format("%04d", supporterId % 10000);
            String viewUrl = "https://" + AppUtils.imageHost(supporterId) + "/ff/" + supporterId + "/" + imageFileSuffix + "/image";

            RequestBuilder imageRequest =
                    (RequestBuilder) Glide.with(this)
                    .load(viewUrl)
                    .centerCrop();

            imageRequest.listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    // Records the failure on the supporter so later binds skip the request.
                    // Returning false lets Glide go on to update the target as usual.
                    supporters.get(position).imageState = -1;
                    if (imageCard != null) imageCard.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    if (imageCard != null) imageCard.setVisibility(View.VISIBLE);
                    return false;
                }
            })
            .into(image);
        }
        else {
            vh.image.setImageBitmap(null);
            vh.imageCard.setVisibility(View.GONE);
        }

        // Refunded supporters are drawn grey instead of green. In both modes the cents are shrunk
        // at 26 dip.
        double amount = (mode == Crowdfunding_CampaignSupporters.SupporterMode.REGULAR) ? supporter.grossAmount : supporter.netAmount;
        int amountColor = Color.parseColor(supporter.refunded ? "#aaaaaa" : "#00aa00");
        SpannableString amountText = formatAmount(amount, supporter.currency, amountColor, 26, true, false, "", "");
        vh.grossText.setText(amountText);

        double paypalFee = supporter.paypalFee;
        // The fee lines read as a sum. For example, "+ $0.59 PayPal fee" and "+ $0.25 transaction
        // fee" lead to "= $10.00 payment amount", the gross figure.
        SpannableString paypalFeeText = formatAmount(paypalFee, supporter.currency, Color.parseColor(supporter.refunded ? "#aaaaaa" : "#888888"), 14, false, true, " PayPal fee", "+ ");
        vh.paypalFeeText.setText(paypalFeeText);

        double transactionFee = supporter.platformFees;
        SpannableString transactionFeeText = formatAmount(transactionFee, supporter.currency, Color.parseColor(supporter.refunded ? "#aaaaaa" : "#888888"), 14, false, true, " transaction fee", "+ ");
        vh.transactionFeeText.setText(transactionFeeText);

        double paymentAmount = supporter.grossAmount;
        SpannableString paymentAmountText = formatAmount(paymentAmount, supporter.currency, Color.parseColor(supporter.refunded ? "#aaaaaa" : "#888888"), 14, false, true, " payment amount", "= ");
        vh.paymentText.setText(paymentAmountText);

        vh.commentText.setText(supporter.comment);
        // An empty comment hides its TextView so it takes no space.
        vh.commentText.setVisibility("".equals(supporter.comment) ? View.GONE : View.VISIBLE);
        vh.commentText.setTextColor(Color.parseColor(supporter.refunded ? "#aaaaaa" : "#000000"));

        vh.nameText.setText(supporter.name);
        vh.locationText.setText(supporter.location);

        if (mode == Crowdfunding_CampaignSupporters.SupporterMode.REGULAR) {
            vh.actionsLayout.setVisibility(View.GONE);
            vh.refundButton.setVisibility(View.GONE);
            vh.refundedText.setVisibility(View.GONE);
        }
        else {
            vh.actionsLayout.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps each view's layout space, so the refund button and
            // the refunded label swap without shifting the row.
            vh.refundButton.setVisibility(supporter.refunded ? View.INVISIBLE : View.VISIBLE);
            vh.refundedText.setVisibility(supporter.refunded ? View.VISIBLE : View.INVISIBLE);
        }

        // Every bind hides the refund spinner, so rebinding after a refund result ends any spinner
        // sendRefundRequest showed.
        vh.refundProgress.setVisibility(View.GONE);
    }

    /**
     * Formats with the US currency format, then swaps the dollar sign for a trailing code when the
     * currency is other than empty, "USD" or "$". amountLength is taken before the code and label
     * are appended, so the shrink covers the last three characters of the number itself. For
     * example, 1234.5 in "EUR" becomes "1,234.50 EUR", and with hideCents ".50" is drawn at 26*0.6
     * = 15 dip.
     */
    private SpannableString formatAmount(double a, String currencyCode, int color, int textSize, boolean hideCents, boolean label, String labelText, String labelPrefix) {
        Locale locale = new Locale("en", "US");
        String amount = labelPrefix + NumberFormat.getCurrencyInstance(locale).format(a);

        String symbolLabel = "";
        String dollarLabel = "$";
        int amountLength = amount.length();
        // Other currencies show their code after the number instead of the dollar sign
        if (!"".equals(currencyCode) && !"USD".equals(currencyCode) && !dollarLabel.equals(currencyCode)) {
            amount = amount.replaceFirst("\\$","");
            amountLength = amount.length();
            symbolLabel = " " + currencyCode;
        }
        amount = amount + symbolLabel + labelText;
        SpannableString spanString = new SpannableString(amount);
        spanString.setSpan(new TypefaceSpan(label ? "sans-serif" : "sans-serif-light"), 0, amount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new AbsoluteSizeSpan(textSize, true), 0, amount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(color), 0, amount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (hideCents && amountLength > 3)
            spanString.setSpan(new AbsoluteSizeSpan((int)(textSize * 0.6), true), amountLength-3, amountLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanString;
    }

    /**
     * The timestamp is in seconds and is scaled to milliseconds. The result is the locale's medium
     * date, a comma, then the short time. For example, if the locale writes the year after ", ", a
     * date in the current year loses that part. Any exception yields an empty string.
     */
    private String formatTimestamp(long invoiceDate) {
        String formattedDate = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis((long) invoiceDate * 1000L);
            Locale locale = getResources().getConfiguration().locale;
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            String dateText = dateFormat.format(cal.getTime());
            String timeText = timeFormat.format(cal.getTime());
            int year = Calendar.getInstance().get(Calendar.YEAR);
            // The current year is left out
            dateText = dateText.replaceAll(", " + year, "");
            formattedDate = dateText.length() > 0 ? dateText + "," : dateText;
            formattedDate += " " + timeText;
        } catch (Exception e) {

        }

        return formattedDate;
    }

    /**
     * The first pattern matches a literal backslash followed by n, so an escaped newline becomes a
     * real line break before the remaining backslashes are removed.
     */
    private String cleanComment(String input) {
        return input.replaceAll("\\\\n", "\n").replaceAll("\\\\", "").trim();
    }

    /**
     * Rebinds only the rows on screen, without notifying the adapter. Off-screen rows pick up
     * changes when they are next bound.
     */
    private void updateVisibleItems() {
        if (destroyed) return;

        // While paused, try again shortly
        if (paused) {
            RefreshDelayTask closeTask = new RefreshDelayTask();
            closeTask.execute(new Void[0]);
            return;
        }

        int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
        // Both indexes are -1 when no row is visible, for example before layout or with an empty
        // list.
        if (firstVisibleIndex < 0 || lastVisibleIndex < 0) return;

        for (int i = 0; i <= (lastVisibleIndex - firstVisibleIndex); i++) {
            int listingIndex = firstVisibleIndex + i;
            if (listingIndex >= supporters.size()) continue;
            // Child i of the RecyclerView is the row at adapter position firstVisibleIndex + i.
            // Its holder comes from the tag set in onCreateViewHolder.
            View view = recyclerView.getChildAt(i);
            Crowdfunding_CampaignSupporters.SupporterViewHolder vh = (SupporterViewHolder) view.getTag();

            bindSupporter(listingIndex, vh);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Home opens the main screen, and close finishes only this activity.
        if (view.getId() == R.id.home) goHome();
        else if (view.getId() == R.id.close) finish();
    }

    private void goHome() {
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        // With CLEAR_TOP and SINGLE_TOP, an instance of MainScreen_Integrated already in the task
        // is reused and every activity above it is finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Marks the activity as destroyed as soon as back is released, so pending fetch
                // and refresh callbacks stop before onDestroy runs. The event still goes on to
                // super.
                destroyed = true;
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
