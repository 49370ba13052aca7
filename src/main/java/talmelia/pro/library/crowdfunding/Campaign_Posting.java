/*
 * Lets the user write a crowdfunding campaign (story, summary, hashtags, funding goal and one
 * optional photo), then saves it as a draft or sends it to the server for review. A new campaign
 * starts from a locally cached draft and a temporary photo file, while an edit (a campaign_id
 * extra) loads its fields and photo preview from the server. On submit, the form is read from the
 * views and validated, then SaveTask caches it and SubmitTask posts the encrypted fields and
 * uploads the photo. onSubmitResult splits the combined result and picks a dialog. Dialogs report
 * back through onDialogResult using "alert:<id>" tags, and a local "DialogDismissed" broadcast
 * closes the screen after a successful submit.
 */
package talmelia.pro.library.crowdfunding;

import talmelia.pro.library.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textfield.TextInputEditText;

import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.cPro;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.r0adkll.slidr.Slidr;
import app.http.HttpRequests;
import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.FilePaths;
import app.util.HttpUtil;
import app.util.KeyboardResizer;
import app.util.SettingsStore;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shares its fields between the UI thread, BackgroundTask callbacks, plain worker threads and
 * Glide listeners; the finished flag is how late server callbacks learn that the screen is already
 * closing.
 */
public class Campaign_Posting extends FragmentActivity implements View.OnClickListener, ActivityListener {

    SlidrInterface keyboardWatcher;
    RelativeLayout formLayout;
    ScrollView scrollView;
    TextView counterText;
    /**
     * Counts relogin attempts so an expired session triggers at most one ReloginTask before
     * returnToMain.
     */
    int retryCount = 0;
    int previewHeight = 120;
    /**
     * Width and height bound for Glide previews and saved photos; decodeAndSaveImage resizes to
     * the larger of the two, 900.
     */
    int photoWidth = 900;
    int photoHeight = 900;
    /**
     * Set by closeScreen and returnToMain; CampaignLoadTask and ReloginTask results are dropped
     * once it is true.
     */
    boolean finished = false;
    /**
     * True when the server's photo must be brought in line at the next submit, after a new pick or
     * a removal; SubmitTask uploads only while it is set, and a successful upload clears it.
     */
    boolean photoPending = false;
    /**
     * Drives the loading overlay through updateLoadingIndicator while CampaignLoadTask runs.
     */
    boolean loading = false;
    boolean previewLoading = false;
    String photoPath = "";
    int photoState = 0; // 0 = no photo, 1 = has photo, 2 = loading
    boolean photoWarningShown = false;   // one-time suggestion to add a photo before submitting
    String campaignId = ""; // non-empty when editing an existing campaign
    /**
     * Shared by the live story counter and validateForm, so changing it moves both the counter's
     * red/grey switch and the submit check.
     */
    int minStoryLength = 200;
    int minSummaryLength = 8;
    public CampaignForm form = new CampaignForm();
    /**
     * Set only when the server accepts the submission, so that dismissing the thank-you dialog
     * (and no other dialog) closes the screen.
     */
    private boolean closeAfterSubmit = false;
    /**
     * Holds the four form values and moves them between the input views, the draft cache string
     * and the submission field list; it is an inner class because it uses the activity's
     * findViewById.
     */
    public class CampaignForm {
        public String details = "";
        public String title = "";
        public String hashtags = "";
        public int fundingGoal = 0;
        CampaignForm() { reset(); }
        /**
         * Rebuilds a draft written by serialize; split treats AppUtils.fieldSeparator as a regular
         * expression, and any count other than exactly four parts leaves every field at its empty
         * initial value.
         */
        CampaignForm(String serialized) {
            String[] parts = serialized.split(AppUtils.fieldSeparator);
            // Because serialize always writes the goal as a number, the last part is never empty,
            // so blank text fields still give four parts; a text field that contains the separator
            // gives more than four and the whole draft is ignored.
            if (parts.length != 4) return;
            details = parts[0];
            title = parts[1];
            hashtags = parts[2];
            fundingGoal = 0;
            try { fundingGoal = Integer.parseInt(parts[3]); } catch (Exception ignored) {}
        }
        public void reset() { details = ""; title = ""; hashtags = ""; fundingGoal = 0; }
        /**
         * Must run on the UI thread because it reads and writes views; both tasks call it in
         * onPreExecute before their background step.
         */
        public void readFromViews() {
            details = ((TextInputEditText) findViewById(R.id.storyInput)).getText().toString().trim();
            title = ((TextInputEditText) findViewById(R.id.summaryInput)).getText().toString().trim();
            hashtags = ((TextInputEditText) findViewById(R.id.hashtagsInput)).getText().toString().trim();
            // The normalized hashtags are written back into the field, so the user sees the
            // cleaned list, e.g. "car accident" becomes "#car, #accident".
            hashtags = normalizeHashtags(hashtags);
            ((TextInputEditText) findViewById(R.id.hashtagsInput)).setText(hashtags);
            fundingGoal = 0;
            // Empty or non-numeric goal text, or a value too large for an int, leaves the goal at
            // 0, which validateForm rejects.
            try { fundingGoal = Integer.parseInt(((TextInputEditText) findViewById(R.id.fundingGoalInput)).getText().toString().trim()); } catch (Exception ignored) {}
        }
        public String serialize() {
            return TextUtils.join(AppUtils.fieldSeparator, new String[] { details, title, hashtags, "" + fundingGoal });
        }
        /**
         * Produces "name=value" entries joined by AppUtils.fieldSeparator rather than a URL query;
         * submitUpdate prepends the session id and appends campaign_id before encrypting the whole
         * string.
         */
        public String toQueryString() {
            return TextUtils.join(AppUtils.fieldSeparator, new String[] { "details=" + details, "title=" + title, "hashtags=" + hashtags, "funding_goal=" + fundingGoal });
        }
        public void writeToViews() {
            ((TextInputEditText) findViewById(R.id.storyInput)).setText(details);
            ((TextInputEditText) findViewById(R.id.summaryInput)).setText(title);
            ((TextInputEditText) findViewById(R.id.hashtagsInput)).setText(hashtags);
            ((TextInputEditText) findViewById(R.id.fundingGoalInput)).setText(fundingGoal > 0 ? "" + fundingGoal : "");
        }
    }
    /**
     * Reacts to any dialog's dismissal, but only after a successful submit: it tells other screens
     * which campaign changed with a local "CampaignUpdated" broadcast, then closes.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("DialogDismissed") && closeAfterSubmit) {
                Intent updateIntent = new Intent("CampaignUpdated");
                updateIntent.putExtra("campaign_id", campaignId);
                LocalBroadcastManager.getInstance(cPro.getAppContext()).sendBroadcast(updateIntent);
                closeScreen();
            }
        }
    };

    // ---- Submit background task ----

    public interface ResultCallback { void onResult(String result); }

    /**
     * Caches the current form as the draft. It serves two paths: saveAndExit closes the screen in
     * its callback, and submitCampaign continues to SubmitTask in its callback.
     */
    public class SaveTask extends BackgroundTask {
        private ResultCallback callback;
        public SaveTask(ResultCallback callback) { this.callback = callback; }
        @Override public void onPreExecute() { form.readFromViews(); }
        @Override public String doInBackground(Object... params) {
            // The cache write happens off the UI thread; the result is always "", which the
            // callbacks ignore.
            SettingsStore.saveCampaignCache(form.serialize());
            return "";
        }
        @Override public void onPostExecute(Object result) { notifyResult((String) result); }
        public void notifyResult(String result) { callback.onResult(result); }
    }

