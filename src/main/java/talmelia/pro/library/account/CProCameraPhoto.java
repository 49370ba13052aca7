/*
 * Runs a camera screen that produces one photo for the caller, either captured live with CameraX
 * or picked from the device gallery, and hands it back through the static AppUtils.capturedPhoto
 * and capturedPhotoPath fields with RESULT_OK. In selfie mode every preview frame goes through the
 * ML Kit face detector. The detected box is mirrored, scaled into screen pixels and compared with
 * the on-screen oval to decide whether the take-photo panel fades in. A chosen photo then passes a
 * brightness and exactly-one-face check in selfie mode, and optionally a server content check for
 * gallery photos, before being saved to a temporary file. Work hops between threads through
 * methods that test AppUtils.isMainThread and re-dispatch themselves through small wrapper
 * methods, while gallery access is gated by a purchase flag that background tasks refresh and
 * dialogs route into onDialogResult.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Size;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.util.concurrent.ListenableFuture;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


import app.http.HttpRequests;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtil;
import app.util.SettingsStore;

public class CProCameraPhoto  extends FragmentActivity implements View.OnClickListener, ActivityListener
{
    /**
     * Holds the handle returned by Slidr.attach in onCreate; nothing else in this class reads it.
     */
    com.r0adkll.slidr.model.SlidrInterface segmenter;
    /**
     * Shared by live frame analysis on the executor and by the final check on a captured bitmap;
     * it is created in onCreate before initCamera, so both paths find it set.
     */
    com.google.mlkit.vision.face.FaceDetector faceDetector;
    TextView statusText;

    PreviewView previewView;
    ImageCapture imageCapture;
    RelativeLayout capturedContainer;
    ImageView capturedImage;
    /**
     * ovalShown is whether animateOval last left the take-photo panel shown; animating blocks
     * overlapping fades; cancelled makes late task and animation callbacks do nothing once the
     * user has cancelled.
     */
    boolean ovalShown = false, cancelled = false, animating = false;
    /**
     * Oval frame bounds in its parent's coordinates, kept current by the layout-change listener
     * and read by updateFaceOverlay on each analysed frame; all zeros until the first layout.
     */
    Rect ovalBounds = new Rect(0, 0, 0, 0);
    /**
     * True while a capture is being processed; it stops animateOval and makes updateFaceOverlay
     * clear the face outline instead of drawing it.
     */
    boolean controlsHidden = false;
    /**
     * Time the panel last started fading in; animateOval refuses to fade it out within 750 ms of
     * that, so the button does not flicker when alignment wavers for a frame or two.
     */
    long lastAlignTime = 0;
    String defaultGuidance = "Please align your head with the oval outline and a green 'take photo' button will appear.";
    boolean faceAligned = false;
    RelativeLayout progressLayout = null;
    /**
     * The single working photo shared by capture, gallery load, the checks and saving; each new
     * capture or load resets it to null first, so a failed decode shows up as null.
     */
    Bitmap photoBitmap = null;
    String photoPath = "";
    /**
     * One background thread used both as the frame analyzer thread and for ImageCapture callbacks,
     * so frames are analysed one at a time.
     */
    private Executor executor = Executors.newSingleThreadExecutor();


    /**
     * Display size in pixels, set in onCreate and not updated on configuration changes; face boxes
     * are scaled into this space and the overlay bitmap has this size.
     */
    int previewWidth = 1;
    int previewHeight = 1;



    /**
     * Caller options read from intent extras: selfie mode turns on face guidance, face checks and
     * the front lens; the max sizes go to the JPEG and stream decoders; checkNsfw adds the server
     * content check for gallery photos.
     */
    boolean selfieFaceMode = true;
    int maxPhotoW = 1024;
    int maxPhotoH = 1024;
    boolean checkNsfw = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_photo);

        // Missing extras leave the field defaults, which match the defaults passed to getBoolean
        // and getInt here.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            selfieFaceMode = extras.getBoolean("selfieFaceMode", true);
            checkNsfw = extras.getBoolean("checkNSFW", false);
            maxPhotoW = extras.getInt("MAX_PHOTO_W", 1024);
            maxPhotoH = extras.getInt("MAX_PHOTO_H", 1024);
        }

        // Spacers take their heights from AppUtils inset values and are made transparent so the
        // preview shows through them.
        findViewById(R.id.topSpacer).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.bottomSpacer).getLayoutParams().height = AppUtils.bottomInsetPx;
        findViewById(R.id.topSpacer).setBackgroundColor(0);
        findViewById(R.id.bottomSpacer).setBackgroundColor(0);

        segmenter = com.r0adkll.slidr.Slidr.attach(this, new com.r0adkll.slidr.model.SlidrConfig.Builder().sensitivity(0.4f).build());

        AppUtils.onActivityResumed(this);

        previewView = (PreviewView) findViewById(R.id.previewView);
        capturedContainer  = (RelativeLayout) findViewById(R.id.capturedLayout);
        capturedImage = (ImageView) findViewById(R.id.capturedImage);

        // Taken before the camera is bound, so the first analysed frame already has a target size.
        previewWidth = getResources().getDisplayMetrics().widthPixels;
        previewHeight = getResources().getDisplayMetrics().heightPixels;

        com.google.mlkit.vision.face.FaceDetectorOptions options = new com.google.mlkit.vision.face.FaceDetectorOptions.Builder().setPerformanceMode(2).build();
        faceDetector = com.google.mlkit.vision.face.FaceDetection.getClient(options);

        // Binding is asynchronous; the camera starts once the provider future completes on the
        // main executor.
        initCamera();

        findViewById(R.id.cancelButton).setOnClickListener(this);
        ((Button)findViewById(R.id.cancelButton)).setTypeface(AppUtils.appTypeface);

        findViewById(R.id.takePhotoButton).setOnClickListener(this);
        ((Button)findViewById(R.id.takePhotoButton)).setTypeface(AppUtils.appTypeface);

        findViewById(R.id.albumButton).setOnClickListener(this);
        ((TextView)findViewById(R.id.albumLabel)).setTypeface(AppUtils.appTypeface);

        progressLayout=(RelativeLayout)findViewById(R.id.progressLayout);

        // Keeps ovalBounds in step with the oval frame whenever it is laid out, including after
        // updateLayoutSize resizes it.
        findViewById(R.id.ovalFrame).addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob) -> updateOvalBounds(v,l,t,r,b,ol,ot,or,ob));

        statusText = (TextView)findViewById(R.id.statusText);
        statusText.setText(defaultGuidance);

        ((Button)findViewById(R.id.retakeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retakePhoto();
            }
        });

        ((Button)findViewById(R.id.usePhotoButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continueWithPhoto();
            }
        });

        // Non-selfie mode hides album button, hints, oval and overlay, leaving a plain capture
        // screen.
        findViewById(R.id.albumButton).setVisibility(selfieFaceMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.hintPanel).setVisibility(selfieFaceMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.ovalFrame).setVisibility(selfieFaceMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.faceOverlay).setVisibility(selfieFaceMode ? View.VISIBLE : View.GONE);

        if (selfieFaceMode) {
            updateLayoutSize();
        }

        // In non-selfie mode this fades in the take-photo panel at once since no alignment is
        // needed; in selfie mode it passes false, which returns early because ovalShown is already
        // false.
        animateOval(!selfieFaceMode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // refresh orientation
        if (selfieFaceMode) {
            updateLayoutSize();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        AppUtils.onActivityResumed(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Setting cancelled before finishing makes pending tasks and animation callbacks skip
        // their UI work.
        if (view.getId() == R.id.cancelButton) {
            cancelled = true;
            returnResult(false);
        }
        else if (view.getId() == R.id.takePhotoButton) {
            takePhoto();
        }
        else if (view.getId() == R.id.albumButton) {
            pickPhoto();
        }
    }

    private void initCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> onCameraProvider(cameraProviderFuture), ContextCompat.getMainExecutor(this));
    }

    /**
     * Only the new bounds are copied; the old-bounds arguments are ignored.
     */
    private void updateOvalBounds(View v, int left, int top, int right, int bottom, int ol, int ot, int or, int ob)
    {
        ovalBounds.left = left;
        ovalBounds.top = top;
        ovalBounds.right = right;
        ovalBounds.bottom = bottom;
    }

    /**
     * Binds preview, frame analysis and still capture together to this activity's lifecycle, so
     * CameraX starts and stops them with it.
     */
    void bindCamera(ProcessCameraProvider processCameraProvider) {
        Preview preview = new Preview.Builder().build();

        // front camera for selfies, back camera otherwise
        androidx.camera.core.CameraSelector cameraSelector = new androidx.camera.core.CameraSelector.Builder().requireLensFacing(!selfieFaceMode ? 1 : 0).build();

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(0)
                .build();

        // Only selfie mode installs an analyzer; otherwise the analysis use case is bound but no
        // frames reach this class.
        if (selfieFaceMode) {
            imageAnalysis.setAnalyzer(executor, (image) -> onFrame(image));
        }

        // Target rotation comes from the display at bind time, so captured images report their
        // rotation relative to it.
        imageCapture =
                new ImageCapture.Builder()
                        .setCaptureMode(0)
                        .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                        .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        processCameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis, imageCapture);
    }

    /**
     * Any failure getting or binding the provider is swallowed, leaving the preview blank with no
     * message.
     */
    private void onCameraProvider(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            bindCamera(cameraProviderFuture.get());
        } catch (Exception e) { }
    }

    /**
     * Controls are hidden first, which also sets controlsHidden so frame analysis stops animating
     * the panel during capture.
     */
    private void takePhoto() {
        hideCaptureControls();
        captureImage();
    }

    private void captureImage()
    {
        // Callbacks run on the executor and both hop to the main thread: success to
        // processCapturedImage, which then moves decoding to a worker thread, and failure to
        // showControls so the user can try again.
        imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                super.onCaptureSuccess(image);

                runOnUiThread(() -> processCapturedImage(image));
            }

            @Override
            public void onError(ImageCaptureException exception) {
                super.onError(exception);

                runOnUiThread(() -> showControls());
            }
        });
    }

    private void pickPhoto()
    {
        // The flag is set by the purchase tasks below and persisted via SettingsStore; when it is
        // not set, PurchaseStatusTask asks the server before deciding.
        if (AppUtils.photoUploadPurchase) {
            openGallery();
        }
        else {
            new PurchaseStatusTask().execute();
        }
    }

    private void openGallery() {
        // The loading overlay stays until onActivityResult either loads the picked photo or
        // restores controls on a cancelled pick; if no chooser can be launched, showError hides
        // it.
        showLoading();

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        try {
            // Request code 8118 is matched in onActivityResult.
            startActivityForResult(Intent.createChooser(galleryIntent, "Select Profile Photo"), 8118);
        }
        catch (Exception e) {
            showError( "Unable to open the Photo Albums.");
        }
    }

    /**
     * Entry from the use-photo button shown with a captured photo; the gallery path calls
     * validatePhoto directly from onPhotoLoaded.
     */
    private void continueWithPhoto() {
        showLoading();

        validatePhoto();
    }

    /**
     * Sizes the oval frame at 45% of display width with a 2:3 width:height ratio, capped at 45% of
     * height, with 40% of the leftover height above it. For 1080x2340: w 486, h 729 (under 1053),
     * top margin (2340-729)*0.4 = 644. For 2340x1080: h 1579.5 exceeds 486, so h 486, w 324,
     * margin 237.
     */
    private void updateLayoutSize() {
        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.ovalFrame);
        float w = getResources().getDisplayMetrics().widthPixels*0.45f;
        float h = w*1.5f;
        if (h > getResources().getDisplayMetrics().heightPixels*0.45f) {
            h = getResources().getDisplayMetrics().heightPixels*0.45f;
            w = h/1.5f;
        }
        float m = (getResources().getDisplayMetrics().heightPixels-h)*0.4f;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)w, (int)h);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMargins(0, (int)m, 0, 0);
        contentView.setLayoutParams(lp);
        contentView.requestLayout();
    }

    /**
     * Requires photoBitmap to be set and upright; only exactly one face leads on to
     * finishWithPhoto, and every other outcome restores controls and shows a message.
     */
    private void detectFaces() {
        // face detection is started from the main thread
        if (!AppUtils.isMainThread()) {
            runOnUiThread(() -> retryFaceDetection());
            return;
        }

        // Every 4th pixel is sampled; anything under minBrightness (0.15) is rejected before
        // spending time on detection.
        float brightness = measureBrightness(photoBitmap, 4);
        if (brightness < minBrightness) {
            showControls();

            showMessageDialog(1, "", "This photo is too dark. Please turn the lights on.", true, false);
            return;
        }

        // Rotation 0 because captured bitmaps were already rotated upright in
        // processCapturedImage.
        com.google.mlkit.vision.common.InputImage image = com.google.mlkit.vision.common.InputImage.fromBitmap(photoBitmap, 0);
        // Task listeners added without an executor run on the main thread, so finishWithPhoto is
        // entered there and moves saving to a new thread itself.
        faceDetector.process(image).addOnSuccessListener(
                new com.google.android.gms.tasks.OnSuccessListener<List<com.google.mlkit.vision.face.Face>>() {
                    @Override
                    public void onSuccess(List<com.google.mlkit.vision.face.Face> faces) {
                        int numFaces = faces.size();
                        if (numFaces == 1) {
                            finishWithPhoto();
                        }
                        else {
                            showControls();

                            if (numFaces == 0) {
                                showMessageDialog(1, "", "No faces detected on this photo. Please try a different selfie.", true, false);
                            }
                            else {
                                showMessageDialog(1, "", "Multiple faces appear on this photo, but there should be only one. Please try a different selfie.", true, false);
                            }
                        }
                    }
                })
                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    // A detection failure is reported the same way as finding no face.
                    @Override
                    public void onFailure(Exception e) {
                        showControls();

                        showMessageDialog(1, "", "No faces detected on this photo. Please try a different selfie.", true, false);
                    }
                })
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<List<com.google.mlkit.vision.face.Face>>() {
                    @Override
                    public void onComplete(Task<List<com.google.mlkit.vision.face.Face>> task) {
                    }
                });
    }

    /**
     * On the main thread it restarts itself on a new thread via onValidateRetry; from there selfie
     * mode goes back to the main thread for detectFaces, while other modes skip all checks and
     * save straight away on the worker thread.
     */
    private void validatePhoto() {
        if (AppUtils.isMainThread()) {
            new Thread(() -> onValidateRetry()).start();
            return;
        }

        if (selfieFaceMode) {
            runOnUiThread(() -> onDetectFace());
        }
        else {
            finishWithPhoto();
        }
    }

    /**
     * Saves photoBitmap to a temp path on a worker thread, publishes it through AppUtils static
     * fields, then finishes with success on the main thread; a null bitmap reports a save failure
     * instead.
     */
    private void finishWithPhoto() {
        // saving runs off the main thread
        if (AppUtils.isMainThread()) {
            new Thread(() -> onSavePhoto()).start();
            return;
        }

        photoPath = "";
        // An empty temp path skips writing the file but still publishes the bitmap, with an empty
        // path, and returns success.
        if (photoBitmap != null) {
            photoPath = AppUtils.getTempPhotoPath(this);
            if (!"".equals(photoPath)) {
                AppUtils.saveBitmap(photoPath, photoBitmap);
            }
        }
        else {
            runOnUiThread(() -> onSaveFailed());
            return;
        }

        AppUtils.capturedPhoto = photoBitmap;
        AppUtils.capturedPhotoPath = photoPath;
        runOnUiThread(() -> onPhotoSaved());
    }

    /**
     * First called on the main thread, where it re-dispatches itself through processImage onto a
     * new thread; a null image only restores controls.
     */
    private void processCapturedImage(ImageProxy image) {
        if (null == image) {
            showControls();
            return;
        }

        // decoding runs off the main thread
        if (AppUtils.isMainThread()) {
            new Thread(() -> processImage(image)).start();
            return;
        }

        // Read before decoding because the bitmap is rotated by this many degrees afterwards, so
        // later steps can treat it as upright.
        int rotation = image.getImageInfo().getRotationDegrees();

        photoBitmap = null;
        try {
            // The in-memory capture holds the JPEG bytes in its first plane; rewinding reads it
            // from the start whatever the buffer position was.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            buffer.rewind();
            byte[] jpegData = new byte[buffer.remaining()];
            buffer.get(jpegData);
            Bitmap takenImage = AppUtils.decodeJpeg(jpegData.clone(), maxPhotoW, maxPhotoH);
            takenImage = AppUtils.rotateBitmap(takenImage, rotation);
            photoBitmap = takenImage;
        }
        catch (Exception e) { }

        // Reached even when decoding throws, since the catch swallows errors; the ImageProxy must
        // be closed to release it back to CameraX.
        image.close();

        // A null bitmap here means decoding or rotating failed.
        if (photoBitmap != null) {
            runOnUiThread(() -> onPhotoReady());
        }
        else {
            runOnUiThread(() -> onPhotoFailed());
        }
    }

    /**
     * Same self-re-dispatch as processCapturedImage: the main-thread call hops to a worker via
     * loadUri, which opens and decodes the stream within maxPhotoW by maxPhotoH.
     */
    private void loadPhotoFromUri(Uri photoUri) {
        if (AppUtils.isMainThread()) {
            new Thread(() -> loadUri(photoUri)).start();
            return;
        }

        photoBitmap = null;
        try {
            InputStream stream = getContentResolver().openInputStream(photoUri);
            photoBitmap = AppUtils.decodeStream(stream, maxPhotoW, maxPhotoH);
        }
        catch (Exception e) { }

        // A failed open or decode leaves photoBitmap null, which onPhotoLoaded reports as
        // unreadable.
        runOnUiThread(() -> onPhotoLoaded());
    }

    /**
     * Asks the server whether the photo-upload purchase exists; a reply starting with "p:1" sets
     * and persists the flag, and the main thread then opens the gallery or shows the offer dialog.
     */
    private class PurchaseStatusTask extends BackgroundTask<Void,Void,Void>
    {
        @Override
        public void onPreExecute() {
            showLoading();
        }

        @Override
        public Void doInBackground(Void... params) {
            String fetchServer = "https://" + AppUtils.serverHost + "/a/upph_r1.x";

            fetchServer += "?u=" + AppUtils.currentUser.name + "&k=" + AppUtils.currentUser.extra;

            String fetchBody = HttpUtil.fetchBody(fetchServer);
            if (fetchBody.startsWith("p:1")) {
                AppUtils.photoUploadPurchase = true;
                SettingsStore.savePhotoUploadPurchase();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // After cancel the activity is finishing, so no dialog or gallery is opened.
            if (cancelled) return;

            hideLoading();

            if (AppUtils.photoUploadPurchase) {
                openGallery();
            }
            else {
                // Offer dialog tagged "alert:4001"; its buy and cancel buttons come back through
                // onDialogResult.
                showDialogFragment(4001, "", R.layout.photo_upload_offer, false, false);
            }
        }
    }

    /**
     * Performs the purchase request and reports one outcome: a missing amount, a new balance with
     * the purchase recorded, or an error message.
     */
    private class UploadPriceTask extends BackgroundTask<Void,Void,String>
    {
        private int uploadCost = 0;
        private int newBalance = 0;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            String rs = "";
            uploadCost = 0;
            newBalance = 0;

            // The first 16 characters of the decoded key become the AES key, taken as UTF-8 bytes.
            String k = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);

            // User name, extra and the fixed value 900 are joined by "~", then AES/CBC encrypted,
            // Base64 encoded and URL-encoded into the "e" form field.
            String requestData = AppUtils.currentUser.name  + "~" + AppUtils.currentUser.extra + "~" + 900;
            String e = "";

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8"));
                SecretKeySpec secretKeySpec = new SecretKeySpec(k.getBytes("UTF8"), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
                byte[] cipherText = cipher.doFinal(requestData.getBytes("UTF8"));
                e = Base64.encodeToString(cipherText, Base64.DEFAULT);

                e = AppUtils.urlEncode(e);

                HashMap<String, String> map = new HashMap<>();
                String server = "https://" + AppUtils.serverHost;

                String uri = server + "/c/photoupload.php";

                map.put("e", e);

                rs = HttpRequests.request("POST", uri, map);

                rs = rs.trim();

                // "delta_b:N" gives the missing amount (bounds 0 to 100000). "b:N t:M" gives the
                // new balance and a timestamp, e.g. "b:250 t:12345" sets newBalance 250 and marks
                // the purchase done because 12345 is above 1. Any other reply becomes an "error:"
                // message.
                if (rs.startsWith("delta_b:")) {
                    uploadCost = AppUtils.parseIntInRange(rs.replaceFirst("^delta_b:", ""), 0, 0, 100000);
                }
                else if (rs.startsWith("b:") && rs.split(" ").length == 2) {
                    newBalance = AppUtils.parseIntInRange(rs.split(" ")[0].replaceFirst("^b:", ""), 0, 0, 100000000);
                    long timestamp = AppUtils.parseLongOrDefault(rs.split(" ")[1].replaceFirst("^t:", ""), 0, 0, Long.MAX_VALUE);

                    if (timestamp > 1) {
                        AppUtils.photoUploadPurchase = true;
                        SettingsStore.savePhotoUploadPurchase();
                    }
                }
                else {
                    rs = "error:Server is not responding. Please try again in 10-15 minutes.";
                }

            } catch (Exception ex) {
            }

            try {
                Thread.sleep(500);
            }
            catch (Exception e1) {
            }

            return rs;
        }

        @Override
        public void onPostExecute(String status) {
            if (cancelled) return;

            hideLoading();

            // Checked in order: error text first, then a missing amount (dialog 2 opens the
            // wallet), then the purchase flag (dialog 3 continues to the gallery), else a generic
            // message.
            if (status.startsWith("error:")) {
                String message = status.replace("error:", "");

                showMessageDialog(1, "", message, true, false);
            }
            else if (uploadCost > 0) {
                showWalletAlert(2, "Insufficient funds", "You need " + uploadCost + " additional cPro Coins to purchase Photo Upload.", "Open Wallet", "");
            }
            else if (AppUtils.photoUploadPurchase) {
                showMessageDialog(3, "", "Thank you for purchasing Photo Upload. Your new balance is " + newBalance + " cPro Coins.", true, false);
            }
            else {
                showMessageDialog(1, "", "Server is not responding. Please try again in 10-15 minutes.", true, false);
            }
        }
    }

    /**
     * Only confirmed dialogs tagged "alert:<id>" act, with the number after the colon picking the
     * action; plain message dialogs use id 1, which has no case, so they do nothing.
     */
    @Override
    public void onDialogResult(String tag, boolean cancelled, CharSequence msg)
    {
        if (!(cancelled == false && tag.startsWith("alert:"))) {
            if (cancelled == true && tag.startsWith("alert:")) {
                try {
                    int dialogId = Integer.parseInt(tag.split(":")[1]);
                } catch (Exception e) {
                }
            }
            return;
        }

        int id = -1;
        try {
            id = Integer.parseInt(tag.split(":")[1]);
        } catch (Exception e) {}

        if (id < 0) return;

        switch (id)
        {
            case 2:
            {
                // Sends the "OpenWalletView" local broadcast with startWithCoinPacks set to "1";
                // this activity stays open.
                Intent intent = new Intent("OpenWalletView");
                intent.putExtra("startWithCoinPacks", "1");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            }

            case 3:
            {
                // Dialog 3 follows a successful purchase, so the gallery opens directly.
                openGallery();
                break;
            }

            case 4001:
            {
                // The embedded offer layout reports taps as "embeddedButton:<view id>"; unparsable
                // text leaves k at -1, which matches no button.
                if (msg.toString().startsWith("embeddedButton:")) {
                    int k = -1;
                    try {
                        k = Integer.parseInt(msg.toString().replace("embeddedButton:", ""));
                    } catch (Exception ex) {}

                    if (k == R.id.offerCancelButton) {
                        return;
                    }

                    if (k == R.id.offerBuyButton) {
                        startPhotoUpload();
                    }
                }
                break;
            }
        }
    }

    private void startPhotoUpload() {
        showLoading();

        new UploadPriceTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Loading stays visible while the picked photo is decoded; a cancelled pick hides it and
        // restores the capture controls.
        if (requestCode == 8118) { // gallery activity
            if (resultCode == RESULT_OK) {
                showLoading();

                if (data != null && data.getData() != null) {
                    Uri photoUri = data.getData();

                    loadPhotoFromUri(photoUri);
                }
                else {
                    showError( "Empty file selected...");
                }
            }
            else {
                hideLoading();
                showControls();
            }
        }
    }

    /**
     * Every dialog is tagged "alert:" plus its id so onDialogResult can route the reply; failures
     * to show are ignored.
     */
    private void showDialogFragment(int alert_id, String title, int embeddedViewId, boolean selfDismissing, boolean isEmbedded)
    {
        final DialogFragment newFragment = AlertDialogFragment.newWithViewId(title, embeddedViewId, selfDismissing, isEmbedded);
        try {
            newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + alert_id);
        } catch (Exception e) {
        }
    }

    private void showWalletAlert(int alert_id, String title, String message, String actionText, String dismissText)
    {
        try {
            DialogFragment newFragment = AlertDialogFragment.newWithButtons(title, message, actionText, dismissText);
            newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + alert_id);
        } catch (Exception e) {
        }
    }

    private void showMessageDialog(int alert_id, String title, String message, boolean selfDismissing, boolean isEmbedded)
    {
        try {
            DialogFragment newFragment = AlertDialogFragment.newWithMessage(title, message, selfDismissing, isEmbedded);
            newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + alert_id);
        } catch (Exception e) {
        }
    }

    /**
     * Clears the progress text each time it is shown.
     */
    private void showLoading() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            ((TextView)progressLayout.findViewById(R.id.progressText)).setText("");
        }
    }

    private void hideLoading() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    private void onFrame(ImageProxy image) {
        analyzeFrame(image);
    }

    /**
     * Converts the frame with its rotation, works out the upright frame size for mapping, and runs
     * detection; exactly one face updates the overlay, while anything else clears it and asks to
     * hide the panel.
     */
    private void analyzeFrame(ImageProxy iproxy) {
        Image mediaImage = iproxy.getImage();
        if (mediaImage != null) {
            int rotation = iproxy.getImageInfo().getRotationDegrees();
            com.google.mlkit.vision.common.InputImage inputImage = com.google.mlkit.vision.common.InputImage.fromMediaImage(mediaImage, rotation);

            final Size screenImageBoxSize;
            // At 90 or 270 degrees the frame is sideways, so width and height swap: a 640x480
            // frame at 270 degrees maps as 480 wide by 640 high.
            if((rotation > 45 && rotation < 135) || (rotation > 225 && rotation < 315)) { // left & right landscape
                screenImageBoxSize = new Size(inputImage.getHeight(), inputImage.getWidth());
            }
            else {
                screenImageBoxSize = new Size(inputImage.getWidth(), inputImage.getHeight());
            }

            this.faceDetector.process(inputImage)
                    .addOnSuccessListener(faces -> {
                        if (faces.size() == 1) {
                            com.google.mlkit.vision.face.Face face = faces.get(0);
                            updateFaceOverlay(face, screenImageBoxSize, rotation);
                        }
                        else {
                            drawOval(null);
                            animateOval(false);
                        }
                    })
                    .addOnFailureListener(e -> {
                        drawOval(null);
                        animateOval(false);
                    })
                    .addOnCompleteListener(t -> {
                        iproxy.close();
                        mediaImage.close();
                    });
        }
        else {
            iproxy.close();
        }
    }

    /**
     * Maps the face box into screen pixels and compares it with the oval: the centre must lie in
     * the middle half of the oval on both axes, and the oval-to-face area ratio must lie from 0.5
     * to 2.0. Together these set faceAligned, which drives the panel fade and the status text.
     */
    private void updateFaceOverlay(com.google.mlkit.vision.face.Face face, Size screenImageBoxSize, int rotation) {
        faceAligned = false;

        int srcW = screenImageBoxSize.getWidth();
        int srcH = screenImageBoxSize.getHeight();

        Rect bounds = face.getBoundingBox();

        float eulerY = face.getHeadEulerAngleY();
        float eulerZ = face.getHeadEulerAngleZ();

        // mirror horizontally
        int erX = bounds.left;
        // With srcW 480, left 100 and right 200 become 280 and 380.
        bounds.left = (srcW - bounds.right);
        bounds.right = (srcW - erX);

        {
            // Each axis is scaled from frame to display size unless the factor is within 2% of 1,
            // and the int fields truncate; 480 to 1080 gives 2.25, so 280 and 380 become 630 and
            // 855.
            float scale = previewWidth * 1f / (srcW * 1f);
            float rangeMax = 1.02f;
            float rangeMin = 0.98f;
            if (scale < rangeMin || scale > rangeMax) {
                bounds.left *= scale;
                bounds.right *= scale;
            }
        }

        {
            float scale = previewHeight * 1f / (srcH * 1f);
            float rangeMax = 1.02f;
            float rangeMin = 0.98f;
            if (scale < rangeMin || scale > rangeMax) {
                bounds.top *= scale;
                bounds.bottom *= scale;
            }
        }

        Rect frame = ovalBounds;

        float l = frame.left;
        float r = frame.right;
        float t = frame.top;
        float b = frame.bottom;
        float h = (b - t);
        float w = (r - l);

        float faceL = bounds.left;
        float faceR = bounds.right;
        float faceT = bounds.top;
        float faceB = bounds.bottom;
        float faceW = (faceR - faceL)*1.0f;
        float faceH = (faceB - faceT)*1.0f;

        // keep face in center oval
        int faceCenterX = (int)(faceL*0.5f + faceR*0.5f);
        int faceCenterY = (int)(faceT*0.5f + faceB*0.5f);
        // With l 297 and r 783 the allowed centre range for x is 418 to 661.
        int ovalMinX = (int)(l*0.75f + r*0.25f);
        int ovalMaxX = (int)(l*0.25f + r*0.75f);
        int ovalMinY = (int)(t*0.75f + b*0.25f);
        int ovalMaxY = (int)(t*0.25f + b*0.75f);
        boolean isCentered = faceCenterX >= ovalMinX && faceCenterX <= ovalMaxX &&
                faceCenterY >= ovalMinY  && faceCenterY <= ovalMaxY;

        // Oval area over face area: an oval of 486x729 and a face of 243x300 give about 4.86,
        // above 2.0, so the text asks to move closer.
        float wScale = w*h*1.0f / (faceW * faceH * 1.0f);
        boolean isRightSize = wScale >= 0.5f && wScale <= 2.0f;
        faceAligned = isCentered && isRightSize;

        // Only one problem is reported at a time; when both fail, or both pass, the default
        // guidance shows.
        if (isCentered && !isRightSize) {
            if (wScale >= 2.0f) {
                statusText.setText("TOO FAR. Please move the camera closer to your face.");
            }
            else {
                statusText.setText("TOO CLOSE. Please move the camera away from your face.");
            }
        }
        else if (isRightSize && !isCentered) {
            statusText.setText("OFF-CENTER. Please center your face with the dotted outline.");
        }
        else {
            statusText.setText(defaultGuidance);
        }

        // The outline is hidden while controls are hidden; animateOval itself also refuses in that
        // state.
        drawOval(!controlsHidden ? bounds : null);
        animateOval(faceAligned);

        return;
    }

    /**
     * Averages every skipPx-th pixel of the row-major pixel array into a weighted luminance scaled
     * to 0..1; a uniform grey of 128 gives about 0.50.
     */
    public float measureBrightness(Bitmap photoBitmap, int skipPx) {
        float brightness;
        int bl = 0;
        int r = 0, g = 0, b = 0;
        int h = photoBitmap.getHeight();
        int w = photoBitmap.getWidth();
        int[] tmpRow = new int[h*w];
        photoBitmap.getPixels(tmpRow, 0, w, 0, 0, w, h);
        for (int i = 0; i < tmpRow.length; i+=skipPx) {
            int col = tmpRow[i];
            r += Color.red(col);
            g += Color.green(col);
            b += Color.blue(col);
            ++bl;
        }
        brightness = (float)((r*0.2126 + g*0.7152 + b*0.0722)/(bl*255f)); // BT. 709
        return brightness;
    }

    /**
     * Threshold on the measureBrightness scale used by detectFaces; darker photos are rejected.
     */
    float minBrightness=0.15f;

    private void retryFaceDetection()
    {
        detectFaces();
    }

    /**
     * photoBitmap is left in place; the next capture or load replaces it.
     */
    private void  retakePhoto() {
        capturedContainer.setVisibility(View.GONE);
        previewView.setVisibility(View.VISIBLE);
        showControls();
    }

    /**
     * Also shows loading, which stays until showCapturedPhoto, showControls or showError hides it.
     */
    private void hideCaptureControls() {
        showLoading();

        findViewById(R.id.takePhotoPanel).setVisibility(View.GONE);
        findViewById(R.id.hintPanel).setVisibility(View.GONE);
        findViewById(R.id.ovalFrame).setVisibility(View.GONE);
        controlsHidden = true;
    }

    /**
     * Restores the capture controls after any failed or rejected step; the take-photo panel is
     * always shown here, while the hint panel and oval depend on selfie mode.
     */
    private void showControls() {
        hideLoading();

        RelativeLayout oval = (RelativeLayout) findViewById(R.id.takePhotoPanel);
        RelativeLayout controls = (RelativeLayout) findViewById(R.id.hintPanel);

        oval.setVisibility(View.VISIBLE);
        controls.setVisibility(selfieFaceMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.ovalFrame).setVisibility(selfieFaceMode ? View.VISIBLE : View.GONE);

        controlsHidden = false;
    }

    /**
     * Swaps the live preview for the captured still and fades it in over 200 ms, where the retake
     * and use-photo buttons act on it.
     */
    private void showCapturedPhoto() {
        previewView.setVisibility(View.GONE);

        capturedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        capturedImage.setImageBitmap(photoBitmap);

        hideLoading();

        // display taken photo
        capturedContainer.setAlpha(0f);
        capturedContainer.setVisibility(View.VISIBLE);
        capturedContainer.animate().alpha(1f).setDuration(200);
    }

    /**
     * Success puts no data in the intent, so callers read the photo from AppUtils.capturedPhoto
     * and capturedPhotoPath; cancel clears temp photos first.
     */
    private void returnResult(boolean success) {
        if (!success) {
            AppUtils.clearTempPhotos();
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
        else {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Fades the take-photo panel in or out over 250 ms, hiding the hint panel during the fade, and
     * ignores calls made while a fade is running. Example: a fade-in starts at 0 ms; a misaligned
     * frame at 500 ms is ignored; one at 800 ms fades the panel out.
     */
    private void animateOval(boolean show)
    {
        if (ovalShown == show || animating || controlsHidden) {
            return;
        }

        if (show) {
            lastAlignTime = System.currentTimeMillis();
        }
        else {
            if ((System.currentTimeMillis()-lastAlignTime) < 750) return;
        }

        animating = true;

        RelativeLayout oval = (RelativeLayout) findViewById(R.id.takePhotoPanel);
        RelativeLayout controls = (RelativeLayout) findViewById(R.id.hintPanel);

        final float start = show ? 0f : 1f;
        final float finish = show ? 1f : 0f;

        oval.setAlpha(start);
        oval.setVisibility(View.VISIBLE);
        controls.setVisibility(View.GONE);

        oval.clearAnimation();
        Animation animation = new AlphaAnimation(start, finish);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After cancel the flags are left untouched since the activity is finishing;
                // animating stays true, which blocks further fades.
                if (cancelled)
                    return;

                if (!show) {
                    controls.setVisibility(selfieFaceMode ? View.VISIBLE : View.GONE);
                }
                oval.setVisibility(show ? View.VISIBLE: View.GONE);
                oval.setAlpha(1f);
                animating = false;
                ovalShown = show;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        oval.startAnimation(animation);
    }

    /**
     * Draws the face box as an ellipse on a transparent display-sized bitmap, or clears the
     * overlay when bounds is null; a new bitmap is made for every drawn frame.
     */
    private void drawOval( Rect bounds)
    {
        Bitmap bmOverlay = null;

        if (bounds != null) {
            bmOverlay = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bmOverlay);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#aaaaaa"));
            canvas.drawArc(bounds.left, bounds.top, bounds.right, bounds.bottom, 0f, 360f, false, paint);
        }

        ImageView imgView = (ImageView)findViewById(R.id.faceOverlay);
        imgView.setImageBitmap(bmOverlay);
    }

    private void onPhotoReady() {
        showCapturedPhoto();
    }

    /**
     * Worker-thread entry for processCapturedImage, which takes the decode branch because it is no
     * longer on the main thread.
     */
    private void processImage(ImageProxy image) {
        processCapturedImage(image);
    }

    private void onPhotoFailed() {
        showControls();
    }

    private void onDetectFace() {
        detectFaces();
    }

    /**
     * Worker-thread entry back into validatePhoto, which then picks the selfie or direct-save
     * branch.
     */
    private void onValidateRetry() {
        validatePhoto();
    }

    private void onPhotoSaved() {
        hideLoading();
        returnResult(true);
    }

    /**
     * Worker-thread entry into finishWithPhoto, which then writes the file.
     */
    private void onSavePhoto() {
        finishWithPhoto();
    }

    private void onSaveFailed() {
        showError("Unable to save the captured photo to a file. Please check the cPro app permissions for accessing files in the device Settings.");
    }

    /**
     * Runs on the main thread after a gallery load; with checkNsfw the server check runs before
     * validatePhoto.
     */
    private void onPhotoLoaded() {
        if (photoBitmap != null) {
            if (checkNsfw) {
                new NsfwCheckTask().execute();
            }
            else {
                validatePhoto();
            }
        }
        else {
            showError( "The selected photo file is unreadable. Please try another one.");
        }
    }

    private void loadUri(Uri data) {
        loadPhotoFromUri(data);
    }

    /**
     * Sends a reduced JPEG of photoBitmap to the server and treats a reply starting with "nsfw:1"
     * as rejected; other replies continue to validatePhoto.
     */
    private class NsfwCheckTask extends BackgroundTask<Void, Void, String>
    {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            // A missing bitmap counts as rejected.
            if (photoBitmap == null) return "nsfw:1";
            Bitmap bm = photoBitmap;
            // The scale is the smaller of 800/width and 800/height and is applied only below 0.95:
            // 1024x768 gives 0.78 and becomes 800x600, while 780x600 is sent unscaled.
            float resizeFactor = 800f / (photoBitmap.getWidth()*1f);
            if (resizeFactor > (800f / (photoBitmap.getHeight()*1f))) {
                resizeFactor = (800f / (photoBitmap.getHeight()*1f));
            }

            if (resizeFactor < 0.95f) {
                bm = Bitmap.createScaledBitmap(photoBitmap, (int)(photoBitmap.getWidth() * resizeFactor), (int)(photoBitmap.getHeight() * resizeFactor), false);
            }

            String data = "";
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 75, Base64 wrapped as a data URI in the "image" field alongside
                // the user name and pendingId.
                bm.compress( Bitmap.CompressFormat.JPEG, 75, baos);

                data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            }
            catch (Exception e) {}
            if (data.length() < 1) {
                return "";
            }

            String server = "https://" + AppUtils.serverHost;
            String api_url = server + "/a/check_nsfw.x";

            HashMap<String, String> map = new HashMap<>();
            map.put("u", AppUtils.currentUser.name);
            map.put("s", AppUtils.currentUser.pendingId);
            map.put("image", "data:image/jpeg;base64," + data);

            String server_response = HttpRequests.request("POST", api_url, map);

            return server_response;
        }

        @Override
        public void onPostExecute(String status) {
            if (cancelled) return;

            if (status.startsWith("nsfw:1")) {
                handleNsfwResult(true);
            }
            else {
                handleNsfwResult(false);
            }
        }
    }

    /**
     * Accepted photos go on to validatePhoto, which runs the face checks in selfie mode.
     */
    private void handleNsfwResult(boolean isNsfw) {
        if (!isNsfw) {
            validatePhoto();
        }
        else {
            showError("Inappropriate content detected. Please use a different photo.");
        }
    }

    /**
     * Every error uses dialog id 1, which onDialogResult ignores, so dismissing it just returns to
     * the current screen.
     */
    private void showError(String message) {
        hideLoading();
        showMessageDialog(1, "", message, true, false);
    }
}
