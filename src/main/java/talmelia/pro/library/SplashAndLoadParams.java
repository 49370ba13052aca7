/*
 * Splash activity that keeps a looping loading animation on screen while it gates startup on
 * several conditions before opening MainScreen_Integrated. A chain of checks is driven by
 * retryHandler polling: internet first, then Google Play services, then an FCM token. After that,
 * proceedWithDeviceId waits for AppUtils.settingsLoaded, which is reset here just before
 * StartupTask runs SettingsStore.loadAllSettings. A device id can also arrive through the local
 * broadcast receiver, but only once waitingForDeviceId is set. Along the way it stores screen
 * insets, the launch extras and a deep link string in AppUtils for later screens.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BillingManager;
import app.util.SettingsStore;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.List;

import com.google.android.gms.common.GoogleApiAvailability;

import com.google.android.gms.maps.MapsInitializer;


import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SplashAndLoadParams extends FragmentActivity {

    /**
     * Pixel height of the system navigation_bar_height dimen, or 0 if it was never found. Because
     * it is static, a later instance keeps the last value if the lookup fails. The insets listener
     * uses it as a floor for the bottom inset.
     */
    static int navigationBarHeight;
    TranslateAnimation loopAnimation;
    /**
     * Counts failed Play services checks so that the install prompt is shown only on the first two
     * failures.
     */
    int playServicesRetries = 0;
    /**
     * Set by proceedWithDeviceId whichever route delivered the id; the delayed token retry checks
     * it so it stops re-requesting.
     */
    boolean deviceIdHandled = false;
    /**
     * Set once requestDeviceId starts; until then the receiver ignores device_id broadcasts.
     */
    boolean waitingForDeviceId = false;
    /**
     * Every delayed retry is posted here on the main thread, so onDestroy can cancel all of them
     * with one call.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Reacts to "cProServiceResponse" broadcasts whose localNotificationType is "device_id",
     * passing a non-empty notificationParamStr on as the device id.
     */
    private BroadcastReceiver deviceIdReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String localNotificationType = intent.getStringExtra("localNotificationType");
            String notificationParamStr = intent.getStringExtra("notificationParamStr");
            if (localNotificationType != null && localNotificationType.equals("device_id")) {
                if (notificationParamStr.length() > 0 && waitingForDeviceId)
                    proceedWithDeviceId(notificationParamStr);
            }
        }
    };
    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_and_load_params);
        Resources resources = getApplicationContext().getResources();
        // getIdentifier returns 0 when the dimen does not exist, so the size lookup is skipped and
        // the field keeps its previous value.
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        if (resourceId > 0)
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        AppUtils.bottomInsetPx = navigationBarHeight;       // updated later from the window insets
        // Pixels are converted to dp with round-half-up; for example, 130 px at density 2.75 gives
        // 47.27 + 0.5 = 47.77, which floors to 47 dp.
        AppUtils.bottomInsetDp = (int) Math.floor(AppUtils.bottomInsetPx / AppUtils.density + 0.5);

        // adjust toolbar height for non-notch devices according to navigationbar height
        findViewById(R.id.toolbar).getLayoutParams().height = AppUtils.bottomInsetPx;

        // On API 28 and later the window draws edge to edge into the cutout area, so the real top
        // and bottom insets come from the listener below instead of the dimen value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            View theView = getWindow().getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(theView, new OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
                {
                    // Without a display cutout the callback changes nothing, and the values set
                    // earlier in onCreate stay in place.
                    if (insets.getDisplayCutout() != null) {
                        int statusBarHeight = insets.getDisplayCutout().getSafeInsetTop();
                        int newNavigationBarHeight = insets.getDisplayCutout().getSafeInsetBottom();
                        // The bottom inset is never smaller than the navigation bar dimen; for
                        // example, a cutout bottom of 0 with a 126 px bar stores 126.
                        if (newNavigationBarHeight < navigationBarHeight)
                            newNavigationBarHeight = navigationBarHeight;

                        int navBarHeight = (int) Math.floor(newNavigationBarHeight / AppUtils.density + 0.5);
                        int statusHeight = (int) Math.floor(statusBarHeight / AppUtils.density + 0.5);
                        AppUtils.topInsetPx = statusBarHeight;
                        AppUtils.bottomInsetPx = newNavigationBarHeight;
                        AppUtils.topInsetDp = statusHeight;
                        AppUtils.bottomInsetDp = navBarHeight;
                    }
                    // Insets are returned unconsumed, so the rest of the view hierarchy still
                    // receives them.
                    return insets;
                }
            });
        }

        // setup animation
        startLoopAnimation();

        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(linkResult -> onLinkResult(linkResult));

        // Any exception from the Maps renderer initialisation is swallowed, so the splash sequence
        // continues without it.
        try {
            MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, null);
        }
        catch (Exception e)
        {}
        handleIntentData(getIntent());


        // The receiver is registered here and unregistered in onDestroy; the two calls must stay
        // paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cProServiceResponse");
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceIdReceiver, intentFilter);

        AppUtils.initGlobals();
        SettingsStore.doNothing();

        // Extras are copied into a fresh Bundle. Without extras, AppUtils.launchExtras is left
        // unchanged.
        if (getIntent().getExtras() != null) {
            AppUtils.launchExtras = new Bundle();
            AppUtils.launchExtras.putAll(getIntent().getExtras());
        }
        showBanner();

        // initialize inapp purchase
        AppUtils.billingManager = new BillingManager(getApplicationContext());
        BillingManager.init(this);

        // This is reset before the task starts, so proceedWithDeviceId waits for this run's load
        // rather than a true value left in AppUtils from an earlier launch.
        AppUtils.settingsLoaded = false;
        StartupTask startupTask = new StartupTask();
        startupTask.execute();
        // Starts the check chain (internet, Play services, device id, main screen), which runs
        // alongside StartupTask.
        checkInternetConnection();

    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceIdReceiver);
        // Drops any pending internet, Play services, token or settings retries so that none of
        // them touch views after the activity is gone.
        retryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startLoopAnimation()
    {
        // show loading frame
        RelativeLayout loddingFrameRL = (RelativeLayout)findViewById(R.id.loadingFrame);
        loddingFrameRL.setVisibility(View.VISIBLE);

        // animate text
        RelativeLayout loadingTextRL = (RelativeLayout)findViewById(R.id.loadingText);
        // Slides the text horizontally from 20 dp to the screen width plus 20 dp every 2 s,
        // repeating without end; at density 3 the start offset is (int)(60.5) = 60 px.
        loopAnimation = new TranslateAnimation((int) (AppUtils.density * 20.0 + 0.5), AppUtils.screenWidth + (int) (AppUtils.density * 20.0 + 0.5), 0, 0);
        loopAnimation.setDuration(2000);
        loopAnimation.setFillAfter(true);
        loopAnimation.setRepeatCount(-1);
        loopAnimation.setRepeatMode(-1);
        loadingTextRL.startAnimation(loopAnimation);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentData(intent);
    }

    private void handleIntentData(Intent intent)
    {
        // Cleared first so that a link from a previous intent does not outlive an intent that
        // carries none; onNewIntent calls this as well.
        AppUtils.deepLinkStr = "";
        // Get intent action and data
        String action = intent.getAction();
        Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && data != null)
        {
            List<String> pathSegments = data.getPathSegments();
            // For a URI whose path is /l/abc, the segments are ["l","abc"] and "abc" is stored;
            // otherwise the whole URI string is stored only when it contains "delete_account".
            if (pathSegments.size() >= 2 && "l".equals(pathSegments.get(0)))
                AppUtils.deepLinkStr = pathSegments.get(1);
            else if (data.toString().contains("delete_account"))
                AppUtils.deepLinkStr = data.toString();
        }
    }

    // Nothing to do with the result
    private static void onLinkResult(PendingDynamicLinkData deepLink)
    {
    }

    private void checkInternetConnection()
    {
        // While offline, the status text stays visible and the check repeats every 2 s with no
        // limit.
        if (!AppUtils.isInternetAvailable(this))
        {
            setStatusText("No Internet connection...");
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkInternetConnection();
                }
            }, 2000);
        }
        else
        {
            setStatusText("");
            checkPlayServices();
        }
    }

    private void checkPlayServices()
    {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // A nonzero result means Play services is not usable (0 is ConnectionResult.SUCCESS), so
        // the animation stops and the status message is shown.
        if (resultCode != 0)
        {
            setStatusText("Please install Google Play Services...");
            hideSplashAnimation();
            playServicesRetries ++;
            // The resolution prompt fires on failures 1 and 2; after that the code only keeps
            // polling.
            if (playServicesRetries < 3)
                googleApiAvailability.makeGooglePlayServicesAvailable(this);

            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPlayServices();
                }
            }, 2000);
        }
        else
        {
            setStatusText("");
            // Restarts the animation because a failed check may already have hidden it.
            startLoopAnimation();
            requestDeviceId();
        }
    }

    private void requestDeviceId()
    {
        // Setting this first lets a device_id broadcast win the race against the token task.
        waitingForDeviceId = true;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // An unsuccessful token task ends this route; the broadcast receiver is then the
                // only way a device id arrives.
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new FCM registration token
                String deviceId = task.getResult();
                if (deviceId != null && deviceId.length() != 0) {
                    proceedWithDeviceId(deviceId);
                    return;
                }

                // FCM token not ready yet, wait and retry
                setStatusText("Waiting for device ID...");
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only retry if we haven't handled a device ID yet
                        if (!deviceIdHandled) {
                            requestDeviceId();
                        }
                    }
                }, 5000); // Wait 5 seconds between retries
            }
        });
    }

    private void proceedWithDeviceId(final String deviceId)
    {
        // Ignore empty device ids
        if (deviceId.length() == 0)
            return;
        // Marked before the settings check, so the token retry loop stops even while this method
        // is still polling for settings.
        deviceIdHandled = true;

        setStatusText("");
        // Wait until the startup task has loaded the params
        if (!AppUtils.settingsLoaded)
        {
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    proceedWithDeviceId(deviceId);
                }
            }, 500);
            return;
        }
        AppUtils.registerDeviceId(deviceId, this);

        openMainScreen();
    }

    private void setStatusText(String statusStr)
    {
        RelativeLayout statusRL = (RelativeLayout)findViewById(R.id.statusLayout);
        TextView statusTV = (TextView) findViewById(R.id.statusText);
        // An empty string hides the layout with INVISIBLE, so it keeps its space in the layout
        // instead of collapsing.
        if (statusStr.length() == 0) {
            statusRL.setVisibility(View.INVISIBLE);
            statusStr = "";
        }
        else
            statusRL.setVisibility(View.VISIBLE);
        statusTV.setText(statusStr);
    }

    private void showBanner()
    {
        TypefaceTextView profileNameTV = (TypefaceTextView)findViewById(R.id.profileName);
        ImageView flagIV = (ImageView)findViewById(R.id.flag);
        // The two literals differ, so this branch always runs and the banner image and text are
        // always set.
        if (!"".equals("furniture"))
        {
            flagIV.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.banner, null));
            flagIV.setAlpha(0.75f);
            profileNameTV.setText("furniture");
        }
    }

    /**
     * Wraps SettingsStore.loadAllSettings in BackgroundTask's doInBackground; the pre- and
     * post-execute hooks are empty.
     */
    private class StartupTask extends BackgroundTask<Void, Void, Void>
    {
        @Override
        public void onPreExecute()
        {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The device ID path watches AppUtils.settingsLoaded rather than onPostExecute.
            SettingsStore.loadAllSettings();
            return null;
        }

        @Override
        public void onPostExecute(Void param)
        {
        }
    }

    private void openMainScreen()
    {
        Intent mainScreenIntent = new Intent(this, MainScreen_Integrated.class);
        // Clearing the task, together with finish(), removes the splash from the back stack, so
        // Back from the main screen does not return here.
        mainScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(mainScreenIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Used while Play services is missing; checkPlayServices calls startLoopAnimation again once
     * the check succeeds.
     */
    private void hideSplashAnimation()
    {
        RelativeLayout loddingFrameRL = (RelativeLayout)findViewById(R.id.loadingFrame);
        loddingFrameRL.setVisibility(View.INVISIBLE);
        RelativeLayout loadingTextRL = (RelativeLayout)findViewById(R.id.loadingText);
        loadingTextRL.clearAnimation();
    }
}
