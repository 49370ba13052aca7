/*
 * Runs a full-screen activity that sells coin packs and spends coins on a top-post, using three
 * animated overlays: a packs list built from the billing client's product details, a top-post
 * panel, and a purchase confirmation panel. The "startingPage" extra picks which overlay opens
 * first; any other value ends the activity at once. It talks to other components only through
 * local broadcasts: it sends balance, spend, top-post and wallet requests, and its receiver
 * handles server responses, completed purchases and in-app errors. The animating and transitioning
 * flags stop overlapping animations, and the end of each hide animation decides whether to reopen
 * the packs overlay or finish. Results go back through setResult, with text in an "errorMessage"
 * extra.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;


import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BillingManager;
import app.util.SettingsStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Registered as the click listener for every static button and overlay background, and as the
 * ActivityListener that receives alert dialog results in onDialogResult.
 */
public class CoinsPurchaseView extends FragmentActivity implements View.OnClickListener, ActivityListener {

    /**
     * Direction passed to the set*Overlay and animate*Overlay methods.
     */
    enum OverlayVisibility { SHOW, HIDE };
    /**
     * Records which overlay the activity opened with; when the packs overlay closes,
     * PURCHASE_COINS ends the activity, while TOPPOSTING_MESSAGE ends it only if the top-post
     * overlay is not showing.
     */
    enum EntryPoint { PURCHASE_COINS, TOPPOSTING_MESSAGE };

    RelativeLayout backgroundLayout;
    RelativeLayout purchaseOverlay;
    ScrollView purchaseScroll;

    CheckBox termsCheckBox;
    RelativeLayout packsOverlay, topPostOverlay;
    ScrollView packsScroll, topPostScroll;
    EntryPoint entryPoint;
    /**
     * Set when a billing flow is launched from a product button; while non-empty,
     * onPurchaseCompleted re-enables the buttons and closes the packs overlay so the thank-you
     * dialog can appear.
     */
    public String purchasedProductId = "";
    /**
     * Milliseconds for each animation phase; every show or hide chains two phases, so a full
     * transition takes about 500 ms.
     */
    static int animationDuration = 250;
    /**
     * animating is shared by the purchase and top-post overlays, so only one of them can animate
     * at a time; transitioning guards the packs overlay alone; balanceRequested stops duplicate
     * balance requests while one is in flight.
     */
    boolean animating = false, transitioning = false, balanceRequested = false;
    /**
     * Empty means no balance has arrived yet; the overlay setters test for this to decide whether
     * to request one.
     */
    String coinBalance = "";
    private String paidCoinBalance = "";
    /**
     * Set by the on-screen back button so the matching hide animation reopens the packs overlay
     * instead of finishing the activity.
     */
    boolean pendingPurchaseReopen = false, pendingTopPostReopen = false;

    /**
     * Raised after a completed purchase and consumed when the packs overlay finishes hiding, which
     * then shows the thank-you dialog (action 44); showing the packs overlay clears it.
     */
    public boolean purchaseCompleted = false;
    /**
     * Makes the end of the purchase overlay's hide animation call finishWithSuccess.
     */
    boolean closeAfterPurchase = false;
    /**
     * Text handed to finishWithResult when the packs overlay closes; stays empty unless a
     * purchase-related server failure arrives.
     */
    String statusMessage = "";
    /**
     * price is in coins and defaults to 200 unless the "price" extra overrides it; postingIndex
     * stays -1 unless "i_posting" is supplied.
     */
    private int price = 200, postingIndex = -1;
    private String postingId = "", postingCenterId = "";
    private boolean billingRetried = false;
    /**
     * Filled by onProductsLoaded in the order the billing library returned them; read when
     * building rows, launching a flow and toggling buttons.
     */
    private ArrayList<ProductDetails> products = new ArrayList<>();
    private RelativeLayout productContainer = null;

    /*
     * Event Handlers.
     */

    private void onPrimaryButtonClick()
    {
        // updateMainButton sets the label to "TOP-POST" or "COIN PACKS"; lowering the case lets
        // "TOP-POST" match, and any other label opens the packs overlay.
        String currentLabel = ((Button)findViewById(R.id.primaryButton)).getText().toString().toLowerCase();
        if (currentLabel.startsWith("top-post")) {
            startTopPost();
        } else {
            setPacksOverlay(OverlayVisibility.SHOW);
        }
    }

