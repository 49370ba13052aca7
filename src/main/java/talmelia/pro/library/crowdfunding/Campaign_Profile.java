/*
 * Shows and edits a crowdfunding profile: a background load fills the form, the user edits the
 * fields and photos, and a background save sends them back. ProfileLoader reads the profile into
 * profileData, and fillForm copies it into the views. The profile photo comes from the camera
 * screen and the license photo from a content picker. PayPal results arrive as local broadcasts
 * carrying shared AppUtils.payPalAccount values. ProfileSaver first uploads any photo whose
 * *Changed flag is set, then posts the encrypted field string. Alerts are tagged "alert:<id>", and
 * onDialogResult acts on the confirmed id.
 */
package talmelia.pro.library.crowdfunding;

import talmelia.pro.library.R;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.google.android.material.textfield.TextInputEditText;

import talmelia.pro.library.FullScreenWebView;
import talmelia.pro.library.GPSWaitingFragmentSmall;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.account.CProCameraPhoto;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.bumptech.glide.load.DataSource;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

import com.bumptech.glide.request.target.Target;


import app.http.HttpRequests;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.FilePaths;
import app.util.HttpUtil;
import app.util.KeyboardResizer;

/**
 * Receives dialog outcomes through ActivityListener.onDialogResult and all plain button taps
 * through its own onClick, which dispatches on the view id.
 */
public class Campaign_Profile extends FragmentActivity implements View.OnClickListener, ActivityListener {

    /**
     * Bounds used in several places: the Glide preview override, the resize of the picked license
     * file (the larger of the two, 900), and loadBitmap before an upload.
     */
    int photoTargetWidth = 900;
    int photoTargetHeight = 900;

    private Date birthDate = null;
    /**
     * Replaced in onCreate by 120 dp converted to pixels, so the literal here only holds until
     * then.
     */
    int photoMaxWidth = 120;
    /**
     * Set just before finish(); ProfileLoader and SessionRefresher check it so a late network
     * result does not touch a screen that is closing.
     */
    boolean finishing = false;

    public GPSWaitingFragmentSmall gpsWaitingFragment = null;
    /**
     * Set in onCreate from whether location is enabled; when true, the city is shown right away
     * instead of the waiting animation.
     */
    public boolean gpsWaiting = false;

    /**
     * Raw string-keyed map from AppUtils.parseResponse, replaced on the background thread by each
     * load and read on the UI thread by fillForm after onPostExecute.
     */
    private HashMap profileData = new HashMap();

    // ── Loading / state flags ─────────────────────────────────────────────
    boolean profilePhotoLoading = false;
    /**
     * This flag and profilePhotoLoading keep the loader overlay up; updateSectionVisibility hides
     * it only when both are false.
     */
    boolean profileLoading = false;
    /**
     * False while loadLicensePhoto decodes and writes the picked image on its worker thread, true
     * again on every exit path.
     */
    boolean licenseTaskIdle = true;

    /**
     * Temp JPEG written by loadLicensePhoto and read by uploadLicensePhoto; empty when the pick
     * could not be decoded or produced an empty file.
     */
    String licensePhotoFile = "";
    /**
     * Copied from AppUtils.capturedPhotoPath when a camera photo is applied; uploadProfilePhoto
     * reloads the bitmap from it.
     */
    String profilePhotoPath = "";

    /**
     * Only state 1 makes uploadLicensePhoto encode an image; in state 2 the server already has a
     * photo and nothing local is shown.
     */
    int licenseState = 0; // 0=empty, 1=new photo, 2=uploaded
    /**
     * Only state 1 makes uploadProfilePhoto encode an image; state 0 uploads a request without
     * one.
     */
    int profileState = 0; // 0=empty, 1=photo shown

    // Change tracking
    boolean profilePhotoChanged = false;
    /**
     * These flags decide which uploads ProfileSaver performs. They are cleared by each load and
     * after a "u:1" reply, and are set by a new photo or a confirmed removal.
     */
    boolean licensePhotoChanged = false;

    /**
     * Set to true by disconnectPayPal and refreshView whenever the PayPal values change.
     */
    boolean dataChanged = false;

    /**
     * The three *Needed flags come from "1" values in the loaded profile and decide whether the
     * SSN, address and license sections are shown.
     */
    boolean ssnNeeded = false;
    boolean addressNeeded = false;
    boolean licensePhotoNeeded = false;
    /**
     * Stays LOADING until ProfileLoader parses review_status. APPROVED makes a back-press save
     * request a review and makes finishWithResult also broadcast CampaignUpdated.
     */
    AppUtils.ReviewState reviewStatus = AppUtils.ReviewState.LOADING;

    /**
     * Seconds at which the last save started; 0 means no save is pending. handleBackRequest uses
     * it to avoid a second save and to apply its 30-second timeout, and both result handlers reset
     * it to 0 on failure.
     */
    long lastSubmitTime = 0;
    /**
     * When true, saveProfileRemote appends review_requested=1 to the encrypted fields.
     */
    boolean reviewRequested = false;

    /**
     * Allows exactly one session refresh per screen; a second "Session expired" load result sends
     * the user back to the main screen.
     */
    int sessionRetryCount = 0;

    // PayPal state
    String payPalPayerId = "";
    /**
     * The four PayPal values come from the loaded profile or a linking broadcast and are sent
     * unchanged by buildProfileParams; an empty string means not set.
     */
    String payPalEmail = "";
    String merchantId = "";
    String merchantClientId = "";

    // ── Views ─────────────────────────────────────────────────────────────
    SlidrInterface adBanner;
    ScrollView scrollView;
    TextView payPalEmailView;
    RelativeLayout profileRoot;