    public interface SubmitCallback { void onResult(String result); }

    /**
     * Sends the form and then the photo in one background step and packs the three outcomes into
     * one string for onSubmitResult.
     */
    public class SubmitTask extends BackgroundTask {
        private SubmitCallback callback;
        public SubmitTask(SubmitCallback callback) { this.callback = callback; }
        /**
         * Reads the views again, so edits made while the draft was saving are what gets submitted.
         */
        @Override public void onPreExecute() { form.readFromViews(); }
        @Override public String doInBackground(Object... params) {
            String pairs = submitUpdate();
            String campaignKey = "";
            // A success response's first line carries the campaign key after the prefix, e.g.
            // "campaign_submission:ok:abc\n..." gives "abc"; any other response leaves the key
            // empty.
            if (pairs.startsWith("campaign_submission:ok:")) {
                campaignKey = pairs.split("\n")[0].replace("campaign_submission:ok:", "");
            }
            String photoResult = "";
            // The photo request needs the key of the campaign just accepted, so it runs only after
            // the form was accepted.
            if (photoPending && !"".equals(campaignKey)) {
                photoResult = uploadPhoto(campaignKey);
            }
            // After an accepted form the draft, cached text and temporary photo are discarded even
            // if the photo upload then fails.
            if (!"".equals(campaignKey)) {
                form.reset();
                SettingsStore.saveCampaignCache("");
                deleteTempFileAsync();
            }
            // Joined with "__::==" so onSubmitResult can split out the server reply, key and photo
            // error; the last two may be empty.
            return pairs + "__::==" + campaignKey + "__::==" + photoResult;
        }
        @Override public void onPostExecute(Object result) { notifyResult((String) result); }
        public void notifyResult(String result) { callback.onResult(result); }
    }