    /**
     * Matches the clicked button's tag, which buildProductList set to the product id, against the
     * loaded products; if ids repeat the last match wins, and no match returns without doing
     * anything.
     */
    private void startBillingFlow(View clickedButton)
    {
        ProductDetails selected = null;
        for (ProductDetails details : products) {
            if (details.getProductId().equals(clickedButton.getTag().toString())) {
                selected = details;
            }
        }
        if (selected == null)
            return;

        // Disables every product button so a second tap cannot launch another flow while the
        // billing UI is open; showing or hiding the packs overlay, or a completed purchase,
        // enables them again.
        setProductsEnabled(false);
        purchasedProductId = selected.getProductId();

        BillingFlowParams params =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(selected).build()
                        )
                ).build();

        // The outcome is not read here; this activity learns of a finished purchase only through
        // the "CompletedPurchase" broadcast.
        AppUtils.billingClient.launchBillingFlow(this,params);
    }

    /**
     * Treats the broadcast balance as the new total and passes "0" as the paid balance, so
     * paidCoinBalance is overwritten with "0".
     */
    private void onPurchaseCompleted(String newBalance)
    {
        onBalanceReceived(newBalance,"0");

        // only when the purchase was started from a product button on this screen.
        if (!"".equals(purchasedProductId)) {
            setProductsEnabled(true);
            purchaseCompleted = true;
            hidePacksOverlay();
        }
    }

    /**
     * On-screen back button: from the purchase or top-post overlay it hides that overlay and flags
     * a reopen, so the packs overlay appears after the hide ends; otherwise it shows the packs
     * overlay directly.
     */
    private void onBackNavigation()
    {
        if (purchaseOverlay.getVisibility() == View.VISIBLE) {
            pendingPurchaseReopen = true;
            setPurchaseOverlay(OverlayVisibility.HIDE);
        } else if (topPostOverlay.getVisibility() == View.VISIBLE) {
            pendingTopPostReopen = true;
            setTopPostOverlay(OverlayVisibility.HIDE);
        } else {
            setPacksOverlay(OverlayVisibility.SHOW);
        }
    }

    /**
     * Stores the flag on AppUtils and persists it through SettingsStore.saveCpAccount so it
     * outlives this activity.
     */
    private void acceptTerms() {
        AppUtils.doNotShowPostingConvenienceFeeWarning = true;
        SettingsStore.saveCpAccount();
    }

    private void hidePacksOverlay() { setPacksOverlay(OverlayVisibility.HIDE); }
    private void hideTopPostOverlay() { setTopPostOverlay(OverlayVisibility.HIDE); }

    @Override
    public void onClick(View v) {
        // Tapping the dimmed background ends the activity as cancelled with no message; tapping an
        // overlay's own background counts as its cancel button.
        if (v.getId() == R.id.backgroundLayout) {
            finishWithResult("");
        } else if (v.getId() == R.id.purchaseCancelButton || v.getId() == R.id.purchaseOverlay) {
            setPurchaseOverlay(OverlayVisibility.HIDE);
        } else if (v.getId() == R.id.purchaseConfirmButton) {
            // Set before the hide starts because the hide animation's end callback reads it to
            // choose finishWithSuccess; the terms are saved only when the box is ticked, and the
            // overlay hides either way.
            closeAfterPurchase = true;
            if (termsCheckBox.isChecked()) {
                acceptTerms();
            }
            setPurchaseOverlay(OverlayVisibility.HIDE);
        } else if (v.getId() == R.id.refreshBalanceButton) {
            requestCoinBalance();
        } else if (v.getId() == R.id.backButton) {
            onBackNavigation();
        } else if (v.getId() == R.id.packsCloseButton || v.getId() == R.id.packsOverlay) {
            hidePacksOverlay();
        } else if (v.getId() == R.id.topPostCancelButton || v.getId() == R.id.topPostOverlay) {
            hideTopPostOverlay();
        } else if (v.getId() == R.id.primaryButton) {
            onPrimaryButtonClick();
        } else if (v.getId() == R.id.walletButton) {
            openWalletView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.coins_purchase_view);

        // set the header and footer heights.
        int headerHeight = AppUtils.topInsetPx, footerHeight = AppUtils.bottomInsetPx;
        findViewById(R.id.header).getLayoutParams().height = headerHeight;
        findViewById(R.id.footer).getLayoutParams().height = footerHeight;

        findViewById(R.id.header).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.footer).setBackgroundColor(Color.TRANSPARENT);

        String startingPage = "";

        // Every extra is optional; a missing one keeps the field default (price 200, postingIndex
        // -1, empty ids), and the null checks keep a null string from replacing an empty default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("startingPage") != null) {
                startingPage = extras.getString("startingPage");
            }

            if (extras.containsKey("price")) {
                price = extras.getInt("price");
            }

            if (extras.containsKey("i_posting")) {
                postingIndex = extras.getInt("i_posting");
            }
            
            if (extras.getString("posting_id") != null) {
                postingId = extras.getString("posting_id");
            }

            if (extras.getString("posting_center_id") != null) {
                postingCenterId = extras.getString("posting_center_id");
            }
        }

        backgroundLayout = (RelativeLayout)findViewById(R.id.backgroundLayout);
        backgroundLayout.setOnClickListener(this);

        purchaseOverlay = (RelativeLayout)findViewById(R.id.purchaseOverlay);
        purchaseScroll = (ScrollView)findViewById(R.id.purchaseScroll);
        termsCheckBox = (CheckBox)findViewById(R.id.termsCheckBox);
        purchaseOverlay.setOnClickListener(this);
        ((Button)findViewById(R.id.refreshBalanceButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.purchaseCancelButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.purchaseConfirmButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.backButton)).setOnClickListener(this);

        packsOverlay = (RelativeLayout)findViewById(R.id.packsOverlay);
        packsScroll = (ScrollView)findViewById(R.id.packsScroll);
        packsOverlay.setOnClickListener(this);
        ((Button)findViewById(R.id.packsCloseButton)).setOnClickListener(this);
        productContainer = (RelativeLayout)findViewById(R.id.productContainer);
        ((TextView)findViewById(R.id.packsLinkText)).setMovementMethod(LinkMovementMethod.getInstance());

        topPostOverlay = (RelativeLayout)findViewById(R.id.topPostOverlay);
        topPostOverlay.setOnClickListener(this);
        topPostScroll = (ScrollView) findViewById(R.id.topPostScroll);
        ((Button)findViewById(R.id.primaryButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.topPostCancelButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.walletButton)).setOnClickListener(this);
        ((TextView)findViewById(R.id.topPostLinkText)).setMovementMethod(LinkMovementMethod.getInstance());

        // setup the broadcast receiver.
        IntentFilter responseFilter = new IntentFilter();
        // The receiver is registered before connectBillingClient and the first balance request
        // run, so their replies cannot arrive before it exists; onDestroy unregisters it.
        responseFilter.addAction("InAppMessage");
        responseFilter.addAction("CompletedPurchase");
        responseFilter.addAction("CoinsServerResponse");
        responseFilter.addAction("ForcedTopPostFinishedOk");
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, responseFilter);

        // start the billing client.
        connectBillingClient();

        // "purchase_coins" opens the packs list and "paid_topposting_message" opens the top-post
        // panel; a missing or other value finishes with RESULT_CANCELED and no message.
        if (startingPage.equals("purchase_coins")) {
            entryPoint = EntryPoint.PURCHASE_COINS;
            setPacksOverlay(OverlayVisibility.SHOW);
        } else if (startingPage.equals("paid_topposting_message")) {
            entryPoint = EntryPoint.TOPPOSTING_MESSAGE;
            setTopPostOverlay(OverlayVisibility.SHOW);
        } else {
            finishWithResult("");
        }
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Hardware back closes the topmost visible overlay in the order purchase, top-post, packs,
        // and ends the activity when none is visible; returning true consumes the key so the
        // default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (purchaseOverlay.getVisibility() == View.VISIBLE) {
                setPurchaseOverlay(OverlayVisibility.HIDE);
            } else if (topPostOverlay.getVisibility() == View.VISIBLE) {
                hideTopPostOverlay();
            } else if (packsOverlay.getVisibility() == View.VISIBLE) {
                hidePacksOverlay();
            } else {
                finishWithResult("");
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onDialogResult(String controlTag, boolean cancelled, CharSequence selectedValue) {
        if (!cancelled) {
            if (controlTag.startsWith("alert:")) {
                int action = -1;
                try {
                    action = Integer.parseInt(controlTag.split(":")[1]);
                } catch (Exception e) {

                }

                if (action >= 0) {
                    switch (action) {
                        case 3: {
                            hidePacksOverlay();
                            break;
                        }
                        case 44: {
                            // Same rule as the packs overlay's hide: a coin-purchase entry, or no
                            // visible top-post panel, ends the activity; "coin_balance:350" makes
                            // finishWithResult report RESULT_OK.
                            if (entryPoint == EntryPoint.PURCHASE_COINS || topPostOverlay.getVisibility() != View.VISIBLE) {
                                finishWithResult("coin_balance:" + coinBalance);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Broadcast receiver.
     */

    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {

            // Dispatches on the action; extras are read without null checks, so each sender must
            // supply the extras its action needs.
            String action = broadcastIntent.getAction();

            if (action.equals("CoinsServerResponse")) {
                String responseType = broadcastIntent.getStringExtra("responseType"),
                        responseMessage = broadcastIntent.getStringExtra("responseMessage");

                // These three purchase failures store a connection error and close the packs
                // overlay, whose hide callback then passes the message to finishWithResult; the
                // text uses the same ":::" separator as the billing setup errors.
                if (responseType.equals("failed")) {
                    if (responseMessage.equals("failedObtainingAccountIdForPurchasing") ||
                            responseMessage.equals("failedRecordingPurchase") ||
                            responseMessage.equals("failedActivatingPurchase")) {

                        statusMessage = "Connection error:::Please check your Internet connection and try again.";
                        hidePacksOverlay();
                    } else if (responseMessage.equals("failedRecordingSpentCoins")) {
                        finishWithResult("Connection error:::Please check your Internet connection and try again.");
                    }
                } else if (responseType.equals("balance")) {
                    // The message is expected as "cc:<total>,pc:<paid>". For example, "cc:350,pc:200"
                    // gives a total of 350 and paid 200; a failed request ("" or "error:...") shows
                    // the refresh button again.
                    String[] responseParts = responseMessage.split(",");
                    if (responseParts.length < 2) { balanceRequested = false; postStatusUpdate(1, ""); return; }
                    // replace strips the "cc:" and "pc:" prefixes; a part that lacks its prefix is
                    // passed through unchanged.
                    onBalanceReceived(responseParts[0].replace("cc:",""), responseParts[1].replace("pc:",""));
                } else if (responseType.equals("topPostingFinished")) {
                    // The message is split and checked in onTopPostFinished.
                    onTopPostFinished(responseMessage);
                }
            } else if (action.equals("ForcedTopPostFinishedOk")) {
                // The forced top-post succeeded, so the spent coins are reported to the server.
                requestCoinsSpent();
            }

            // Separate ifs rather than else-if, but each broadcast carries only one action, so at
            // most one branch runs.
            if (action.equals("InAppMessage")) {
                String message = broadcastIntent.getStringExtra("message");
                if (message.startsWith("error")) {
                    // The pattern removes "error" and the run of colons after it, so "error::Card
                    // declined" shows "Card declined"; if no colon follows "error" nothing is
                    // removed and the whole text is shown.
                    String errorMessage = message.replaceFirst("error[:]+","");
                    showInAppError(errorMessage);
                }
            }

            if (action.equals("CompletedPurchase")) {
                // The purchase's updated total becomes the displayed balance.
                String balance = broadcastIntent.getStringExtra("updatedBalance");
                onPurchaseCompleted(balance);
            }
        }
    };

    /*
     * Update the balance area on the UI thread.
     */

    final void postStatusUpdate(final int type, final String updatedBalance) {
        // Type 1 shows the refresh button, 2 the progress spinner and 3 the balance text; the work
        // is posted to the UI thread because showBalanceState changes views.
        this.runOnUiThread(() -> showBalanceState(type,updatedBalance));
    }

    /*
     * Finish and close the view (success).
     */

    final void finishWithSuccess() {
        // RESULT_OK with an empty intent: unlike finishWithResult, no message extra is attached.
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    /**
     * Expects at least three ":"-separated parts, with the new balance in the second; "ok:150:abc"
     * sets coinBalance to "150" and finishes with RESULT_OK and "topPostingOk"=1. With fewer parts
     * nothing happens and the progress stays on screen.
     */
    private void onTopPostFinished(String messageWithBalance) {
        String[] messageParts = messageWithBalance.split(":");
        if (messageParts.length >= 3) {
            coinBalance = messageParts[1];
            String postingId = messageParts[2];
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            intent.putExtra("topPostingOk","1");
            finish();
        }
    }

    /*
     * Store the received Coin balance and display it.
     */

    private void onBalanceReceived(String balance, String paidBalance) {

        balanceRequested = false;
        coinBalance = (balance.length() == 0)? "0": balance;
        paidCoinBalance = (paidBalance.length() == 0)? "0": paidBalance;

        postStatusUpdate(3,coinBalance);
        updateBalanceViews();
    }

    /**
     * Looks buttons up by their product-id tag, so ids with no built button (for example before
     * buildProductList runs) are skipped; the card turns grey when disabled and back to the accent
     * colour when enabled, but only when its parent is exactly a CardView.
     */
    private void setProductsEnabled(boolean enabled) {
        for (ProductDetails details : products) {

            Button button = (Button)productContainer.findViewWithTag(details.getProductId());
            if (button != null) {
                button.setEnabled(enabled);

                if (button.getParent().getClass().equals(CardView.class)) {
                    ((CardView)button.getParent()).setCardBackgroundColor(enabled
                            ? AppUtils.accentColor() : Color.parseColor("#cccccc"));
                }
            }
        }
    }

    /**
     * A call that arrives while a purchase or top-post animation runs is dropped, not queued; the
     * flag is cleared in the animation end callbacks.
     */
    private void setPurchaseOverlay(OverlayVisibility visibility) {

        if (animating)
            return;
        animating = true;

        runOnUiThread(() -> animatePurchaseOverlay(visibility));
    }

    /**
     * Before showing, the top-post panel requests the balance if none is known and none is in
     * flight, otherwise it refreshes the balance views at once; like setPurchaseOverlay it drops
     * calls made during an animation.
     */
    private void setTopPostOverlay(OverlayVisibility visibility) {
        
        if (animating)
            return;
        animating = true;

        if (visibility == OverlayVisibility.SHOW) {
            if (coinBalance.length() == 0 && !balanceRequested) {
                requestCoinBalance();
            } else {
                updateBalanceViews();
            }
        }

        runOnUiThread(() -> animateTopPostOverlay(visibility));
    }

    /**
     * Unlike the other two setters, a call made mid-transition is retried through
     * DelayedVisibilityTask about 100 ms later, repeating until the running animation clears
     * transitioning; the direction travels as "1" for show and "0" for hide.
     */
    final void setPacksOverlay(OverlayVisibility visibility) {

        if (transitioning) {
            new DelayedVisibilityTask().execute(new String[]{ (visibility == OverlayVisibility.SHOW)? "1": "0" });
            return;
        }
        transitioning = true;

        if (visibility == OverlayVisibility.SHOW) {
            if (coinBalance.length() == 0 && !balanceRequested) {
                requestCoinBalance();
            } else {
                updateBalanceViews();
            }
        }

        runOnUiThread(() -> animatePacksOverlay(visibility));
    }

    /**
     * Writes the total into the packs and top-post balance texts and the paid balance into its own
     * text, hides their spinners, then recomputes the main button from the new total.
     */
    private void updateBalanceViews() {

        TextView balanceLabel = (TextView)findViewById(R.id.packsBalanceText);
        ((RelativeLayout)findViewById(R.id.packsBalanceProgress)).setVisibility(View.INVISIBLE);
        balanceLabel.setVisibility(View.VISIBLE);
        balanceLabel.setText(AppUtils.fromHtml("<strong>" + coinBalance + "</strong> cPro Coins"));

        TextView balanceText = (TextView)findViewById(R.id.topPostBalanceText),
                 balanceText2 = (TextView)findViewById(R.id.topPostPaidBalanceText),
                 balanceLabel2 = (TextView)findViewById(R.id.topPostPaidBalanceLabel);

        ((RelativeLayout)findViewById(R.id.topPostBalanceProgress)).setVisibility(View.INVISIBLE);
        balanceText.setVisibility(View.VISIBLE);
        balanceText2.setVisibility(View.VISIBLE);
        balanceLabel2.setVisibility(View.VISIBLE);
        balanceText.setText(AppUtils.fromHtml("<strong>" + coinBalance + "</strong> cPro Coins"));
        balanceText2.setText(AppUtils.fromHtml("<strong>" + paidCoinBalance + "</strong> cPro Coins"));

        updateMainButton();
    }

    private void updateMainButton()
    {
        ((Button)findViewById(R.id.primaryButton)).setVisibility(View.VISIBLE);
        ((Button)findViewById(R.id.topPostCancelButton)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.topPostInfoText)).setVisibility(View.INVISIBLE);

        Button coinPacksButton = (Button)findViewById(R.id.walletButton);
        ((RelativeLayout)findViewById(R.id.topPostProgress)).setVisibility(View.INVISIBLE);

        // With the default price of 200, a parsed balance of 350 gives "TOP-POST" and hides the
        // wallet button, while 150 gives "COIN PACKS" and shows it.
        if (AppUtils.parseIntInRange(coinBalance, 0, 0, 1000000) >= price) {
            ((Button)findViewById(R.id.primaryButton)).setText("TOP-POST");
            coinPacksButton.setVisibility(View.INVISIBLE);
            // Zero width and height collapse the button so it takes no room in the layout;
            // INVISIBLE alone would keep its space.
            coinPacksButton.getLayoutParams().width = 0;
            coinPacksButton.getLayoutParams().height = 0;
        } else {
            ((Button)findViewById(R.id.primaryButton)).setText("COIN PACKS");
            coinPacksButton.setVisibility(View.VISIBLE);
            coinPacksButton.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            coinPacksButton.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /*
     * Request the coin balance from the server.
     */

    private void requestCoinBalance() {

        // Marks the request in flight and shows the spinner; the answer returns as a "balance"
        // CoinsServerResponse handled by the receiver.
        balanceRequested = true;
        postStatusUpdate(2,"");

        Intent intent = new Intent("CoinsServerRequest");
        intent.putExtra("requestType","getCoinsBalance");
        intent.putExtra("parameters","");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /*
     * Finish and close the view, passing back a message (error or coin balance).
     */

    final void finishWithResult(String error) {
        // A "coin_balance:" prefix gives RESULT_OK and anything else RESULT_CANCELED; any
        // non-empty text, including the balance, goes into "errorMessage", and an empty string
        // gives a cancelled result with no extra.
        Intent intent = new Intent();
        if (error.startsWith("coin_balance:")) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
        }
        if (error.length() != 0) {
            intent.putExtra("errorMessage", error);
        }
        finish();
    }

    private void startTopPost() {

        // Hides the buttons so a top-post cannot be started twice while one runs; updateMainButton
        // brings them back. The result arrives as a "topPostingFinished" response or a
        // "ForcedTopPostFinishedOk" broadcast.
        hideMainButtons();
        ((RelativeLayout)findViewById(R.id.topPostProgress)).setVisibility(View.VISIBLE);
        Intent intent = new Intent("ForcedTopPost");
        intent.putExtra("i_posting", postingIndex);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /*
     * Show alert dialogs.
     */

    final void showAlertDialog(int action, String title, String message, boolean showOk, boolean showYesNo) {
        // The dialog's tag "alert:" plus the action routes its result back to onDialogResult; any
        // exception while showing is ignored and no dialog appears.
        try {
            AlertDialogFragment.newWithMessage(title, message,
                    showOk, showYesNo).show(getSupportFragmentManager().beginTransaction(), "alert:" + action);
        } catch (Exception e) {

        }
    }

    /**
     * Waits 100 ms in doInBackground, then onPostExecute calls setPacksOverlay again with the
     * decoded direction; an interrupted sleep just returns early.
     */
    private class DelayedVisibilityTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] params) {
            return delayAndReturn((String[])params);
        }

        @Override
        public void onPostExecute(Object returnedValue) {
            applyVisibilityResult(((String)returnedValue));
        }

        public String delayAndReturn(String... params) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {

            }
            return params[0];
        }

        public void applyVisibilityResult(String param) {
            setPacksOverlay("1".equals(param)?OverlayVisibility.SHOW:OverlayVisibility.HIDE);
        }
    }

    /**
     * Initialises billing if needed and ends the activity when no client exists; while a
     * connection is still being set up it checks again every 250 ms through connectWhenReady.
     */
    private void connectBillingClient() {
        if (AppUtils.billingClient == null)
            BillingManager.init(this);
        if (AppUtils.billingClient == null) {
            finishWithResult("In-App Setup Failed:::Unable to setup In-App purchasing...");
            return;
        }

        // try again shortly while the connection is still being set up.
        if (AppUtils.billingConnecting) {
            new Handler(Looper.getMainLooper()).postDelayed(this::connectWhenReady, 250);
            return;
        }

        if (!AppUtils.billingClient.isReady() && billingRetried) {
            billingRetried = false;
            BillingManager.ensureConnected();
            new Handler(Looper.getMainLooper()).postDelayed(this::reconnectBilling, 250);
            return;
        }

        if (!AppUtils.billingClient.isReady()) {
            finishWithResult("In-App Setup Failed:::Unable to setup In-App purchasing...");
        }
        // Queries existing purchases, then product details, whose callback onProductsLoaded fills
        // the product list and builds the buttons.
        BillingManager.queryInAppPurchases();
        BillingManager.queryProductDetails(this::onProductsLoaded);
    }
    
    private void requestCoinsSpent()
    {
        // Tells the server to record the coins spent on the top-post, using the price and the
        // posting and center ids from the extras.
        Intent intent = new Intent("CoinsServerRequest");
        intent.putExtra("requestType", "coinsSpent");
        // The parameters are joined with AppUtils.fieldSeparator; with the default price this
        // starts "p=200".
        intent.putExtra("parameters", "p=" + price + AppUtils.fieldSeparator + "i=" + postingId + AppUtils.fieldSeparator + "c=" + postingCenterId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    private void openWalletView()
    {
        // Asks another component to open the wallet; this activity stays open.
        Intent intent = new Intent("OpenWalletView");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void hideMainButtons() {

        ((Button)findViewById(R.id.primaryButton)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.topPostCancelButton)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.walletButton)).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.topPostInfoText)).setVisibility(View.INVISIBLE);
    }

    private void showInAppError(String errorMessage) {
        // Action 3 makes the dialog's OK close the packs overlay through onDialogResult.
        showAlertDialog(3, "In-App Purchase Error", errorMessage, true, false);
    }

    /**
     * Show fades the overlay from 0 to 1, then scales the panel up from its centre; animating is
     * cleared when the fade ends, before the scale finishes. Hide runs the same steps in reverse
     * and, at its end, chooses between success, reopening the packs overlay or finishing as
     * cancelled.
     */
    private void animatePurchaseOverlay(OverlayVisibility visibility) {

        if (visibility == OverlayVisibility.SHOW) {
            
            purchaseOverlay.setVisibility(View.VISIBLE);
            purchaseScroll.setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.purchasePriceText)).setText(AppUtils.fromHtml("<strong>" + price + "</strong> cPro Coins"));
            // The terms box starts unticked on every show, so acceptTerms runs only when the user
            // ticks it this time.
            termsCheckBox.setChecked(false);

            Animation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(animationDuration);
            alphaAnimation.setFillEnabled(true);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    purchaseScroll.setVisibility(View.VISIBLE);
                    Animation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(animationDuration);
                    scaleAnimation.setFillEnabled(true);
                    scaleAnimation.setFillAfter(true);
                    purchaseScroll.startAnimation(scaleAnimation);
                    animating = false;

                    if (balanceRequested) {
                        // A balance request still in flight gets its spinner shown again once the
                        // panel is visible.
                        postStatusUpdate(2, "");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            purchaseOverlay.startAnimation(alphaAnimation);
        } else {

            // Kept visible while the panel shrinks; it becomes GONE only after the fade that
            // follows.
            purchaseOverlay.setVisibility(View.VISIBLE);
            Animation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    purchaseScroll.setVisibility(View.INVISIBLE);
                    Animation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(animationDuration);
                    alphaAnimation.setFillEnabled(true);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            purchaseOverlay.setVisibility(View.GONE);
                            purchaseScroll.setVisibility(View.VISIBLE);
                            // fillAfter leaves the final alpha of 0 applied; restoring alpha and
                            // clearing both animations lets the next show start from a clean
                            // state.
                            purchaseOverlay.setAlpha(1);
                            purchaseScroll.clearAnimation();
                            purchaseOverlay.clearAnimation();
                            animating = false;

                            // Confirming a purchase wins over a pending reopen; with neither flag
                            // set, closing the panel ends the activity.
                            if (closeAfterPurchase) {
                                closeAfterPurchase = false;
                                finishWithSuccess();
                            } else if (pendingPurchaseReopen) {
                                pendingPurchaseReopen = false;
                                setPacksOverlay(OverlayVisibility.SHOW);
                            } else {
                                finishWithResult("");
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    purchaseOverlay.startAnimation(alphaAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            scaleAnimation.setDuration(animationDuration);
            scaleAnimation.setFillEnabled(true);
            scaleAnimation.setFillAfter(true);
            purchaseScroll.startAnimation(scaleAnimation);
        }
    }

    /**
     * Same two-phase show and hide as the purchase overlay, but the end of a hide can only reopen
     * the packs overlay or finish as cancelled.
     */
    private void animateTopPostOverlay(OverlayVisibility visibility) {

        if (visibility == OverlayVisibility.SHOW) {
            topPostOverlay.setVisibility(View.VISIBLE);
            topPostScroll.setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.topPostPriceText)).setText(AppUtils.fromHtml("<strong>" + price + "</strong> cPro Coins"));

            Animation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(animationDuration);
            alphaAnimation.setFillEnabled(true);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topPostScroll.setVisibility(View.VISIBLE);
                    Animation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(animationDuration);
                    scaleAnimation.setFillEnabled(true);
                    scaleAnimation.setFillAfter(true);
                    topPostScroll.startAnimation(scaleAnimation);
                    animating = false;

                    if (balanceRequested) {
                        postStatusUpdate(2, "");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            topPostOverlay.startAnimation(alphaAnimation);
        } else {

            topPostOverlay.setVisibility(View.VISIBLE);
            Animation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topPostScroll.setVisibility(View.INVISIBLE);
                    Animation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(animationDuration);
                    alphaAnimation.setFillEnabled(true);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            topPostOverlay.setVisibility(View.GONE);
                            topPostScroll.setVisibility(View.VISIBLE);
                            topPostOverlay.setAlpha(1);
                            topPostScroll.clearAnimation();
                            topPostOverlay.clearAnimation();
                            animating = false;

                            // Set only by the on-screen back button; the hardware back key leaves
                            // it false, so that path ends the activity.
                            if (pendingTopPostReopen) {
                                pendingTopPostReopen = false;
                                setPacksOverlay(OverlayVisibility.SHOW);
                            } else {
                                finishWithResult("");
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    topPostOverlay.startAnimation(alphaAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            scaleAnimation.setDuration(animationDuration);
            scaleAnimation.setFillEnabled(true);
            scaleAnimation.setFillAfter(true);
            topPostScroll.startAnimation(scaleAnimation);
        }
    }

    /**
     * Show re-enables the product buttons and clears purchaseCompleted before fading in;
     * transitioning is cleared when the fade ends, which lets any delayed call waiting in
     * DelayedVisibilityTask run.
     */
    private void animatePacksOverlay(OverlayVisibility visibility) {

        if (visibility == OverlayVisibility.SHOW) {

            packsOverlay.setVisibility(View.VISIBLE);
            packsScroll.setVisibility(View.INVISIBLE);
            setProductsEnabled(true);
            purchaseCompleted = false;

            Animation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(animationDuration);
            alphaAnimation.setFillEnabled(true);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    packsScroll.setVisibility(View.VISIBLE);
                    Animation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(animationDuration);
                    scaleAnimation.setFillEnabled(true);
                    scaleAnimation.setFillAfter(true);
                    packsScroll.startAnimation(scaleAnimation);
                    transitioning = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            packsOverlay.startAnimation(alphaAnimation);
        } else {

            packsOverlay.setVisibility(View.VISIBLE);
            // Buttons are re-enabled on hide as well, so a flow cancelled by closing the list
            // leaves no button disabled.
            setProductsEnabled(true);
            Animation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    packsScroll.setVisibility(View.INVISIBLE);
                    Animation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(animationDuration);
                    alphaAnimation.setFillEnabled(true);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            packsOverlay.setVisibility(View.GONE);
                            packsScroll.setVisibility(View.VISIBLE);
                            packsOverlay.setAlpha(1);
                            packsScroll.clearAnimation();
                            packsOverlay.clearAnimation();
                            transitioning = false;

                            if (purchaseCompleted) {
                                // a purchase has just completed: show the new balance.
                                purchaseCompleted = false;
                                showAlertDialog(44,"","Thank you for purchasing cPro Coins. Your current balance is " +
                                        coinBalance + " coins.", true, false);
                            } else if (entryPoint == EntryPoint.PURCHASE_COINS || topPostOverlay.getVisibility() != View.VISIBLE) {
                                finishWithResult(statusMessage);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    packsOverlay.startAnimation(alphaAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            scaleAnimation.setDuration(animationDuration);
            scaleAnimation.setFillEnabled(true);
            scaleAnimation.setFillAfter(true);
            packsScroll.startAnimation(scaleAnimation);
        }
    }

    /**
     * Both wrappers give the delayed Handler retries a method reference that runs
     * connectBillingClient again.
     */
    private void connectWhenReady() {
        connectBillingClient();
    }

    private void reconnectBilling() {
        connectBillingClient();
    }

    private void renderProductsOnUi() {
        buildProductList();
    }

    /**
     * The BillingResult is not examined; a null list leaves products empty, and the rows are
     * rebuilt on the UI thread because buildProductList changes views.
     */
    private void onProductsLoaded(BillingResult queryResult, List<ProductDetails> productList) {
        products.clear();
        if (productList != null) {
            for (ProductDetails productDetail : productList) {
                products.add(productDetail);
            }
        }

        runOnUiThread(this::renderProductsOnUi);
    }

    /**
     * Returns early if the refresh button, spinner or balance text is missing from the layout; any
     * state other than 1, 2 or 3 hides all three areas, and an empty balance prints as "0".
     */
    private void showBalanceState(int state, String balance) {

        Button button = (Button)findViewById(R.id.refreshBalanceButton);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.balanceProgress),
                       layout2 = (RelativeLayout)findViewById(R.id.balanceLayout);

        TextView textView = (TextView)findViewById(R.id.balanceText);

        if (button == null || layout == null || textView == null)
            return;

        button.setVisibility(state == 1? View.VISIBLE: View.INVISIBLE);
        layout.setVisibility(state == 2? View.VISIBLE: View.INVISIBLE);
        layout2.setVisibility(state == 3? View.VISIBLE: View.INVISIBLE);
        textView.setText(AppUtils.fromHtml("balance: <strong>" + (balance.length() == 0? "0": balance) + "</strong> cPro Coins"));
    }

    private void buildProductList() {

        int padding = AppUtils.dpToPx(20);
        // Removes every earlier row, so calling this again after a new product query replaces the
        // list instead of adding to it.
        productContainer.removeAllViews();

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setId(AppUtils.generateViewId());
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.setLayoutParams(mainLayoutParams);
        productContainer.addView(mainLayout);

        for (ProductDetails details : products) {

            // wrapper.
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setId(AppUtils.generateViewId());
            rowLayout.setTag("holder_" + details.getProductId());
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            rowLayout.setPadding(0,0,0,padding);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            rowLayout.setLayoutParams(rowLayoutParams);
            mainLayout.addView(rowLayout);

            // cell 1.
            LinearLayout cellLayout = new LinearLayout(this);
            cellLayout.setId(AppUtils.generateViewId());
            // Each row holds two cells with layout weights 2 and 3: the first holds the title
            // text, the second the price button.
            LinearLayout.LayoutParams dummyCellParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    2
            );
            cellLayout.setOrientation(LinearLayout.HORIZONTAL);
            cellLayout.setGravity(Gravity.CENTER_VERTICAL);
            cellLayout.setLayoutParams(dummyCellParams);
            rowLayout.addView(cellLayout);

            // cell 2.
            LinearLayout cellLayout2 = new LinearLayout(this);
            cellLayout2.setId(AppUtils.generateViewId());
            LinearLayout.LayoutParams cellLayout2Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    3
            );
            cellLayout2.setOrientation(LinearLayout.HORIZONTAL);
            cellLayout2.setGravity(Gravity.CENTER_VERTICAL);
            cellLayout2.setLayoutParams(cellLayout2Params);
            rowLayout.addView(cellLayout2);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            // set the label title.
            TextView textView = new TextView(this);
            textView.setId(AppUtils.generateViewId());
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.RIGHT);
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            layoutParams.setMargins(0,0,padding, 0);
            // Drops "cPro " from the title and adds a plus sign, so "cPro 500 Coins" becomes "+500
            // Coins".
            textView.setText("+" + details.getTitle().replace("cPro ",""));
            cellLayout.addView(textView);

            // buy button.
            CardView cardView = new CardView(this);
            // A 100 x 42 dp card with a 21 dp radius, half its height, gives the button fully
            // rounded ends.
            RelativeLayout.LayoutParams cardLayoutParams = new RelativeLayout.LayoutParams(
                    AppUtils.dpToPx(100), AppUtils.dpToPx(42)
            );
            cardView.setCardBackgroundColor(AppUtils.accentColor());
            cardView.setRadius(AppUtils.dpToPx(21));
            cellLayout2.addView(cardView, cardLayoutParams);

            Button button = new Button(this);
            // The product-id tag is the key that startBillingFlow and setProductsEnabled use to
            // find this button.
            button.setTag(details.getProductId());
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            button.setLayoutParams(buttonParams);
            button.setGravity(Gravity.CENTER);
            button.setAllCaps(false);
            // The button shows the store's formatted one-time price.
            button.setText(details.getOneTimePurchaseOfferDetails().getFormattedPrice());
            button.setTextColor(Color.parseColor("#ffffff"));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_background, null));
            cardView.addView(button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBillingFlow(v);
                }
            });
        }

        productContainer.requestLayout();
        // Enables every new button and paints its card in the accent colour, since a rebuild may
        // happen while a flow has the old buttons disabled.
        setProductsEnabled(true);
    }

}