    /**
     * Registered in onCreate for three actions and unregistered in onDestroy. Both PayPal actions
     * share one handler, which reads the shared AppUtils.payPalAccount.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("GPSPositionAndCityAvailable")) {
                showGpsLocation();
            } else if (action.equals("ProcessPayPalLogin")) {
                handlePayPalResult();
            } else if (action.equals("ProcessPayPalLinking")) {
                handlePayPalResult();
            }
        }
    };

    // =====================================================================
    // Lifecycle
    // =====================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, and payPalEmailView must be
        // assigned before updatePayPalSection runs at the end of this method.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.campaign_profile);
        KeyboardResizer.attach(this);

        // Pads the top spacer and the bottom ad area by the system inset sizes kept in AppUtils.
        findViewById(R.id.statusPadding).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.adLayout).getLayoutParams().height = AppUtils.bottomInsetPx;
        findViewById(R.id.adLayout).setBackgroundColor(Color.TRANSPARENT);
        // Swipe-to-close with a 0.4 sensitivity; only the close callback does anything, notifying
        // AppUtils as the other user actions do.
        adBanner = Slidr.attach(this,
                new SlidrConfig.Builder()
                        .sensitivity(0.4f)
                        .listener(new SlidrListener() {
                            @Override
                            public void onSlideChange(float v) {
                            }

                            @Override
                            public void onSlideStateChanged(int i) {
                            }

                            @Override
                            public void onSlideOpened() {
                            }

                            @Override
                            public boolean onSlideClosed() {
                                AppUtils.onActivityResumed(Campaign_Profile.this);
                                return false;
                            }
                        })
                        .build());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("alertMessage") != null) {
                String alertMessage = extras.getString("alertMessage");
            }
        }

        photoMaxWidth = AppUtils.dpToPx(120.0F);

        AppUtils.pickMode = -1;

        // The back and top submit buttons both go through onClick to handleBackRequest, which
        // saves without asking for review and then leaves.
        Button btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(this);
        btnBack.setTypeface(AppUtils.appTypeface);

        Button btnSubmit = findViewById(R.id.submitButton);
        btnSubmit.setOnClickListener(this);
        btnSubmit.setTypeface(AppUtils.appTypeface);

        findViewById(R.id.birthDateButton).setOnClickListener(this);

        final Campaign_Profile self = this;

        // The PayPal buttons use lambdas that forward to private handlers instead of the shared
        // onClick switch.
        findViewById(R.id.payPalLoginButton).setOnClickListener((v -> self.onPayPalLoginClick(v)));

        findViewById(R.id.payPalLinkingButton).setOnClickListener((v -> self.onPayPalLinkClick(v)));

        findViewById(R.id.disconnectPaypalButton).setOnClickListener((v -> self.onDisconnectClick(v)));

        // Opens the country popup built in onSwitchButtonClick.
        findViewById(R.id.countryButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                self.onSwitchButtonClick(v);
            }
        });

        ((TextView) findViewById(R.id.profilePlaceholder)).setTypeface(AppUtils.appTypeface);

        // The profile photo button and both license buttons are dispatched by id in onClick.
        findViewById(R.id.profilePhotoButton).setOnClickListener(this);
        findViewById(R.id.addLicensePhotoButton).setOnClickListener(this);
        findViewById(R.id.selectLicenseButton).setOnClickListener(this);

        // The in-form submit button takes a different path from the top one: submitProfile always
        // requests a review and reports the server reply.
        findViewById(R.id.submitProfileBtn).setOnClickListener((v -> self.onSubmitClick(v)));

        ((TextView) findViewById(R.id.txtTitle)).setTypeface(AppUtils.appTypeface);
        ((TextView) findViewById(R.id.licenseTitle)).setTypeface(AppUtils.appTypeface);

        ((TextView) findViewById(R.id.licenseToggleText)).setTypeface(AppUtils.appTypeface);

        ((TextView) findViewById(R.id.payPaltitle)).setTypeface(AppUtils.appTypeface);

        // PayPal
        ((TextView) findViewById(R.id.pendingText)).setTypeface(AppUtils.appTypeface);

        payPalEmailView = ((TextView) findViewById(R.id.payPalEmailText));
        profileRoot = ((RelativeLayout) findViewById(R.id.profileRoot));

        scrollView = ((ScrollView) findViewById(R.id.formScrollView));

        // The loader stays visible until the profile has been read.
        findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);

        // Keeps the keyboard closed when the form first appears, even though it holds text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final RelativeLayout rootView = ((RelativeLayout) findViewById(R.id.rootView));
        // Treats a gap of more than 200 px between the root height and the visible frame as an
        // open keyboard and hides the bottom ad area. Example: a 2000 px root with an 1100 px
        // visible frame gives a diff of 900, so the area is hidden.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 200) {
                    findViewById(R.id.adLayout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.adLayout).setVisibility(View.VISIBLE);
                }
            }
        });

        // Taken from the layout; onDestroy stops its animation.
        gpsWaitingFragment = (GPSWaitingFragmentSmall) getSupportFragmentManager().findFragmentById(R.id.gpsWaitingFragment);

        ((TextInputEditText) findViewById(R.id.ssnField)).addTextChangedListener(
                new TextWatcher() {
                    // start is where the last edit began, recorded in onTextChanged; priorLen is
                    // the text length after the previous pass. Together they tell whether the user
                    // added or removed characters.
                    int start = 0;
                    int priorLen = 0;
                    boolean editing = false;

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Reformats the SSN as the user types and moves the cursor past any
                        // inserted dash.
                        TextInputEditText textField = ((TextInputEditText) findViewById(R.id.ssnField));

                        String digits = s.toString();
                        String clean = formatSsn(digits);
                        int curLen = clean.length();
                        int pos;

                        // The editing flag guards against re-entry, since setText fires this
                        // watcher again, and a rewrite happens only when formatting changed the
                        // text. Example: with "123" shown, typing "4" gives start 3 and clean
                        // "123-4", so pos is 4; the character before it is '-', so pos becomes 5,
                        // after the 4.
                        if (!editing && !clean.equals(digits)) {
                            editing = true;
                            textField.setText(clean);
                            editing = false;

                            // A grown text puts the cursor after the edit point; a shrunk one
                            // keeps it at the point, so deleting near a dash does not jump
                            // forward.
                            if (curLen > priorLen) {
                                pos = start + 1;
                            } else {
                                pos = start;
                            }
                            // Skip dashes
                            if (curLen >= priorLen && pos > 0 && pos < clean.length() + 1 &&
                                    clean.charAt(pos - 1) == '-') {
                                pos++;
                            }
                            // Clamps the cursor into 0..length, because setSelection rejects
                            // offsets outside the text.
                            if (pos > clean.length()) {
                                pos = clean.length();
                            }
                            if (pos < 0) {
                                pos = 0;
                            }

                            textField.setSelection(pos);
                        }

                        // Records the length even when no rewrite happened, so the next comparison
                        // is against what the user last saw.
                        if (!editing) {
                            priorLen = curLen;
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int s1, int s2, int s3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int s1, int s2, int s3) {
                        if (!editing) {
                            start = s1;
                        }
                    }
                }
        );

        // With location available, the known city is shown at once; otherwise the waiting view
        // stays until GPSPositionAndCityAvailable arrives.
        if(AppUtils.isLocationEnabled()) {
            gpsWaiting = true;
            showGpsLocation();
        }else{
            gpsWaiting = false;
        }
        // Runs with all PayPal values still empty, so the not-linked layout shows until the
        // profile is loaded.
        updatePayPalSection();
        final IntentFilter filters = new IntentFilter();
        filters.addAction("GPSPositionAndCityAvailable");
        filters.addAction("ProcessPayPalLinking");
        filters.addAction("ProcessPayPalLogin");
        // Registered before the position request below, so a quick GPSPositionAndCityAvailable
        // reply is not missed.
        LocalBroadcastManager.getInstance(self).registerReceiver(statusReceiver, filters);

        // Ask for a device position update
        Intent launchIntent = new Intent("CheckDevicePosition");
        // Asks for a fresh device position; the answer arrives through statusReceiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(launchIntent);

        // Starts the profile read; its success path fills the form and its error path handles
        // session expiry.
        new ProfileLoader().execute();

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Notifies AppUtils on every fragment resume, as most user actions here also do.
        AppUtils.onActivityResumed(this);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware back key saves through handleBackRequest instead of closing right away, and
        // the event is consumed by returning true.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBackRequest();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the waiting animation and drops the fragment reference before the activity goes
        // away.
        if (gpsWaitingFragment != null) {
            gpsWaitingFragment.stopAnimation();
            gpsWaitingFragment = null;
        }

        // Must match the registration in onCreate, or the local broadcast manager keeps a
        // reference to this closing activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);

        super.onDestroy();
    }

    // =====================================================================
    // Form helpers
    // =====================================================================
    private void fillForm() {
        if (profileData.containsKey("first_name")) {
            ((TextInputEditText)findViewById(R.id.firstNameField)).setText(((String) profileData.get("first_name")));
        }
        if (profileData.containsKey("last_name")) {
            ((TextInputEditText)findViewById(R.id.lastNameField)).setText(((String) profileData.get("last_name")));
        }
        if (profileData.containsKey("birthday")) {
            setBirthDateFromString(((String) profileData.get("birthday")));
        }
        if (profileData.containsKey("paypal_payer_id")) {
            payPalPayerId = ((String) profileData.get("paypal_payer_id"));
        } else {
            payPalPayerId = "";
        }
        if (profileData.containsKey("paypal_email")) {
            payPalEmail = ((String) profileData.get("paypal_email"));
        } else {
            payPalEmail = "";
        }
        if (profileData.containsKey("merchant_id")) {
            merchantId = ((String) profileData.get("merchant_id"));
        } else {
            merchantId = "";
        }
        if (profileData.containsKey("merchant_client_id")) {
            merchantClientId = ((String) profileData.get("merchant_client_id"));
        } else {
            merchantClientId = "";
        }
        // Redraws the PayPal area from the values just copied, choosing between the not-linked,
        // pending and connected layouts.
        updatePayPalSection();

        ssnNeeded = profileData.containsKey("ssn_needed") && "1".equals(profileData.get(("ssn_needed")));
        if (profileData.containsKey("ssn")) {
            // Dashes are stripped and "0" is treated as no SSN, then the digits are re-dashed.
            // Example: "123-45-6789" becomes "123456789" and is shown as "123-45-6789" again.
            String ssn = ((String) profileData.get("ssn")).replaceAll("-", "");
            if ("0".equals(ssn)) {
                ssn = "";
            }
            ((TextInputEditText)findViewById(R.id.ssnField)).setText(formatSsn(ssn));
        }
        licensePhotoNeeded = profileData.containsKey("license_photo_needed") && "1".equals(profileData.get(("license_photo_needed")));
        addressNeeded = profileData.containsKey("address_needed") && "1".equals(profileData.get(("address_needed")));
        if (profileData.containsKey("address")) {
            ((TextInputEditText)findViewById(R.id.streetAddrField)).setText(((String) profileData.get("address")));
        }
        if (profileData.containsKey("city")) {
            ((TextInputEditText)findViewById(R.id.cityField)).setText(((String) profileData.get("city")));
        }
        if (profileData.containsKey("state")) {
            ((TextInputEditText)findViewById(R.id.stateField)).setText(((String) profileData.get("state")));
        }
        if (profileData.containsKey("zip_code")) {
            ((TextInputEditText)findViewById(R.id.zipField)).setText(((String) profileData.get("zip_code")));
        }
        if (profileData.containsKey("country")) {
            ((TextView)findViewById(R.id.countryText)).setText(((String) profileData.get("country")));
        }
    }

    // =====================================================================
    // Photo selection
    // =====================================================================
    private void processPickedImage(Uri uri) throws Exception {

        // A null cursor makes the next calls throw, and handleSelectedImage catches that and drops
        // the pick.
        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
        returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();

        final Campaign_Profile self = this;
        // File preparation runs off the UI thread because it decodes a full-size bitmap and writes
        // a JPEG; licenseTaskIdle tracks it.
        new Thread(() -> {
            self.loadPickedPhoto(
            uri
            );
        }).start();

        // The thumbnail is cleared and hidden until Glide reports the result; setLicenseState then
        // sets its alpha.
        ImageView imageView = findViewById(R.id.licenseThumbnail);
        imageView.setImageBitmap(null);
        imageView.setAlpha(0f);

        RequestBuilder requestBuilder = (RequestBuilder) Glide.with(this)
                .load(uri)
                .centerCrop();

                ((RequestBuilder) requestBuilder.override(photoTargetWidth, photoTargetHeight))
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        setLicenseState(0);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        licensePhotoChanged = true;
                        setLicenseState(1);
                        return false;
                    }
                })
                .into((ImageView) findViewById(R.id.licenseThumbnail));
    }

    /**
     * Turns a PayPal login or link result into state. An unverified account or a result with no
     * email and no merchant id becomes a warning, which is shown once and cleared. Otherwise only
     * the non-empty shared values replace the local ones.
     */
    private void handlePayPalResult() {
        if ("".equals(AppUtils.payPalAccountWarning) && !AppUtils.payPalAccount.verified) {
            AppUtils.payPalAccountWarning = "Please validate your PayPal email at PayPal first. Try linking your PayPal account to cPro again after that.";
        }
        if ("".equals(AppUtils.payPalAccountWarning) && "".equals(AppUtils.payPalAccount.email) && "".equals(AppUtils.payPalAccount.merchantId)) {
            AppUtils.payPalAccountWarning = "PayPal account linking failed.";
        }
        if(!"".equals(AppUtils.payPalAccountWarning)) {
            // Alert id 9 has no case in onDialogResult, so confirming it only closes the dialog.
            showAlert(9, "Error", AppUtils.payPalAccountWarning, true, false);
            AppUtils.payPalAccountWarning = "";
            return;
        }

        if(AppUtils.payPalAccount.email != null && !"".equals(AppUtils.payPalAccount.email)) {
            payPalEmail = AppUtils.payPalAccount.email;
        }
        if(AppUtils.payPalAccount.payerId != null && !"".equals(AppUtils.payPalAccount.payerId)) {
            payPalPayerId = AppUtils.payPalAccount.payerId;
        }
        if(AppUtils.payPalAccount.merchantId != null && !"".equals(AppUtils.payPalAccount.merchantId)) {
            merchantId = AppUtils.payPalAccount.merchantId;
        }
        if(AppUtils.payPalAccount.merchantClientId != null && !"".equals(AppUtils.payPalAccount.merchantClientId)) {
            merchantClientId = AppUtils.payPalAccount.merchantClientId;
        }

        // Marks the data changed and redraws the PayPal section; nothing reaches the server until
        // the next save.
        refreshView();
    }

