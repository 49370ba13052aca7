/*
 * Lets the user write a short text story, optionally attach one picked image, and post it to the
 * server. Picking an image starts a worker thread that either copies a small GIF or re-encodes the
 * image as a JPEG in a temp file, while Glide shows a preview; imagePath carries the result.
 * Submitting checks the word count, trims the text and runs PostStoryTask, which finds an unused
 * story id, waits for the image worker, uploads the image to a randomly chosen image server and
 * then sends the AES-encrypted story request. Outcomes appear as alert dialogs tagged "alert:<n>"
 * that onDialogResult routes. An expired session triggers one re-login and repost through
 * ReauthTask, and success is broadcast locally as "newStory".
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.http.HttpRequests;
import com.r0adkll.slidr.Slidr;
import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.FilePaths;
import app.util.KeyboardResizer;

/**
 * Acts as its own click listener for the cancel button and as the ActivityListener that receives
 * dialog results from the alerts it shows.
 */
public class StoryEntry extends FragmentActivity implements View.OnClickListener, ActivityListener {
    SlidrInterface popupOverlay;
    Button cancelButton;
    String storyId = "";
    String imageServer = "";
    ScrollView scrollView = null;
    CardView imageCard = null;
    RelativeLayout rootLayout = null;
    EditText storyInput = null;
    private boolean keyboardVisible = false;
    private boolean paused = false;
    private boolean focusPending = false;
    /**
     * An empty string means no image is attached. The worker thread sets this to the temp file
     * only when that file has a non-zero length, and clearImage resets it.
     */
    private String imagePath = "";
    /**
     * Written on the UI thread by loadPickedImage and read on PostStoryTask's background thread,
     * which joins it so the upload sees the finished temp file.
     */
    private volatile Thread imageThread = null;
    ImageView imagePreview = null;
    /**
     * Used by submitStory: fewer than minWordCount non-empty words are rejected, and text longer
     * than maxCharCount is cut.
     */
    private int minWordCount = 3;
    private int maxCharCount = 2000;
    boolean destroyed = false;
    boolean imageUploaded = false;
    boolean pendingUpload = false;
    boolean imageChanged = false;
    TextView headerText;
    /**
     * Counts re-login attempts for session expiry. It is only incremented and never reset here, so
     * each screen retries at most once.
     */
    int retryCount = 0;
    String storyText = "";
    private static final String ALERT_PREFIX = "alert:";
    int previewWidth;
    int maxImageSize;
    int maxGifSize;
    RelativeLayout loadingLayout;
    TextView loadingText;
    /**
     * These substrings are searched for in server responses, both in sendStory to decide on image
     * cleanup and in handleResult to choose the alert.
     */
    String blockedMarker;
    String expiredMarker;

    public StoryEntry() {
        this.blockedMarker = "account has been blocked";
        this.expiredMarker = "Session expired";
        int width = AppUtils.screenWidth;
        int height = AppUtils.screenHeight;
        // Takes 20% of the larger screen dimension. For example, a 1080x2400 screen gives 2400 *
        // 0.2 = 480.
        this.previewWidth = (int) ((width > height ? AppUtils.screenWidth : height) * 0.2f);
        // maxImageSize (900) is the Glide preview override and the size argument to resizeImage.
        // maxGifSize is a byte limit: GIFs at or above it are re-encoded as still JPEGs.
        this.maxImageSize = 900;
        this.maxGifSize = 10000000;
    }

    private void closeScreen() {
        AppUtils.hideKeyboard(this);
        finish();
    }

    /**
     * The fragment tag is ALERT_PREFIX plus the id, for example "alert:2", which onDialogResult
     * splits back into the number. Any exception while showing is swallowed, so the alert is then
     * simply not shown.
     */
    private void showAlert(int alertId, String title, String body, boolean showOk, boolean showCancel) {
        try {
            AlertDialogFragment.newWithMessage(title, body, showOk, showCancel)
                    .show(getSupportFragmentManager().beginTransaction(), ALERT_PREFIX + alertId);
        } catch (Exception ignored) {
        }
    }

    private String pickRandomServer() {
        // AppUtils.imageServers is a colon-separated host list, and one entry is chosen uniformly.
        // For "a:b:c" each host has a 1/3 chance; a string without a colon yields itself.
        String[] parts = AppUtils.imageServers.split(":");
        Random rng = new Random();
        return parts[rng.nextInt(parts.length)];
    }

