/*
 * Edits a dating profile on one screen. It builds selector chip groups and free-text fields from
 * AppUtils.datingProfileFields, loads the saved values in StatusLoadTask, and on back press saves
 * everything through SaveProfileTask before returning to the main screen. Widget state lives in
 * the views themselves (each chip's selection is a tag on its inner card) and in maps keyed by
 * computed view ids, so buildSections must run before anything reads sectionDefs or fieldIds.
 * Every edit, photo change, gender choice and switch flip calls updateCompletion, which recounts
 * the required items and redraws the percentage ring and the list of missing items. Gender
 * choices, location and capture results are shared through static AppUtils fields.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.http.HttpRequests;
import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtil;
import app.util.KeyboardResizer;
import app.util.SettingsStore;

import talmelia.pro.library.GPSWaitingFragmentSmall;
import talmelia.pro.library.MainScreen_Integrated;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DatingProfile_cPro extends FragmentActivity implements View.OnClickListener, ActivityListener {

    /**
     * Replaced in onCreate by 120 dp converted to pixels; used as the decode size for the server
     * photo preview.
     */
    int photoSize = 120;
    /**
     * Pixel bounds passed to AppUtils.loadBitmap when the captured photo file is read back for
     * upload.
     */
    int photoWidth = 450;
    int photoHeight = 450;

    /**
     * Counts session refreshes after the status load reports an expired session: one refresh is
     * tried, and a second expiry forces a new login.
     */
    int sessionRetries = 0;

    /**
     * Set once the screen starts leaving, so late background results from the status load or the
     * session refresh do nothing.
     */
    boolean finishing = false;
    /**
     * hasPhoto reflects what is shown. photoPending means the next save must call uploadPhoto
     * first, either to send a new selfie or, with hasPhoto false, to send a request without an
     * image.
     */
    boolean hasPhoto = false;
    boolean photoPending = false;

    /**
     * File path of the last captured selfie, read again by uploadPhoto.
     */
    String photoData = "";

    /**
     * Mirrors the dating switch and is sent as dating_active; updateCompletion counts it as a
     * required item.
     */
    boolean datingActive = true;

    /**
     * Fixed id given to each ProgressRingView, so updateProgressRing can find and remove the
     * previous ring before it adds a new one.
     */
    private int progressRingId = 12389111;

    RelativeLayout formContainer;
    ScrollView scrollView;
    RelativeLayout sectionsContainer;

    /**
     * Stays null until a date is picked or loaded from the server; a null value counts as a
     * missing item.
     */
    private Date birthday = null;
    /**
     * Filled by saveProfileValues from "key::value" entries.
     */
    private HashMap profileValues = new HashMap();
    /**
     * Maps a selector section index (1, 2, ...) to "key__flag__options", for example
     * "hkd__1__0,no::1,yes::2,n/a". A flag of "1" makes the section exclusive, with its last
     * option as the fallback.
     */
    private HashMap sectionDefs = new HashMap();
    /**
     * Maps a text field key such as "des" to its fieldIndex (10002 and up). The field's views use
     * fieldIndex, fieldIndex + 1000, fieldIndex + 2000 and 3000 + fieldIndex as their ids.
     */
    private HashMap fieldIds = new HashMap();

    public GPSWaitingFragmentSmall gpsFragment = null;

    /**
     * Both maps are keyed by the word count label id (3000 + fieldIndex): one holds the minimum
     * number of words, the other the latest count. updateCompletion counts a text field only when
     * both keys exist.
     */
    private HashMap minWords = new HashMap();
    private HashMap wordCounts = new HashMap();

    public boolean gpsReady = false;
    /**
     * Start of the current save in AppUtils.nowSeconds units. A value of 0 means no save is in
     * flight; a failed save also resets it to 0.
     */
    long lastUpdateTime = 0;
    /**
     * Share of required items done, from 0 to 1. It is exactly 1.0 when everything is done, and
     * 0.999 is the threshold used for "complete".
     */
    float completion = 0;

    Button backButton, hintButton;
    TextView progressLabel, progressText;

    /**
     * Slidr handle for swipe-to-close.
     */
    com.r0adkll.slidr.model.SlidrInterface sheet;

    /**
     * Listens on the local broadcast bus for a new GPS fix with its city name and shows it. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( action.equals("GPSPositionAndCityAvailable") ) {
                showGpsLocation();
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dating_profile);

        KeyboardResizer.attach(this);

        // Pads the layout by the system bar insets stored in AppUtils.
        findViewById(R.id.topSpacer).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.bottomSpacer).getLayoutParams().height = AppUtils.bottomInsetPx;
        findViewById(R.id.bottomSpacer).setBackgroundColor(0);

        // Swiping the screen away only hides the keyboard; unlike the back button, this path does
        // not start a save.
        sheet = com.r0adkll.slidr.Slidr.attach(this,
                new com.r0adkll.slidr.model.SlidrConfig.Builder()
                        .sensitivity(0.4f)
                        .listener(new com.r0adkll.slidr.model.SlidrListener() {
                            @Override
                            public void onSlideChange(float slideOffset) { }

                            @Override
                            public void onSlideStateChanged(int newState) { }

                            @Override
                            public void onSlideOpened() { }

                            @Override
                            public boolean onSlideClosed() {
                                AppUtils.hideKeyboard(DatingProfile_cPro.this);
                                return false;
                            }
                        })
                        .build());

        // Optional message passed in by the caller, shown in an alert once the screen is built.
        String alertMessage = "";
        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            if ( extras.getString("alertMessage") != null ) {
                alertMessage = extras.getString("alertMessage");
            }
        }

        photoSize = AppUtils.dpToPx(120);
        AppUtils.selectionIndex = -1;

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        backButton.setTypeface(AppUtils.iconTypeface);

        // The listener also fires when applyServerValues calls setChecked with a changed value, so
        // loaded state goes through the same animate-and-recount path as a user flip.
        SwitchCompat switchW = (SwitchCompat) findViewById(R.id.datingSwitch);
        switchW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onDatingToggled(buttonView, isChecked);
            }
        });

        // Makes this activity the click handler of every Button and ImageButton already in the
        // form layout, so onClick can route them by id. Chips and text fields added later by
        // buildSections set their own listeners.
        findViewById(R.id.photoButton).setOnClickListener(this);
        setClickListenersRecursive(findViewById(R.id.formContainer));

        ((TextView) findViewById(R.id.headerIcon)).setTypeface(AppUtils.iconTypeface);

        hintButton = (Button) findViewById(R.id.progressHintButton);
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleProgressMessage();
            }
        });

        progressLabel = (TextView) findViewById(R.id.progressLabel);
        progressText = (TextView) findViewById(R.id.progressText);

        // The dating settings kept in AppUtils belong to one user. If none are recorded, or they
        // belong to another user, they are reset and the gender preferences are reloaded.
        if ( AppUtils.settingsUser.length() == 0 || !AppUtils.currentUser.name.equals(AppUtils.settingsUser) ) {
            AppUtils.resetDatingSettings();
            SettingsStore.loadPostGenderPrefs();
        }

        formContainer = (RelativeLayout) findViewById(R.id.formContainer);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        ((RelativeLayout) findViewById(R.id.loadingOverlay)).setVisibility(View.VISIBLE);

        // keep the virtual keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Order matters here: buildSections fills sectionDefs and fieldIds, and
        // refreshGenderOptions, updateCompletion and the values loaded later all depend on those
        // maps.
        loadProfileValues();

        sectionsContainer = (RelativeLayout) findViewById(R.id.sectionsContainer);
        buildSections();

        gpsFragment = (GPSWaitingFragmentSmall) getSupportFragmentManager().findFragmentById(R.id.gpsWaitingFragment);

        refreshGenderOptions();

        updateCompletion();  // call again to add gps and gender info

        // With location already on, the place name is shown at once; otherwise it appears when
        // gpsReceiver gets its broadcast.
        if ( AppUtils.isLocationEnabled() ) {
            gpsReady = true;
            showGpsLocation();
        } else {
            gpsReady = false;
        }

        // The receiver is registered before CheckDevicePosition is broadcast, so any
        // GPSPositionAndCityAvailable sent after that request reaches gpsReceiver.
        IntentFilter gpsIntentFilter = new IntentFilter();
        gpsIntentFilter.addAction("GPSPositionAndCityAvailable");
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, gpsIntentFilter);

        Intent intent = new Intent("CheckDevicePosition");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The loading overlay made visible above stays up until StatusLoadTask has applied the
        // server values.
        new StatusLoadTask().execute();

        // 211 is only a dialog tag; onDialogResult has no case for it, so confirming simply closes
        // the alert.
        if ( ! "".equals(alertMessage) ) {
            showAlertDialog(211, "", alertMessage, R.layout.alert_view,false, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Stops the GPS fragment's animation and drops the reference before the receiver is
        // unregistered.
        if ( gpsFragment != null ) {
            gpsFragment.stopAnimation();
            gpsFragment = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release and consumed, so the default finish never runs and
        // leaving always goes through the save path.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            handleBackPress();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View buttonView) {

        if ( buttonView.getId() == R.id.backButton ) {

            handleBackPress();

        } else if ( buttonView.getId() == R.id.photoButton ) {

            onPhotoButtonClicked();

        } else if ( buttonView.getId() == R.id.birthdayButton ) {

            // The picker opens on the date 25 years before today, or on the stored birthday if
            // there is one. It cannot go past the same day 18 years before today.
            Calendar calendar;

            Date now = new Date();
            calendar = Calendar.getInstance(Locale.US);
            calendar.setTime(now);
            int year = calendar.get(Calendar.YEAR) - 25;
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // The calendar still holds today at this point, so maxDateMs is taken before the
            // calendar may be reused for the stored birthday.
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 18);
            long maxDateMs = calendar.getTimeInMillis();

            if ( birthday != null ) {
                calendar.setTime(birthday);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }

            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    updateCompletion();
                    setBirthdayFields(month, day, year);
                }
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.datePickerTheme, dateSetListener, year, month, day);
            datePickerDialog.getDatePicker().setMaxDate(maxDateMs);
            datePickerDialog.show();

        } else if ( buttonView.getId() == R.id.genderSelfManButton ) {
            // onGenderChosen reads the two-digit code: the first digit is 0 for own gender and 1
            // for match gender, the second is 0 for man and 1 for woman.
            onGenderChosen("00");
        } else if ( buttonView.getId() == R.id.genderSelfWomanButton ) {
            onGenderChosen("01");
        } else if ( buttonView.getId() == R.id.genderOtherManButton ) {
            onGenderChosen("10");
        } else if ( buttonView.getId() == R.id.genderOtherWomanButton ) {
            onGenderChosen("11");
        }
    }

    @Override
    public void onDialogResult(String tag, boolean cancelled, CharSequence which) {
        int idx, dialogId = -1;

        // Dialog tags have the form "alert:<id>", as built by showAlertDialog and
        // showMessageDialog. A tag with no number after the colon yields -1 and does nothing.
        if ( !cancelled && tag.startsWith("alert:") ) {

            try {
                idx = Integer.parseInt( tag.split(":")[1] );
            } catch (Exception e) {
                idx = -1;
            }
            if ( idx >= 0 ) {

                switch ( idx ) {
                    case 4:
                        forceRelogin();
                        break;
                    case 333:  // only the selfie camera is offered for profile photos
                        // Accepting the selfie explanation is stored through
                        // saveFilteringSettings, so onPhotoButtonClicked skips the dialog from
                        // then on, and the camera opens.
                        AppUtils.selfieExplained = true;
                        SettingsStore.saveFilteringSettings();
                        launchSelfieCamera();
                        break;
                    case 6:  // remove photo ------------------------------------------------------
                        // Hides the photo and sets photoPending, so the next save calls
                        // uploadPhoto with hasPhoto false and no image field.
                        animatePhotoHide(true);
                        break;
                    case 1:
                        // Id 1 is used by showErrorMessage, so confirming any error dialog leaves
                        // the screen through returnToMain.
                        returnToMain();
                        break;
                    default:
                        break;
                }
            }
        } else if ( cancelled && tag.startsWith("alert:") ) {
            try {
                dialogId = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) {
                dialogId = -1;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions,int[] grantResults) {
        // Each granted camera or storage permission calls launchSelfieCamera. That method repeats
        // its permission checks and returns early until every permission it needs is granted.
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        for ( int i=0; i<permissions.length; i++ ) {
            String perm = permissions[i];
            int flag = grantResults[i];
            if ( perm.equals(Manifest.permission.CAMERA) ) {
                if ( flag == PackageManager.PERMISSION_GRANTED ) {
                    launchSelfieCamera();
                }
            } else if ( perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                if ( flag == PackageManager.PERMISSION_GRANTED ) {
                    launchSelfieCamera();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9036 is the request code used by launchSelfieCamera. A cancelled capture leaves the
        // photo area hidden, as launchSelfieCamera left it.
        if ( resultCode == RESULT_CANCELED ) { return; }
        if ( requestCode == 9036 && resultCode == RESULT_OK ) {
            onSelfieCaptured();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void handleBackPress() {

        // The first press stamps the time, covers the form with the overlay and starts
        // SaveProfileTask. While that save runs, further presses do nothing unless more than 30
        // units have passed since it began; then the screen is left without waiting. A failed save
        // resets lastUpdateTime to 0, so the next press saves again.
        long nowTs = AppUtils.nowSeconds();
        if ( lastUpdateTime < 1 ) {
            lastUpdateTime = nowTs;
            RelativeLayout loaderLayout = (RelativeLayout) findViewById(R.id.loadingOverlay);
            loaderLayout.setVisibility(View.VISIBLE);
            TextView loaderLabel = (TextView) findViewById(R.id.loadingText);
            loaderLabel.setText("updating your dating profile...");

            new SaveProfileTask().execute();

            AppUtils.hideKeyboard(DatingProfile_cPro.this);
        } else {
            if ( nowTs - lastUpdateTime > 30 ) {
                finishing = true;
                returnToMain();
            }
        }
    }

    private void forceRelogin() {

        // Ends the screen with a needRelogin extra on the result intent. Setting finishing stops
        // pending background results from acting.
        finishing = true;

        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(RESULT_OK, intent);
        intent.putExtra("needRelogin", "1");
        finish();
    }

    private void returnToMain() {

        // Keeps the saving overlay up for at least 2 nowSeconds units by retrying every 500 ms.
        // Example: a save that starts and ends at 100 keeps failing this check until nowSeconds
        // reaches 102. With lastUpdateTime at 0 the difference is large, so the screen leaves at
        // once.
        if ( AppUtils.nowSeconds() - lastUpdateTime < 2 ) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryReturn();
                }
            }, 500);
            return;
        }

        AppUtils.hideKeyboard(this);

        // Asks over the local broadcast bus for the dating status to be fetched again before the
        // screen finishes.
        Intent intent = new Intent("fetchDatingStatus");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Intent returnIntent = new Intent(this, MainScreen_Integrated.class);
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void retryReturn() {
        returnToMain();
    }

    private void scrollToFocus(int height) {
        final int focusHeight = height;

        // Posted to the scroll view's queue, so the scroll runs after work already queued on that
        // view, such as layout.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(focusHeight);
            }
        });
    }

    private void smoothScrollTo(int height) {
        scrollView.smoothScrollTo(0, height);
    }

    private void setBirthdayFromTimestamp(String ts) {
        // The server sends seconds. They are parsed with a lower bound and a default of 0, then
        // multiplied into milliseconds for Date.
        long intTs = AppUtils.parseLongOrDefault(ts, 0,-2208988800L, Long.MAX_VALUE);
        long longTs = (long) (intTs * 1000L);
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(new Date(longTs));
        setBirthdayFields(calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR));
    }

    /**
     * Takes a zero-based month, as Calendar and DatePicker use. Calendar.set keeps the current
     * time of day from getInstance, so birthday holds that date at the time of the call, not
     * midnight. The button shows text such as "March 5, 1990"; if formatting throws, it shows
     * "birthday date".
     */
    private void setBirthdayFields(int month, int day, int year) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.set(year, month, day);
        birthday = calendar.getTime();
        Button button = (Button) findViewById(R.id.birthdayButton);
        if ( button != null ) {
            String dateString = "birthday date";
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                dateString = dateFormat.format(birthday);
            } catch (Exception e) {
                // passthru
            }
            button.setText(dateString);
        }
        updateCompletion();
    }

    /**
     * The first character is a glyph in the icon typeface, drawn at 16 dp; the rest uses
     * sans-serif-light at the view's 14 dp. A which of 0 builds the man label; any other value
     * builds the woman label.
     */
    private void styleGenderOption(TextView textView, boolean selected, int which) {
        textView.setTypeface(AppUtils.iconTypeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        String str = "";
        if ( which == 0 ) {
            str = "\uf183  man";
        } else {
            str = "\uf182  woman";
        }
        SpannableString ss = new SpannableString(str);
        ss.setSpan(new TypefaceSpan("sans-serif-light"), 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(16,  true), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);

        textView.setBackgroundColor((selected ? getResources().getColor(R.color.accent) : Color.parseColor("#f0f0f0")) );
        textView.setTextColor(Color.parseColor((selected ? "#ffffff" : "#777777")) );
    }

    /**
     * Restyles the four gender chips. i picks the row (0 uses genderSelf, 1 uses genderOther) and
     * n the option (0 man, 1 woman); a chip is selected when the stored letter is "m" or "w"
     * respectively. An empty stored gender leaves both chips in that row unselected.
     */
    private void refreshGenderOptions() {

        TextView textView = null;

        for ( int i=0; i<=1; i++ ) {

            String selectedGender = (i==0 ? AppUtils.genderSelf : AppUtils.genderOther);

            for ( int n=0; n<=1; n++ ) {

                if ( i == 0 && n == 0 ) {
                    textView = (TextView) findViewById(R.id.genderSelfMan);
                } else if ( i == 0 && n == 1 ) {
                    textView = (TextView) findViewById(R.id.genderSelfWoman);
                } else if ( i == 1 && n == 0 ) {
                    textView = (TextView) findViewById(R.id.genderOtherMan);
                } else if ( i == 1 && n == 1 ) {
                    textView = (TextView) findViewById(R.id.genderOtherWoman);
                } else {
                    textView = null;
                }

                boolean isSelected = false;

                if ( selectedGender.equals((n==0 ? "m" : "w")) ) {
                    isSelected = true;
                }

                styleGenderOption(textView, isSelected, n);
            }
        }
    }

    /**
     * Replaces profileValues with the "key::value" entries of params. Entries that split into
     * anything other than two parts are dropped.
     */
    private void saveProfileValues(ArrayList params) {

        profileValues.clear();

        for ( String str : (ArrayList<String>) params ) {
            String[] arr = str.split("::");
            if ( arr.length == 2 ) {
                profileValues.put(arr[0], arr[1]);
            }
        }
    }

    /**
     * Returns true when a selector section was registered for key k. The "__" suffix in the test
     * keeps k "ol" from matching the section "old".
     */
    private boolean hasSectionKey(String k) {
        for (Iterator<Integer> it = sectionDefs.keySet().iterator(); it.hasNext(); ) {
            int idx = it.next();
            String str = (String) sectionDefs.get(idx);
            if ( str.startsWith(k + "__") ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a stored value such as ":1:4:": the outer colons are trimmed, the rest is split on
     * ":", and every option whose text starts with a token plus a comma is selected. In "dat" this
     * selects "1,friendship" and "4,long term". In "ins" the token "1" selects "1,fishing" but not
     * "10,reading", because the comma is part of the test. Selection uses the animated path of
     * updateOptionView, so exclusive sections clear their other options.
     */
    private void selectOptionsFromValue(String k, String v) {

        k = ( k == null ? "" : k );
        int sectionIdx = -1;

        for (Iterator<Integer> it = sectionDefs.keySet().iterator(); it.hasNext(); ) {
            int idx = it.next();
            String str = (String) sectionDefs.get(idx);
            String[] arr = str.split("__");
            if ( arr.length >= 1 ) {
                if (k.equals(arr[0])) {
                    sectionIdx = idx;
                }
            }
        }

        if ( sectionIdx < 0 ) {
            return;
        }

        String[] arr = ((String) sectionDefs.get(sectionIdx)).split("__");
        String[] options = {};

        if ( arr.length >= 3 ) {
            String k2 = arr[2];
            options = k2.split("::");
        }

        v = AppUtils.trimChar(v, ":");
        String[] vals = v.split(":");

        for ( int i=0; i<options.length; i++ ) {

            for ( String s : vals ) {
                if ( options[i].startsWith(s + ",") ) {
                    updateOptionView(sectionIdx, i, true, true);
                }
            }
        }
    }

    /**
     * Callers must check fieldIds first, as applyServerValues does. The text is written into the
     * edit text (id fieldIndex + 2000), and its watcher then updates the word count and the
     * completion.
     */
    private void setTextFieldValue(String fieldName, String fieldValue) {
        int fld = (int) fieldIds.get(fieldName);

        TextInputEditText editText = (TextInputEditText) sectionsContainer.findViewById(fld + 2000);
        if ( editText != null ) {
            editText.setText(fieldValue);
        }
    }

    /**
     * Mode 1 shows the photo and its frame and sets hasPhoto. Any other value shows the
     * placeholder and clears hasPhoto. Completion is recounted either way.
     */
    private void setPhotoVisible(int mode) {

        ImageView mainPhoto = (ImageView) findViewById(R.id.profilePhoto);
        ImageView sqPhoto = (ImageView) findViewById(R.id.profilePhotoFrame);
        ImageView placeholder = (ImageView) findViewById(R.id.photoPlaceholder);

        if ( mode == 1 ) {
            hasPhoto = true;
            mainPhoto.setVisibility(View.VISIBLE);
            sqPhoto.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
        } else {
            hasPhoto = false;
            mainPhoto.setVisibility(View.GONE);
            sqPhoto.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
        }
        updateCompletion();
    }

    /**
     * hasPhoto is cleared at once, so a save or recount during the 250 ms fade already treats the
     * photo as gone. At the end the view is emptied and its alpha restored to 1, so the next photo
     * set on it is visible.
     */
    private void animatePhotoHide(boolean removeProfile) {

        // need to remove profile pic when done

        photoPending = removeProfile;

        hasPhoto = false;

        ImageView photoView = (ImageView) findViewById(R.id.profilePhoto);

        photoView.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setPhotoVisible(0);
                photoView.setImageBitmap(null);
                photoView.setAlpha(1f);
            }
        });
    }

    /**
     * Below full completion the label is shown and the text replaced, and toggleProgressMessage
     * decides whether the text is visible. At full completion both are hidden and the text is
     * cleared.
     */
    private void setProgressMessage(String str) {

        if ( completion < 0.999 ) {
            progressLabel.setVisibility(View.VISIBLE);
            progressText.setText(str);
        } else {
            progressLabel.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.GONE);
            progressText.setText("");
        }
    }

    /**
     * The hint button shows or hides the list of missing items. Once the profile is complete it
     * only keeps them hidden.
     */
    private void toggleProgressMessage() {

        if ( completion < 0.999 ) {
            int visibility = progressText.getVisibility();
            progressText.setVisibility( (visibility == View.VISIBLE ? View.GONE : View.VISIBLE) );
        } else {
            setProgressMessage("");
        }
    }

    /**
     * Counts required items and how many are done. The base items are photo, birthday, dating
     * switch, location, own gender and match gender. Then come each text field with a minWords
     * entry and the selectors old, dat, rel, hkd, msc, srt and ins; plt, etn and unknown keys are
     * not counted. Example with three text fields: count is 16, and 12 done gives completion 0.75,
     * shown as "75%" with a 270 degree arc.
     */
    private void updateCompletion() {

        float ratio = 0.0f;
        int count = 0;
        int ctr = 0;
        ArrayList missingFields = new ArrayList();

        if ( hasPhoto ) {
            ctr++;
        } else {
            missingFields.add("no photo");
        }

        if ( birthday != null ) {
            ctr++;
        } else {
            missingFields.add("no birthday");
        }

        if ( datingActive ) {
            ctr++;
        } else {
            missingFields.add("dating inactive");
        }

        // Adds the three items checked above plus the location check below.
        count += 4;
        if ( AppUtils.isLocationEnabled() ) {
            ctr++;
        } else {
            missingFields.add("missing GPS location");
        }

        count++;
        if ( ! "".equals(AppUtils.genderSelf) ) {
            ctr++;
        } else {
            missingFields.add("self gender not selected");
        }

        count++;
        if ( ! "".equals(AppUtils.genderOther) ) {
            ctr++;
        } else {
            missingFields.add("match gender not selected");
        }

        for ( String str : (ArrayList<String>) AppUtils.datingProfileFields() ) {
            String[] arr = str.split("::");
            if ( arr.length >= 1 ) {
                String type = arr[0];
                if ( fieldIds.containsKey(type) ) {  // text field
                    String indexCode = String.valueOf(((int) fieldIds.get(type)));
                    // 3000 + fieldIndex is the label id used as the key in minWords and
                    // wordCounts. A field whose minimum is 0 (occupation) always counts as done.
                    int fieldId = 3000 + Integer.parseInt(indexCode);
                    if ( minWords.containsKey(fieldId) && wordCounts.containsKey(fieldId) ) {
                        count++;
                        int numWords = (int) wordCounts.get(fieldId);
                        int minWords = (int) this.minWords.get(fieldId);
                        if ( numWords >= minWords ) {
                            ctr++;
                        } else {
                            String requiredField = "";
                            if ( "des".equals(type) ) {
                                requiredField = "self description";
                            }
                            if ( "ter".equals(type) ) {
                                requiredField = "match description";
                            }
                            if ( ! "".equals(requiredField) ) {
                                missingFields.add(requiredField + " is too short");
                            }
                        }
                    }
                } else {  // selectors
                    // The pattern is anchored at both ends, so only these exact keys count as
                    // required selectors.
                    if ( Pattern.compile("^(old|dat|rel|hkd|msc|srt|ins)$", Pattern.DOTALL).matcher(type).find() ) {
                        count++;
                        String value = getSelectedOptions(type);
                        if ( value.length() > 0 ) {
                            ctr++;
                        } else {
                            String requiredField = "";
                            if ( "old".equals(type) ) {
                                requiredField = "match age";
                            }
                            if ( "dat".equals(type) ) {
                                requiredField = "dating type";
                            }
                            if ( "rel".equals(type) ) {
                                requiredField = "relationship status";
                            }
                            if ( "hkd".equals(type) ) {
                                requiredField = "kids status";
                            }
                            if ( "msc".equals(type) ) {
                                requiredField = "favorite music";
                            }
                            if ( "srt".equals(type) ) {
                                requiredField = "favorite sports";
                            }
                            if ( "ins".equals(type) ) {
                                requiredField = "interests";
                            }
                            if ( "".equals(requiredField) ) {
                                requiredField = "selectors";
                            }
                            missingFields.add(requiredField + " incomplete");
                        }
                    }
                }
            }
        }

        // count is kept at 1 or more so the division never divides by zero, and ctr is capped at
        // count. Equal values map to exactly 1.0, so the 0.999 checks see a complete profile.
        count = ( count < 1 ? 1 : count );
        ctr = ( ctr > count ? count : ctr );
        ratio = ( ctr == count ? 1.0f : (ctr * 1.0f) / count );
        completion = ratio;

        // The view updates go through runOnUiThread, which runs them at once when the caller is
        // already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressRing();
                setProgressMessage(TextUtils.join(", ", missingFields));
            }
        });
    }

    /**
     * Recounts the words in a text field and stores the count under 3000 + fieldIndex. Below the
     * minimum the label reads, for example, "3/5+ words" in red; at or above it the label is
     * emptied. Fields without a minWords entry are skipped; addTextSection adds that entry before
     * its first call here.
     */
    private void updateWordCount(int fieldIndex) {

        RelativeLayout div = (RelativeLayout) findViewById(fieldIndex);

        TextInputEditText editText = (TextInputEditText) findViewById(fieldIndex + 2000);
        TextView wordCountLabel = (TextView) findViewById(3000 + fieldIndex);

        if ( div != null && wordCountLabel != null ) {
            int wordCountKey = 3000 + fieldIndex;
            if ( minWords.containsKey(wordCountKey) ) {
                String str = editText.getText().toString();
                int numWords = AppUtils.countWords(str);
                wordCounts.put(wordCountKey, numWords);
                int minWords = (int) this.minWords.get(wordCountKey);
                if ( numWords < minWords ) {
                    wordCountLabel.setText(numWords + "/" + minWords + "+ words");
                    wordCountLabel.setTextColor(Color.parseColor("#aa0000"));
                } else {
                    wordCountLabel.setText("");
                    wordCountLabel.setTextColor(Color.parseColor("#000000"));
                }
            }
        }
    }

    /**
     * Replaces the ring rather than changing it: the old view with progressRingId is removed and a
     * new 80 dp ring is added in the center. Its sweep is completion times 360 degrees, so 0.5
     * gives 180. The ring turns from grey to green at full completion.
     */
    private void updateProgressRing() {

        RelativeLayout progressContainer = (RelativeLayout) findViewById(R.id.progressContainer);
        TextView progressPct = (TextView) findViewById(R.id.progressPercent);

        if ( progressContainer == null ) {
            return;
        }

        ProgressRingView progressRingView = (ProgressRingView) progressContainer.findViewById(progressRingId);
        if ( progressRingView != null ) {
            progressContainer.removeView(progressRingView);
        }

        String strPct = String.format("%.0f", completion * 100.0) + "%";
        progressPct.setText(strPct);

        int ringColor = Color.parseColor(completion < 0.999 ? "#bbbbbb" : "#008800");

        int w = AppUtils.dpToPx(80);
        int h = AppUtils.dpToPx(80);

        progressRingView = new ProgressRingView(this, Color.parseColor("#fafafa"), ringColor, w, h, AppUtils.dpToPx(6), 0, (int) (completion * 360) );
        progressRingView.setId(progressRingId);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        progressRingView.setLayoutParams(layoutParams);

        progressContainer.addView(progressRingView);

    }

    /**
     * Draws a static ring: a full background circle, an arc for the progress, and round dots at
     * both ends of the arc.
     */
    public class ProgressRingView extends View {

        private Paint paintArc;
        private Paint paintBgArc;
        private Paint paintDots;
        int viewWidth, viewHeight, strokeWidth, startAngle, sweepAngle;

        /**
         * color1 colors the background ring, and color2 colors the arc and dots. strokeWidth is in
         * pixels and the angles are in degrees.
         */
        public ProgressRingView(Context context, int color1, int color2, int w, int h, int strokeWidth, int startDeg, int sweepDeg) {

            super(context, null);

            this.setFocusable(false);
            this.setFocusableInTouchMode(false);

            viewWidth = w;
            viewHeight = h;
            this.strokeWidth = strokeWidth;
            this.startAngle = startDeg;
            this.sweepAngle = sweepDeg;

            setupPaintBgArc(color1);
            setupPaintArc(color2);
        }

        private void setupPaintArc(int color) {

            paintArc = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintArc.setColor(color);
            paintArc.setStrokeWidth(strokeWidth);
            paintArc.setStyle(Paint.Style.STROKE);
            paintDots = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintDots.setColor(color);
        }

        private void setupPaintBgArc(int color) {

            paintBgArc = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintBgArc.setColor(color);
            paintBgArc.setStrokeWidth(strokeWidth );
            paintBgArc.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // The bounds are inset by half the stroke so the whole stroke stays inside the view.
            int halfStroke = strokeWidth / 2;
            RectF bgRect = new RectF(halfStroke, halfStroke, viewWidth - halfStroke, viewHeight - halfStroke);

            canvas.drawArc(bgRect, 0, 360, false, paintBgArc);

            int adjustedAngle = startAngle;
            // Angles are shifted by -90 so that 0 is the top of the ring. The arc runs clockwise
            // for sweepAngle - startAngle degrees.
            canvas.drawArc(bgRect, adjustedAngle - 90, sweepAngle - adjustedAngle, false, paintArc);

            float ballRadius = halfStroke;

            // dot at the start of the arc
            RectF topRect = new RectF((viewWidth / 2) - halfStroke, 0, (viewWidth / 2) + halfStroke, halfStroke * 2);
            // A circle one stroke wide, centered at the top of the ring, where the arc begins when
            // startAngle is 0.
            canvas.drawArc(topRect, 0, 360, false, paintDots);

            // dot at the end of the arc
            float orbAngle = (sweepAngle - 90);
            // The end dot sits on the ring's centre line, at radius half the width minus half the
            // stroke, at sweepAngle - 90 degrees. Example: a sweep of 90 gives angle 0, which puts
            // the dot at the right edge at mid height. The centre uses viewWidth for both axes,
            // which fits the square view built in updateProgressRing.
            float tipX = (float) (((viewWidth / 2) - halfStroke) * Math.cos(orbAngle * Math.PI / 180));
            float tipY = (float) (((viewWidth / 2) - halfStroke) * Math.sin(orbAngle * Math.PI / 180));

            float finalX = (viewWidth / 2.0f) + tipX;
            float finalY = (viewWidth / 2.0f) + tipY;
            RectF rect = new RectF(finalX - ballRadius, finalY - ballRadius, finalX + ballRadius, finalY + ballRadius);
            canvas.drawArc(rect, 0, 360, false, paintDots);
        }
    }

    /**
     * Fades the cover toward 0 when dating is active and toward 1 when inactive, starting from its
     * current alpha. At the end the animation is cleared, the final state is set through
     * visibility (gone when active) with alpha reset to 1, and the switch label is greyed when
     * inactive.
     */
    private void animateDatingToggle() {

        final RelativeLayout toggleCover = (RelativeLayout) findViewById(R.id.inactiveCover);
        final TextView infoLabel = (TextView) findViewById(R.id.datingSwitchLabel);

        float newAlpha = ( datingActive ? 0.0f : 1.0f );

        toggleCover.clearAnimation();

        Animation animation = new AlphaAnimation(toggleCover.getAlpha(), newAlpha);
        animation.setDuration(350);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                toggleCover.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toggleCover.clearAnimation();
                toggleCover.setVisibility((datingActive ? View.GONE : View.VISIBLE));
                infoLabel.setTextColor(Color.parseColor((datingActive ? "#000000" : "#888888")));
                toggleCover.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        toggleCover.startAnimation(animation);
    }

    /**
     * Builds one section per known key, in the order of AppUtils.datingProfileFields; unknown keys
     * are skipped. Selector sections get indexes 1, 2, 3 and so on, and text sections 10002, 10003
     * and up, because idx2 is incremented before use. Each section is placed below the previous
     * one. The sections built with multiSetting true (rel, hkd, plt, etn) are exclusive and start
     * with their last option selected.
     */
    private void buildSections() {

        String[] arr;
        int idx = 0, idx2 = 10001, elementIndex = 0;
        View previousElement = null;

        for ( String str : (ArrayList<String>) AppUtils.datingProfileFields() ) {
            arr = str.split("::");
            if ( arr.length >= 1 ) {
                String type = arr[0];
                if ( "old".equals(type) ) {
                    elementIndex++;
                    idx = elementIndex;
                    // Options are "value,label" pairs joined with "::". The value before the comma
                    // is what getSelectedOptions sends and what selectOptionsFromValue matches.
                    previousElement = addSelectorSection(previousElement, type, idx, "Partner's age (select 1 or more)", "0,18-25::1,25-30::2,30-40::3,40-50::4,50-60::5,over 60", false);
                } else if ( "dat".equals(type) ) {
                    elementIndex++;
                    idx = elementIndex;
                    previousElement = addSelectorSection(previousElement, type, idx, "What are you looking for? (select 1 or more)", "0,dating::1,friendship::2,no strings attached::3,one-night stand::4,long term::5,friends with benefits::6,swingers::7,open couple", false);
                } else if ( "rel".equals(type) ) {
                    elementIndex++;
                    idx = elementIndex;
                    previousElement = addSelectorSection(previousElement, type, idx, "Relationship status:", "0,single::1,married::2,engaged::3,divorced::4,in a relationship::5,it's complicated::6,n/a", true);
                } else if ( "hkd".equals(type) ) {
                    elementIndex++;
                    idx = elementIndex;
                    previousElement = addSelectorSection(previousElement, type, idx, "Do you have kids?", "0,no::1,yes::2,n/a", true);
                } else if ( "plt".equals(type) ) {
                    elementIndex++;
                    idx = elementIndex;
                    previousElement = addSelectorSection(previousElement, type, idx, "Political affiliation (optional):", "0,democrat::1,republican::2,libertarian::3,independent::4,n/a", true);
                } else if ( "etn".equals(type) ) {
                    elementIndex++;
                    idx = elementIndex;
                    previousElement = addSelectorSection(previousElement, type, idx, "Ethnicity (optional):", "0,white::1,african american::2,asian::3,hispanic::4,other::5,n/a", true);
                } else if ( "msc".equals(type) ) {
                    elementIndex++;
                    idx = elementIndex;
                    previousElement = addSelectorSection(previousElement, type, idx, "Favorite music (select 1 or more):", "0,country::1,pop::2,blues::3,jazz::4,classical::5,hip-hop::6,rock::7,rap::8,reggae", false);
                } else if ( "srt".equals(type) ) {
                    elementIndex++;
                    idx = elementIndex;
                    previousElement = addSelectorSection(previousElement, type, idx, "Favorite sports (select 1 or more):", "0,baseball::1,football::2,basketball::3,hockey::4,golf::5,tennis::6,soccer::7,swimming::8,car racing::9,martial arts", false);
                } else if ( "ins".equals(type) ) {
                    elementIndex++;
                    idx = elementIndex;
                    previousElement = addSelectorSection(previousElement, type, idx, "Interests (select 1 or more):", "0,cooking::1,fishing::2,hiking::3,shopping::4,gardening::5,hunting::6,knitting::7,video games::8,art::9,photography::10,reading::11,writing::12,exercise::13,dancing::14,camping::15,poker::16,birdwatching::17,scrapbooking::18,baking::19,backpacking", false);
                } else if ( "des".equals(type) ) {
                    idx2++;
                    idx = idx2;
                    previousElement = addTextSection(previousElement, type, idx, "How would your friends describe you?", "", 5);
                } else if ( "ter".equals(type) ) {
                    idx2++;
                    idx = idx2;
                    // The prefilled text here is meant to be continued by the user. The word
                    // minimums are 5 for des, 15 for ter and 0 for occ.
                    previousElement = addTextSection(previousElement, type, idx, "Describe your perfect match:", "I'm interested in ", 15);
                } else if ( "occ".equals(type) ) {
                    idx2++;
                    idx = idx2;
                    previousElement = addTextSection(previousElement, type, idx, "Occupation (optional)", "", 0);
                }
            }
        }
    }

    /**
     * Registers fieldName in fieldIds and builds a container (id fieldIndex). It holds a hinted
     * input layout (fieldIndex + 1000), its edit text (fieldIndex + 2000) and a word count label
     * below them (3000 + fieldIndex). The container is returned so the next section can be placed
     * below it.
     */
    private View addTextSection(View lastDiv, final String fieldName, final int fieldIndex, String labelText, String fieldText, int minWords) {

        fieldIds.put(fieldName, fieldIndex);

        int topMargin = AppUtils.dpToPx(20), sideMargin = AppUtils.dpToPx(0), bottomMargin = AppUtils.dpToPx(10), topMarginV1 = -AppUtils.dpToPx(8), rightMarginV1 = AppUtils.dpToPx(5);

        final RelativeLayout div1 = new RelativeLayout(this);
        div1.setId(fieldIndex);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The first section gets no rule and sits at the top of sectionsContainer.
        if ( lastDiv != null ) {
            layoutParams.addRule(RelativeLayout.BELOW, lastDiv.getId());
        }
        layoutParams.setMargins(sideMargin, topMargin, sideMargin, bottomMargin);
        div1.setGravity(Gravity.LEFT);
        div1.setLayoutParams(layoutParams);

        sectionsContainer.addView(div1);

        final TextInputLayout textInputLayout1 = new TextInputLayout(this);
        textInputLayout1.setId(fieldIndex + 1000);

        RelativeLayout.LayoutParams layoutParamsV1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textInputLayout1.setHint(labelText);
        textInputLayout1.setHintAnimationEnabled(true);
        textInputLayout1.setHintEnabled(true);
        textInputLayout1.setLayoutParams(layoutParamsV1);

        div1.addView(textInputLayout1);

        TextInputEditText appCompatEditText = new TextInputEditText(this);
        appCompatEditText.setId(fieldIndex + 2000);
        appCompatEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        appCompatEditText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
        appCompatEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        appCompatEditText.setText(fieldText);
        textInputLayout1.addView(appCompatEditText);

        // On focus, the scroll view moves so the section's top reaches the top of the view. The
        // target is the section's top within sectionsContainer plus the container's top within its
        // parent.
        appCompatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if ( hasFocus ) {

                    Rect parentRect = new Rect();
                    sectionsContainer.getHitRect(parentRect);

                    Rect rect = new Rect();
                    div1.getHitRect(rect);

                    scrollToFocus(rect.top + parentRect.top);
                }
            }
        });

        final TextView textView1 = new TextView(this);
        textView1.setId(3000 + fieldIndex);

        RelativeLayout.LayoutParams layoutParamsV3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsV3.setMargins(0, topMarginV1, rightMarginV1, 0);
        layoutParamsV3.addRule(RelativeLayout.BELOW, textInputLayout1.getId());
        textView1.setLayoutParams(layoutParamsV3);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        textView1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        textView1.setText("");

        div1.addView(textView1);

        // The initial text was set before this watcher was attached, so only later edits trigger
        // it. Each edit recounts the words and then the completion.
        appCompatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateWordCount(fieldIndex);
                updateCompletion();
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        this.minWords.put(textView1.getId(), minWords);

        // Needed because the prefilled text did not pass through the watcher.
        updateWordCount(fieldIndex);  // shows the initial word count
        updateCompletion();

        return div1;
    }

    /**
     * Draws one option as on or off and stores that state as a Boolean tag on its inner card (id
     * base + 2), which isOptionSelected reads back. isInvertedAnimation marks a tap or a loaded
     * value: colors animate, and in exclusive sections the other options are cleared. Example in
     * "hkd" (no, yes, n/a): tapping "yes" clears "no" and "n/a"; tapping "yes" again turns it off
     * and falls back to "n/a". In other sections a tap toggles just that chip.
     */
    private void updateOptionView(final int sectionIdx, final int optionIdx, boolean active, boolean isInvertedAnimation) {

        if ( sectionsContainer == null ) {
            return;
        }

        // Option ids are sectionIdx * 1000 + optionIdx * 10, so section 3 option 2 is 3020. The
        // outer card, inner card and label use +1, +2 and +3.
        int pfx = sectionIdx * 1000 + optionIdx * 10;
        RelativeLayout parentLayout = (RelativeLayout) findViewById(pfx);
        if ( parentLayout == null ) {
            return;
        }

        int numOptions = countOptions(sectionIdx);
        if ( optionIdx == numOptions - 1 ) {
            // The last option of an exclusive section is forced on when tapped or loaded, so a tap
            // can never turn it off.
            if ( isMultiSelect(sectionIdx) && isInvertedAnimation ) {
                active = true;
            }
        }

        CardView cardView = (CardView) parentLayout.findViewById(pfx + 1);
        CardView cardView2 = (CardView) parentLayout.findViewById(pfx + 2);
        TextView textView = (TextView) parentLayout.findViewById(pfx + 3);

        if ( cardView2 != null && textView != null && cardView != null ) {

            int oldColor = getResources().getColor(R.color.accent);
            int newColor = Color.parseColor("#ffffff");
            int color3 = Color.parseColor("#ffffff");
            int color4 = Color.parseColor("#888888");

            if ( isInvertedAnimation ) {

                // When turning on, the outer card goes from grey to the accent color, the inner
                // card from white to accent, and the text from grey to white. Turning off runs the
                // reverse.
                ObjectAnimator colorAnimation1 = ObjectAnimator.ofObject(cardView, "cardBackgroundColor", new ArgbEvaluator(), (active ? color4 : oldColor), (!active ? color4 : oldColor));
                ObjectAnimator colorAnimation2 = ObjectAnimator.ofObject(cardView2, "cardBackgroundColor", new ArgbEvaluator(), (active ? color3 : oldColor), (!active ? color3 : oldColor));
                ObjectAnimator colorAnimation3 = ObjectAnimator.ofObject(textView, "textColor", new ArgbEvaluator(), (active ? color4 : newColor), (active ? newColor : color4));

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(colorAnimation1, colorAnimation2, colorAnimation3);
                animatorSet.setDuration(isInvertedAnimation ? AppUtils.animationDuration : 0);
                animatorSet.start();

            } else {

                // Applies the same end colors without animation. Used when chips are built and
                // when siblings are cleared.
                cardView.setCardBackgroundColor((!active ? color4 : oldColor));
                cardView2.setCardBackgroundColor((!active ? color3 : oldColor));
                textView.setTextColor((active ? newColor : color4));
            }

            // will be saved as element property so we know what state is rendered
            cardView2.setTag(R.id.optionState, new Boolean(active));
        }

        if ( isInvertedAnimation ) {

            // Siblings are cleared through the non-animated path, so the recursion stops after one
            // level.
            if ( isMultiSelect(sectionIdx) ) {
                for ( int i=0; i<numOptions; i++ ) {
                    if ( i != optionIdx ) {
                        // exclusive section: clear the other options, falling back to the last one
                        // when the tapped option was cleared
                        boolean toggled = ( i == numOptions - 1 && !active );
                        updateOptionView(sectionIdx, i, toggled, false);
                    }
                }
            }
        }
    }

    private void toggleOption(int sectionIdx, int optionIdx) {

        boolean active = isOptionSelected(sectionIdx, optionIdx);
        active = !active;

        updateOptionView(sectionIdx, optionIdx, active, true);
    }

    /**
     * Recovers the indexes from the chip id. For 3020, 3020 % 1000 / 10 gives option 2, and (3020
     * - 20) / 1000 gives section 3. This holds while a section has fewer than 100 options.
     */
    private void onOptionTapped(RelativeLayout optionLayout) {

        // option ids are sectionIdx * 1000 + optionIdx * 10
        int pfx = optionLayout.getId();
        int divIdx = pfx % 1000 / 10;
        int childIdx = (pfx - divIdx * 10) / 1000;

        toggleOption(childIdx, divIdx);
    }

    /**
     * Returns the number of "::"-separated options in the section's definition, or 0 for an
     * unknown section.
     */
    private int countOptions(int sectionIdx) {

        if ( sectionDefs.containsKey(sectionIdx) ) {
            String[] arr = ((String) sectionDefs.get(sectionIdx)).split("__");
            if ( arr.length >= 3 ) {
                String str = arr[2];
                String[] options = str.split("::");
                return options.length;
            }
        }

        return 0;
    }

    /**
     * True when the definition's second field is "1", which addSelectorSection writes for sections
     * built with multiSetting. updateOptionView treats those sections as exclusive.
     */
    private boolean isMultiSelect(int sectionIdx) {

        if ( sectionDefs.containsKey(sectionIdx) ) {
            String[] arr = ((String) sectionDefs.get(sectionIdx)).split("__");
            if ( arr.length >= 2 ) {
                return "1".equals(arr[1]);
            }
        }

        return false;
    }

    /**
     * Reads the Boolean tag on the inner card; every chip gets this tag when it is built. Returns
     * false when the chip views are not found.
     */
    private boolean isOptionSelected(int sectionIdx, int optionIdx) {

        if ( sectionsContainer == null ) {
            return false;
        }

        int pfx = sectionIdx * 1000 + optionIdx * 10;
        RelativeLayout parentLayout = (RelativeLayout) findViewById(pfx);

        if ( parentLayout == null ) {
            return false;
        }

        CardView cardView = (CardView) parentLayout.findViewById(pfx + 2);

        if ( cardView != null ) {
            boolean active = (Boolean) cardView.getTag(R.id.optionState);
            return active;
        }

        return false;
    }

    /**
     * Returns the selected option values as ":v1:v2:", for example ":0:3:" for the first and
     * fourth options. It returns "" when nothing is selected or the key has no section.
     * updateCompletion treats "" as incomplete, and buildProfileQuery sends it unchanged.
     */
    private String getSelectedOptions(String k) {

        k = ( k == null ? "" : k );
        int sectionIdx = -1;

        for (Iterator<Integer> it = sectionDefs.keySet().iterator(); it.hasNext(); ) {
            int idx = it.next();
            String str = (String) sectionDefs.get(idx);
            String[] arr = str.split("__");
            if ( arr.length >= 1 ) {
                if (k.equals(arr[0])) {
                    sectionIdx = idx;
                }
            }
        }

        if ( sectionIdx < 0 ) {
            return "";
        }

        String[] arr = ((String) sectionDefs.get(sectionIdx)).split("__");
        String[] options = {};

        if ( arr.length >= 3 ) {
            String k2 = arr[2];
            options = k2.split("::");
        }

        ArrayList tokens = new ArrayList();

        for ( int i=0; i<options.length; i++ ) {

            boolean isSelected = isOptionSelected(sectionIdx, i);
            if ( isSelected ) {
                String optStr = options[i];
                String[] optArr = optStr.split(",");
                tokens.add(optArr[0]);
            }
        }

        String valueStr = TextUtils.join(":", tokens);

        if ( !"".equals(valueStr) ) {
            valueStr = ":" + valueStr + ":";
        }

        return valueStr;
    }

    /**
     * Registers the section in sectionDefs and builds a container (200000 + sectionIdx) holding a
     * label (+1000) and a flexbox for the chips (+2000). Each chip is a clickable layout holding
     * an outer card used as a 1 px border, an inner card whose tag holds the selection, and a
     * label with the text after the comma. The container is returned so the next section can be
     * placed below it.
     */
    private View addSelectorSection(View lastDiv, String setting, final int sectionIdx, String labelText, String optionsCSV, boolean multiSetting) {

        int topMargin = AppUtils.dpToPx(20), sideMargin = AppUtils.dpToPx(5);

        String sectionOptions = "";
        sectionDefs.put(sectionIdx, sectionOptions + setting + "__" + (multiSetting ? "1" : "0") + "__" + optionsCSV);

        int pfx = 200000 + sectionIdx;

        final RelativeLayout div = new RelativeLayout(this);
        div.setId(pfx);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if ( lastDiv != null ) {
            layoutParams.addRule(RelativeLayout.BELOW, lastDiv.getId());
        }
        layoutParams.setMargins(sideMargin, topMargin, sideMargin, 0);
        div.setGravity(Gravity.LEFT);
        div.setLayoutParams(layoutParams);

        sectionsContainer.addView(div);

        final TextView textView1 = new TextView(this);
        textView1.setId(pfx + 1000);

        RelativeLayout.LayoutParams layoutParamsV1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(42));
        textView1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView1.setText(labelText);
        textView1.setTextColor(Color.parseColor("#777777"));
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView1.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textView1.setLayoutParams(layoutParamsV1);

        div.addView(textView1);

        FlexboxLayout constraintLayout = new FlexboxLayout(this);
        constraintLayout.setFlexDirection(0);
        pfx = pfx + 2000;
        constraintLayout.setId(pfx);

        RelativeLayout.LayoutParams layoutParamsV2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsV2.addRule(RelativeLayout.BELOW, textView1.getId());
        layoutParamsV2.setMargins(0, 0, 0, 0);
        constraintLayout.setLayoutParams(layoutParamsV2);
        constraintLayout.setFlexWrap(1);
        constraintLayout.setJustifyContent(2);
        constraintLayout.setBackgroundColor(Color.parseColor("#ffffff"));

        div.addView(constraintLayout);

        String[] optionsArr = optionsCSV.split("::");

        // Chip ids start at sectionIdx * 1000 and step by 10, which leaves room for the +1 to +3
        // child ids.
        int innerPfx = sectionIdx * 1000;

        for ( int i=0; i<optionsArr.length; i++, innerPfx += 10 ) {

            String labelText2 = optionsArr[i];
            // An option with no comma, or with nothing after it, shows its whole string.
            labelText2 = ( labelText2.contains(",") && labelText2.split(",").length >= 2 ? labelText2.split(",")[1] : labelText2 );

            int sx = AppUtils.dpToPx(8), sy = AppUtils.dpToPx(5);
            RelativeLayout relativeLayout = new RelativeLayout(this);
            relativeLayout.setId(innerPfx);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayout.setGravity(Gravity.LEFT);
            relativeLayout.setPadding(sy, sx, sy, sx);
            relativeLayout.setLayoutParams(layoutParams2);
            relativeLayout.setGravity(Gravity.CENTER);
            // Each tap toggles the chip through onOptionTapped and then recounts the completion.
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptionTapped((RelativeLayout) view);
                    updateCompletion();
                }
            });

            constraintLayout.addView(relativeLayout);

            final CardView cardView1 = new CardView(this);
            cardView1.setId(innerPfx + 1);

            ViewGroup.MarginLayoutParams layoutParamsV3 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsV3.setMargins(0, 0, 0, 0);
            cardView1.setLayoutParams(layoutParamsV3);
            cardView1.setRadius(AppUtils.dpToPx(10));
            cardView1.setContentPadding(1, 1, 1, 1);
            cardView1.setCardElevation(0);
            cardView1.setCardBackgroundColor(Color.parseColor("#ffffff"));

            relativeLayout.addView(cardView1);

            final CardView cardView2 = new CardView(this);
            cardView2.setTag(R.id.optionState, new Boolean(false));
            cardView2.setId(innerPfx + 2);

            RelativeLayout.LayoutParams layoutParamsV4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cardView2.setLayoutParams(layoutParamsV4);

            // The inner radius is 1 px smaller to match the 1 px content padding of the outer
            // card.
            cardView2.setRadius(AppUtils.dpToPx(10) - 1);
            cardView2.setCardElevation(0);
            cardView2.setCardBackgroundColor(Color.parseColor("#ffffff"));

            cardView1.addView(cardView2);

            int pay = AppUtils.dpToPx(15), pay2 = AppUtils.dpToPx(5);
            final TextView textView2 = new TextView(this);
            textView2.setId(innerPfx + 3);

            RelativeLayout.LayoutParams layoutParamsV5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textView2.setPadding(pay, pay2, pay, pay2);
            textView2.setTextColor(Color.parseColor("#ffffff"));
            textView2.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            textView2.setLayoutParams(layoutParamsV5);
            textView2.setText(labelText2);

            cardView2.addView(textView2);

            boolean isDefaultSelected = false;

            if ( multiSetting && i >= optionsArr.length - 1 ) {  // exclusive sections start with their last option selected
                isDefaultSelected = true;
            }

            // Sets the initial colors without animation, so exclusive sections show their last
            // option as selected.
            updateOptionView(sectionIdx, i, isDefaultSelected, false);
        }

        return div;
    }

    /**
     * Walks the view tree depth first. Only leaves that are a Button or ImageButton get this
     * activity as their listener; ViewGroups are only descended into.
     */
    private void setClickListenersRecursive(View v) {

        if ( v == null ) {
            return;
        }

        if ( v instanceof ViewGroup ) {
            ViewGroup viewGroup = (ViewGroup) v;
            for ( int i=0; i<viewGroup.getChildCount(); i++ ) {
                View v2 = viewGroup.getChildAt(i);
                setClickListenersRecursive(v2);
            }
        } else {

            if ( v instanceof Button || v instanceof ImageButton ) {
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * Copies the field list from AppUtils and hands it to saveProfileValues.
     */
    private void loadProfileValues() {

        ArrayList arr = new ArrayList();
        for ( String str : (ArrayList<String>) AppUtils.datingProfileFields() ) {
            arr.add(str);
        }
        saveProfileValues(arr);
    }

    /**
     * Runs on SaveProfileTask's background thread and posts the photo state for this user to the
     * image host. With hasPhoto, the captured file is read at up to 450 by 450, encoded as a JPEG
     * data URI and sent as "image"; without it the request carries no image. A reply starting
     * "u:1" means success, and a recordEvent broadcast follows when a photo was sent. A reply
     * starting "no face", or anything else, gives an error message. photoPending is cleared only
     * on success, so a failed upload is tried again on the next save.
     */
    private String uploadPhoto() {

        HashMap params = new HashMap();
        params.put("u", AppUtils.currentUser.name);
        params.put("mlf", "1");
        String err = "";
        if ( hasPhoto ) {
            Bitmap bitmap = AppUtils.loadBitmap(photoData, photoWidth, photoHeight);
            String image64 = "";
            if ( bitmap != null ) {
                try {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
                    byte[] ba = bao.toByteArray();
                    image64 = Base64.encodeToString(ba, Base64.DEFAULT);
                } catch (Exception e) {
                    image64 = "";
                }
            }
            if ( image64.length() > 0 ) {
                params.put("image", "data:image/jpeg;base64," + image64);
            } else {
                // When no image data could be produced, no request is sent.
                err = "Photo format is not acceptable. Please try another photo.";
            }
        }
        if ( err.length() > 0 ) {
            return err;
        } else {
            String url = "https://" + AppUtils.imageHost(AppUtils.currentUser.name) + "/i/pu.x";
            String ret = HttpRequests.request("POST", url, params);
            if ( ret.startsWith("no face") ) {
                err = "Oops... Our robot helper doesn't recognize a face on your profile photo. Please try another photo.";
            } else if ( ret.startsWith("u:1") ) {
                if ( hasPhoto ) {
                    Intent intent4 = new Intent("recordEvent").putExtra("eventType", "3");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent4);
                }
            } else {
                err = "Unable to update your profile photo. Please try again in a few minutes.";
            }
        }

        if ( err.length() == 0 ) {
            photoPending = false;
        }

        return err;
    }

    /**
     * Builds the profile query and prepends session_id. It encrypts the result with
     * AES/CBC/PKCS5Padding using a key and IV obtained from AppUtils, Base64 encodes and
     * URL-encodes it, and posts it as "p". Returns "" on success and a message otherwise. Any
     * exception during encryption or the request leaves the reply empty, which yields the generic
     * failure. A server error starting "Session expired" is reduced to "Session expired." so
     * SaveProfileTask can recognise it.
     */
    private String saveProfileRemote() {

        String data = buildProfileQuery();

        data = "session_id=" + AppUtils.currentUser.pendingId + AppUtils.fieldSeparator + data;

        // Only the first 16 characters are kept, which gives a 16-byte AES key when every
        // character is a single byte in UTF-8.
        String secret = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
        String ret = "";

        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            String ivText = AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false);
            IvParameterSpec paramSpec = new IvParameterSpec(ivText.getBytes("UTF8"));
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes("UTF8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, paramSpec);
            byte[] binaryData = cipher.doFinal(data.getBytes("UTF8"));
            String cipherText = Base64.encodeToString(binaryData, Base64.DEFAULT);

            cipherText = AppUtils.urlEncode(cipherText);

            HashMap params = new HashMap();
            String url = "https://" + AppUtils.serverHost + "/dt/up.x";
            params.put("p", cipherText);
            ret = HttpRequests.request("POST", url, params).trim();

        } catch (Exception e) {
            // passthru
        }

        if ( ret.length() == 0 ) {
            return "Unable to update your dating profile. Please try again in a few minutes.";
        }

        HashMap resultValues = AppUtils.parseResponse(ret);
        if ( resultValues.containsKey("error") ) {
            String errorMessage = (String) resultValues.get("error");
            if ( errorMessage.startsWith("Session expired") ) {
                return "Session expired.";
            }
            return errorMessage;
        }
        // A "result" starting "ok" means success. A reply with neither key falls through to the
        // generic message.
        if ( resultValues.containsKey("result") && ((String) resultValues.get("result")).startsWith("ok") ) {
            return "";  // empty result means everything went according to plan
        }

        return "Unable to update your profile. Please try again in a few minutes.";
    }

    /**
     * Uses the codes from onClick. Choosing an own gender that differs from the stored one also
     * sets the match gender to the opposite: "01" with genderSelf "m" sets self to "w" and other
     * to "m". Choosing the same own gender changes nothing. Match gender codes ("10", "11") set
     * only genderOther. The result is stored and the chips restyled.
     */
    private void onGenderChosen(String str) {

        updateCompletion();

        int which = AppUtils.parseIntInRange(str.substring(0, 1), 0, 0, 1);
        boolean isMale = "0".equals(str.substring(1, 2));
        String gender1 = ( isMale ? "m" : "w" );
        String gender2 = ( !"m".equals(gender1) ? "m" : "w" );

        if ( which == 0 && ! gender1.equals(AppUtils.genderSelf) ) {
            AppUtils.genderOther = gender2;
            AppUtils.genderSelf = gender1;
        }

        if ( which == 1 ) {
            AppUtils.genderOther = gender1;
        }

        SettingsStore.savePostGenderPrefs();

        refreshGenderOptions();
    }

    /**
     * The photo area is hidden before the checks, so it stays hidden while a permission is
     * missing; onRequestPermissionsResult calls this method again after a grant. The result comes
     * back to onActivityResult with request code 9036.
     */
    private void launchSelfieCamera() {

        AppUtils.hideKeyboard(this);
        setPhotoVisible(0);

        if ( !AppUtils.checkPermission(this, 6) ) { return; }
        // The second permission check is made only below Android 10.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
            if ( !AppUtils.checkPermission(this, 7) ) { return; }
        }

        Intent intent = new Intent(this, CProCameraPhoto.class);
        intent.putExtra("selfieFaceMode", true);
        intent.putExtra("checkNSFW", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9036);
    }

    /**
     * Shows the captured bitmap kept in AppUtils and keeps its file path for uploadPhoto.
     * clearTempPhotos runs only after the path has been copied. photoPending queues the upload.
     */
    private void onSelfieCaptured() {

        hasPhoto = true;
        photoPending = true;
        setPhotoVisible(1);
        ImageView photoView = (ImageView) findViewById(R.id.profilePhoto);
        photoView.setImageBitmap(AppUtils.capturedPhoto);
        photoData = AppUtils.capturedPhotoPath;
        AppUtils.clearTempPhotos();

        // the stored photo is uploaded when the profile is saved
    }

    /**
     * Called by the switch listener, including when applyServerValues sets the switch.
     */
    private void onDatingToggled(CompoundButton buttonView, boolean isChecked) {

        datingActive = isChecked;
        animateDatingToggle();
        updateCompletion();
    }

    /**
     * Builds "name=value" entries joined with AppUtils.fieldSeparator: "dating_active=1",
     * "gps=<lat>::<lon>::<place>", "gender_self=m", "birthday=<seconds>". Then comes one entry per
     * profile field in list order, text URL-encoded and selectors as ":0:3:" or empty. Location,
     * genders and birthday are left out when unknown.
     */
    private String buildProfileQuery() {

        ArrayList array = new ArrayList();

        String q = "dating_active=" + (datingActive ? "1" : "0");
        array.add(q);

        if ( AppUtils.isLocationEnabled() ) {
            String gpsStr = AppUtils.deviceLatitude + "::" + AppUtils.deviceLongitude + "::" + AppUtils.deviceLocationName;
            q = "gps=" + gpsStr;
            array.add(q);
        }

        if ( ! "".equals(AppUtils.genderSelf) ) {
            q = "gender_self=" + AppUtils.genderSelf;
            array.add(q);
        }

        if ( ! "".equals(AppUtils.genderOther) ) {
            q = "gender_other=" + AppUtils.genderOther;
            array.add(q);
        }

        if ( birthday != null ) {
            // Seconds since the epoch, cast to int.
            int birthdaySecs = (int) (birthday.getTime() / 1000L);
            q = "birthday=" + birthdaySecs;
            array.add(q);
        }

        for ( String str : (ArrayList<String>) AppUtils.datingProfileFields() ) {
            String[] arr = str.split("::");
            if ( arr.length >= 1 ) {
                String type = arr[0];
                if ( fieldIds.containsKey(type) ) {  // text field
                    String indexCode = String.valueOf(((int) fieldIds.get(type)));
                    int fieldIndex = Integer.parseInt(indexCode);
                    TextInputEditText editText = (TextInputEditText) sectionsContainer.findViewById(fieldIndex + 2000);
                    if ( editText != null ) {
                        String fieldText = editText.getText().toString();
                        fieldText = AppUtils.urlEncode(fieldText);
                        q = type + "=" + fieldText;
                        array.add(q);
                    }
                } else {  // selectors
                    q = type + "=" + getSelectedOptions(type);
                    array.add(q);
                }
            }
        }

        String params = TextUtils.join(AppUtils.fieldSeparator, array);

        return params;
    }

    /**
     * Dialogs are tagged "alert:" + dialogId so onDialogResult can tell them apart. show is
     * wrapped because committing a fragment can throw after the activity state is saved; that
     * failure is ignored.
     */
    private void showAlertDialog(int dialogId, String title2, String text, int viewId, boolean cancellable, boolean isTransDark) {

        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newWithViewId(title2, viewId, cancellable, isTransDark);

        alertDialogFragment.text = text;
        try {
            alertDialogFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + dialogId);
        } catch (Exception e) {
            // passthru
        }
    }

    private void showMessageDialog(int dialogId, String title2, String text, boolean cancellable, boolean isTransDark) {

        DialogFragment alertDialogFragment = AlertDialogFragment.newWithMessage(title2, text, cancellable, isTransDark);

        try {
            alertDialogFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + dialogId);
        } catch (Exception e) {
            // passthru
        }
    }

    /**
     * Error dialogs use id 1, and confirming one returns to the main screen through
     * onDialogResult.
     */
    private void showErrorMessage(String err) {
        showMessageDialog(1, "", err, true, false);
    }

    /**
     * With a photo, this asks whether to remove it (id 6). Without one, it explains the selfie
     * rule once (id 333) or opens the camera directly.
     */
    private void onPhotoButtonClicked() {
        if ( hasPhoto ) {
            showMessageDialog(6, "", "Remove this profile photo?", true, true);
        } else {
            if ( ! AppUtils.selfieExplained ) {
                showMessageDialog(333, "Profile Selfie", "To keep cPro users safe and to prevent scammers from uploading fake photos, only the selfie option is available for cPro profiles.", true, false);
            } else {
                launchSelfieCamera();
            }
        }
    }

    /**
     * Swaps the prompt for the place name from AppUtils.deviceLocationName. The prompt is made
     * invisible, not gone, so it keeps its space.
     */
    private void showGpsLocation() {

        RelativeLayout gpsPromptLayout = (RelativeLayout) findViewById(R.id.gpsPrompt);
        RelativeLayout gpsDisplayLayout = (RelativeLayout) findViewById(R.id.gpsDisplay);

        gpsDisplayLayout.setVisibility(View.VISIBLE);
        gpsPromptLayout.setVisibility(View.INVISIBLE);

        TextView gpsLocationLabel = (TextView) findViewById(R.id.gpsLocation);
        gpsLocationLabel.setText(AppUtils.deviceLocationName);
    }

    /**
     * Uploads the photo first, only when one is pending, and saves the profile only if that
     * succeeded. The result is "" on success or else the message to show.
     */
    private class SaveProfileTask extends BackgroundTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... unused) {
            String err = "";
            if ( photoPending ) {
                err = uploadPhoto();
            }
            if ( err.length() == 0 ) {
                err = saveProfileRemote();
            }
            return err;
        }

        @Override
        public void onPostExecute(String errMsg) {
            // An expired session shows a message and ends the screen for a new login. Other errors
            // reset lastUpdateTime and hide the overlay, so the user can edit and press back
            // again. Success goes through returnToMain, which waits out the minimum overlay time.
            if ( errMsg.length() > 0 ) {
                if (errMsg.startsWith("Session expired")) {
                    showErrorMessage("Unable to update your profile. Please try again in a few minutes.");
                    forceRelogin();
                } else {
                    lastUpdateTime = 0;
                    ((RelativeLayout) findViewById(R.id.loadingOverlay)).setVisibility(View.GONE);
                    showErrorMessage(errMsg);
                }
            } else {
                returnToMain();
            }
        }
    }

    /**
     * Loads the saved profile and the photo preview in the background, then applies the values on
     * the UI thread in onPostExecute.
     */
    private class StatusLoadTask extends BackgroundTask<Void, Void, String> {

        /**
         * Filled on the background thread and read in onPostExecute.
         */
        private HashMap statusValues = new HashMap();

        @Override
        public String doInBackground(Void... params) {

            String errMsg = "";

            // The reply must start with "result:". Otherwise the error is kept; the body is still
            // parsed below, but onPostExecute applies nothing when there is an error.
            String ret = HttpUtil.fetchBody("https://" + AppUtils.serverHost + "/dt/rd.x" + "?s=" + AppUtils.currentUser.pendingId + "&u=" + AppUtils.currentUser.name);

            if ( !ret.startsWith("result:") ) {
                if ( ret.startsWith("Session expired") ) {
                    errMsg = ret;
                } else {
                    errMsg = "The server is not responding. Please try again in a few minutes";
                }
            } else {
                ret = ret.replaceFirst("^result:", "");
            }

            // Each element "key=value" splits at the first "=". Elements with an empty value do
            // not match, so "dat=" is never stored, while "dat=:1:4:" gives key dat and value
            // ":1:4:".
            Pattern p2 = Pattern.compile("^([^=]+?)=(.+?)$", Pattern.DOTALL);
            String[] arr2 = ret.split(AppUtils.fieldSeparator);
            for ( String elem : arr2 ) {
                Matcher m2 = p2.matcher(elem);
                if ( m2.find() ) {
                    statusValues.put(m2.group(1), m2.group(2));
                }
            }

            // An hph of "1" means a stored photo. The preview is fetched from the image host under
            // the numeric user id, with a four-digit code from the current seconds: seconds ending
            // in 51234 give "1234". The bitmap is decoded at photoSize and made circular here on
            // the background thread; only the view changes go through runOnUiThread.
            if ( statusValues.containsKey("hph") && "1".equals(statusValues.get("hph")) ) {

                int now1 = (int) (System.currentTimeMillis() / 1000);
                long uid = AppUtils.parseIntInRange(AppUtils.currentUser.name, 0,0,Integer.MAX_VALUE);
                String code = String.format("%04d", now1 % 10000);
                String url1 = "https://" + AppUtils.imageHost((int) uid) + "/ff/" + uid + "/" + code;

                RoundedBitmapDrawable d = null;
                Bitmap bitmap = AppUtils.loadBitmap(url1, photoSize, photoSize);
                if ( bitmap != null ) {
                    Bitmap resizedBitmap = AppUtils.scaleBitmap(bitmap);
                    d = RoundedBitmapDrawableFactory.create(getResources(), resizedBitmap);
                    d.setCircular(true);
                }

                final RoundedBitmapDrawable d2 = d;

                if ( d2 != null ) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPhotoPreview(d2);
                        }
                    });
                }

            } else {
                // Without a stored photo, the placeholder is shown and no upload is queued,
                // because photoPending is set to false.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePhotoPreview();
                    }
                });
            }

            return errMsg;
        }

        /**
         * Runs on the UI thread and marks the photo as present, so the completion counts it.
         */
        private void showPhotoPreview(RoundedBitmapDrawable d) {
            final ImageView mainPhoto = (ImageView) findViewById(R.id.profilePhoto);
            mainPhoto.setImageDrawable(d);
            setPhotoVisible(1);
        }

        private void hidePhotoPreview() {
            animatePhotoHide(false);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(String errMsg) {

            // The screen is already leaving, so nothing is applied.
            if ( finishing ) {
                return;
            }

            if ( errMsg.length() > 0 ) {
                if ( errMsg.startsWith("Session expired") ) {  // log in again once, then give up
                    if ( sessionRetries == 0 ) {
                        sessionRetries++;
                        new SessionRefreshTask().execute();
                    } else {
                        forceRelogin();
                    }
                } else {
                    // The overlay stays up, and confirming this dialog (id 1) leaves the screen.
                    showErrorMessage(errMsg);
                }
            } else {
                applyServerValues(statusValues);
                ((RelativeLayout) findViewById(R.id.loadingOverlay)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies loaded values by key. Selector keys go through selectOptionsFromValue, text keys are
     * decoded into their fields, and birthday is set unless "0". Genders are accepted only as "m"
     * or "w", dating_active sets the switch, and profile_complete sets AppUtils.datingReady. Empty
     * values are skipped, and the keys are independent, so map order does not matter. Afterwards
     * the gender preferences are stored and the completion recounted.
     */
    private void applyServerValues(HashMap serverValues) {

        for (Iterator it = serverValues.keySet().iterator(); it.hasNext(); ) {
            String k = (String) it.next();
            String v = (String) serverValues.get(k);
            if ( "".equals(v) ) {
                continue;
            }
            if ( hasSectionKey(k) ) {
                selectOptionsFromValue(k, v);
            } else if ( fieldIds.containsKey(k) ) {
                setTextFieldValue(k, AppUtils.decode(v));
            } else if ( "birthday".equals(k) ) {
                if ( ! "".equals( v ) && ! "0".equals( v ) ) {
                    setBirthdayFromTimestamp(v);
                }
            } else if ( "gender_self".equals(k) ) {
                if ( "m".equals(v) || "w".equals(v) ) {
                    AppUtils.genderSelf = v;
                }
                refreshGenderOptions();
            } else if ( "gender_other".equals(k) ) {
                if ( "m".equals(v) || "w".equals(v) ) {
                    AppUtils.genderOther = v;
                }
                refreshGenderOptions();
            } else if ( "dating_active".equals(k) ) {
                datingActive = "1".equals( v );
                SwitchCompat switchW = (SwitchCompat) findViewById(R.id.datingSwitch);
                switchW.setChecked(datingActive);
                // Skips the thumb animation so the switch appears already in its loaded position.
                switchW.jumpDrawablesToCurrentState();
            } else if ( "profile_complete".equals(k) ) {
                AppUtils.datingReady = ( "1".equals(v) ? true : false );
            }
        }

        SettingsStore.savePostGenderPrefs();

        updateCompletion();
    }

    /**
     * Clears the session and logs in again on a background thread, then repeats the status load.
     * sessionRetries in StatusLoadTask allows this only once.
     */
    private class SessionRefreshTask extends BackgroundTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... unused) {

            // log in again
            AppUtils.clearSession(DatingProfile_cPro.this, true, false);
            AppUtils.login(DatingProfile_cPro.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);

            return "";
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(String unused) {
            if ( finishing ) {
                return;
            }

            new StatusLoadTask().execute();
        }
    }
}