    private void loadPickedPhoto(Uri uri) {
        loadLicensePhoto(uri);
    }

    /**
     * Runs on the worker thread from processPickedImage. It first tries the MediaStore decode,
     * then on API 28 and up an ImageDecoder on the resolved file path. If neither gives a bitmap,
     * the path is emptied and the method returns.
     */
    private void loadLicensePhoto(Uri uri) {
        licenseTaskIdle = false;
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception ex) {
        }
        if(bitmap == null) {
            String filePath = FilePaths.getPath(this, uri);
            if (!filePath.isEmpty()) {
                File file = new File(filePath);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = ImageDecoder.createSource(file);
                    try {
                        bitmap = ImageDecoder.decodeBitmap(source);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        if(bitmap == null) {
            licensePhotoFile = "";
            licenseTaskIdle = true;
            return;
        }
        // Writes the bitmap as a quality-100 JPEG to the shared temp path. Write errors are
        // swallowed, and the length check below catches an empty result.
        String filePath = AppUtils.getTempPhotoPath(this);
        try {
            FileOutputStream fileStream = new FileOutputStream(new File(filePath));
            BufferedOutputStream bufStream = new BufferedOutputStream(fileStream);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufStream);
            } catch (Exception ex) {
            } finally {
                // The buffered stream goes first so its pending bytes reach the file.
                bufStream.flush();
                bufStream.close();
                fileStream.flush();
                fileStream.close();
            }
        } catch (Exception ex) {
        }

        // Scales the file so its larger side is at most the larger target; with 900 and 900 that
        // bound is 900.
        AppUtils.resizeImage(filePath, 0, photoTargetWidth>photoTargetHeight?photoTargetWidth:photoTargetHeight);
        // An empty file counts as failure, so uploadLicensePhoto never reads a zero-length image.
        if (new File(filePath).length() != 0) {
            licensePhotoFile = filePath;
        } else {
            licensePhotoFile = "";
        }
        licenseTaskIdle = true;
    }

    /**
     * Reads the profile in doInBackground and applies it in onPostExecute; hasPhoto carries the
     * photo flag from the first to the second.
     */
    private class ProfileLoader extends BackgroundTask<Void, Void, String> {
        boolean hasPhoto = false;

        @Override
        public void onPreExecute() {
            profileLoading = true;
        }