    /**
     * Returns the trimmed server reply, or "" if building, encrypting or sending the request
     * throws, which onSubmitResult reports as a connection failure.
     */
    private String submitUpdate() {
        String url = "";
        String submissionPairs = form.toQueryString();
        // The session id goes first and campaign_id is added only when editing, so the server can
        // tell an update from a new campaign.
        submissionPairs = "session_id=" + AppUtils.currentUser.pendingId + AppUtils.fieldSeparator + submissionPairs;
        if (hasCampaignId()) submissionPairs += AppUtils.fieldSeparator + "campaign_id=" + campaignId;

        // SecretKeySpec gets the UTF-8 bytes of the first 16 characters, and AES accepts them only
        // if they come to a valid key length.
        String key = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
        byte[] encrypted;
        try {
            // With CBC and PKCS5 padding the ciphertext is always a whole number of 16-byte
            // blocks, and the IV is the same for every request.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF8"), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8"));
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encrypted = cipher.doFinal(submissionPairs.getBytes("UTF8"));
            // Base64.DEFAULT wraps lines, and URL-encoding the result keeps those newlines and the
            // '+', '/' and '=' characters intact inside the form parameter.
            String encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
            String payload = AppUtils.urlEncode(encoded);

            String endpoint = "/cm/cm_update_campaign.x";
            String secureUrl = "https://" + AppUtils.serverHost + endpoint;
            HashMap<String, String> params = new HashMap<>();
            params.put("p", payload);
            url = HttpRequests.request("POST", secureUrl, params).trim();

        } catch (Exception e) {
            url = "";
        }
        return url;
    }

    // ---- Photo upload (runs inside SubmitTask background) ----