    private boolean isKeyboardShown() {
        // Treats a root view that is more than 100dp taller than the layout as a sign that the
        // soft keyboard is taking the difference.
        int diff = this.rootLayout.getRootView().getHeight() - this.rootLayout.getHeight();
        return diff > AppUtils.dpToPx(100.0f);
    }

    /**
     * Blocking network call, made only from sendStory on the background thread. Any response that
     * does not start with "unique:0", including an error or empty reply, counts as unique.
     */
    private boolean isStoryIdUnique(String candidateId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("story_id", candidateId);
        String response = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/uq.x", params);
        return !response.startsWith("unique:0");
    }

    private void onRemoveImageClick(View view) {
        // Tapping the image area asks for confirmation only when an image is attached. Confirming
        // alert 1 leads to clearImage.
        if (!imagePath.equals("")) {
            showAlert(1, "", "Remove this story image?", true, true);
        }
    }

    /**
     * Runs on the worker thread started in loadPickedImage.
     */
    private void processPickedImage(boolean isGif, String filePath, Uri contentUri) {
        if (isGif) copyGifImage(filePath);
        else decodeAndSaveImage(contentUri);
    }

    /**
     * Builds 24 hex digits, each from nextInt(16), so an id looks like 24 characters of 0-9 and
     * a-f (96 random bits).
     */
    private String generateStoryId() {
        Random rng = new Random();
        String hex = "";
        for (int len = 0; len < 24; ++len) {
            hex = hex + Integer.toHexString(rng.nextInt(16));
        }
        return hex.toLowerCase();
    }

    /**
     * Keeps the GIF bytes unchanged so any animation survives, using the temp photo path with a
     * .gif extension. If the copy fails, the file is missing or empty, File.length() returns 0,
     * and imagePath becomes empty.
     */
    private void copyGifImage(String srcPath) {
        String destPath = AppUtils.getTempPhotoPath(this).replace(".jpg", ".gif");
        try {
            AppUtils.copyFile(new File(srcPath), new File(destPath));
        } catch (Exception ignored) {
        }
        File out = new File(destPath);
        boolean hasSize = out.length() != 0L;
        if (hasSize) {
            this.imagePath = destPath;
        } else {
            this.imagePath = "";
        }
        // imageChanged is set whether or not the copy worked.
        this.imageChanged = true;
    }