        @Override
        public String doInBackground(Void... params) {
            // The profile is requested with the pending session id and user name. A reply starting
            // with "{" is parsed; "Session expired" is passed through so onPostExecute can
            // refresh; any other text becomes a generic message.
            final String s = "s=" + AppUtils.currentUser.pendingId;
            final String u = "u=" + AppUtils.currentUser.name;
            String responseText = HttpUtil.fetchBody("https://" + AppUtils.serverHost + "/cm/cm_read_profile.x?" + s + "&" + u);
            String errorMessage = "";
            if (!responseText.startsWith("{")) {
                if (responseText.startsWith("Session expired")) {
                    errorMessage = responseText;
                } else {
                    errorMessage = "The server is not responding. Please try again in a few minutes";
                }
            }
            if (!"".equals(errorMessage)) {
                return errorMessage;
            }
            profileData = AppUtils.parseResponse(responseText);

            // When only merch_client_id is present, its value is moved under merchant_client_id,
            // the key fillForm reads.
            if (profileData.containsKey("merch_client_id") && !profileData.containsKey("merchant_client_id")) {
                profileData.put("merchant_client_id", ((String) profileData.get("merch_client_id")));
                profileData.remove("merch_client_id");
            }

            reviewStatus = AppUtils.parseReviewStatus((String) profileData.get(("review_status")));

            // Fallback: if first/last name are missing, split the full name from the user info service
            if (!profileData.containsKey("first_name") || "".equals(profileData.get("first_name"))
                    || !profileData.containsKey("last_name") || "".equals(profileData.get("last_name"))) {
                // Splits on single spaces; the first word becomes the first name and the rest the
                // last name. Example: "Ana Maria Lopez" gives "Ana" and "Maria Lopez"; a single
                // word leaves the last name empty. Only non-empty results overwrite the profile
                // values.
                String fetchedFirst = "", fetchedLast = "";
                String userIdParam = "u=-999";
                // The request packs the session id and a fixed user parameter with "#_$^"
                // separators, URL-encodes the result and sends it as p.
                final String uriParam = "s=" + AppUtils.currentUser.pendingId + "#_$^" + userIdParam + "#_$^";
                HashMap uiInfo = AppUtils.parseResponse(HttpUtil.fetchBody("https://" + AppUtils.serverHost + "/a/ui.x?p=" + AppUtils.urlEncode(uriParam)));
                if (uiInfo.containsKey(("full_name"))) {
                    String full = AppUtils.decode(((String) uiInfo.get("full_name"))).trim();
                    if (!"".equals(full)) {
                        ArrayList<String> parts = new ArrayList<>(Arrays.asList(full.split(" ")));
                        fetchedFirst = parts.get(0);
                        parts.remove(0);
                        if (parts.size() > 0) {
                            fetchedLast = TextUtils.join(" ", parts);
                        }
                    }
                }
                if (!"".equals(fetchedFirst)) {
                    profileData.put("first_name", fetchedFirst);
                }
                if (!"".equals(fetchedLast)) {
                    profileData.put("last_name", fetchedLast);
                }
            }

            // Photo flags count only when the value is exactly "1".
            hasPhoto = profileData.containsKey("has_photo") && "1".equals(profileData.get("has_photo"));
            boolean hasLicense = profileData.containsKey("has_license_photo") && "1".equals(profileData.get("has_license_photo"));
            // Clears the change flags so a fresh load uploads nothing until the user picks, takes
            // or removes a photo.
            profilePhotoChanged = false;
            licensePhotoChanged = false;
            final boolean licenseLoaded = hasLicense;
            final ProfileLoader self = this;
            // The state views are changed through runOnUiThread because this method is not the UI
            // callback.
            runOnUiThread(() -> {
                self.applyLoadState(licenseLoaded);
            });
            return "";
        }

        /**
         * The profile indicator always starts empty; the license view shows state 2 when the
         * server already holds a license photo, and the empty state otherwise.
         */
        private void applyLoadState(boolean licenseLoaded) {
            setProfileState(0);
            if (licenseLoaded) {
                setLicenseState(2);
            } else {
                setLicenseState(0);
            }
        }

        @Override
        public void onPostExecute(String errorMessage) {
            self_onProfileLoaded(errorMessage);
        }

        /**
         * Runs on the UI thread after the load. Errors stop here; otherwise the selfie fetch
         * starts, the form is filled, the sections follow the *Needed flags, and the loader hides
         * unless the selfie is still loading.
         */
        public void self_onProfileLoaded(String errorMessage) {

            if (Campaign_Profile.this.finishing) {
                return;
            }

            if (errorMessage.length() > 0) {
                // First expiry: one SessionRefresher, which reloads afterwards. Second expiry:
                // back to the main screen with a relogin request.
                if (errorMessage.startsWith("Session expired")) {
                    if (sessionRetryCount == 0) {
                        sessionRetryCount++;
                        new SessionRefresher().execute();
                    } else {
                        returnToMainScreen();
                    }
                } else {
                    showErrorAlert(errorMessage);
                }
                return;
            }
            profilePhotoLoading = false;
            if (hasPhoto) {
                profilePhotoLoading = true;
                loadSelfiePreview();
            }
            fillForm();
            findViewById(R.id.addressView).setVisibility(Campaign_Profile.this.addressNeeded ? View.VISIBLE : View.GONE);
            findViewById(R.id.ssnLayout).setVisibility(Campaign_Profile.this.ssnNeeded ? View.VISIBLE : View.GONE);
            findViewById(R.id.licensePhotoLayout).setVisibility(Campaign_Profile.this.licensePhotoNeeded ? View.VISIBLE : View.GONE);
            profileLoading = false;
            updateSectionVisibility();
        }
    }