    private String uploadPhoto(String campaignKey) {
        // An empty result means success; any text returned is shown to the user as a photo error.
        String result = "";
        HashMap<String, String> params = new HashMap<>();
        params.put("c", campaignKey);
        params.put("i_photo", "0");
        // When no photo is shown (state 0 after a removal), the request still goes out without an
        // "image" entry.
        if (photoState == 1) {
            String f = "";
            // Re-reads the saved file bounded to 900 by 900 and compresses it at JPEG quality 100
            // into a base64 data URI.
            Bitmap b = AppUtils.loadBitmap(photoPath, photoWidth, photoHeight);
            if (b != null) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    f = Base64.encodeToString(byteArray, Base64.DEFAULT);
                } catch (Exception ignored) {}
            }
            if (f.length() > 0) {
                params.put("image", "data:image/jpeg;base64," + f);
            }
            else { result = "Photo format is not acceptable. Please try another photo."; }
        }
        // A photo that could not be decoded or encoded stops here without a network call and
        // leaves photoPending set.
        if (result.length() > 0) return result;

        String url = "https://" + AppUtils.imageHost(AppUtils.currentUser.name) + "/i/cmp.x";
        String response = HttpRequests.request("POST", url, params);
        // Only a reply that starts with "cmp:1" counts as accepted and clears photoPending.
        if (response.startsWith("cmp:1")) {
            photoPending = false;
        }
        else {
            result = "Unable to upload your campaign photo. Please try again in a few minutes.";
        }
        return result;
    }

    // ---- Async helpers ----

    private void loadSavedDataAsync() {
        // Reading the draft cache runs on a plain thread; the result is written into the views
        // back on the UI thread.
        new Thread(Campaign_Posting.this::loadSavedForm).start();
    }

    private void loadSavedForm() {
        String serialized = SettingsStore.getCampaignCache();
        // Replaces the whole form object; a malformed cache gives an empty form rather than an
        // error.
        form = new CampaignForm(serialized);
        runOnUiThread(this::refreshForm);
    }

    // ---- Activity result ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing, so the current photo and its state stay as they
        // were.
        if (resultCode == Activity.RESULT_CANCELED) return;
        // 9048: photo picker request
        if (requestCode == 9048 && resultCode == Activity.RESULT_OK) {
            // Some pickers return the image only in ClipData; only the first item is used,
            // matching EXTRA_ALLOW_MULTIPLE set to false.
            if (data.getData() == null) {
                ClipData clipData = data.getClipData();
                if (clipData.getItemCount() > 0) {
                    try { onPhotoPicked(clipData.getItemAt(0).getUri()); } catch (Exception ignored) {}
                }
            }
            else {
                try { onPhotoPicked(data.getData()); } catch (Exception ignored) {}
            }
        }
    }

    // ---- Button handlers ----

    @Override
    public void onClick(View v) {
        // Close, back and the hardware back key all go through saveAndExit, so leaving a new
        // campaign always caches it first.
        if (v.getId() == R.id.closeButton || v.getId() == R.id.backButton) {
            saveAndExit();
            return;
        }
        if (v.getId() == R.id.photoButton) {
            AppUtils.hideKeyboard(this);
            onPhotoButtonClick();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.campaign_posting);
        KeyboardResizer.attach(this);
        // Sizes the top and bottom spacer bars to the system insets that AppUtils holds.
        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomInsetPx;
        findViewById(R.id.bottomBar).setBackgroundColor(0);   // make background transparent

        // Adds swipe-to-close; the keyboard is hidden when the slide closes the screen.
        keyboardWatcher = Slidr.attach(this, new SlidrConfig.Builder()
                .sensitivity(0.4f)
                .listener(new SlidrListener() {
                    @Override public void onSlideOpened() { }
                    @Override public void onSlideChange(float ratio) { }
                    @Override public void onSlideStateChanged(int h) { }
                    @Override public boolean onSlideClosed() {
                        AppUtils.hideKeyboard(Campaign_Posting.this);
                        return false;
                    }
                })
                .build());

        // A non-null campaign_id extra switches the screen into edit mode for the whole session,
        // because hasCampaignId checks campaignId.
        Bundle b = getIntent().getExtras();
        if (b != null
                && b.getString("campaign_id") != null) {
            campaignId = b.getString("campaign_id");
        }
        previewHeight = AppUtils.dpToPx(120.0f);

        AppUtils.pickMode = -1;

        // ---- Wire up save-and-exit buttons ----
        Button button = findViewById(R.id.closeButton);
        button.setOnClickListener(this);
        button.setTypeface(AppUtils.appTypeface);
        button = findViewById(R.id.backButton);
        button.setOnClickListener(this);
        button.setTypeface(AppUtils.appTypeface);

        // set smaller text on hashtags label
        String s0 = "Hashtags\n(2 or more):";
        SpannableString s1 = new SpannableString(s0);
        // Shrinks characters 9 to 19, "(2 or more)", to 75% size; the final ':' at index 20 keeps
        // the normal size.
        s1.setSpan(new RelativeSizeSpan(0.75f), 9, 20, 0);
        ((TextView) findViewById(R.id.hashtagsLabel)).setText(s1);

        counterText = (TextView) findViewById(R.id.storyCounter);
        ((TextInputEditText) findViewById(R.id.storyInput)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // E.g. 150 characters shows "150 / 200" in red, 200 or more shows it in grey, and
                // an empty story clears the counter.
                int len = editable.toString().length();
                if (len == 0) {
                    counterText.setText("");
                }
                else if (len < minStoryLength) {
                    counterText.setTextColor(Color.parseColor("#ff0000"));
                    counterText.setText(len + " / " + minStoryLength);
                }
                else {
                    counterText.setTextColor(Color.parseColor("#aaaaaa"));
                    counterText.setText(len + " / " + minStoryLength);
                }
            }
        });
        findViewById(R.id.photoButton).setOnClickListener(this);
        findViewById(R.id.submitButton).setOnClickListener(this::onSubmitClick);
        findViewById(R.id.clearButton).setOnClickListener(this::onClearClick);

        ((TextView) findViewById(R.id.titleText)).setTypeface(AppUtils.appTypeface);
        formLayout = findViewById(R.id.formLayout);
        scrollView = findViewById(R.id.formScroll);
        ((RelativeLayout) findViewById(R.id.loadingOverlay)).setVisibility(hasCampaignId() ? View.VISIBLE : View.GONE);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction("DialogDismissed");
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, filter);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final RelativeLayout root = (RelativeLayout) findViewById(R.id.rootLayout);
        // Hides the bottom bar while the visible window frame is more than 200 pixels shorter than
        // the root view, and shows it again otherwise.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int heightDiff = root.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 200)
                { findViewById(R.id.bottomBar).setVisibility(View.GONE); }
                else
                { findViewById(R.id.bottomBar).setVisibility(View.VISIBLE); }
            }
        });

        // A new campaign restores the temporary photo and the cached draft; an edit deletes the
        // file at the new-campaign temporary photo path and loads the campaign from the server.
        if (!hasCampaignId()) {
            loadPhotoFromFile();
            loadSavedDataAsync();
        }
        else {
            deleteTempFileAsync();
        }
        if (hasCampaignId()) {
            new CampaignLoadTask().execute();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndExit();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override public void onResume() { super.onResume(); }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Reports every resume to AppUtils after the fragments resume.
        AppUtils.onActivityResumed(this);
    }

    /**
     * Clears both the form object and the input views; the cached draft and the photo are left
     * alone until the next save.
     */
    private void clearForm() {
        form.reset();
        form.writeToViews();
    }

    /**
     * Sets finished before finish() so pending server callbacks see the screen as closed.
     */
    private void closeScreen() {
        AppUtils.hideKeyboard(this);
        finished = true;
        finish();
    }

    /**
     * Dialog id 10; a positive answer reaches clearForm through onDialogResult.
     */
    private void onClearClick(View v) {
        showDialog(10, "", "Would you like to erase all entered information?", true, true);
    }

    /**
     * Always removes the file at the new-campaign temporary path (third argument false), whichever
     * mode the screen is in.
     */
    private void deleteTempFile() {
        String tempFile = AppUtils.tempPhotoPath(this, 0, false);
        new File(tempFile).delete();
    }

    private void deleteTempFileAsync() {
        new Thread(Campaign_Posting.this::deleteTempFile).start();
    }

    private void onSaveResult(String unused) { closeScreen(); }

    /**
     * Runs after SaveTask has cached the draft, so a failed submit still leaves the entered data
     * saved.
     */
    private void onValidateResult(String validationError) {
        // validation passed, proceed to submit for review
        submitForReview();
    }

    /**
     * The local campaignId here holds the key returned by SubmitTask and hides the field of the
     * same name.
     */
    private void onSubmitResult(String result) {
        String pairs = "", campaignId = "", photoResult = "";
        String[] fields = result.split("__::==");
        pairs = fields[0];
        if (fields.length > 1) campaignId = fields[1];
        if (fields.length > 2) photoResult = fields[2];

        // true puts the submit button back and hides the progress bar, whichever outcome follows.
        setSubmitting(true);
        // Matching is done on a lower-cased copy, so the server's prefixes are matched without
        // regard to case.
        if (pairs.toLowerCase(Locale.ROOT).startsWith("session expired")) {
            showDialog(4, "", "Server error. Unable to submit your campaign posting for review. Please try again in a few minutes.", true, false);
        } else if (pairs.toLowerCase(Locale.ROOT).startsWith("campaign_error:")) {
            showDialog(2, "Incomplete Campaign", "\nUnable to submit your campaign for review:\n\n" + pairs.replace("campaign_error:", ""), true, false);
        } else if (!"".equals(photoResult) && pairs.toLowerCase(Locale.ROOT).startsWith("campaign_submission:ok")) {
            showDialog(2, "Photo Upload Error", photoResult, true, false);
        } else if (pairs.toLowerCase(Locale.ROOT).startsWith("campaign_submission:ok")) {
            // Set before the thank-you alert is shown, so its dismissal closes the screen through
            // dismissReceiver.
            closeAfterSubmit = true;
            showAlert(83, "", "Thank you for submitting your crowdfunding campaign. We will review it within a week and notify you via email when the process is complete. Thank you for your patience.", R.layout.submitted_alert, true, false);
        } else {
            showDialog(2, "", pairs.length() > 0 ? pairs : "Unable to connect to the server. Please try again in a few minutes.", true, false);
        }
    }

    // ---- Photo handling ----

    private void loadPhotoFromFile() {
        // Restores a photo left from an earlier draft; this local photoPath hides the field until
        // the load succeeds.
        String photoPath = AppUtils.tempPhotoPath(this, 0, false);
        File photoFile = new File(photoPath);
        if (photoFile.exists()) {
            Uri photoUri = Uri.fromFile(photoFile);
            ((ImageView) findViewById(R.id.photoImage)).setImageBitmap(null);
            Glide.with(Campaign_Posting.this)
                    .load(photoUri)
                    .centerCrop()
                    .override(photoWidth, photoHeight)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            photoPending = true;
                            // The field is set only once Glide has decoded the file, so a broken
                            // temporary file never becomes the photo to upload.
                            Campaign_Posting.this.photoPath = photoPath;
                            setPhotoState(1);
                            return false;
                        }
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            setPhotoState(0);
                            return false;
                        }
                    })
                    .into((ImageView) findViewById(R.id.photoImage));
        }
    }

    private void returnToMain() {
        finished = true;
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        // The calling screen receives RESULT_OK with a "needRelogin" extra of "1" and the
        // clear-top and single-top flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(Activity.RESULT_OK, intent);
        intent.putExtra("needRelogin", "1");
        finish();
    }

    /**
     * With a photo shown the button offers removal (dialog 7); otherwise it opens the picker.
     */
    private void onPhotoButtonClick() {
        if (photoState == 1) {
            showDialog(7, "", "Remove this photo?", true, true);
        } else {
            openPhotoPicker();
        }
    }

    private void openPhotoPicker() {
        AppUtils.hideKeyboard(this);
        Intent intentPick = new Intent(Intent.ACTION_GET_CONTENT);
        intentPick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intentPick.setType("image/*");
        try {
            // Request code 9048 is the value onActivityResult checks; a missing picker app is
            // reported instead of thrown.
            startActivityForResult(Intent.createChooser(intentPick, "Select Photo"), 9048);
        } catch (Exception ex) {
            showDialog(2, "", "Unable to open the Photo Albums. Please check the permissions on your device.", true, false);
        }
    }

    /**
     * Two jobs run at once: a worker thread saves a resized copy to the temporary file and sets
     * photoPath, while Glide shows the preview and marks the photo as pending.
     */
    private void onPhotoPicked(Uri uri) {
        // State 2 shows the loader until Glide reports success (state 1) or failure (state 0).
        setPhotoState(2);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        cursor.moveToFirst();
        // The decoding and file writing stay off the UI thread because full-size images can take a
        // long time to decode.
        new Thread(() -> {
            processPickedImage(uri);
        }).start();
        ((ImageView) findViewById(R.id.photoImage)).setImageBitmap(null);
        Glide.with(Campaign_Posting.this)
                .load(uri)
                .centerCrop()
                .override(photoWidth, photoHeight)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        photoPending = true;
                        setPhotoState(1);
                        return false;
                    }
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        setPhotoState(0);
                        return false;
                    }
                })
                .into((ImageView) findViewById(R.id.photoImage));
    }

    /**
     * Runs on the worker thread that onPhotoPicked starts.
     */
    private void processPickedImage(Uri uri) {
        decodeAndSaveImage(uri);
    }

    /**
     * Leaves photoPath set to the saved file, or to "" when no bitmap could be decoded or the
     * written file is empty.
     */
    private void decodeAndSaveImage(Uri uri) {
        Bitmap bitmap = null;
        // Tries the content resolver first and falls back to a file path decoded with
        // ImageDecoder, which needs API 28 or later; on older devices the fallback yields nothing.
        try { bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), uri); }
        catch (Exception ignored) {}
        if (bitmap == null) {
            String fullPath = FilePaths.getPath(this, uri);
            if (!fullPath.isEmpty()) {
                File imageFile = new File(fullPath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = ImageDecoder.createSource(imageFile);
                    try { bitmap = ImageDecoder.decodeBitmap(source); }
                    catch (Exception ignored) {}
                }
            }
        }
        String filePath = "";
        if (bitmap == null) {
            photoPath = "";
            return;
        }
        else { filePath = AppUtils.tempPhotoPath(this, 0, hasCampaignId()); }

        // Encoding errors are swallowed, and the empty-file check below is what decides whether
        // the photo counts.
        try {
            FileOutputStream fos = new FileOutputStream(new File(filePath));
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            } catch (Exception e) {
            } finally {
                // flush the buffered stream before its underlying file stream is closed
                bos.flush();
                bos.close();
                fos.flush();
                fos.close();
            }
        } catch (Exception ignored ) { }
        // The longer side of the bound, 900 for 900 by 900, is passed to resizeImageFile.
        int size = (photoWidth > photoHeight) ? photoWidth : photoHeight;
        AppUtils.resizeImageFile(filePath, 0, size);
        if (new File(filePath).length() != 0) {
            photoPath = filePath;
        }
        else { photoPath = ""; }
    }

    // ---- UI helpers ----

    private void setSubmitting(boolean on) {
        // false hides the submit button, shows the progress bar and turns the card white for the
        // duration of a submit; true restores the button and the accent colour.
        Button button = findViewById(R.id.submitButton);
        ProgressBar pb = findViewById(R.id.submitProgress);
        CardView cv = findViewById(R.id.submitCard);
        button.setVisibility(on ? View.VISIBLE : View.GONE);
        pb.setVisibility(on ? View.GONE : View.VISIBLE);
        cv.setCardBackgroundColor(on ? AppUtils.accentColor() : Color.parseColor("#ffffff"));
    }

    /**
     * An edit closes without saving because it was loaded from the server; a new campaign shows
     * the overlay and closes only after SaveTask has cached the draft.
     */
    private void saveAndExit() {
        AppUtils.hideKeyboard(this);
        if (hasCampaignId()) { closeScreen(); }
        else {
            findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.loadingText)).setText("saving campaign information...");
            new SaveTask(result -> Campaign_Posting.this.onSaveResult(result)).execute();
        }
    }

    /**
     * photoState is stored before the view lookup, so it changes even when the views are missing;
     * 0 shows the placeholder, 1 the image and 2 the loader.
     */
    private void setPhotoState(int state) {
        photoState = state;
        ImageView imageView = ((ImageView) findViewById(R.id.photoImage));
        RelativeLayout box = ((RelativeLayout) findViewById(R.id.photoPlaceholder));
        RelativeLayout loader = ((RelativeLayout) findViewById(R.id.photoLoader));
        if (imageView == null || box == null || loader == null) return;
        if (state == 2) { imageView.setVisibility(View.GONE); box.setVisibility(View.GONE); loader.setVisibility(View.VISIBLE); }
        else if (state == 1) { imageView.setVisibility(View.VISIBLE); box.setVisibility(View.GONE); loader.setVisibility(View.GONE); }
        else { imageView.setVisibility(View.GONE); box.setVisibility(View.VISIBLE); loader.setVisibility(View.GONE); }
    }

    private boolean hasCampaignId() { return !"".equals(campaignId); }

    /**
     * Loads an existing campaign into the form in edit mode; hasPhotos carries the photo flag from
     * the background step to the UI step.
     */
    private class CampaignLoadTask extends BackgroundTask {
        boolean hasPhotos = false;
        /**
         * Clears the form first so a failed load never leaves earlier values behind.
         */
        @Override public void onPreExecute() { form.reset(); loading = true; }
        @Override public String doInBackground(Object... params) {
            String response = HttpUtil.fetchBody("https://" + AppUtils.serverHost
                    + "/cm/cm_read_campaign.x?s=" + AppUtils.currentUser.pendingId + "&u=" + AppUtils.currentUser.name
                    + "&c=" + campaignId);
            // Anything not starting with "{" is an error, kept as sent for "Session expired" and
            // otherwise a generic message.
            String error = (response.startsWith("{")) ? "" : (response.startsWith("Session expired") ? response : "The server is not responding. Please try again in a few minutes");
            HashMap<String, String> values = AppUtils.parseResponse(response);
            // Runs after the check above and replaces any earlier error when the reply lacks
            // campaign_id or names a different campaign.
            if (!values.containsKey("campaign_id") || !campaignId.equals(values.get("campaign_id"))) error = "The server is not responding. Please try again in a few minutes";
            if (!"".equals(error)) return error;
            // Turns each literal backslash-n pair in the details into a real line break, e.g.
            // "a\nb" as four characters becomes two lines.
            form.details = values.getOrDefault("details", "").replaceAll("\\\\n", "\n");
            form.title = values.getOrDefault("title", "");
            form.hashtags = values.getOrDefault("hashtags", "");
            form.fundingGoal = 0;
            try { form.fundingGoal = Integer.parseInt(values.getOrDefault("funding_goal", "0")); } catch (Exception ignored) {}
            // An "n_photos" value other than "0" means a server photo exists and must be
            // previewed.
            hasPhotos = (values.containsKey("n_photos") && !"0".equals(values.get("n_photos")));
            return error;
        }
        @Override public void onPostExecute(Object result) {
            onCampaignLoaded((String) result);
        }
        public void onCampaignLoaded(String error) {
            if (finished) return;
            if (error.length() > 0) {
                // The first expired session starts one relogin, which reloads the campaign; a
                // second one returns to the main screen.
                if (error.startsWith("Session expired")) { if (retryCount == 0) { retryCount++; new ReloginTask().execute(); } else { returnToMain(); } }
                else { showDialog(1, "", error, true, false); }
                return;
            }
            // The server photo is current, so nothing is uploaded unless the user changes it.
            photoPending = false;
            if (!hasPhotos) { previewLoading = false; setPhotoState(0); }
            else { previewLoading = true; loadPreviewImage(); }
            form.writeToViews();
            loading = false;
            updateLoadingIndicator();
        }
    }

    /**
     * Clears the session and logs in again in the background, then retries CampaignLoadTask unless
     * the screen has closed.
     */
    private class ReloginTask extends BackgroundTask {
        @Override public void onPreExecute() { }
        @Override public String doInBackground(Object... params) {
            AppUtils.clearSession(Campaign_Posting.this, true, false);
            AppUtils.login(Campaign_Posting.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
            return "";
        }
        @Override public void onPostExecute(Object result) { onReloginResult((String) result); }
        public void onReloginResult(String unused) {
            if (finished) return;
            new CampaignLoadTask().execute();
        }
    }

    /**
     * Shows the loader while the server photo is fetched; either outcome hides the overlay through
     * updateLoadingIndicator.
     */
    private void loadPreviewImage() {
        setPhotoState(2);
        // Seconds since the epoch modulo 10000, zero-padded, e.g. 1700000123 gives "0123", so the
        // URL changes every second and a URL-keyed cache does not return an older image.
        String rand = String.format("%04d", (int) (System.currentTimeMillis() / 1000) % 10000);
        String imageUrl = "https://" + AppUtils.imageHost(AppUtils.currentUser.name)
                + "/cmx/" + campaignId + "/0/" + rand;
        ((ImageView) findViewById(R.id.photoImage)).setImageBitmap(null);
        Glide.with(Campaign_Posting.this)
                .load(imageUrl)
                .centerCrop()
                .override(photoWidth, photoHeight)
                .listener(new RequestListener<Drawable>() {
                    @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        setPhotoState(1);
                        previewLoading = false;
                        updateLoadingIndicator();
                        return false;
                    }
                    @Override public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        setPhotoState(0);
                        previewLoading = false;
                        updateLoadingIndicator();
                        return false;
                    }
                })
                .into((ImageView) findViewById(R.id.photoImage));
    }

    private void refreshForm() { form.writeToViews(); }

    /**
     * Only the loading flag matters here; previewLoading is updated but not checked.
     */
    private void updateLoadingIndicator() {
        if (loading) { findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE); }
        else { findViewById(R.id.loadingOverlay).setVisibility(View.GONE); }
    }

    /**
     * Marks the photo as pending so the next submit sends a photo request with no image, fades the
     * image out and deletes the temporary file.
     */
    private void animateOutPhoto() {
        photoPending = true;
        View view = ((ImageView) findViewById(R.id.photoImage));
        if (view != null) {
            view.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            setPhotoState(0);
                            ImageView v = ((ImageView) findViewById(R.id.photoImage));
                            if (v != null) {
                                v.setImageBitmap(null);
                                // Alpha goes back to 1 so the next photo shown in this view is
                                // visible.
                                v.setAlpha(1f);
                            }
                        }
                    });
        }
        deleteTempFileAsync();
    }

    /**
     * The third argument is set as dialog.text and the int is passed on as the view id, e.g. the
     * thank-you alert uses R.layout.submitted_alert.
     */
    private void showAlert(int id, String message, String btn1, int btn2, boolean yes, boolean cancel) {
        AlertDialogFragment dialog = AlertDialogFragment.newWithViewId(message, btn2, yes, cancel);
        dialog.text = btn1;
        // The id in the tag is what onDialogResult uses to route the answer; showing it after the
        // activity state is saved throws, and that is ignored.
        try { dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception ignored) {
        }
    }

    private void showDialog(int id, String message, String btn1, boolean yes, boolean cancel) {
        DialogFragment dialog = AlertDialogFragment.newWithMessage(message, btn1, yes, cancel);
        try { dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + id); }
        catch (Exception ignored) { }
    }

    /**
     * Acts only on positive answers: ids 1, 4, 7, 8 and 10 have actions, while ids 2 and 83 need
     * none here.
     */
    @Override public void onDialogResult(String tag, boolean negative, CharSequence text) {
        if (!negative && tag.startsWith("alert:")) {
            int id = -1;
            try {
                // A tag without a numeric id leaves id at -1 and nothing happens.
                String[] bits = tag.split(":");
                id = Integer.parseInt(bits[1]);
            } catch (Exception ignored) {}
            if (id < 0) return;
            switch (id) {
                case 1:  // campaign could not be loaded, close screen
                    closeScreen();
                    return;
                case 7:  // remove photo
                    animateOutPhoto();
                    return;
                case 8:  // photo suggestion acknowledged, open photo picker
                    openPhotoPicker();
                    return;
                case 10: // clear form
                    clearForm();
                    return;
                case 4:  // session expired - returnToMain
                    returnToMain();
                    return;
            }
        }
        else if (negative && tag.startsWith("alert:")) {
            try {
                String[] bits = tag.split(":");
                int id = Integer.parseInt(bits[1]);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown, e.g. a short story hides a
     * missing goal.
     */
    private boolean validateForm() {
        if (form.details.length() < minStoryLength) { showDialog(2, "", "Your story is too short. Please elaborate.", true, false); return false; }
        if (form.title.length() < minSummaryLength) { showDialog(2, "", "Your summary is too short. Please elaborate.", true, false); return false; }
        if (form.fundingGoal < 1) { showDialog(2, "", "Please enter the funding amount you are requesting.", true, false); return false; }
        if (form.fundingGoal > 1000000) { showDialog(2, "", "You can request not more than $1 million.", true, false); return false; }
        // Counts '#' characters; after normalizeHashtags each tag has exactly one leading '#', so
        // "#car, #accident" passes with 2.
        String hashSigns = form.hashtags.replaceAll("[^#]", "");
        if (hashSigns.length() < 2) { showDialog(2, "", "Please enter at least 2 hashtags. (For example, #need_help, #car_accident, or #surgery.)", true, false); return false; }
        return true;
    }

    /**
     * The photo suggestion (dialog 8) appears once per screen; a second tap submits even without a
     * photo.
     */
    private void submitCampaign() {
        AppUtils.hideKeyboard(this);
        if (photoState != 1 && !photoWarningShown) {
            photoWarningShown = true;
            showDialog(8, "", "Adding a photo to your crowdfunding campaign will more than double the chances of a successful campaign. Please consider uploading a relevant photo.", true, false);
            return;
        }
        // Reads the form here so validation sees the current text before any task starts.
        form.readFromViews();
        if (!validateForm()) return;
        setSubmitting(false);
        // SaveTask caches the draft first, and its callback then starts SubmitTask.
        new SaveTask(Campaign_Posting.this::onValidateResult).execute();
    }

    private void submitForReview() {
        new SubmitTask(Campaign_Posting.this::onSubmitResult).execute();
    }

    private void onSubmitClick(View v) {
        submitCampaign();
    }

    /**
     * Turns free text into comma-separated tags, e.g. "car accident; surgery." gives "#car,
     * #accident, #surgery".
     */
    public String normalizeHashtags(String raw) {
        String result = raw.trim();
        // A lone comma is treated as empty input.
        if (",".equals(result)) { result = ""; }
        if (result.length() == 0) { return result; }
        // Removes trailing commas, spaces and '#', so "a, #" becomes "a"; a trailing '.' is
        // removed later by the character filter.
        result = result.replaceAll("[, #]+$", "");    // removing trailing commas, spaces and "#"
        result = result.replaceAll("\\. ", ", "); // replacing ". " with ", "
        result = result.replaceAll(";", ","); // replacing ";" with ","
        // Removes a bare '#' that comes right before a comma.
        result = result.replaceAll("#,", "");
        result = result.replaceAll("[^a-zA-Z0-9$@#%^&*:, ]", "");   // keep only letters, digits and these symbols: $ @ # % ^ & * :
        result = result.replaceAll("\\s+", " ");
        // Splits on each single space or comma, so "a, b" yields an empty word that the loop
        // skips.
        String[] words = result.split("[ ,]");
        ArrayList<String> newWords = new ArrayList<String>();
        for (int wordIndex = 0; wordIndex < words.length; wordIndex++) {
            if (words[wordIndex].length() > 0) {
                // Only one leading '#' is stripped before one is added again, so "##b" stays
                // "##b".
                newWords.add("#" + ((words[wordIndex].charAt(0) == '#') ? words[wordIndex].substring(1) : words[wordIndex]));
            }
        }
        result = TextUtils.join(", ", newWords);
        return result;
    }
}
