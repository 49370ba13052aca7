/*
 * Shows the user's coin balance and a table of ways to earn coins, marking each reward as
 * collected, cooling down or open. onCreate shows a loading overlay and starts two loads at once:
 * a balance request broadcast, answered through responseReceiver, and a LevelFetchTask over HTTP.
 * Each load clears its own flag (balanceLoaded or levelLoaded) and calls tryRefresh. tryRefresh
 * builds the table and hides the overlay only once both loads have arrived, then may open the coin
 * purchase screen. Reward timestamps from the balance reply are shifted onto the device clock,
 * stored in AppUtils and saved through SettingsStore.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.CoinsPurchaseView;
import talmelia.pro.library.MainScreen_Integrated;

import java.util.HashMap;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

import com.r0adkll.slidr.Slidr;


import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtil;
import app.util.SettingsStore;

public class Wallet extends FragmentActivity implements View.OnClickListener, ActivityListener {

    RelativeLayout contentLayout;
    ScrollView scrollView;
    SlidrInterface adHelper;
    /**
     * Set when navigating to the main screen or closing. The balance and level handlers return
     * early once it is true.
     */
    boolean leaving = false;

    /**
     * Status level from the server, from 0 to 5 once loaded. Level rows unlock by comparing their
     * number with level + 1.
     */
    private int level = -1;
    int coinBalance = 0;
    int purchaseCount = 0;
    /**
     * Holds the offset in seconds from the server's time to the device clock, taken from the
     * balance reply's t: entry.
     */
    long elapsedTime = 0;
    /**
     * Maps each reward code to its last-earned time as a decimal string, in device-clock seconds.
     */
    HashMap rewardTimes = new HashMap();
    /**
     * Both flags start true, and each turns false when its load finishes. tryRefresh waits until
     * both are false.
     */
    boolean levelLoaded = true;
    boolean balanceLoaded = true;
    /**
     * Set from the startWithCoinPacks extra. When it is true, each table build in tryRefresh is
     * followed by opening the purchase screen.
     */
    boolean openPacksOnStart = false;

    /**
     * Turns a countdown into short text. From 10 hours up, or when minutes are zero, it shows
     * whole hours alone; below that it shows hours and minutes, and under an hour minutes alone.
     * For example, 5400 gives 1h 30m, 81400 gives 22h, 3600 gives 1h and 59 gives 0m, since
     * seconds are dropped.
     */
    private String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        String timeText = "";
        if (hours > 9 || (hours > 0 && minutes == 0)) { timeText = "" + hours + "h"; }
        else if (hours > 0) { timeText = "" + hours + "h " + minutes + "m"; }
        else { timeText = "" + minutes + "m"; }
        return timeText;
    }

    /**
     * Builds one reward row and places it below the row with id prevId, or at the top when prevId
     * is -1. Level rewards, whose description starts with level N, unlock when level + 1 reaches
     * N. Other rewards use rewardTimes and a cooldown per code. now is in device-clock seconds and
     * is shared by all rows of one build.
     */
    private RelativeLayout createRewardRow(String coinAmount, String description, String comment, String rewardCode, int prevId, long now) {
        RelativeLayout r2 = new RelativeLayout(this);
        r2.setId(AppUtils.generateViewId());
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (prevId > -1) { p2.addRule(RelativeLayout.BELOW, prevId); }
        p2.setMargins(0, AppUtils.dpToPx(10), 0, 0);
        r2.setGravity(Gravity.CENTER);
        r2.setPadding(0, 0, 0, 0);
        r2.setLayoutParams(p2);
        // A non-empty comment is added on a second line in small grey text, inside parentheses.
        String descriptionText = description + ( ! "".equals(comment) ? "<br><small><font color=\"#aaaaaa\">(" + comment + ")</font></small>" : "");

        // Reward is horizontal table
        LinearLayout rewardTable = new LinearLayout(this);
        r2.setId(AppUtils.generateViewId());
        LinearLayout.LayoutParams tP1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rewardTable.setOrientation(LinearLayout.HORIZONTAL);
        rewardTable.setGravity(Gravity.CENTER_VERTICAL);
        rewardTable.setLayoutParams(tP1);
        r2.addView(rewardTable);

            // Description
            TextView rewardDescription = new TextView(this);
            rewardDescription.setId(AppUtils.generateViewId());
            // Every cell has width 0, so the weights 0.65, 1, 0.15 and 0.25 split the row among
            // description, amount, icon and countdown.
            LinearLayout.LayoutParams tP2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.65f);
            tP2.setMargins(0, 0, AppUtils.dpToPx(10), 0);
            rewardDescription.setLayoutParams(tP2);
            rewardDescription.setTextColor(Color.parseColor("#000000"));
            rewardDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            rewardDescription.setText("");
            rewardDescription.setGravity(Gravity.RIGHT);
            rewardDescription.setText(AppUtils.fromHtml(descriptionText));
            rewardTable.addView(rewardDescription);

            // Coin Amount
            TextView coinsAvailable = new TextView(this);
            coinsAvailable.setId(AppUtils.generateViewId());
            LinearLayout.LayoutParams tP3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            coinsAvailable.setPadding(AppUtils.dpToPx(10), 0, AppUtils.dpToPx(10), 0);
            coinsAvailable.setLayoutParams(tP3);
            coinsAvailable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            coinsAvailable.setText(AppUtils.fromHtml(coinAmount));
            coinsAvailable.setTextColor(Color.parseColor("#000000"));
            coinsAvailable.setGravity(Gravity.CENTER);
            rewardTable.addView(coinsAvailable);

            // Countdown timer and reward image
            int rewardIconSize = AppUtils.dpToPx(24);
            RelativeLayout imgHolder = new RelativeLayout(this);
            imgHolder.setId(AppUtils.generateViewId());
            LinearLayout.LayoutParams tP4 = new LinearLayout.LayoutParams(0, rewardIconSize, 0.15f);
            imgHolder.setLayoutParams(tP4);
            rewardTable.addView(imgHolder);

            // Image
            ImageView rewardImage = new ImageView(this);
            rewardImage.setId(AppUtils.generateViewId());
            RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(rewardIconSize, rewardIconSize);
            rewardImage.setLayoutParams(ip);
            imgHolder.addView(rewardImage);

            // Time left
            TextView timeLeft = new TextView(this);
            timeLeft.setId(AppUtils.generateViewId());
            LinearLayout.LayoutParams tP5 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f);
            timeLeft.setPadding(AppUtils.dpToPx(1), 0, AppUtils.dpToPx(1), 0);
            timeLeft.setLayoutParams(tP5);
            timeLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            timeLeft.setText("");
            timeLeft.setTextColor(Color.parseColor("#555555"));
            timeLeft.setGravity(Gravity.CENTER);
            rewardTable.addView(timeLeft);

            // Is levels reward available?
            boolean rewardAvailable = false;

            // Levels Rewards use direct "statuses" (not generic reward codes)
            int requiredStatus = -1;
            // Example: level 3 (expert) splits to 3, so requiredStatus is 3, and with level 2 from
            // the server, 2 + 1 >= 3 marks it collected. Numbers outside 2 to 6 leave
            // requiredStatus at -1, and the row is handled as a generic reward.
            if (description.startsWith("level")) {
                String[] splitLevelText = description.split(" ");
                if (splitLevelText.length > 1) {
                    requiredStatus = AppUtils.parseIntInRange(splitLevelText[1], 0, 0, Integer.MAX_VALUE);
                    if (requiredStatus < 2 || requiredStatus > 6) {
                        requiredStatus = -1;
                    }
                }
            }
            if (requiredStatus != -1 && (this.level + 1) >= requiredStatus) {
                rewardAvailable = true;
            }

            // Generic Rewards use time intervals
            int remainingSeconds = 0;
            // A code with no stored time is neither collected nor cooling down, so it shows as
            // open. elapsed is the device-clock seconds since the code was last earned.
            if (requiredStatus == -1 && this.rewardTimes.containsKey(rewardCode)) {
                long elapsed = now - AppUtils.parseLongOrDefault((String)this.rewardTimes.get(rewardCode), 0, 0, Long.MAX_VALUE);
                // Any stored time for app marks it collected. shr and pst cool down for 86400
                // seconds, cnt and rev for 3600. For example, cnt earned 1000 seconds ago leaves
                // 2600 to show, and pst earned 5000 seconds ago leaves 81400, shown as 22h. Other
                // codes never set a countdown.
                switch (rewardCode) {
                    // The app review is a one-time reward
                    case "app": rewardAvailable = true;
                        break;
                    case "shr": if (elapsed < (24 * 60 * 60)) { remainingSeconds = (int)((24 * 60 * 60) - elapsed); }
                        break;
                    case "pst": if (elapsed < (24 * 60 * 60)) { remainingSeconds = (int)((24 * 60 * 60) - elapsed); }
                        break;
                    case "cnt": if (elapsed < 3600) { remainingSeconds = (int)(3600 - elapsed); }
                        break;
                    case "rev": if (elapsed < 3600) { remainingSeconds = (int)(3600 - elapsed); }
                        break;
                }
            }

            // Collected and cooling-down rewards grey out the amount; only open rewards keep it
            // black with the open icon.
            if (rewardAvailable) {
                rewardImage.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.reward_done, null));
                timeLeft.setText("");
                coinsAvailable.setTextColor(Color.parseColor("#aaaaaa"));
            }
            else {
                if (remainingSeconds > 0) {
                    rewardImage.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.reward_timer, null));
                    timeLeft.setText(formatDuration(remainingSeconds));
                    coinsAvailable.setTextColor(Color.parseColor("#aaaaaa"));
                }
                else {
                    rewardImage.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.reward_open, null));
                    timeLeft.setText("");
                    coinsAvailable.setTextColor(Color.parseColor("#000000"));
                }
            }

            // Setup some OnClick events for rewards that require action
            if ("review the app".equals(description) && ! rewardAvailable) {
                // The app-review text stays a link until a stored time for app arrives.
                // openMainScreenAt(1) passes the request to the main screen through
                // AppUtils.mainScreenAction.
                rewardDescription.setTextColor(AppUtils.accentColor());
                rewardDescription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openMainScreenAt(1);
                    }
                });
            }
            if ("share the app".equals(description) && remainingSeconds == 0) {
                // Sharing is linked only while no countdown is running.
                rewardDescription.setTextColor(AppUtils.accentColor());
                rewardDescription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openMainScreenAt(2);
                    }
                });
            }

        return r2;
    }

    /**
     * Guards against building before both loads finish. Both flags only move from true to false,
     * so any later balance reply rebuilds the table with the newest data.
     */
    public void tryRefresh() {
        if ( ! this.levelLoaded && ! this.balanceLoaded)  {
            buildRewardList();
            ((RelativeLayout)findViewById(R.id.loadingOverlay)).setVisibility(View.GONE);
            if  (openPacksOnStart) {
                openCoinPurchase();
            }
        }
    }

    private void applyBalanceResponse(String responseMessage) {
        if (this.leaving) {
            return;
        }

        // Device time in seconds, the unit the t: entries are combined with.
        long timeNow = System.currentTimeMillis() / 1000L;
        String[] allData = null;
        // The offset and stored times are reset so entries missing from this reply don't carry
        // over. Entries are handled in reply order, so e: entries placed before the t: entry get a
        // zero offset.
        this.elapsedTime = 0;
        rewardTimes.clear();
        allData = responseMessage.split(";");
        for (String ln : allData) {
            // The balance entry is shaped cc:<coins>,pc:<purchases>, with the purchase field
            // second.
            if (ln.startsWith("cc:")) {
                String[] parts = ln.split(",");
                String txtCoins = parts[0].replace("cc:", "");
                String txtPurchases = parts[1].replace("pc:", "");
                this.coinBalance = AppUtils.parseIntInRange(txtCoins, 0, 0, Integer.MAX_VALUE);
                this.purchaseCount = AppUtils.parseIntInRange(txtPurchases, 0, 0, Integer.MAX_VALUE);
            }
            else if (ln.startsWith("t:")) {
                // Example: server time 1000 and device time 1030 give an offset of 30, which
                // shifts every later e: time.
                this.elapsedTime = AppUtils.parseLongOrDefault(ln.replace("t:", ""), 0, 0, Long.MAX_VALUE);
                this.elapsedTime = timeNow - this.elapsedTime;
            }
            else if (ln.startsWith("e:")) {
                // Reward entries are shaped e:<code>#t:<time>, and other e: shapes are skipped.
                // With an offset of 30, e:cnt#t:900 stores 930 for cnt.
                String[] lnData = ln.split("#");
                if (lnData.length == 2) {
                    String rewardCode =  lnData[0].replace("e:", "");
                    long rewardTime = AppUtils.parseLongOrDefault(lnData[1].replace("t:", ""), 0, 0, Long.MAX_VALUE);
                    rewardTime = this.elapsedTime + rewardTime;
                    this.rewardTimes.put(rewardCode, "" + rewardTime);
                    AppUtils.coinEarningTimestamps.put(rewardCode, "" + rewardTime);
                }
            }
        }
        // Persists the timestamps just merged into AppUtils.coinEarningTimestamps.
        SettingsStore.saveCoinEarningTimestamps();

        TextView bb = (TextView)findViewById(R.id.balanceText);
        String msg = "Current balance: &nbsp;<font color=black><strong>" + this.coinBalance + "</strong> cPro Coins</font>";
        bb.setText(AppUtils.fromHtml(msg));
        // Marks the balance half of the load done, then lets tryRefresh check the level half.
        this.balanceLoaded = false;
        tryRefresh();
    }

    private void buildRewardList() {

        // Entries are separated by commas, and fields by :_ as description, amount, comment and
        // reward code. createRewardRow matches descriptions starting with level N by their number,
        // and its click links match the exact texts share the app and review the app.
        String rewardList =
                "post a listing:_+ <b>10</b> coins:_once a day:_pst"
                        + "," + "contact a poster:_+ <b>5</b> coins:_each hour:_cnt"
                        + "," + "review a poster:_+ <b>5</b> coins:_each hour:_rev"
                        + "," + "share the app:_+ <b>20</b> coins:_once a day:_shr"
                        + "," + "review the app:_+ <b>100</b> coins:_:_app"
                        + "," + "level 2 (master):_+ <b>50</b> coins:_:_st1"
                        + "," + "level 3 (expert):_+ <b>100</b> coins:_:_st2"
                        + "," + "level 4 (wizard):_+ <b>250</b> coins:_:_st3"
                        + "," + "level 5 (knight):_+ <b>1000</b> coins:_:_st4"
                        + "," + "level 6 (royalty):_+ <b>5000</b> coins<br>"
                        + "+ Free Premium Features:_:_st5";

        int rowId = -1;
        String[] rewards = rewardList.split(",");
        android.view.ViewGroup rewardTable = (android.view.ViewGroup)findViewById(R.id.rewardTable);
        // Cleared first because tryRefresh may rebuild the table after each balance reply.
        rewardTable.removeAllViews();
        long timeNow = System.currentTimeMillis() / 1000L;

        // Create row links
        for (int i = 0; i < rewards.length; i++) {
            String[] rewardData = rewards[i].split(":_");

            if (rewardData.length < 3 || "".equals(rewardData[0]) || "".equals(rewardData[1])) { continue; }
            String rewardDesc = rewardData[0];

            // Each row is chained below the previous one by id, so rowId starts at -1 for the
            // first row.
            RelativeLayout r2 = createRewardRow(rewardData[1], rewardDesc, rewardData[2], rewardData[3], rowId, timeNow);
            rowId = r2.getId();

            rewardTable.addView(r2);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // 9030 matches the request code used in openCoinPurchase. On success, the purchase screen
        // can report the new balance as coin_balance:N in its errorMessage extra, and it is shown
        // without a new server request.
        if (requestCode == 9030 && resultCode == Activity.RESULT_OK) {

            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null && null != bundle.getString("errorMessage") && bundle.getString("errorMessage").startsWith("coin_balance:")) {
                    this.coinBalance = AppUtils.parseIntInRange(bundle.getString("errorMessage").replace("coin_balance:", ""), 0, 0, Integer.MAX_VALUE);
                    TextView bb = (TextView) findViewById(R.id.balanceText);
                    String msg = "Current balance: &nbsp;<font color=black><strong>" + this.coinBalance + "</strong> cPro Coins</font>";
                    bb.setText(AppUtils.fromHtml(msg));
                }
            }
        }
        else if (requestCode == 9030 && resultCode == Activity.RESULT_CANCELED) {
            // On cancel, an errorMessage of the form title:::message is shown as an alert with an
            // OK button; other shapes are ignored.
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null && null != bundle.getString("errorMessage")) {
                    String[] msgParts = bundle.getString("errorMessage").split(":::");
                    if (msgParts.length == 2) {
                        showAlert(4, msgParts[0], msgParts[1], true, false );
                    }
                }
            }
        }
    }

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

    /**
     * The tag alert:<code> is what onDialogResult later receives. Any failure to show the dialog
     * is swallowed.
     */
    private void showAlert(int responseCode, String title, String msg, boolean showOkButton, boolean closeActivity) {
        androidx.fragment.app.DialogFragment newFragment = AlertDialogFragment.newWithMessage(title, msg, showOkButton, closeActivity);
        try { newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + responseCode); } catch (Exception ex) { }
    }

    private void openCoinPurchase() {

        // CLEAR_TOP with SINGLE_TOP reuses a purchase screen already in the task instead of
        // stacking a new one. Its result returns through onActivityResult.
        Intent intent = new Intent(this, CoinsPurchaseView.class);
        intent.putExtra("startingPage", "purchase_coins");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9030);
    }

    // Handle incoming request/response
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only x-balance replies are handled; failed and any other type change nothing.
            if (action.equals("CoinsServerResponse")) {
                String responseType = intent.getStringExtra("responseType");
                String responseMessage = intent.getStringExtra("responseMessage");
                if (responseType.equals("failed")) { return; }
                else if (responseType.equals("x-balance")) {
                    applyBalanceResponse(responseMessage);
                }

            }
        }
    };

    // Start balance query
    private void requestBalance() {
        // The reply comes back as a CoinsServerResponse broadcast, handled by responseReceiver.
        Intent i = new Intent("CoinsServerRequest");
        i.putExtra("requestType", "getCoinsBalance");
        i.putExtra("parameters", "x");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    // On Click handler
    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.homeButton) {
            openMainScreen();
        }
        else if (id == R.id.mainScreenButton) {
            openMainScreen();
        }
        else if (id == R.id.closeButton) {
            // Set before finish so responses arriving during teardown are ignored.
            this.leaving = true;
            finish();
        }
        else if (id == R.id.buyCoinsButton) {
            openCoinPurchase();
        }
    }

    private void openMainScreen() {
        // Marks the screen as leaving so late responses stop updating it. CLEAR_TOP with
        // SINGLE_TOP returns to an existing main screen instead of stacking another.
        leaving = true;
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Only codes 1 and 2 are passed on, and the main screen gets them through
     * AppUtils.mainScreenAction rather than the intent. Unlike openMainScreen, this leaves leaving
     * false.
     */
    private void openMainScreenAt(int mainScreenType) {
        if (mainScreenType == 1 || mainScreenType == 2) {
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            AppUtils.mainScreenAction = mainScreenType;
            startActivity(intent);
        }
    }

    private class LevelFetchTask extends BackgroundTask {
        public String fetchLevel(Void... voids) {
            // Called from doInBackground; the response body goes to onLevelFetched.
            return HttpUtil.fetchBody("https://" + AppUtils.serverHost + "/s/r.x?u=" + AppUtils.currentUser.name);
        }

        public void onLevelFetched(String response) {
            if (leaving) {
                return;
            }
            // The reply is parsed into a map, and only its s value is used; a missing s means
            // level 0.
            HashMap responseData = AppUtils.parseResponse(response);
            int rewardStatus = 0;
            if (responseData.containsKey("s")) {
                rewardStatus = AppUtils.parseIntInRange((String) responseData.get("s"), 0, 0, 1000);
            }
            // Values above 5 fall back to 0.
            if (rewardStatus > 5) {
                rewardStatus = 0;
            }
            level = rewardStatus;
            // Reaching level 5 is saved only the first time it is seen.
            if (level == 5 && ! AppUtils.levelFiveReached) {
                AppUtils.levelFiveReached = true;
                SettingsStore.saveLevelFiveReached();
            }

            // Marks the level half of the load done; tryRefresh builds only if the balance has
            // already arrived.
            levelLoaded = false;
            tryRefresh();
        }

        @Override
        public Object doInBackground(Object[] input) {
            return fetchLevel((Void[]) input);
        }

        @Override
        public void onPostExecute(Object result) {
            onLevelFetched((String) result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Layout setup
        setContentView(R.layout.wallet);
        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomInsetPx;
        adHelper = Slidr.attach(this, new SlidrConfig.Builder()
                .sensitivity(0.4f).build());

        Bundle intentData = getIntent().getExtras();
        // An extra of 1 (int or String "1") opens the coin purchase screen once the table has been built.
        if (intentData != null && intentData.containsKey("startWithCoinPacks") && "1".equals(String.valueOf(intentData.get("startWithCoinPacks")))) {
            openPacksOnStart = true;
        }

        // Reset each time this screen is created; openMainScreenAt sets it again before leaving.
        AppUtils.mainScreenAction = -1;

        ((Button)findViewById(R.id.homeButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.homeButton)).setTypeface(AppUtils.appTypeface);
        ((Button)findViewById(R.id.mainScreenButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.closeButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.buyCoinsButton)).setOnClickListener(this);

        contentLayout = (RelativeLayout)findViewById(R.id.contentLayout);
        scrollView = (ScrollView)findViewById(R.id.walletScroll);

        ((RelativeLayout)findViewById(R.id.loadingOverlay)).setVisibility(View.VISIBLE);

        // Listener for server communications
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("CoinsServerResponse");
        // Registered before requestBalance below so its reply has a listener.
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, iFilter);

        // Keep keyboard hidden
        android.view.Window win = getWindow();
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Both loads run together, and whichever finishes second triggers the table build through
        // tryRefresh.
        requestBalance();
        new Wallet.LevelFetchTask().execute(new Void[0]);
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
        // Matches the registration in onCreate, so the LocalBroadcastManager singleton stops
        // holding the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
        super.onDestroy();
    }

}