    /**
     * First tries MediaStore's bitmap loader. If that yields nothing, it resolves a file path and,
     * on API 28 and later, tries ImageDecoder. If both fail, the image is dropped by clearing
     * imagePath.
     */
    private void decodeAndSaveImage(Uri contentUri) {
        Bitmap bmp = null;
        try {
            bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), contentUri);
        } catch (Exception ignored) {
        }
        if (bmp == null) {
            String resolvedPath = FilePaths.getPath(this, contentUri);
            if (!resolvedPath.isEmpty()) {
                File file = new File(resolvedPath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = ImageDecoder.createSource(file);
                    try {
                        bmp = ImageDecoder.decodeBitmap(source);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (bmp == null) {
            this.imagePath = "";
            this.imageChanged = true;
            return;
        }
        String destPath = AppUtils.getTempPhotoPath(this);
        try {
            FileOutputStream fos = new FileOutputStream(new File(destPath));
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                // Writes at JPEG quality 100 here; any size reduction is left to resizeImage
                // afterwards.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            } catch (Exception ignored) {
            } finally {
                // Closing in finally makes sure the file is complete on disk before resizeImage
                // and the length check read it.
                bos.flush();
                bos.close();
                fos.flush();
                fos.close();
            }
        } catch (Exception ignored) {
        }
        // The length check below decides whether the re-encoded, resized file becomes the
        // attachment or the image is dropped.
        AppUtils.resizeImage(destPath, 0, maxImageSize);
        File out = new File(destPath);
        boolean hasSize = out.length() != 0L;
        if (hasSize) {
            this.imagePath = destPath;
        } else {
            this.imagePath = "";
        }
        this.imageChanged = true;
    }

    /**
     * Reads the size column to choose the GIF path: the MIME type must contain "/gif" and the size
     * must be under maxGifSize. A 12 MB GIF is therefore saved as a still JPEG. Any exception here
     * is caught by onActivityResult, leaving no preview.
     */
    private void loadPickedImage(Uri contentUri) {
        this.imageChanged = false;
        String mimeType = this.getContentResolver().getType(contentUri);
        final String filePath = FilePaths.getPath(this, contentUri);
        Cursor cursor = this.getContentResolver().query(contentUri, null, null, null, null);
        int nameIdx = cursor.getColumnIndex("_display_name");
        int sizeIdx = cursor.getColumnIndex("_size");
        cursor.moveToFirst();
        long fileSize = cursor.getLong(sizeIdx);
        cursor.getString(nameIdx);
        boolean isGif = mimeType.contains("/gif") && fileSize < (long) maxGifSize;
        final boolean isGifFinal = isGif;
        final Uri uri = contentUri;
        // The temp-file work runs on a separate thread, while the preview below loads
        // independently from the content URI.
        Thread worker = new Thread(() -> processPickedImage(isGifFinal, filePath, uri));
        // Stored before start so sendStory can join this exact thread even if submit is pressed
        // right away.
        imageThread = worker;
        worker.start();
        imagePreview.setImageBitmap(null);
        imagePreview.setVisibility(View.VISIBLE);
        RequestBuilder<?> req = Glide.with(this).load(contentUri);
        int sz = maxImageSize;
        // Glide loads at most 900x900 for the preview. Returning false from both callbacks leaves
        // Glide's normal success and error handling in place.
        req.override(sz, sz).listener(new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                imagePreview.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target,
                            DataSource dataSource, boolean isFirstResource) {
                // Once the preview has loaded, the "add photo" placeholder behind it is hidden.
                RelativeLayout uploadLayout = findViewById(R.id.uploadPlaceholder);
                if (uploadLayout != null) {
                    uploadLayout.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        }).into(imagePreview);
    }

    /**
     * imagePath is cleared at once, so a post made during the 250 ms fade uploads no image. When
     * the fade ends, the bitmap is removed and alpha is restored to 1 so the next preview is
     * visible.
     */
    private void clearImage() {
        RelativeLayout uploadLayout = findViewById(R.id.uploadPlaceholder);
        uploadLayout.setVisibility(View.VISIBLE);
        imagePath = "";
        imagePreview.animate().alpha(0.0f).setDuration(250L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                imagePreview.setImageBitmap(null);
                imagePreview.setAlpha(1.0f);
            }
        });
    }

    private void submitStory() {
        String rawText = storyInput.getText().toString();
        // Newlines become spaces and empty tokens from repeated spaces are not counted. For
        // example, "Hi  there\nyou" splits into "Hi", "", "there", "you", which is 3 words and
        // passes the minimum of 3.
        String[] tokens = rawText.replace("\n", " ").split(" ");
        int wordCount = 0;
        for (String token : tokens) {
            if (token.length() > 0) wordCount++;
        }
        if (wordCount < minWordCount) {
            showAlert(5, "", "Your story is too short. Please write at least " + minWordCount + " words",
                    true, false);
            return;
        }
        // Over-long text keeps maxCharCount - 4 characters plus "...". For 2000 that gives 1996 +
        // 3 = 1999 characters.
        this.storyText = rawText.length() > maxCharCount
                ? rawText.substring(0, maxCharCount - 4) + "..."
                : rawText;
        new PostStoryTask().execute(new String[0]);
    }

    /**
     * Blocking upload to the chosen image server, tagged with the current storyId. Only a reply
     * starting with "result:ok" sets imageUploaded; otherwise the story is posted without an
     * image.
     */
    private void uploadImage(String imgPath) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("story_id", storyId);
        String result = HttpRequests.executeRequest("POST",
                "https://" + imageServer + "/st/si_fileupload.x",
                fields, null, "" + "image" + "::" + imgPath, null);
        if (result.startsWith("result:ok")) {
            this.imageUploaded = true;
        }
    }

    public void openImagePicker() {
        // On API 29 and later no permission check is made. On older versions the picker opens only
        // if AppUtils.checkPermission passes, and onRequestPermissionsResult reopens it after a
        // grant. Request code 999 is matched in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || AppUtils.checkPermission(this, 7)) {
            try {
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");
                pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                startActivityForResult(Intent.createChooser(pickIntent, "Select a Photo"), 999);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDialogResult(String tag, boolean cancelled, CharSequence dialogInput) {
        // Alert ids: 1 confirms image removal, 2 closes the screen after a post result or error,
        // and 6 submits on OK but opens the picker on cancel. Other ids, such as 5 (text too
        // short), only dismiss. If the tag cannot be parsed, alertNum stays -1 and nothing
        // happens.
        int alertNum = -1;
        if (!cancelled && tag.startsWith(ALERT_PREFIX)) {
            try {
                String[] tagParts = tag.split(":");
                alertNum = Integer.parseInt(tagParts[1]);
            } catch (Exception ignored) {
            }
            if (alertNum >= 0) {
                if (alertNum == 1) {
                    clearImage();
                } else if (alertNum == 2) {
                    closeScreen();
                } else if (alertNum == 6) {
                    submitStory();
                }
            }
        } else if (cancelled && tag.startsWith(ALERT_PREFIX)) {
            try {
                String[] tagParts = tag.split(":");
                alertNum = Integer.parseInt(tagParts[1]);
            } catch (Exception ignored) {
            }
            if (alertNum >= 0 && alertNum == 6) {
                openImagePicker();
            }
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // 0 is RESULT_CANCELED and -1 is RESULT_OK.
        if (resultCode == 0) return;
        if (reqCode == 999 && resultCode == -1) {
            // Some pickers return the selection only through ClipData; in that case the first item
            // is used.
            if (data.getData() == null) {
                ClipData clip = data.getClipData();
                if (clip.getItemCount() > 0) {
                    try {
                        Uri imageUri = clip.getItemAt(0).getUri();
                        loadPickedImage(imageUri);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                try {
                    Uri imageUri = data.getData();
                    loadPickedImage(imageUri);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelButton) {
            closeScreen();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    float screenDensity;

    @Override
    public void onCreate(Bundle savedInput) {
        super.onCreate(savedInput);
        setContentView(R.layout.story_entry);
        Resources res = getResources();
        this.screenDensity = res.getDisplayMetrics().density;
        KeyboardResizer.attach(this);
        // Sizes the spacer to the top system inset and makes it transparent so the content starts
        // below the status bar.
        findViewById(R.id.statusBarSpacer).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.statusBarSpacer).setBackgroundColor(0);
        // Swiping down from the top edge dismisses the screen. The edge size is a fraction of
        // screen height covering the inset plus 48dp; for a 24dp inset on an 800dp screen that is
        // 72/800 = 0.09. The keyboard is hidden when the slide closes.
        popupOverlay = Slidr.attach(this,
                new SlidrConfig.Builder()
                        .position(SlidrPosition.TOP).edge(true)
                        .edgeSize((AppUtils.topInsetDp + 48.0f) / AppUtils.screenHeightDp)
                        .scrimColor(Color.parseColor("#bb000000")).sensitivity(0.4f)
                        .listener(new SlidrListener() {
                            @Override
                            public void onSlideChange(float pct) {
                            }
                            @Override
                            public void onSlideStateChanged(int state) {
                            }
                            @Override
                            public void onSlideOpened() {
                            }
                            @Override
                            public boolean onSlideClosed() {
                                AppUtils.hideKeyboard(StoryEntry.this);
                                return false;
                            }
                        }).build());
        // Chosen once per screen, so the upload, the img_server field and the cleanup request all
        // go to the same host, including on a retry.
        imageServer = pickRandomServer();
        rootLayout = findViewById(R.id.rootLayout);
        headerText = findViewById(R.id.headerText);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(AppUtils.appTypeface);
        ((Button) findViewById(R.id.addPhotoButton)).setTypeface(AppUtils.appTypeface);
        ((Button) findViewById(R.id.addPhotoButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });
        ((Button) findViewById(R.id.submitButton)).setTypeface(AppUtils.appTypeface);
        ((Button) findViewById(R.id.submitButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStory();
            }
        });
        imagePreview = findViewById(R.id.imagePreview);
        findViewById(R.id.imageContainer).setOnClickListener(this::onRemoveImageClick);
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingText = findViewById(R.id.loadingText);
        loadingLayout.setVisibility(View.INVISIBLE);
        imageCard = findViewById(R.id.imageCard);
        scrollView = findViewById(R.id.scrollView);
        storyInput = findViewById(R.id.storyInput);
        // Focuses the text box and asks for the keyboard as soon as the screen opens.
        storyInput.requestFocus();
        showSoftKeyboard(storyInput);
        storyInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // The hint is visible only while the text box is empty.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();
                View hintView = findViewById(R.id.hintText);
                hintView.setVisibility(len > 0 ? View.GONE : View.VISIBLE);
            }
            public void afterTextChanged(Editable s) {
            }
        });
        // On every layout pass, records that the keyboard is up when isKeyboardShown says so.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isKeyboardShown()) {
                    keyboardVisible = true;
                } else if (keyboardVisible) {
                    if (paused) {
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // handleResult checks this flag so no dialog is shown after the activity is gone.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused = true;
        keyboardVisible = false;
        // focusPending makes onWindowFocusChanged refocus the text box and reopen the keyboard
        // when the window regains focus.
        focusPending = true;
        storyInput.clearFocus();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        // Reopens the picker if camera or storage permission was granted; 0 is PERMISSION_GRANTED.
        for (int i = 0; i < permissions.length; ++i) {
            String perm = permissions[i];
            int result = grantResults[i];
            if ((perm.equals("android.permission.CAMERA") || perm.equals("android.permission.WRITE_EXTERNAL_STORAGE"))
                    && result == 0) {
                openImagePicker();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.applyDisplaySettings(this);
        // Makes the preview the card's measured height minus 15dp and 60dp. At density 2, a 700px
        // card gives 700 - 30 - 120 = 550px.
        int h = imageCard.getMeasuredHeight();
        int defaultMargin = AppUtils.dpToPx(15.0f);
        int textBlock = AppUtils.dpToPx(60.0f);
        h -= defaultMargin + textBlock;
        imagePreview.getLayoutParams().height = h;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus is cleared first so that showSoftKeyboard's requestFocus sets it again before the
        // keyboard is requested.
        if (hasFocus && focusPending) {
            focusPending = false;
            storyInput.clearFocus();
            showSoftKeyboard(storyInput);
        }
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only if the view actually took focus; "input_method" is the
        // input method service name.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService("input_method");
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Posts the story: sendStory runs through doInBackground, and handleResult receives its
     * returned server response through onPostExecute. storyRecord keeps the record built during
     * sendStory for the success broadcast.
     */
    private class PostStoryTask extends BackgroundTask {
        private String storyRecord = "";

        PostStoryTask() {
        }

        @Override
        public Object doInBackground(Object[] args) {
            return sendStory((String[]) args);
        }

        @Override
        public void onPostExecute(Object result) {
            handleResult((String) result);
        }

        @Override
        public void onPreExecute() {
            // Shows the loading overlay; only the success branch of handleResult hides it again.
            findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
        }

        public String sendStory(String... args) {
            new HashMap<>();
            boolean uniqueOk = false;
            // keep generating ids until the server reports one as unused
            while (!uniqueOk) {
                // A new id is made on every run, including the repost after re-login.
                storyId = generateStoryId();
                uniqueOk = isStoryIdUnique(storyId);
            }
            // Reset so that each attempt reflects only its own upload.
            imageUploaded = false;
            Thread pending = imageThread;
            if (pending != null) {
                try {
                    // Waits for the image worker so imagePath holds its final value. If
                    // interrupted, it goes on with whatever imagePath holds.
                    pending.join();
                } catch (InterruptedException ignored) {
                }
            }
            if (!"".equals(imagePath)) uploadImage(imagePath);
            boolean inDating = AppUtils.getAccountType().equals("ppp");
            // For example "1:" plus the chosen host when the upload succeeded, or empty when there
            // is no image.
            String photoIdVal = imageUploaded ? "1:" + imageServer : "";
            // Two lists are built. The first is the local story record, with "=::=" pairs joined
            // by AppUtils.fieldSeparator and zeroed counters; it is broadcast on success. The
            // second is the request payload, with key=value pairs joined by "~=#:~".
            ArrayList<String> fields = new ArrayList<>();
            fields.add("story_text" + "=::=" + AppUtils.urlEncode(storyText));
            fields.add("user_id" + "=::=" + AppUtils.currentUser.name);
            fields.add("story_id" + "=::=" + storyId);
            fields.add("photo_id" + "=::=" + photoIdVal);
            fields.add("timestamp" + "=::=" + AppUtils.nowSeconds());
            fields.add("in_dating" + "=::=" + (inDating ? "1" : "0"));
            fields.add("full_name" + "=::=" + AppUtils.urlEncode("Myself"));
            fields.add("n_likes" + "=::=" + "0");
            fields.add("n_views" + "=::=" + "0");
            fields.add("n_followers" + "=::=" + "0");
            fields.add("n_comments" + "=::=" + "0");
            fields.add("combined_comments" + "=::=" + "");
            fields.add("comments_allowed" + "=::=" + 1);
            fields.add("public" + "=::=" + 1);
            storyRecord = TextUtils.join(AppUtils.fieldSeparator, fields);
            // The list is reused, which works because storyRecord was already joined into a
            // string.
            fields.clear();
            fields.add("session_id" + "=" + AppUtils.currentUser.pendingId);
            fields.add("user_id" + "=" + AppUtils.currentUser.name);
            fields.add("story_id" + "=" + storyId);
            fields.add("story_text" + "=" + AppUtils.urlEncode(storyText));
            fields.add("img_server" + "=" + imageServer);
            fields.add("has_image" + "=" + (imageUploaded ? 1 : 0));
            fields.add("in_dating" + "=" + (inDating ? 1 : 0));
            fields.add("app_code" + "=" + "cpro_furniture");
            String payload = TextUtils.join("~=#:~", fields);
            // AES needs a 16-, 24- or 32-byte key. Taking 16 characters gives a 16-byte key when
            // they are single-byte in UTF-8. The IV below must also come to 16 bytes for CBC.
            String keyStr = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
            // This default stays in place if encryption or the request throws, so such failures
            // follow the error path below.
            String responseStr = "error:Server is not responding. Please try again in about 10 minutes.";
            // the request parameters are sent AES-encrypted in a single field
            try {
                Cipher cipher = Cipher.getInstance("AES" + "/" + "CBC" + "/" + "PKCS5Padding");
                String ivStr = AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false);
                IvParameterSpec ivSpec = new IvParameterSpec(ivStr.getBytes("UTF8"));
                SecretKeySpec secretKey = new SecretKeySpec(keyStr.getBytes("UTF8"), "AES");
                // 1 is Cipher.ENCRYPT_MODE. The ciphertext is Base64-encoded with default flags
                // and then URL-encoded into the single "e" parameter.
                cipher.init(1, secretKey, ivSpec);
                byte[] encrypted = cipher.doFinal(payload.getBytes("UTF8"));
                String encryptedB64 = Base64.encodeToString(encrypted, 0);
                String encEncoded = AppUtils.urlEncode(encryptedB64);
                HashMap<String, String> params = new HashMap<>();
                params.put("e", encEncoded);
                responseStr = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/us.x", params);
            } catch (Exception ignored) {
            }
            // on failure remove the image already uploaded for this story
            if (responseStr.startsWith("error:") || responseStr.contains(blockedMarker)
                    || responseStr.contains(expiredMarker)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("story_id", storyId);
                HttpRequests.request("POST", "https://" + imageServer + "/st/di.x", params);
            }
            return responseStr;
        }

        /**
         * Expiry is checked first because an expired-session reply may also start with "error:".
         * The first expiry starts one re-login and repost; a second gives a generic alert. Every
         * other outcome shows alert 2, and its OK button closes the screen.
         */
        public void handleResult(String response) {
            if (destroyed) return;
            String alertMsg;
            if (response.startsWith("error:")) {
                alertMsg = response.replace("error:", "");
            } else {
                alertMsg = "Your story has been posted. You can check likes and comments by going to Account > My stories.";
            }
            if (response.contains(expiredMarker)) {
                if (retryCount == 0) {
                    retryCount++;
                    new ReauthTask().execute(new Void[0]);
                } else {
                    showAlert(2, "",
                            "Server is not responding. Please try again in about 10 minutes.", true, false);
                }
            } else if (response.contains(blockedMarker)) {
                showAlert(2, "", "This account has been blocked.", true, false);
            } else if (response.startsWith("error:")) {
                showAlert(2, "", alertMsg, true, false);
            } else {
                // Other components listening locally for "newStory" receive the record built in
                // sendStory.
                findViewById(R.id.loadingLayout).setVisibility(View.INVISIBLE);
                Intent intent = new Intent("newStory");
                intent.putExtra("story_record", storyRecord);
                LocalBroadcastManager.getInstance(StoryEntry.this).sendBroadcast(intent);
                showAlert(2, "", alertMsg, true, false);
            }
        }
    }

    /**
     * Clears the stored session, logs in again off the UI thread, and then starts a new
     * PostStoryTask. That task generates a new story id and uploads the image again.
     */
    private class ReauthTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] args) {
            return reauthenticate((Void[]) args);
        }

        @Override
        public void onPostExecute(Object result) {
            onReauthDone((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        public String reauthenticate(Void... voids) {
            AppUtils.clearSession(StoryEntry.this, true, false);
            AppUtils.login(StoryEntry.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
            return "";
        }

        public void onReauthDone(String ignored) {
            new PostStoryTask().execute(new String[0]);
        }
    }
}