    /**
     * Clears the session, logs in again with the stored user url and mime type, then always starts
     * a new ProfileLoader unless the screen is finishing. The login outcome is not checked here,
     * and a failed reload reaches the retry limit in self_onProfileLoaded.
     */
    private class SessionRefresher extends BackgroundTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            String errorMessage = "";
            AppUtils.clearSession(Campaign_Profile.this, true, false);
            AppUtils.login(
                    Campaign_Profile.this,
                    AppUtils.currentUser.url,
                    AppUtils.currentUser.mimeType);
            return errorMessage;
        }

        @Override
        public void onPostExecute(String errorMessage) {
            if (Campaign_Profile.this.finishing) {
                return;
            }
            new ProfileLoader().execute();
        }
    }

    /**
     * Called after the profile load and after each selfie load result, so the overlay stays up
     * until the slower of the two finishes.
     */
    private void updateSectionVisibility() {
        boolean photoNoise = profilePhotoLoading;
        boolean profileNoise = profileLoading;

        if (photoNoise || profileNoise) {
            findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.loaderLayout).setVisibility(View.GONE);
        }
    }

    // =====================================================================
    // Form validation
    // =====================================================================

    /**
     * Formats up to nine digits as ###-##-####.
     */
    private String formatSsn(String raw) {
        // Any dashes are removed first, so already formatted input comes back unchanged.
        String out = "";
        String digits = raw.replace("-", "");
        int len = digits.length();
        // Only the first nine digits are kept. Example: "1234567890" becomes "123-45-6789".
        if (len > 9) {
            digits = digits.substring(0, 9);
        }
        for (int i = 0; i < digits.length(); i++) {
            // A dash goes before index 3 and index 5; "12345" gives "123-45", and an empty input
            // gives "".
            if (i == 3 || i == 5) {
                out = out + '-';
            }
            out = out + digits.charAt(i);
        }
        return out;
    }




    /**
     * The month is zero-based, as Calendar uses it. Setting the time to noon keeps the stored
     * instant away from midnight, so a small time-zone shift does not change the day.
     */
    private void setBirthDate(int m, int d, int y) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.set(y, m, d, 12, 0, 0);
        birthDate = calendar.getTime();
        TextView btn = findViewById(R.id.birthDateButton);
        if (btn != null) {
            String date = "birthday date";
            try {
                // Example: month 2, day 5 shows as "March 5" followed by the year; a formatting
                // error leaves the fallback label.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                date = simpleDateFormat.format(birthDate);
            } catch (Exception ex) {
            }
            btn.setText(date);
        }
    }

    /**
     * The value is epoch seconds. Empty, null or "0" leaves birthDate null, which
     * buildProfileParams sends as birthday=0. Text that cannot be parsed or falls outside the
     * bounds turns into the default 0.
     */
    private void setBirthDateFromString(String value) {
        if (value != null && !"".equals(value) && !"0".equals(value)) {
            long seconds = AppUtils.parseLongOrDefault(value, 0L, -2208988800L, Long.MAX_VALUE);
            long millisec = seconds * 1000;
            Calendar calendar = Calendar.getInstance(Locale.US);
            Date date = new Date(millisec);
            calendar.setTime(date);
            // The parts are read back from a Calendar so setBirthDate rebuilds the date at noon
            // and refreshes the button label.
            setBirthDate(
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.YEAR)
            );
        }
    }

    // =====================================================================
    // License photo
    // =====================================================================

    private void setLicenseState(int state) {
        licenseState = state;
        ImageView thumbnail = (ImageView) findViewById(R.id.licenseThumbnail);
        ImageView onIcon = (ImageView) findViewById(R.id.licenseOnIndicator);
        CardView placeholder = (CardView) findViewById(R.id.licensePlaceholderContainer);
        ImageView offIcon = (ImageView) findViewById(R.id.licenseOffIndicator);
        Button selectButton = (Button) findViewById(R.id.selectLicenseButton);
        TextView togglText = (TextView) findViewById(R.id.licenseToggleText);
        if (thumbnail == null || onIcon == null || placeholder == null
                || offIcon == null || selectButton == null || togglText == null) {
            return;
        }

        if (state == 1) {
            thumbnail.setAlpha(1f);
            onIcon.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
            offIcon.setVisibility(View.GONE);
            selectButton.setEnabled(false);
            togglText.setVisibility(View.GONE);
        } else if (state == 2) {
            thumbnail.setAlpha(0f);
            onIcon.setVisibility(View.GONE);
            placeholder.setVisibility(View.GONE);
            offIcon.setVisibility(View.GONE);
            selectButton.setEnabled(true);
            togglText.setVisibility(View.VISIBLE);
        } else {
            thumbnail.setAlpha(0f);
            onIcon.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
            offIcon.setVisibility(View.VISIBLE);
            selectButton.setEnabled(true);
            togglText.setVisibility(View.GONE);
        }
    }

    /**
     * State 1 shows the thumbnail and on icon, any other value the placeholder; as with the
     * license, the field is set even when a view is missing.
     */
    private void setProfileState(int state) {
        profileState = state;
        ImageView thumbnail = (ImageView) findViewById(R.id.profilePhotoImage);
        ImageView onIcon = (ImageView) findViewById(R.id.profileOnIndicator);
        TextView placeholder = (TextView) findViewById(R.id.profilePlaceholder);
        if (thumbnail == null || onIcon == null || placeholder == null) {
            return;
        }

        if (state == 1) {
            thumbnail.setAlpha(1f);
            onIcon.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
        } else {
            thumbnail.setAlpha(0f);
            onIcon.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the removal as a change, so the next save calls uploadProfilePhoto, which in state 0
     * posts no image. The 250 ms fade ends by resetting the state and clearing the bitmap.
     */
    private void hideProfilePreview(boolean removeExisting) {
        profilePhotoChanged = removeExisting;

        ImageView img = (ImageView) findViewById(R.id.profilePhotoImage);
        if (img != null) {
            img.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setProfileState(0);
                    ImageView ref = (ImageView) findViewById(R.id.profilePhotoImage);
                    if (ref != null) {
                       ref.setImageBitmap(null);
                    }
                }
            });
        }
    }

    /**
     * Marks the removal so the next save calls uploadLicensePhoto without an image; the state
     * resets only when the 250 ms fade ends.
     */
    private void hideLicensePreview(boolean removeExisting) {
        licensePhotoChanged = removeExisting;
        ImageView img = (ImageView) findViewById(R.id.licenseThumbnail);
        if (img != null) {
            img.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setLicenseState(0);
                    ImageView ref = (ImageView) findViewById(R.id.licenseThumbnail);
                    if (ref != null) {
                        ref.setImageBitmap(null);
                    }
                }
            });
        }
    }

    // =====================================================================
    // PayPal
    // =====================================================================

    private void updatePayPalSection() {

        payPalEmailView.setText("");
        boolean hasEmail = payPalEmail != null && !"".equals(payPalEmail);
        if (hasEmail) {
            payPalEmailView.setText(payPalEmail);
        }

        boolean connected = hasEmail && merchantClientId != null && !"".equals(merchantClientId);

        RelativeLayout payPalLayout = (RelativeLayout) findViewById(R.id.payPalLayout);
        RelativeLayout payPalBtnsLayout = (RelativeLayout) findViewById(R.id.payPalBtnsLayout);

        CardView pp_box = (CardView) findViewById(R.id.pp_box);

        pp_box.setVisibility(hasEmail? View.VISIBLE: View.GONE);

        if(!hasEmail) {
            payPalLayout.setVisibility(View.GONE);
            payPalBtnsLayout.setVisibility(View.VISIBLE);
            ((CardView)findViewById(R.id.payPalLoginCard)).setVisibility(View.VISIBLE);
            ((CardView)findViewById(R.id.payPalInfoCard)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.pendingText)).setVisibility(View.GONE);
            ((CardView)findViewById(R.id.payPalLinkingCard)).setCardBackgroundColor(Color.parseColor("#f5f5f5"));
            ((Button)findViewById(R.id.payPalLinkingButton)).setTextColor(Color.parseColor("#cccccc"));
            ((Button)findViewById(R.id.payPalLinkingButton)).setEnabled(false);

            String linkingText = "Donations will be deposited into your PayPal account linked to cPro via its parent company Sample Holdings";
            String termsText = "terms and conditions";
            String fullText = linkingText + " (" + termsText + ").";

            SpannableString spannableString = new SpannableString(fullText);

            // Terms link: opens the terms page, no underline
            ClickableSpan termsClickable = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Campaign_Profile.this, FullScreenWebView.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("title", "PayPal linking Terms of Use");
                    intent.putExtra("url", "https://www.app.example/paypal_privacy");
                    startActivity(intent);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    ds.setColor(Color.parseColor("#555555"));
                }
            };

            // Apply terms and conditions style
            int termsStart = fullText.indexOf(termsText);
            if (termsStart >= 0) {
                spannableString.setSpan(termsClickable, termsStart, termsStart + termsText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Set the text with custom links
            TextView textView2 = findViewById(R.id.authorizeText);

            String termsUrl = "https://www.app.example/paypal_privacy";

            CharSequence finalText = AppUtils.fromHtml(
                    "Donations will be deposited into your PayPal account linked to cPro via its parent company Sample Holdings" +
                            "\n(<a href=\"" + termsUrl + "\">Terms of PayPal use</a>)."
            );

            textView2.setText(finalText);
            // The spannable string set last is what the view shows, and LinkMovementMethod is
            // needed for its ClickableSpan to receive taps.
            textView2.setText(spannableString);
            textView2.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (!connected) {
            payPalLayout.setVisibility(View.GONE);
            payPalBtnsLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.authorizeText)).setText("Link your PayPal account to cPro (via its parent company Sample Holdings) to allow the deposit of donations.");
            ((CardView)findViewById(R.id.payPalLoginCard)).setVisibility(View.INVISIBLE);
            ((CardView)findViewById(R.id.payPalInfoCard)).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.pendingText)).setVisibility(View.VISIBLE);
            ((CardView)findViewById(R.id.payPalLinkingCard)).setCardBackgroundColor(AppUtils.accentColor());
            ((Button)findViewById(R.id.payPalLinkingButton)).setTextColor(AppUtils.accentColor());
            ((Button)findViewById(R.id.payPalLinkingButton)).setEnabled(true);
        } else {
            payPalLayout.setVisibility(View.VISIBLE);
            payPalBtnsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears both the local and the shared PayPal values, so a later broadcast cannot bring the
     * old account back. The server learns of the change only through the empty fields sent by the
     * next save.
     */
    private void disconnectPayPal() {
        AppUtils.onActivityResumed(this);
        payPalEmail = "";
        payPalPayerId = "";
        merchantId = "";
        merchantClientId = "";
        AppUtils.payPalAccount.clear();
        AppUtils.payPalAccountWarning = "";
        dataChanged = true;
        updatePayPalSection();
    }

    // =====================================================================
    // Submit
    // =====================================================================

    /**
     * Loads the stored profile photo; a time-based suffix keeps the URL fresh.
     */
    private void loadSelfiePreview() {
        // Example: a clock of 1700000123 seconds gives 123, formatted as "0123", so the URL
        // changes over time and a stale cached image is not reused.
        int timestamp = (int) (System.currentTimeMillis() / 1000L);
        String code = String.format("%04d", timestamp % 10000);

        String url = "https://" + AppUtils.imageHost(AppUtils.currentUser.name) + "/cx/" + AppUtils.currentUser.name + '/' + code;
        RequestBuilder requestBuilder = (RequestBuilder) Glide.with(this)
                .load(url)
                .centerCrop();
        // Both outcomes clear profilePhotoLoading and recheck the overlay; returning false lets
        // Glide still set the image into the view.
        requestBuilder.listener(new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                setProfileState(0);
                profilePhotoLoading = false;
                Campaign_Profile.this.updateSectionVisibility();
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                setProfileState(1);
                profilePhotoLoading = false;
                Campaign_Profile.this.updateSectionVisibility();
                return false;
            }
        })
                .into(((ImageView) findViewById(R.id.profilePhotoImage)));
    }

    /**
     * Swaps the submit button for a progress bar while a save runs, and whitens its card.
     */
    private void setSubmitEnabled(boolean enabled) {
        Button btnSubmit = (Button) findViewById(R.id.submitProfileBtn);
        ProgressBar submitPB = (ProgressBar) findViewById(R.id.submitPB);
        CardView submitProfileCV = (CardView) findViewById(R.id.submitProfileCV);
        btnSubmit.setVisibility(enabled ? View.VISIBLE : View.GONE);
        submitPB.setVisibility(enabled ? View.GONE : View.VISIBLE);
        submitProfileCV.setCardBackgroundColor(enabled ? AppUtils.accentColor() : Color.parseColor("#ffffff"));
    }

    /**
     * A back press with no pending save shows the loader and saves without a review request,
     * unless the profile is APPROVED. While a save is pending, presses do nothing until 30 seconds
     * have passed. Example: a save started at 100 ignores a press at 120 and finishes at 131.
     */
    private void handleBackRequest() {
        long currentTime = AppUtils.nowSeconds();
        if (lastSubmitTime < 1) {
            lastSubmitTime = currentTime;
            ((RelativeLayout) findViewById(R.id.loaderLayout)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.loaderText)).setText("updating your campaign profile...");
            AppUtils.onActivityResumed(this);
            reviewRequested = false;

            if (reviewStatus == AppUtils.ReviewState.APPROVED) {
                reviewRequested = true;
            }
            final Campaign_Profile self = this;
            new ProfileSaver(s -> {
                self.onProfileSaved(s);
            }).execute();
        } else {
            if (currentTime - lastSubmitTime > 30) {
                finishWithResult(true);
            }
        }
    }

    /**
     * Always asks for review. Setting lastSubmitTime also keeps a back press from starting a
     * second save while this one runs.
     */
    private void submitProfile() {
        AppUtils.onActivityResumed(this);

        setSubmitEnabled(false);

        lastSubmitTime = AppUtils.nowSeconds();
        reviewRequested = true;

        final Campaign_Profile self = this;
        new ProfileSaver(s->{
            self.onSubmitResult(s);
        }).execute();
    }

    /**
     * Called after a PayPal result.
     */
    private void refreshView() {
        dataChanged = true;
        updatePayPalSection();
    }

    // =====================================================================
    // Background upload (called from ProfileSaver)
    // =====================================================================
    public interface SaveCallback {
        /**
         * Gets the ProfileSaver result on onPostExecute; an empty string means the save returned
         * nothing.
         */
        void onResult(String errorMessage);
    }

    /**
     * Runs inside ProfileSaver's background work. In state 1, the temp file is reloaded within
     * 900×900 and sent as a base64 JPEG data URI. Any other state posts only the user name. A
     * reply starting with "u:1" clears licensePhotoChanged.
     */
    private String uploadLicensePhoto() {
        HashMap params = new HashMap();
        params.put("u", AppUtils.currentUser.name);
        String encoded = "";
        String errorMessage = "";

        if (licenseState == 1) {

            Bitmap bitmap = AppUtils.loadBitmap(licensePhotoFile, photoTargetWidth, photoTargetHeight);
            if (bitmap != null) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    encoded = Base64.encodeToString(baos.toByteArray(), 0);
                } catch (Exception ex) {
                }
            }
            if (encoded.length() > 0) {
                params.put("image", "data:image/jpeg;base64," + encoded);
            } else {
                // Error texts here start with "Photo format" or "Unable to", the prefixes
                // onProfileSaved treats as a failed back save.
                errorMessage = "Photo format is not acceptable. Please try another photo.";
            }
        }

        if (errorMessage.length() > 0) {
            return errorMessage;
        }

        String responseText = HttpRequests.request("POST", "https://" + AppUtils.imageHost(AppUtils.currentUser.name) + "/i/clp.x", params);
        if (responseText.startsWith("u:1")) {
            licensePhotoChanged = false;
        } else {
            errorMessage = "Unable to upload your license photo. Please try again in a few minutes.";
        }
        return errorMessage;
    }

    /**
     * Mirrors uploadLicensePhoto for the profile photo, with its own endpoint. In state 1 the
     * captured file is encoded; otherwise the post carries no image.
     */
    private String uploadProfilePhoto() {
        HashMap params = new HashMap();
        params.put("u", AppUtils.currentUser.name);
        String encoded = "";
        String errorMessage = "";
        if (profileState == 1) {
            Bitmap bitmap = AppUtils.loadBitmap(profilePhotoPath, photoTargetWidth, photoTargetHeight);
            if (bitmap != null) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    encoded = Base64.encodeToString(baos.toByteArray(), 0);
                } catch (Exception ex) {
                }
            }
            if (encoded.length() > 0) {
                params.put("image", "data:image/jpeg;base64," + encoded);
            } else {
                errorMessage = "Photo format is not acceptable. Please try another photo.";
            }
        }
        if (errorMessage.length() > 0) {
            return errorMessage;
        }
        String responseText = HttpRequests.request("POST", "https://" + AppUtils.imageHost(AppUtils.currentUser.name) + "/i/cu.x", params);
        if (responseText.startsWith("u:1")) {
            profilePhotoChanged = false;
        } else {
            errorMessage = "Unable to update your profile photo. Please try again in a few minutes.";
        }
        return errorMessage;
    }

    // =====================================================================
    // Profile save
    // =====================================================================

    /**
     * Encrypts the profile fields with AES/CBC/PKCS5Padding and posts them to the server.
     */
    private String saveProfileRemote() {
        // The plaintext is session_id followed by the built fields, all joined with
        // AppUtils.fieldSeparator.
        String params = buildProfileParams();
        if(reviewRequested) {
            params += AppUtils.fieldSeparator+"review_requested=1";
        }
        String encText = "session_id=" + AppUtils.currentUser.pendingId +
                AppUtils.fieldSeparator +
                params;
        // The first 16 characters of the decoded secret become the key bytes, so keyStream needs
        // at least 16 characters. A longer or multi-byte prefix changes the key length AES
        // receives.
        String keyStream = AppUtils.decodeSecret(AppUtils.getKey(1), false);
        String keyText = keyStream.substring(0, 16);
        String encArgs = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8"));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyText.getBytes("UTF8"), "AES"), iv);
            // The cipher output is base64-encoded, then URL-encoded, and posted as the single p
            // field.
            String encrypted = AppUtils.urlEncode(Base64.encodeToString(cipher.doFinal(encText.getBytes("UTF8")), 0));
            HashMap params_map = new HashMap<>();
            final String url = "https://" + AppUtils.serverHost + "/cm/cm_save_profile.x";
            params_map.put("p", encrypted);
            encArgs = HttpRequests.request("POST", url, params_map).trim();
        } catch (Exception ex) {
            // Any failure returns "", which onProfileSaved and onSubmitResult both show as a
            // connection error.
            encArgs = "";
        }
        return encArgs;
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    public class ProfileSaver extends BackgroundTask<Object, Void, String> {
        private SaveCallback saveCallback;
        public ProfileSaver(Campaign_Profile.SaveCallback callback) {
            super();
            saveCallback = callback;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Object... params) {
            String errorMessage = "";
            if (profilePhotoChanged) {
                errorMessage = uploadProfilePhoto();
                if (errorMessage.length() > 0) {
                    return errorMessage;
                }
            }
            if (licensePhotoChanged) {
                errorMessage = uploadLicensePhoto();
                if (errorMessage.length() > 0) {
                    return errorMessage;
                }
            }

            errorMessage = saveProfileRemote();

            return errorMessage;
        }

        @Override
        public void onPostExecute(String errorMessage) {
            deliverSaveResult(errorMessage);
        }

        public void deliverSaveResult(String errorMessage) {
            // The callback chosen by the caller decides the handling: onProfileSaved for back
            // saves and onSubmitResult for submits.
            saveCallback.onResult(errorMessage);
        }
    }

    /**
     * Opens a single-image chooser under request code 9049, which onActivityResult routes to
     * handleSelectedImage. Alert id 2 has no case in onDialogResult and only informs.
     */
    private void launchPhotoPicker() {
        AppUtils.onActivityResumed(this);
        Intent getMediaIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getMediaIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        getMediaIntent.setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(getMediaIntent, "Select License Photo"), 9049);
        } catch (Exception ex) {
            showAlert(2, "", "Unable to open the Photo Albums. Please check the permissions on your device.", true, false);
        }
    }

    /**
     * The state is reset first, so a cancelled capture leaves the profile photo empty. Permission
     * 6 is always needed and 7 only below API 29. A missing permission returns here, and
     * onRequestPermissionsResult calls this again after a grant.
     */
    private void launchCamera() {
        AppUtils.onActivityResumed(this);

        setProfileState(0);

        if (!AppUtils.checkPermission(this, 6)) {
            return;
        }

        // Below API 29 the storage permission is needed as well
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            if (!AppUtils.checkPermission(this, 7)) {
                return;
            }
        }

        Intent intent = new Intent(this, CProCameraPhoto.class);
        // The camera screen is opened in selfie mode with the checkNSFW extra, under request code
        // 9036.
        intent.putExtra("selfieFaceMode", true);
        intent.putExtra("checkNSFW", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9036);
    }

    /**
     * Closes the screen after saving. If the save started less than a second ago, it retries every
     * 500 ms until at least a second has passed. It always broadcasts UpdateReviewStatusIndicator,
     * and CampaignUpdated only for an APPROVED profile.
     */
    private void finishWithResult(boolean waitFor) {
        AppUtils.onActivityResumed(this);

        long currentTime = AppUtils.nowSeconds();
        if (waitFor && currentTime - lastSubmitTime < 1) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                self_finishWithResult();
            }, 500);
            return;
        }
        Intent intent = new Intent("UpdateReviewStatusIndicator");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (reviewStatus == AppUtils.ReviewState.APPROVED) {
            intent = new Intent("CampaignUpdated");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // Set before finish() so pending background results see the screen as closing.
        finishing = true;
        finish();
    }

    private void self_finishWithResult() {
        finishWithResult(true);
    }

    /**
     * Names and the GPS location name are URL-encoded; the address, city, state, zip, country and
     * PayPal values are sent as typed. GPS is added as latitude::longitude::name only when
     * location is enabled. The birthday goes as int seconds, or 0 when unset.
     */
    private String buildProfileParams() {
        ArrayList<String> params = new ArrayList<String>();
        params.add("first_name=" + AppUtils.urlEncode(((TextInputEditText)findViewById(R.id.firstNameField)).getText().toString().trim()));
        params.add("last_name=" + AppUtils.urlEncode(((TextInputEditText)findViewById(R.id.lastNameField)).getText().toString().trim()));
        if(AppUtils.isLocationEnabled()) {
            params.add("gps=" + AppUtils.deviceLatitude + "::" + AppUtils.deviceLongitude + "::" + AppUtils.urlEncode(AppUtils.deviceLocationName));
        }
        if (birthDate != null) {
            params.add("birthday=" + (int) (birthDate.getTime() / 1000L));
        } else {
            params.add("birthday=0");
        }
        // Dashes are removed before sending. Example: "123-45-6789" is sent as ssn=123456789.
        String raw = ((TextInputEditText)findViewById(R.id.ssnField)).getText().toString().trim().replace("-", "");

        params.add("ssn=" + raw);

        String address = ((TextInputEditText)findViewById(R.id.streetAddrField)).getText().toString().trim();
        String city = ((TextInputEditText)findViewById(R.id.cityField)).getText().toString().trim();
        String state = ((TextInputEditText)findViewById(R.id.stateField)).getText().toString().trim();
        String zip = ((TextInputEditText)findViewById(R.id.zipField)).getText().toString().trim();
        String country = ((TextView)findViewById(R.id.countryText)).getText().toString().trim();

        params.add("address=" + address);
        params.add("city=" + city);
        params.add("state=" + state);
        params.add("zip_code=" + zip);
        params.add("country=" + country);

        params.add("paypal_payer_id=" + payPalPayerId);
        params.add("paypal_email=" + payPalEmail);
        params.add("merchant_id=" + merchantId);
        params.add("merchant_client_id=" + merchantClientId);
        return TextUtils.join(AppUtils.fieldSeparator, params);
    }

    /**
     * Tags the dialog "alert:" plus id so onDialogResult can recover the id. Any exception from
     * show is dropped, so no dialog appears.
     */
    private void showAlertWithButtons(int id, String title, String message, String yes, String no) {
        try {
            AlertDialogFragment alert = AlertDialogFragment.newWithButtons(
                    title, message, yes, no);
            alert.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception ex) {
        }
    }

    /**
     * Same tagging as showAlertWithButtons; forceAlert and showCancel pass straight to the dialog
     * factory.
     */
    private void showAlert(int id, String title, String message, boolean forceAlert, boolean showCancel) {
        final DialogFragment dialog = AlertDialogFragment.newWithMessage(
                title, message, forceAlert, showCancel);
        try {
            dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception ex) {
        }
    }

    private void showErrorAlert(String errorMessage) {
        showAlert(1, "", errorMessage, true, false);
    }

    /**
     * Marks the screen as finishing, returns RESULT_OK with a needRelogin extra, and closes.
     */
    private void returnToMainScreen() {
        finishing = true;
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(RESULT_OK, intent);
        intent.putExtra("needRelogin", "1");
        finish();
    }

    /**
     * Replaces the waiting view with the shared device city name; it runs at start and on each
     * GPSPositionAndCityAvailable broadcast.
     */
    private void showGpsLocation() {

        RelativeLayout gpsView = (RelativeLayout) findViewById(R.id.gpsView);
        RelativeLayout cityView  = (RelativeLayout) findViewById(R.id.cityView);
        cityView.setVisibility(View.VISIBLE);
        gpsView.setVisibility(View.INVISIBLE);
        String city = AppUtils.deviceLocationName;
        ((TextView)findViewById(R.id.gpsCityText)).setText(city);
    }

    // =====================================================================
    // PayPal actions
    // =====================================================================

    private void openPayPalLink() {

        AppUtils.onActivityResumed(this);

        Intent wvIntent = new Intent(this, PayPalConnector.class);
        wvIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        wvIntent.putExtra("linkPayPal", true);
        wvIntent.putExtra("app_id", "partner.app");
        startActivity(wvIntent);
    }

    /**
     * Same as openPayPalLink but in login mode; the login flag is the only difference.
     */
    private void openPayPalLogin() {

        AppUtils.onActivityResumed(this);

        Intent wvIntent = new Intent(Campaign_Profile.this, PayPalConnector.class);
        wvIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        wvIntent.putExtra("loginToPayPal", true);
        wvIntent.putExtra("app_id", "partner.app");
        startActivity(wvIntent);
    }

    /**
     * Confirming alert 10 runs disconnectPayPal; cancelling keeps the account.
     */
    private void confirmPayPalDisconnect() {
        showAlertWithButtons(10,
                "",
                "Disconnecting your PayPal account from cPro will prevent you from offering PayPal services or using PayPal to collect crowdfunding contributions. Do you wish to continue?",
                "PROCEED", "CANCEL");
    }

    /**
     * An existing photo leads to a removal prompt (alert 6); otherwise the camera opens.
     */
    private void onProfilePhotoClick() {
        if (profileState == 1) {
            showAlert(6,
                    "",
                    "Remove this profile photo?",
                    true, true);
        } else {
            launchCamera();
        }
    }

    /**
     * Takes the bitmap and path from the shared AppUtils fields, marks the photo for upload, then
     * clears the shared temp photos.
     */
    private void applyCapturedPhoto() {
        profilePhotoChanged = true;
        AppUtils.photoReady = true;
        setProfileState(1);
        ((ImageView) findViewById(R.id.profilePhotoImage)).
                setImageBitmap(AppUtils.capturedPhoto);
        profilePhotoPath = AppUtils.capturedPhotoPath;
        AppUtils.clearTempPhotos();
    }

    /**
     * The picker gives year, month, day; setBirthDate takes month, day, year, so the order is
     * rearranged here.
     */
    private void onBirthDateSet(DatePicker view, int year,int month, int day) {
        setBirthDate(month, day, year);
    }


    private void onPayPalLoginClick(View view) {
        openPayPalLogin();
    }

    private void onPayPalLinkClick(View view) {
        openPayPalLink();
    }

    private void onDisconnectClick(View view) {
        confirmPayPalDisconnect();
    }

    private void onSubmitClick(View view) {
        submitProfile();
    }

    /**
     * Shows the chosen menu title as the country and returns true to consume the click.
     */
    private boolean onCountryMenuItem(MenuItem menuItem) {
        String itemText = menuItem.getTitle().toString();
        ((TextView)findViewById(R.id.countryText)).setText(itemText);
        return true;
    }

    /**
     * Result of a back-press save. An empty reply, or one starting with "unable to" or "photo
     * format", keeps the screen open, resets lastSubmitTime so the next back press retries, and
     * shows an alert. Any other reply finishes. Example: "Unable to upload your license photo..."
     * stays.
     */
    private void onProfileSaved(String errorMessage) {
        String lower = errorMessage.toLowerCase(Locale.ROOT);
        if (errorMessage.length() <= 0 || lower.startsWith("unable to")
                || lower.startsWith("photo format")) {
            lastSubmitTime = 0;
            findViewById(R.id.loaderLayout).setVisibility(View.GONE);
            if (errorMessage.length() <= 0) {
                errorMessage = "Unable to connect to the server. Please try again in a few minutes.";
            }
            showAlert(2, "", errorMessage, true, false);
            return;
        }
        finishWithResult(true);
    }

    /**
     * Result of a submit. A session expiry shows alert 4, which leads to the main screen. A
     * "profile_error:" reply is shown without its prefix under Incomplete Profile. A
     * "profile_submission:ok" reply shows alert 1, which closes the screen. Anything else is shown
     * as an error.
     */
    private void onSubmitResult(String errorMessage) {
        lastSubmitTime = 0;
        if (errorMessage.toLowerCase(Locale.ROOT).startsWith("session expired")) {
            showAlert(4, "", "Unable to update your profile. Please try again in a few minutes.",
                    true, false);
        } else {
            // Re-enable the submit button so the user can retry.
            setSubmitEnabled(true);

            if (errorMessage.toLowerCase(Locale.ROOT).startsWith("profile_error:")) {
                showAlert(2, "Incomplete Profile",
                        "\nUnable to submit your profile for review:\n\n" + errorMessage.replace("profile_error:", ""),
                        true, false);
            } else if (errorMessage.toLowerCase(Locale.ROOT).startsWith("profile_submission:ok")) {
                showAlert(1, "", "Thank you for completing your crowdfunding profile. We will review it within a week and notify you via email once the process is complete. Thank you for your patience.",
                        true, false);
            } else {
                if(errorMessage.length() <= 0) {
                    errorMessage = "Unable to connect to the server. Please try again in a few minutes.";
                }
                showAlert(2, "", errorMessage, true, false);
            }
        }
    }

    /**
     * A new photo leads to a removal prompt (alert 7), an uploaded one to a replace prompt (alert
     * 8, which opens the picker), and no photo opens the picker directly.
     */
    private void onLicenseButtonClick() {
        if (licenseState == 1) {
            showAlert(7, "", "Remove this photo ID image?", true, true);
        } else {
            if (licenseState == 2) {
                showAlert(8, "", "Would you like to replace the previously uploaded photo ID?", true, true);
            } else {
                launchPhotoPicker();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The back and submit buttons share the save path; photo and date taps notify AppUtils
        // first.
        int vid = view.getId();
        if (vid == R.id.backButton || vid == R.id.submitButton) {
            handleBackRequest();
        } else if (vid == R.id.profilePhotoButton) {
            AppUtils.onActivityResumed(this);
            onProfilePhotoClick();
        } else if (vid == R.id.addLicensePhotoButton || vid == R.id.selectLicenseButton) {
            AppUtils.onActivityResumed(this);
            onLicenseButtonClick();
        } else if (vid == R.id.birthDateButton) {
            AppUtils.onActivityResumed(this);
            final Date today = new Date();
            Calendar calendar = Calendar.getInstance(Locale.US);
            calendar.setTime(today);
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DATE);
            // Despite its name, maxAge holds a year: the picker opens at the current year minus
            // 25, or at the saved birth date when there is one.
            int minAge = 25;
            int maxAge = currentYear - minAge;
            // Latest selectable birthday is 18 years ago
            calendar.set(Calendar.YEAR, currentYear - 18);
            // The newest selectable date is today moved back 18 years; only the year was changed
            // before this read.
            long maxDate = calendar.getTimeInMillis();
            if (birthDate != null) {
                calendar.setTime(birthDate);
                maxAge = calendar.get(Calendar.YEAR);
                currentMonth = calendar.get(Calendar.MONTH);
                currentDay = calendar.get(Calendar.DATE);
            }
            final Campaign_Profile self = this;
            DatePickerDialog dialog = new DatePickerDialog(this,
                    R.style.AlertDialogFragmentLightTheme,
                    (view1, year, month, day) -> {self.onBirthDateSet(view1, year, month, day); },
                    maxAge, currentMonth, currentDay);
            dialog.getDatePicker().setMaxDate(maxDate);
            dialog.show();
        }
    }

    /**
     * Inflates the menu resource, then appends "United States" and "Canada" as items; a pick
     * writes the title into the country text.
     */
    public void onSwitchButtonClick(View view) {
        String[] currencyEntries = {"United States", "Canada"};
        Context wrapper = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_item_mod, popup.getMenu());
        final Campaign_Profile self = this;
        popup.setOnMenuItemClickListener(menuItem -> {

                return self.onCountryMenuItem(menuItem);}
        );
        for (int i = 0; i < currencyEntries.length; ++i) {
            String country = currencyEntries[i];
            MenuItem sectionMenuItem = popup.getMenu().add(country);
        }
        // Lets the user drag from the button straight into the popup.
        view.setOnTouchListener(popup.getDragToOpenListener());
        popup.show();
    }

    @Override
    public void onDialogResult(String tag, boolean cancelled, CharSequence data) {
        // Acts only on confirmed dialogs, with the id taken from the text after the colon. An id
        // that cannot be parsed, or one without a case, does nothing. Confirming 1 finishes
        // without waiting, 4 returns to the main screen, and 6 or 7 remove a photo.
        if (!cancelled && tag.startsWith("alert:")) {
            String[] section = tag.split(":");
            int alertId = -1;
            try {
                alertId = Integer.parseInt(section[1]);
            } catch (Exception ex) {
            }
            if (alertId < 0) {
                return;
            }
            switch (alertId) {
                case 1:
                    finishWithResult(false);
                    break;
                case 4:
                    returnToMainScreen();
                    break;
                case 6:
                    hideProfilePreview(true);
                    break;
                case 10:
                    disconnectPayPal();
                    break;
                case 7:
                    hideLicensePreview(true);
                    break;
                case 8:
                    launchPhotoPicker();
                    break;
            }
        } else if (cancelled && tag.startsWith("alert:")) {
            String splits[] = tag.split(":");
            try {
                Integer.parseInt(splits[1]);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called only for RESULT_OK from the camera request; the photo itself is read from the shared
     * AppUtils fields.
     */
    private void handleCameraActivity(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
                applyCapturedPhoto();
        }
    }

    /**
     * ACTION_GET_CONTENT may return a single URI or a ClipData; only the first clip item is used.
     * Errors from processPickedImage are dropped, leaving the license view as it was.
     */
    private void handleSelectedImage(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data.getData() == null) {
            ClipData clipData = data.getClipData();
                if (clipData.getItemCount() > 0) {
                try {
                    Uri uri = clipData.getItemAt(0).getUri();
                    Campaign_Profile.this.processPickedImage(uri);
                } catch (Exception ex) {
            }
            }
            } else {
                try {
                    Uri uri = data.getData();
                    Campaign_Profile.this.processPickedImage(uri);
                } catch (Exception ex) {
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 0 is RESULT_CANCELED and -1 is RESULT_OK; only an OK result is routed by request code,
        // 9036 for the camera and 9049 for the picker.
        switch (resultCode) {
            case 0:
                break;
            case -1:
                switch (requestCode) {
                    case 9036:
                        handleCameraActivity(resultCode, data);
                        break;
                    case 9049:
                        handleSelectedImage(resultCode, data);
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A newly granted camera or storage permission calls launchCamera again, which checks both
        // permissions before it opens the camera.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];
            if (permission.equals(Manifest.permission.CAMERA) ||
                    permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
            }
        }
    }

}
