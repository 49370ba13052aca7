/*
 * Runs the profile screen for the signed-in user. It loads the profile and level status in two
 * parallel background tasks, then edits name, email, location and a selfie photo, and saves them
 * through a background saver. Results live in the shared AppUtils.currentUser and AppUtils status
 * fields. Dialogs are tagged "alert:<code>" by showMessageDialog, and onDialogResult routes on
 * that code. The stopped flag makes every task's post-execute handler do nothing once the screen
 * is leaving. Level views must be built in onCreate before either loader finishes, because both
 * loaders call updateLevelViews.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.Penguin_Stats;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

import com.r0adkll.slidr.Slidr;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import app.http.HttpRequests;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtil;
import app.util.KeyboardResizer;
import app.util.SettingsStore;

public class MyProfile_cPro extends FragmentActivity implements
    View.OnClickListener, ActivityListener {

  Button updateButton;
  RelativeLayout contentLayout;
  ScrollView scrollView;
  /**
   * photoShown tracks whether the photo view is visible and drives both the remove prompt and
   * whether a JPEG is sent. photoPending marks a photo change (new selfie or removal) that the
   * next save must upload. stopped silences all background callbacks.
   */
  boolean photoShown, photoPending, stopped;
  /**
   * photoSize starts at 120 but is replaced by the pixel size of 120dp in onCreate. uploadWidth
   * and uploadHeight bound the bitmap loaded for upload. sessionRetries allows exactly one
   * automatic relogin before giving up.
   */
  int photoSize, uploadWidth, uploadHeight, sessionRetries;
  /**
   * Path of the last captured selfie, copied from AppUtils in onPhotoCaptured and read by
   * uploadPhoto.
   */
  String photoPath;
  /**
   * Seconds timestamp of the first save press; 0 means no save is in flight, and saveProfile uses
   * it to ignore or escalate repeated presses.
   */
  long lastUpdateTime;
  SlidrInterface adController;

  /**
   * Set only by StatusLoader.applyStatus; until then openPenguinStats refuses to open and shows a
   * wait message.
   */
  private boolean statusLoaded;


  public MyProfile_cPro() {
    // Initial defaults; onCreate recomputes photoSize for the screen density.
    sessionRetries = 0; stopped = false; photoShown = false; photoPending = false; photoSize = 120; uploadWidth = 450; uploadHeight = 450;
    photoPath = "";
    lastUpdateTime = 0;
    statusLoaded = false;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.my_profile_cpro);

    // Attached before any fields get focus so the layout can react to the soft keyboard.
    KeyboardResizer.attach(this);

    // Spacer views are sized to the system bar insets held in AppUtils, and the bottom spacer is
    // made transparent.
    findViewById(R.id.status_bar_space).getLayoutParams().height = AppUtils.topInsetPx;
    findViewById(R.id.navigation_bar_space).getLayoutParams().height = AppUtils.bottomInsetPx;
    findViewById(R.id.navigation_bar_space).setBackgroundColor(0);

    // Swipe-to-close support; onSlideClosed hides the keyboard so it does not stay up over the
    // previous screen, and returning false leaves the default close handling in place.
    adController = Slidr.attach(this, new SlidrConfig.Builder()
        .sensitivity(0.4F)
        .listener(new SlidrListener() {
            @Override public boolean onSlideClosed() {
              AppUtils.hideKeyboard(MyProfile_cPro.this);
              return false;
            }

            @Override public void onSlideStateChanged(int offset) {}

            @Override public void onSlideOpened() {}

            @Override public void onSlideChange(float dy) {}
        })
        .build()
    );

    // Converts 120dp to pixels so the downloaded photo is decoded at the size it is displayed.
    photoSize = AppUtils.dpToPx(120.0F);
    AppUtils.currentSection = -1;

    updateButton = (Button)findViewById(R.id.update_button);
    updateButton.setOnClickListener(this);
    updateButton.setTypeface(AppUtils.appTypeface);

    ((Button)findViewById(R.id.validate_email_button)).setOnClickListener(this);

    ((RelativeLayout)findViewById(R.id.photo_layout)).setOnClickListener(this);

    ((RelativeLayout)findViewById(R.id.level_layout)).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          openPenguinStats();
        }
    });

    addFocusListeners();
    watchEmailField();

    // Status cached for a different user (or none) is wiped and persisted before the new status
    // loads, so stale levels from another account are not shown.
    if(AppUtils.statusOfUserId.length() == 0 || !AppUtils.currentUser.name.equals(AppUtils.statusOfUserId)) {
      SettingsStore.resetStatusInfo();
      SettingsStore.savePenguinsStatus();
    }

    contentLayout = (RelativeLayout)findViewById(R.id.content_layout);
    scrollView = (ScrollView)findViewById(R.id.scroll_view);

    ((TextView)findViewById(R.id.photo_note_text)).setText(AppUtils.fromHtml("<strong>Please note:</strong> No sexually-explicit " +
        "photos are allowed in profile photos"));

    ((RelativeLayout)findViewById(R.id.loading_layout)).setVisibility(View.VISIBLE);

    // Keeps the keyboard closed when the screen opens even though the layout contains edit fields.
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // Must run before the loaders start: both applyStatus and applyProfile call updateLevelViews,
    // which casts views looked up by the ids created here.
    buildLevelViews();

    // Profile and status requests run in parallel; the loading overlay made visible above stays up
    // until the profile loads without error.
    new MyProfile_cPro.ProfileLoader().execute(new Void[0]);
    new MyProfile_cPro.StatusLoader().execute(new Void[0]);
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();

    AppUtils.onActivityResumed(this);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Dispatches the three clickable areas wired in onCreate; the level area has its own listener.
   */
  public void onClick(View v) {
    if (v.getId() == R.id.update_button) {
      saveProfile();
    } else if (v.getId() == R.id.validate_email_button) {
      validateEmail();
    } else if (v.getId() == R.id.photo_layout) {
      choosePhoto();
    }
  }

  /**
   * Fetches the profile in the background, writes it into AppUtils.currentUser, loads the photo,
   * then fills the fields on the UI thread, with a one-time relogin path when the session has
   * expired.
   */
  private class ProfileLoader extends BackgroundTask {

    public ProfileLoader() {
    }

    @Override
    public void onPreExecute() {}

    @Override
    public Object doInBackground(Object[] obj) { return fetchProfile((Void[])obj); }

    @Override
    public void onPostExecute(Object obj) {
      applyProfile((String)obj);
    }

    /**
     * Runs off the UI thread, so every view change here is posted with runOnUiThread. Returns an
     * empty string on success or the error text for applyProfile.
     */
    public String fetchProfile(Void... unused) {
      String errorMsg = "";

      // Session id and a fixed user field are joined with the same delimiter token used by
      // saveDetails, then passed through AppUtils.urlEncode into the query.
      String data = "s=" + AppUtils.currentUser.pendingId + "#_$^u=-999#_$^";
      String encryptedParams = AppUtils.urlEncode(data);

      String response = HttpUtil.fetchBody("https://" + AppUtils.serverHost + "/a/ui.x?p=" + encryptedParams);

      // An empty body sets a generic error but parsing still continues, so a server error field
      // can override it.
      if(response.length() == 0) {
        errorMsg = "The server is not responding. Please try again in a few minutes";
      }

      HashMap responseParams = AppUtils.parseResponse(response);
      if(responseParams.containsKey("error")) {
        errorMsg = (String)responseParams.get("error");
      }

      if(responseParams.containsKey("email")) {
        AppUtils.currentUser.path = (String)responseParams.get("email");
      }

      if(responseParams.containsKey("full_name")) {
        AppUtils.currentUser.label = AppUtils.decode((String)responseParams.get("full_name"));
      }

      if(responseParams.containsKey("user_id")) {
        AppUtils.currentUser.name = (String)responseParams.get("user_id");
      }

      if(responseParams.containsKey("location")) {
        AppUtils.currentUser.note = AppUtils.decode((String)responseParams.get("location"));
      }

      if(responseParams.containsKey("email_validated")) {
        String val = (String)responseParams.get("email_validated");
        // Only the exact string "1" counts as validated; any other value stores 0, which later
        // shows the validate-email section.
        AppUtils.currentUser.count = val.equals("1") ? 1 : 0;
      }

      if(responseParams.containsKey("has_photo")) {
        String val = (String)responseParams.get("has_photo");
        AppUtils.currentUser.flags = (val.equals("1") ? 1 : 0);
      } else {
        // A missing has_photo key is treated as no photo, which leads to removePhoto(false) below.
        AppUtils.currentUser.flags = 0;
      }

      // refresh data in SharedPreferences
      SettingsStore.saveCproSession();

      // Session data is persisted just above before the photo fetch. The image number is the
      // current epoch second modulo 10000, zero padded; for example 50003 seconds gives 3 and the
      // suffix "0003", so the URL changes over time.
      if(AppUtils.currentUser.flags == 1) {
        int imageNum = (int) (System.currentTimeMillis() / 1000L);

        // account for 0-9999 only
        imageNum = (imageNum % 10000);
        String suffixNum = String.format("%04d", imageNum);
        // The numeric user id selects both the image host and the path segment of the photo URL.
        int imageNumKey = AppUtils.parseIntInRange(AppUtils.currentUser.name, 0, 0, Integer.MAX_VALUE);

        String apiServer = AppUtils.imageHost(imageNumKey);

        String url = "https://" + apiServer + "/ff/" + imageNumKey + "/" + suffixNum;

        // Decoded at the displayed size; a null result leaves the photo views in whatever state
        // they already have.
        final Bitmap photo = AppUtils.loadBitmap(url, photoSize, photoSize);

        if(photo != null) {
          Bitmap scaledBitmap = AppUtils.scaleBitmap(photo);
          // The scaled bitmap is wrapped as a circular drawable here, off the UI thread, and only
          // the view update is posted.
          final RoundedBitmapDrawable roundBitmap = RoundedBitmapDrawableFactory.create(getResources(), scaledBitmap);
          roundBitmap.setCircular(true);

          runOnUiThread(new Runnable() {
              public void run() {
                ImageView profilePhoto = (ImageView)findViewById(R.id.profile_photo);
                profilePhoto.setImageDrawable(roundBitmap);
                setPhotoState(1);
              }
          });
        }

      } else {
        runOnUiThread(new Runnable() {
            public void run() {
              // Passing false leaves photoPending unset, since there is nothing to tell the server
              // on save.
              removePhoto(false);
            }
        });
      }

      final String errorOrEmpty = errorMsg;

      return errorOrEmpty;
    }

    /**
     * Runs on the UI thread after fetchProfile. On error it returns before hiding the loading
     * overlay, so the screen stays covered until relogin, a dialog or a retry resolves it.
     */
    public void applyProfile(String errorOrEmpty) {
      if(stopped) {
        return;
      }

      if(errorOrEmpty.length() > 0) {
        // show error
        if(errorOrEmpty.startsWith("Session expired")) {
          // First expiry triggers ReloginTask, which reloads the profile; a second expiry returns
          // to the main screen asking for relogin.
          if(sessionRetries == 0) {
            sessionRetries++;
            new MyProfile_cPro.ReloginTask().execute(new Void[0]);
          } else {
            returnWithRelogin();
          }
        } else {
          showError(errorOrEmpty);
        }
        return;
      }

      ((EditText)findViewById(R.id.email_edit)).setText(AppUtils.currentUser.path);

      ((EditText)findViewById(R.id.name_edit)).setText(AppUtils.currentUser.label);
      ((EditText)findViewById(R.id.location_edit)).setText(AppUtils.currentUser.note);

      // The email field was set just above, and its text watcher switches to state 2. The save
      // state is therefore chosen after the fields are filled, so the validated flag decides the
      // final state.
      if(AppUtils.currentUser.count == 1) {
        setSaveState(2);
      } else {
        setSaveState(0);
      }

      ((RelativeLayout)findViewById(R.id.loading_layout)).setVisibility(View.GONE);

      // Refreshes level views from whatever status is cached, in case StatusLoader has not
      // finished yet.
      updateLevelViews();

    }

  }

  /**
   * Opens the selfie camera screen once both permission checks pass; if a check fails,
   * onRequestPermissionsResult calls back here after the user grants it.
   */
  private void launchCameraPhoto() {
    AppUtils.hideKeyboard(MyProfile_cPro.this);

    // The photo views are hidden before the permission checks, so a denied permission still leaves
    // the placeholder icon showing.
    setPhotoState(0);
    if (!AppUtils.checkPermission(this, 6)) {
      return;
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !AppUtils.checkPermission(this, 7)) {
      return;
    }

    Intent intent = new Intent(this, CProCameraPhoto.class);
    intent.putExtra("selfieFaceMode", true); // user must only be in selfie mode
    intent.putExtra("checkNSFW", true); // check that user isn't trying to upload dirty photos
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 9036 is matched in onActivityResult to pick up the captured photo.
    startActivityForResult(intent, 9036);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back does not close the screen directly: it starts a save, and the screen closes from
    // onSaveDone or on a later press.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      saveProfile();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Each granted camera or storage permission relaunches the camera flow, which re-checks every
    // permission it needs before starting.
    for (int i = 0; i < permissions.length; i++) {
      String permission = permissions[i];
      int grantResult = grantResults[i];
      if ((permission.equals("android.permission.CAMERA") || permission.equals("android.permission.WRITE_EXTERNAL_STORAGE"))
          && grantResult == PackageManager.PERMISSION_GRANTED) {
        launchCameraPhoto();
      }
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Cancelled camera results leave the previous photo state untouched.
    if (resultCode == RESULT_CANCELED) {
      return;
    }

    if (requestCode == 9036 && resultCode == RESULT_OK) {
      onPhotoCaptured();
    }
  }

  /**
   * Uses dialog code 1, so confirming an error leaves the profile screen.
   */
  private void showError(String errorMsg) {

    showMessageDialog(1, "", errorMsg, true, false);
  }

  /**
   * Receives results from dialogs shown by showMessageDialog; only confirmed dialogs whose tag is
   * "alert:" plus a number reach the code switch below.
   */
  @Override
  public void onDialogResult(String requestId, boolean cancelled, CharSequence text) {
    if (cancelled || !requestId.startsWith("alert:")) {
      if (cancelled && requestId.startsWith("alert:")) {
        try {
          Integer.parseInt(requestId.split(":")[1]);
        } catch (Exception ignored) {}
        return;
      }

      return;
    }

    // A tag without a numeric part leaves requestCode at -1 and is ignored.
    int requestCode = -1;
    try {
      requestCode = Integer.parseInt(requestId.split(":")[1]);
    } catch (Exception ignored) {}
    if (requestCode < 0) {
      return;
    }

    // Codes 2 and 7 are informational and have no branch, so confirming them does nothing.
    if(requestCode == 1) {
      leaveProfile();
    } else if(requestCode == 4) {
      returnWithRelogin();
    } else if(requestCode == 6) {
      removePhoto(true);
    } else if(requestCode == 101) {
      // session expired
      returnWithRelogin();
    } else if (requestCode == 333) {
      // camera selfie opt-in
      AppUtils.selfieExplained = true;
      // The opt-in is persisted so the selfie explanation in choosePhoto appears only once.
      SettingsStore.saveFilteringSettings();

      launchCameraPhoto();
    }

  }

  /**
   * Marks the screen stopped so any task still running ignores its result, then opens the main
   * screen on the UI thread.
   */
  private void leaveProfile() {
    stopped = true;

    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          openMainScreen();
        }
    });

  }

  /**
   * The tag "alert:<code>" is what onDialogResult parses to route the response. If showing fails
   * the exception is swallowed and no dialog appears.
   */
  private void showMessageDialog(int code, String title, String message, boolean showOK, boolean showCancel) {
    DialogFragment dialog = AlertDialogFragment.newWithMessage(title, message, showOK, showCancel);
    try {
      dialog.show(getSupportFragmentManager().beginTransaction(), "" + "alert" + ":" + code);
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * The broadcast asks listeners to refresh before the main screen is brought forward; CLEAR_TOP
   * with SINGLE_TOP reuses an existing main screen instance and removes activities above it.
   */
  private void openMainScreen() {
    AppUtils.hideKeyboard(this);
    Intent intent = new Intent("fetchDatingStatus");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    // return to home page
    Intent returnIntent = new Intent(this, MainScreen_Integrated.class);
    returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(returnIntent);
  }

  /**
   * Clears the local session, logs in again with the credentials stored on currentUser, then
   * reruns ProfileLoader; its result string is always empty.
   */
  private class ReloginTask extends BackgroundTask {

    public ReloginTask() { }

    @Override
    public void onPreExecute() {}

    @Override
    public Object doInBackground(Object[] obj) { return reloginInBackground((Void[])obj); }

    @Override
    public void onPostExecute(Object obj) {
      onReloginDone((String)obj);
    }

    public String reloginInBackground(Void... unused) {
      AppUtils.clearSession(MyProfile_cPro.this, true, false);

      AppUtils.login(MyProfile_cPro.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);

      return "";
    }

    public void onReloginDone(String result) {
      if(stopped) {
        return;
      }

      // try to load profile again
      new ProfileLoader().execute(new Void[0]);
    }

  }

  /**
   * Used when relogin is required: stopped is set before finish so tasks still running do not
   * touch the closing screen.
   */
  private void returnWithRelogin() {
    Intent returnIntent = new Intent(this, MainScreen_Integrated.class);
    returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    setResult(Activity.RESULT_OK, returnIntent);
    returnIntent.putExtra("needRelogin", "1");
    stopped = true;
    finish();
  }

  /**
   * Opens the stats screen only after status has loaded and the rules string is non-empty, passing
   * level, records and rules as extras.
   */
  private void openPenguinStats() {
    if(!statusLoaded) {
      showMessageDialog(7, "", "Still reading status information. Please wait until your " +
          "level status is displayed.", true, false);
      return;
    }

    if(!"".equals(AppUtils.statRules) && AppUtils.statRules != null) {
      Intent intent = new Intent(this, Penguin_Stats.class);
      intent.putExtra("s", AppUtils.statusLevel);
      intent.putExtra("r", AppUtils.statRecords);
      intent.putExtra("l", AppUtils.statRules);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
    }
  }

  /**
   * Tapping an existing photo asks to remove it (code 6), which calls removePhoto(true); otherwise
   * the camera opens, after a one-time explanation dialog (code 333) on first use.
   */
  private void choosePhoto() {
    if(photoShown) {
      // ask user if he want to remove profile photo
      showMessageDialog(6, "", "Remove this profile photo?", true, true);

      return;
    }

    if (!AppUtils.selfieExplained) {
      showMessageDialog(333, "Profile Selfie", "To keep cPro users safe and to prevent scammers " +
          "from uploading fake photos, only the selfie option is available for cPro profiles.", true, false);
    } else {
      // camera photo only
      launchCameraPhoto();
    }

  }

  /**
   * Called after the camera returns OK; it marks the photo as pending upload and shows the image
   * captured by the camera screen.
   */
  private void onPhotoCaptured() {
    photoShown = true;
    photoPending = true;

    setPhotoState(1);
    ((ImageView)findViewById(R.id.profile_photo)).setImageBitmap(AppUtils.capturedPhoto);
    // The path is copied before the shared temporary photo state is cleared.
    photoPath = AppUtils.capturedPhotoPath;
    AppUtils.clearTempPhotos();
  }

  /**
   * updatePendingState is true when the user asked for removal, so the next save posts to the
   * image server without an image; the loader passes false. The fade ends by hiding the views and
   * restoring alpha to 1, so a later photo appears opaque.
   */
  private void removePhoto(boolean updatePendingState) {
    photoPending = updatePendingState;
    photoShown = false;

    final ImageView photo = (ImageView)findViewById(R.id.profile_photo);
    photo.animate().alpha(0.0F).setDuration(250).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);

          setPhotoState(0);
          photo.setImageBitmap(null);
          photo.setAlpha(1.0F);
        }
    });

  }

  /**
   * Shows the progress spinner in the validation section while EmailValidator sends the request.
   */
  private void validateEmail() {
    setSaveState(1);
    new EmailValidator().execute(new Void[0]);
  }

  /**
   * Guards against repeated saves. Starting at t=1000 s: a press at 1000 records the time and
   * saves; a press at 1015 (15 ≤ 20) is ignored; a press at 1025 (25 > 20) stops waiting and
   * leaves the screen.
   */
  private void saveProfile() {
    long now = AppUtils.nowSeconds();
    if(lastUpdateTime >= 1 && (now - lastUpdateTime) <= 20) {
      // prevent double-click
      return;
    } else if(lastUpdateTime >= 1 && (now - lastUpdateTime) > 20) {
      stopped = true; // disable any relogin tasks
      leaveProfile();
      return;
    } else {
      lastUpdateTime = now;
    }


    ((RelativeLayout)findViewById(R.id.loading_layout)).setVisibility(View.VISIBLE);
    ((TextView)findViewById(R.id.loading_text)).setText("updating your profile...");

    // The loading overlay stays up until onSaveDone; it is hidden again only on a non-session
    // error.
    new ProfileSaver().execute(new Void[0]);
  }

  /**
   * Posting to the scroll view defers the scroll until after pending layout, such as the keyboard
   * resize triggered by focusing a field.
   */
  private void scrollToField(final int y) {
    scrollView.post(new Runnable() {
        @Override
        public void run() {
          smoothScrollToY(y);
        }
    });
  }

  /**
   * Any edit of the email field hides the validation section, including the programmatic setText
   * in applyProfile.
   */
  private void watchEmailField() {
    EditText editText = (EditText)findViewById(R.id.email_edit);
    editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {

          setSaveState(2);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {}
    });

  }

  /**
   * Uploads a pending photo change, then the text fields, in the background; the first error stops
   * the chain and is handled on the UI thread.
   */
  private class ProfileSaver extends BackgroundTask {

    public ProfileSaver() { }

    @Override
    public void onPreExecute() {}

    @Override
    public Object doInBackground(Object[] obj) { return doSave((Void[])obj); }
    
    @Override
    public void onPostExecute(Object obj) {
      onSaveDone((String)obj);
    }

    public String doSave(Void... unused) {
      String errorMsg = "";

      // The details are saved only if the photo step succeeded, so a rejected photo keeps the text
      // changes unsent as well.
      if(photoPending) {
        errorMsg = uploadPhoto();
      }

      if(errorMsg.length() == 0) {
        errorMsg = saveDetails();
      }

      return errorMsg;
    }

    /**
     * On success leaves the screen. On session expiry shows dialog 101, which routes to
     * returnWithRelogin. Any other error clears lastUpdateTime so the next press saves again.
     */
    public void onSaveDone(String errorOrEmpty) {
      if(stopped) {
        return;
      }

      if(errorOrEmpty.length() > 0) {
        // Matches the normalized "Session expired." text produced by saveDetails, as well as any
        // server error with that prefix.
        if(errorOrEmpty.startsWith("Session expired")) {
          // session expired
          showMessageDialog(101, "", "Unable to update your profile. Please try again in a few minutes.", true, false);
        } else {
          // Keep the screen open so the user can correct the fields and save again.
          lastUpdateTime = 0;
          ((RelativeLayout)findViewById(R.id.loading_layout)).setVisibility(View.GONE);
          showMessageDialog(7, "", errorOrEmpty, true, false);
        }
        return;
      } else {
        // no error, success! close profile window
        leaveProfile();
      }

    }

  }

  /**
   * Besides toggling visibility, sets photoShown, so every caller that shows or hides the photo
   * also updates the flag that choosePhoto and uploadPhoto read.
   */
  private void setPhotoState(int state) {
    // 0 = normal
    // 1 = photo showing
    ImageView photo = (ImageView)findViewById(R.id.profile_photo);
    ImageView photoBackground = (ImageView)findViewById(R.id.profile_photo_background);
    ImageView newPhotoIcon = (ImageView)findViewById(R.id.add_photo_icon);

    if(state == 1) {
      photoShown = true;

      photo.setVisibility(View.VISIBLE);
      photoBackground.setVisibility(View.VISIBLE);
      newPhotoIcon.setVisibility(View.GONE);
    } else {
      photoShown = false;

      photo.setVisibility(View.GONE);
      photoBackground.setVisibility(View.GONE);
      newPhotoIcon.setVisibility(View.VISIBLE);
    }
  }

  // 0: email validation button shown
  // 1: validation request in progress
  // other: email validation section hidden
  private void setSaveState(int state) {
    RelativeLayout saveLayout = (RelativeLayout)findViewById(R.id.validate_email_layout);
    Button saveButton = (Button)findViewById(R.id.validate_email_button);
    ProgressBar progressBar = (ProgressBar)findViewById(R.id.validate_email_progress);
    TextView validateText = (TextView)findViewById(R.id.validate_email_text);

    if(state == 0) { // normal state
      saveLayout.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
      saveLayout.setVisibility(View.VISIBLE);

      saveButton.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.INVISIBLE);

      validateText.setVisibility(View.VISIBLE);
    } else if(state == 1) { // request in progress
      saveLayout.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
      saveLayout.setVisibility(View.VISIBLE);

      saveButton.setVisibility(View.INVISIBLE);
      progressBar.setVisibility(View.VISIBLE);

      validateText.setVisibility(View.VISIBLE);
    } else { // section hidden
      saveLayout.getLayoutParams().height = 0;
      saveLayout.requestLayout();
      saveLayout.setVisibility(View.INVISIBLE);

      saveButton.setVisibility(View.INVISIBLE);
      progressBar.setVisibility(View.INVISIBLE);

      validateText.setVisibility(View.INVISIBLE);
    }

  }

  /**
   * Builds six level columns inside level_layout with id blocks 101–106 (images), 201–206
   * (labels), 301–306 (dots) and 402–406 (connecting lines); updateLevelViews finds them again by
   * these ids.
   */
  private void buildLevelViews() {
    RelativeLayout container = (RelativeLayout) findViewById(R.id.level_layout);

    int mainLevelSize = AppUtils.dpToPx(36);
    int mainLevelStartingIndex = 101;
    int levelTextStartingIndex = 201;
    int levelDotStartingIndex = 301;
    int levelDotLineStartingIndex = 401;

    // main level images
    ImageView levelImage = null;
    TextView levelText = null;
    int dotDiameter = AppUtils.dpToPx(4);
    RelativeLayout levelDotView = null, levelLineView = null;
    for (int i = 0; i < 6; i++) {
      levelImage = new ImageView(this);
      levelImage.setId(i + mainLevelStartingIndex);
      RelativeLayout.LayoutParams mainImageParams = new RelativeLayout.LayoutParams(mainLevelSize, mainLevelSize);

      if (i > 0) {
        // Each image after the first is chained to the right of the previous one with a 20dp gap.
        mainImageParams.addRule(RelativeLayout.RIGHT_OF, i + mainLevelStartingIndex - 1);
        mainImageParams.setMargins(AppUtils.dpToPx(20), 0, 0, 0);
      }

      levelImage.setAlpha(0.25F);

      levelImage.setLayoutParams(mainImageParams);
      container.addView(levelImage);

      levelText = new TextView(this);
      levelText.setId(i + levelTextStartingIndex);
      RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(50), ViewGroup.LayoutParams.WRAP_CONTENT);
      textParams.addRule(RelativeLayout.BELOW, i + mainLevelStartingIndex);
      textParams.addRule(RelativeLayout.ALIGN_LEFT, i + mainLevelStartingIndex);
      textParams.addRule(RelativeLayout.ALIGN_RIGHT, i + mainLevelStartingIndex);
      // The label is aligned to both edges of the 36dp image, and the -7dp margins widen it to 36
      // + 7 + 7 = 50dp, matching its declared width, so longer words fit centered under the icon.
      textParams.setMargins(-AppUtils.dpToPx(7), AppUtils.dpToPx(20), -AppUtils.dpToPx(7), 0);

      levelText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      levelText.setLayoutParams(textParams);
      levelText.setTextColor(Color.parseColor("#888888"));
      levelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
      levelText.setAlpha(0.25F);
      container.addView(levelText);

      switch (i) {
        case 0:
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ll1, null));
          levelText.setText("novice");
          break;
        case 1:
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ll2, null));
          levelText.setText("master");
          break;
        case 2:
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ll3, null));
          levelText.setText("expert");
          break;
        case 3:
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ll5, null));
          levelText.setText("wizard");
          break;
        case 4:
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ll6, null));
          levelText.setText("knight");
          break;
        case 5:
          levelImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ll7, null));
          levelText.setText("royalty");
          break;
        default:
          levelImage.setImageBitmap(null);
          levelText.setText("");
          break;
      }

      levelDotView = new RelativeLayout(this);
      levelDotView.setId(i + levelDotStartingIndex);

      RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(4), AppUtils.dpToPx(4));
      dotParams.addRule(RelativeLayout.BELOW, i + mainLevelStartingIndex);
      dotParams.addRule(RelativeLayout.ALIGN_LEFT, i + mainLevelStartingIndex);
      // A 4dp dot with a 16dp left margin has its center at 18dp, the middle of the 36dp image
      // above it.
      dotParams.setMargins(AppUtils.dpToPx(16), AppUtils.dpToPx(10), 0, 0);
      levelDotView.setBackground(createCircleDrawable(Color.parseColor("#cccccc"), dotDiameter));

      levelDotView.setLayoutParams(dotParams);
      container.addView(levelDotView);

      if (i > 0) {
        levelLineView = new RelativeLayout(this);
        levelLineView.setId(i + levelDotLineStartingIndex);

        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(1));
        // Each line runs from the left of the previous dot to the right of this dot, sits on the
        // dots' bottom edge, and is inset by 2dp at each end and raised 1.5dp.
        lineParams.addRule(RelativeLayout.ALIGN_LEFT, i + levelDotStartingIndex - 1);
        lineParams.addRule(RelativeLayout.ALIGN_RIGHT, i + levelDotStartingIndex);
        lineParams.addRule(RelativeLayout.ALIGN_BOTTOM, i + levelDotStartingIndex);
        lineParams.setMargins(AppUtils.dpToPx(2), 0, AppUtils.dpToPx(2), AppUtils.dpToPx((float)1.5));

        levelLineView.setBackgroundColor(Color.parseColor("#cccccc"));
        levelLineView.setLayoutParams(lineParams);
        container.addView(levelLineView);
      }
    }

    // Dots are raised above all lines after creation, because lines added later would otherwise be
    // drawn over them.
    for(int i=0;i<6;i++) {
      levelDotView = (RelativeLayout)container.findViewById(i + levelDotStartingIndex);
      container.bringChildToFront(levelDotView);
    }

    // "tap for details" text
    levelText = new TextView(this);
    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Placed below the first label (id 201); since all labels share a row, this puts it under the
    // whole row, centered horizontally.
    textParams.addRule(RelativeLayout.BELOW, levelTextStartingIndex);
    textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    textParams.setMargins(0, AppUtils.dpToPx(5), 0, AppUtils.dpToPx(10));

    levelText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    levelText.setLayoutParams(textParams);
    levelText.setTextColor(Color.parseColor("#888888"));
    levelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
    levelText.setText("tap for details");
    container.addView(levelText);

    updateLevelViews();
  }

  /**
   * Fetches the user's level status in the background, stores it in AppUtils, persists it and
   * notifies listeners, then marks status as loaded and redraws the level row.
   */
  private class StatusLoader extends BackgroundTask {

    public StatusLoader() {
    }

    @Override
    public Object doInBackground(Object[] obj) { return fetchStatus((Void[])obj); }

    @Override
    public void onPostExecute(Object obj) {
      applyStatus((String)obj);
    }

    /**
     * Returns the raw body; parsing happens on the UI thread in applyStatus.
     */
    public String fetchStatus(Void... unused) {
      String responseData = HttpUtil.fetchBody("https://" + AppUtils.serverHost +
          "/s/xr.x?u=" + AppUtils.currentUser.name);

      return responseData;
    }

    public void applyStatus(String response) {
      if(stopped) {
        return;
      }

      // Missing keys leave the defaults: level 0 and empty records and rules.
      int s = 0; String l = ""; String r = "";
      HashMap responseParams = AppUtils.parseResponse(response);

      if(responseParams.containsKey("s")) {
        s = AppUtils.parseIntInRange( (String)responseParams.get("s"), 0, 0, 1000 );
      }
      // Only 0–5 map to the six level views built by buildLevelViews, so larger values fall back
      // to 0.
      if(s > 5) {
        s = 0; // out of the known level range
      }

      // Comparison is against the cached level before it is overwritten, so a changed level is
      // flagged for other screens.
      if(s != AppUtils.statusLevel) {
        AppUtils.penguinLevelChanged = true;
      }

      AppUtils.statusLevel = s;

      if(responseParams.containsKey("r")) {
        r = (!"".equals((String)responseParams.get("r")) ? (String)responseParams.get("r") : "");
      }
      AppUtils.statRecords = r;

      if(responseParams.containsKey("l")) {
        l = (!"".equals((String)responseParams.get("l")) ? (String)responseParams.get("l") : "");
      }
      AppUtils.statRules = l;

      // Records which user and when this status belongs to; onCreate compares statusOfUserId to
      // decide whether cached status must be reset.
      AppUtils.statusOfUserId = AppUtils.currentUser.name;
      AppUtils.lastStatusCheckTimestamp = (System.currentTimeMillis() / 1000);

      // The level-five flag is set and saved only the first time level 5 is seen.
      if(AppUtils.statusLevel == 5 && !AppUtils.levelFiveReached) {
        AppUtils.levelFiveReached = true;
        SettingsStore.saveLevelFiveReached();
      }

      // update shared preferences so it saves
      SettingsStore.savePenguinsStatus();

      // Local broadcast lets other screens redraw their level display from the updated AppUtils
      // fields.
      Intent intent = new Intent("RefreshPenguinStatus");
      LocalBroadcastManager.getInstance(MyProfile_cPro.this).sendBroadcast(intent);

      statusLoaded = true;

      updateLevelViews();

      return;
    }

  }

  private void updateLevelViews() {
    RelativeLayout container = (RelativeLayout)findViewById(R.id.level_layout);
    ImageView mainImage = null; TextView mainTextView = null;
    RelativeLayout dotView = null; RelativeLayout lineView = null;
    int dotDiameter = AppUtils.dpToPx(4);

    for(int i=0;i<6;i++) {
      // 100 + 1 + i reproduces the id blocks assigned in buildLevelViews; a mismatch would make
      // these casts fail.
      mainImage = (ImageView)container.findViewById(100 + 1 + i);

      mainImage.setAlpha((i == AppUtils.statusLevel) ? 1.0F : 0.25F);

      mainTextView = (TextView)container.findViewById(200 + 1 + i);
      mainTextView.setAlpha((i == AppUtils.statusLevel) ? 1.0F : 0.25F);

      dotView = (RelativeLayout)container.findViewById(300 + 1 + i);
      dotView.setBackground(createCircleDrawable((i > AppUtils.statusLevel ? Color.parseColor("#cccccc") : AppUtils.accentColor()), dotDiameter));

      if(i > 0) {
        lineView = (RelativeLayout)container.findViewById(400 + 1 + i);
        lineView.setBackgroundColor((i > AppUtils.statusLevel ? Color.parseColor("#cccccc") : AppUtils.accentColor()));
      }

    }

  }

  /**
   * Builds an oval ShapeDrawable filled with the given color and bounded to a size-by-size square;
   * used for the level dots.
   */
  private Drawable createCircleDrawable(int color, int size) {
    ShapeDrawable levelDot = new ShapeDrawable(new OvalShape());
    levelDot.getPaint().setColor(color);
    levelDot.setIntrinsicHeight(size);
    levelDot.setIntrinsicHeight(size);

    Rect bounds = new Rect(0, 0, size, size);
    levelDot.setBounds(bounds);

    return levelDot;
  }

  private void smoothScrollToY(int y) {
    scrollView.smoothScrollTo(0, y);
  }

  /**
   * When one of the three fields gains focus, the scroll view is moved so the field's enclosing
   * row is at the top.
   */
  private void addFocusListeners() {
    final int[] editIds = new int[] { R.id.email_edit, R.id.location_edit, R.id.name_edit };

    EditText editText = null;
    for(int i=0;i<editIds.length;i++) {
      editText = (EditText)findViewById(editIds[i]);
      editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View view, boolean hasFocus) {
            if(hasFocus) {
              // scroll up so field is visible
              Rect r = new Rect();
              // The field's row is taken two levels up, or three if that view is not a
              // RelativeLayout; the row's hit rectangle gives its top relative to its own parent,
              // which is used as the scroll target.
              View v = (View)view.getParent().getParent();
              if(!(v instanceof RelativeLayout)) {
                v = (View)v.getParent();
              }

              RelativeLayout parentRelLayout = (RelativeLayout)v;

              parentRelLayout.getHitRect(r);

              scrollToField(r.top);
            }

          }
      });
    }

  }

  /**
   * Asks the server to send validation instructions for the current session, ignoring the
   * response, then hides the validation section and shows an informational dialog (code 2).
   */
  private class EmailValidator extends BackgroundTask {

    public EmailValidator() {
    }

    @Override
    public void onPreExecute() {}

    @Override
    public Object doInBackground(Object[] obj) { return sendValidationEmail((Void[])obj); }

    @Override
    public void onPostExecute(Object obj) {
      onEmailSent((String)obj);
    }

    public String sendValidationEmail(Void... unused) {
      HttpUtil.fetchBody("https://" + AppUtils.serverHost +"/a/ev.x?s=" + AppUtils.currentUser.pendingId );

      return "";
    }

    public void onEmailSent(final String errorOrEmpty) {
      if(stopped) {
        return;
      }

      setSaveState(2);

      showMessageDialog(2, "", "Email validation instructions have been sent to your " +
          "email address. Please check your Junk / Spam email folder if you don't see an" +
          " email from cPro in a few minutes.", true, false);
    }

  }

  /**
   * Runs on the background thread. It posts the photo change to the image server: a base64 JPEG
   * data URI if a photo is showing, or no image field if it was removed. Returns an empty string
   * on success.
   */
  private String uploadPhoto() {
    HashMap params = new HashMap();
    params.put("u", AppUtils.currentUser.name);
    params.put("mlf", "1");

    String data = "";
    String errorMsg = "";

    if(photoShown) {
      // load photo from path
      Bitmap correctedBitmap = AppUtils.loadBitmap(photoPath, uploadWidth, uploadHeight);

      String s = "";
      if(correctedBitmap != null) {
        try {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();

          correctedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
          byte[] byteArray = bytes.toByteArray();

          s = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception ex) {
          // An encoding failure leaves s empty, which becomes the photo format error below.
          s = "";
        }
      }

      if(s.length() > 0) {
        params.put("image", "data:image/jpeg;base64," + s);
      } else {
        errorMsg = "Photo format is not acceptable. Please try another photo.";
      }
    }

    if(errorMsg.length() <= 0) {
      // send the JPEG to the image server
      String url = "https://" + AppUtils.imageHost(AppUtils.currentUser.name) + "/i/pu.x";
      // The host is chosen from the user id in the same way as for downloads; the response is
      // matched by prefix below.
      data = HttpRequests.request("POST", url, params);

      if(data.startsWith("no face")) {
        errorMsg = "Oops... Our robot helper doesn't recognize a face on your profile photo." +
            " Please try another photo.";
      } else if(data.startsWith("u:1")) {
        // record the photo upload event
        if(photoShown) {
          Intent intent = new Intent("recordEvent");
          intent.putExtra("eventType", "3");
          LocalBroadcastManager.getInstance(MyProfile_cPro.this).sendBroadcast(intent);
        }
      } else {
        errorMsg = "Unable to update your profile photo. Please try again in a few minutes.";
      }
    }

    // photoPending is cleared only on success, so a failed upload is retried by the next save.
    if(errorMsg.length() == 0) {
      photoPending = false;
    }

    return errorMsg;
  }
  /**
   * Runs on the background thread. It validates the email, then sends name, location and, if
   * changed, email to the server. Returns an empty string or an error message for onSaveDone.
   */
  private String saveDetails() {
    String errorMsg = "";

    // upload name & location fields
    EditText editEmail = (EditText)findViewById(R.id.email_edit);
    EditText editName = (EditText)findViewById(R.id.name_edit);
    EditText editLocation = (EditText)findViewById(R.id.location_edit);

    String emailField = editEmail.getText().toString();
    String nameField = editName.getText().toString();
    String locationField = editLocation.getText().toString();

    // email must contain "@" and "." and be at most 250 characters
    if(emailField.length() == 0 || !emailField.contains("@") || !emailField.contains(".")) {
      errorMsg = "Please enter your email address.";
    } else if(emailField.length() > 250) {
      errorMsg = "Your email should be shorter than 250 characters.";
    }

    if(errorMsg.length() <= 0) {
      String strFields = "";
      // Each field is written as a key, a separator token, the value and a terminating token, in
      // the same token style that fetchProfile sends.
      strFields += "full_name-:!:-" + nameField + "#_$^";
      strFields += "location-:!:-" + locationField + "#_$^";

      // The email is sent only when it differs from the value loaded from the server, and only
      // then is validation requested after a successful save.
      boolean updateEmail = (!AppUtils.currentUser.path.equals(emailField));
      if(updateEmail) {
        strFields += "email-:!:-" + emailField + "#_$^";
      }

      // The session id field is put first, ahead of the other fields, before the whole string is
      // URL-encoded.
      strFields = "s-:!:-" + AppUtils.currentUser.pendingId + "#_$^" + strFields;
      String encryptedParams = AppUtils.urlEncode(strFields);

      // send name & location now
      String response = HttpUtil.fetchBody("https://" + AppUtils.serverHost + "/a/sp.x?p=" + encryptedParams);

      if(response.length() == 0) {
        errorMsg = "Unable to update your profile. Please try again in a few minutes.";
      } else {
        HashMap responseParams = AppUtils.parseResponse(response);

        // Any server error beginning with "Session expired" becomes the fixed text "Session
        // expired.", which onSaveDone matches by prefix.
        if(responseParams.containsKey("error") && ((String)responseParams.get("error")).startsWith("Session expired")) {
          // session expired!
          errorMsg = "Session expired.";
        } else {
          if(responseParams.containsKey("error")) {
            errorMsg = (String)responseParams.get("error");
          } else if(responseParams.containsKey("result") && ((String)responseParams.get("result")).startsWith("ok") ) {
            // try to validate email now
            if(updateEmail && errorMsg.length() == 0) {
              // The validation request's response is ignored, so a failure here does not fail the
              // save.
              HttpUtil.fetchBody("https://" + AppUtils.serverHost + "/a/ev.x?s=" + AppUtils.currentUser.pendingId );
            }

          } else {
            errorMsg = "Unable to update your profile. Please try again in a few minutes.";
          }
        }

      }
    }

    return errorMsg;
  }

}
