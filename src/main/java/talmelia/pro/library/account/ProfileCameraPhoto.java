/*
 * Runs a front-camera screen for taking or choosing a profile photo that must show exactly one
 * face. CameraX binds a preview, per-frame analysis and still capture together. Each analysed
 * frame goes through ML Kit face detection and checkFacePosition, which compares the face box with
 * the oval frame and fades the take-photo guide in or out. A captured or gallery-picked bitmap
 * then passes checkFace (brightness, then face count) before showPhotoPreview stores it in
 * AppUtils.capturedPhoto, and confirm or cancel ends the activity through finishWithPhoto. Gallery
 * use depends on an upload purchase that background tasks check or buy, and a picked photo also
 * passes a server content check; the flags processing, animating, guideShown and cancelled tie
 * these paths together.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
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

import androidx.camera.core.CameraSelector;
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

import app.util.AlertDialogFragment;
import app.util.BackgroundTask;
import app.util.AppUtils;
import app.util.HttpUtil;
import app.util.SettingsStore;
import app.http.HttpRequests;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.mlkit.vision.face.FaceDetector;


import com.google.common.util.concurrent.ListenableFuture;


/**
 * Acts as its own click listener for the cancel, take-photo and choose-photo buttons, and receives
 * dialog outcomes through onDialogResult, where the "alert:<code>" tag set by the show* helpers
 * selects the follow-up action.
 */
public class ProfileCameraPhoto extends FragmentActivity implements View.OnClickListener, app.util.ActivityListener {

    /**
     * Whether the take-photo layout is the one currently shown. It changes only when a fade
     * finishes, and hideProcessingView reads it to restore either the guide or the buttons.
     */
    boolean guideShown = false;
    /**
     * Set by the cancel button just before finishing. Background tasks' onPostExecute and the
     * fade's end listener check it so they stop updating views once the screen is closing.
     */
    boolean cancelled = false;
    /**
     * True while a guide fade runs; setGuideVisible ignores every request until the fade's end
     * listener clears it.
     */
    boolean animating = false;
    /**
     * Bounds of face_frame in its parent's coordinates, kept current by the layout listener set in
     * onCreate. Until the first layout all four values are zero, so the centre ranges in
     * checkFacePosition collapse to zero.
     */
    Rect layoutBounds = new Rect(0, 0, 0, 0);
    /**
     * True from showProcessingView until hideProcessingView; while set, setGuideVisible does
     * nothing and checkFacePosition clears the outline instead of drawing it.
     */
    boolean processing = false;
    /**
     * Time of the last accepted request to show the guide; hide requests within 750 ms of it are
     * ignored.
     */
    long lastFaceTime = 0;
    String defaultHint = "Please align your head with the oval outline and a green 'take photo' button will appear.";
    /**
     * Outcome of the most recent checkFacePosition: the face is both centred and of acceptable
     * size.
     */
    boolean faceAligned = false;

    FaceDetector faceDetector;

    PreviewView previewView;
    ImageCapture imageCapture;
    com.r0adkll.slidr.model.SlidrInterface contextHelper;

    RelativeLayout resultLayout;
    ImageView photoView;
    TextView statusText;
    /**
     * Stays null until onCreate finds the view, which is why showLoading and hideLoading check it
     * first.
     */
    RelativeLayout loadingLayout = null;

    /**
     * Bitmap decoded from the gallery pick. NsfwCheckTask reads it on its background thread, and
     * onNsfwResult then hands it to checkFace.
     */
    Bitmap selectedPhoto = null;

    /**
     * A single thread runs both the analysis frames and the capture callbacks, so they never run
     * at the same time and never on the main thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Start at 1 so they are never zero; onCreate replaces them with the display's pixel size,
     * which scales face bounds and sizes the outline bitmap.
     */
    int screenWidth = 1, screenHeight = 1;

    /**
     * Compared with averageBrightness, which returns values from 0 to 1; a photo below 0.15 is
     * rejected as too dark.
     */
    float darkThreshold = 0.15F;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Display settings are applied again on every resume of fragments, not only once in
        // onCreate.
        AppUtils.applyDisplaySettings(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_camera_photo);

        // The spacers take the heights stored in AppUtils.topInsetPx and AppUtils.bottomInsetPx,
        // keeping the controls clear of the system bars.
        findViewById(R.id.top_spacer).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.bottom_spacer).getLayoutParams().height = AppUtils.bottomInsetPx;

        findViewById(R.id.top_spacer).setBackgroundColor(0);
        findViewById(R.id.bottom_spacer).setBackgroundColor(0);

        // Attaches the Slidr gesture helper to this activity with sensitivity 0.4 and keeps the
        // returned interface.
        contextHelper = com.r0adkll.slidr.Slidr.attach(this, new com.r0adkll.slidr.model.SlidrConfig.Builder()
            .sensitivity(0.4f)
            .build());

        AppUtils.applyDisplaySettings(this);

        previewView = (PreviewView) findViewById(R.id.camera_preview);
        resultLayout = (RelativeLayout) findViewById(R.id.photo_result_layout);
        photoView = (ImageView) findViewById(R.id.photo_result_image);

        // Read once here; onConfigurationChanged only re-sizes the frame and does not refresh
        // these two values.
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;

        FaceDetector detector;

        // One detector instance serves both the live frame analysis and the still-photo check in
        // checkFace.
        detector = com.google.mlkit.vision.face.FaceDetection.getClient(
                new com.google.mlkit.vision.face.FaceDetectorOptions.Builder()
                        .setPerformanceMode(2)
                        .build()
            );

        faceDetector = detector;

        // Binding happens asynchronously, so imageCapture stays null until the provider future
        // completes and bindCamera runs.
        initCamera();

        findViewById(R.id.cancel_button).setOnClickListener(this);
        ((Button)findViewById(R.id.cancel_button)).setTypeface(AppUtils.appTypeface);

        findViewById(R.id.take_photo_button).setOnClickListener(this);
        ((Button)findViewById(R.id.take_photo_button)).setTypeface(AppUtils.appTypeface);

        findViewById(R.id.choose_photo_button).setOnClickListener(this);

        ((TextView)findViewById(R.id.loading_title)).setTypeface(AppUtils.appTypeface);

        loadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);

        // Copies the frame's new position on every layout pass, including those triggered by
        // layoutPreview, so checkFacePosition always compares against the current oval.
        findViewById(R.id.face_frame).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layoutBounds.left = left;
                layoutBounds.top = top;
                layoutBounds.right = right;
                layoutBounds.bottom = bottom;
            }
        });

        statusText = (TextView)findViewById(R.id.hint_text);
        statusText.setText(defaultHint);

        ((Button)findViewById(R.id.retake_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                discardPhoto();
            }
        });

        ((Button)findViewById(R.id.use_photo_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPhoto();
            }
        });

        // Sizes the face frame for the current screen before the first layout; the listener above
        // then records its bounds.
        layoutPreview();

        // guideShown starts false, so this call returns at its first check and the layouts keep
        // the visibility set in the XML layout.
        setGuideVisible(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initCamera() {

        // The provider is obtained asynchronously; the listener runs on the main executor, where
        // bindCamera calls bindToLifecycle. Any exception is swallowed, which leaves the camera
        // unbound and imageCapture null.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindCamera(cameraProvider);
                } catch (Exception e) {
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Selects the front lens and binds preview, analysis and capture to this activity's lifecycle
     * in one call, so CameraX starts and stops all three with the activity.
     */
    void bindCamera(ProcessCameraProvider cameraProvider) {

        Preview preview = new Preview.Builder ().build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
            .setBackpressureStrategy(0).build();

        // Every frame goes to analyzeFrame on the single-thread executor. CameraX delivers no
        // further frames until the current ImageProxy is closed, so analyzeFrame must close it on
        // every path.
        imageAnalysis.setAnalyzer(executor,  new ImageAnalysis.Analyzer() {

            @Override
            public void analyze(ImageProxy image) {

                analyzeFrame(image);
            }
        });

        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(0)
                .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                .build();

        // Connects the preview use case to the PreviewView surface so frames appear on screen.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis, imageCapture);

    }

    /**
     * The processing view goes up before capture so processing is already true; that blocks guide
     * fades and outline drawing while the photo is taken and checked.
     */
    private void capturePhoto() {
        showProcessingView();
        takePicture();
    }

    private void takePicture() {
        // Both callbacks arrive on the executor thread, so checkFace is posted back to the UI
        // thread, where it touches views.
        imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {

            @Override
            public void onCaptureSuccess(ImageProxy image) {

                // The capture's rotation is applied to the decoded bitmap so it is upright before
                // the face check and the preview.
                final int rotationDegrees = image.getImageInfo().getRotationDegrees();

                final Bitmap bitmap = AppUtils.rotateBitmap(imageToBitmap(image.getImage()), rotationDegrees);

                super.onCaptureSuccess(image);

                // Closed only after the bitmap has been decoded, because the plane buffer cannot
                // be read once the image is closed.
                image.close();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkFace(bitmap);
                    }
                });
            }

            @Override
            public void onError(ImageCaptureException exception) {
                super.onError(exception);

                //Handle exception
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // checkFace with null only hides the processing view, returning the user
                        // to the live camera.
                        checkFace(null);
                    }
                });
            }
        });
    }

    /**
     * Without a stored purchase flag the server is asked first; CheckUploadTask then either opens
     * the gallery or shows the purchase offer.
     */
    private void choosePhoto() {

        if (!AppUtils.photoUploadPurchase) {
            new CheckUploadTask().execute();
            return;
        }

        openGallery();
    }

    private void openGallery() {

        // Shows the loading layout with an empty message while the chooser is open;
        // onActivityResult later hides it or replaces its text.
        showLoading("");

        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            // Request code 8118 is the value onActivityResult matches to recognise this pick.
            startActivityForResult(Intent.createChooser(intent, "Select Profile Photo"), 8118);
        } catch (Exception err) {
            showError("Unable to open the Photo Albums.");
        }
    }

    /**
     * A flagged photo ends in an error alert, which also hides loading. Otherwise the loading
     * layout is swapped for the processing view and the decoded photo goes through the same face
     * check as a camera capture.
     */
    private void onNsfwResult(boolean isNsfw) {

        if (isNsfw) {
            showError("Inappropriate content detected. Please use a different photo.");
            return;
        }

        hideLoading();

        showProcessingView();

        checkFace(selectedPhoto);
    }

    /**
     * Ends in one of three ways: a one-face photo moves on to the preview; a dark, faceless or
     * multi-face photo raises an alert and restores the camera; a null bitmap just restores the
     * camera.
     */
    private void checkFace(Bitmap bitmap) {

        if (bitmap == null) {
            hideProcessingView();
            return;
        }

        // Brightness is sampled at every 4th pixel. For example, a photo whose pixels are all grey
        // 38 scores 38/255, about 0.149, which is under 0.15 and rejected.
        if (averageBrightness(bitmap, 4) < darkThreshold) {
            hideProcessingView();
            showMessageAlert(1, "", "This photo is too dark. Please turn the lights on.", true, false);
            return;
        }

        // Rotation 0 tells the detector to take the bitmap as it is; camera captures were already
        // rotated upright in takePicture.
        com.google.mlkit.vision.common.InputImage image = com.google.mlkit.vision.common.InputImage.fromBitmap(bitmap, 0);

        faceDetector
            .process(image)
            .addOnSuccessListener(new OnSuccessListener<List<com.google.mlkit.vision.face.Face>>() {
                @Override
                public void onSuccess(List<com.google.mlkit.vision.face.Face> faces) {

                    int faceCount = faces.size();

                    // Exactly one face: the processing view stays up until the preview finishes
                    // fading in, so live analysis remains blocked meanwhile.
                    if (faceCount == 1) {
                        showPhotoPreview(bitmap);
                        return;
                    }

                    hideProcessingView();

                    if (faceCount == 0) {
                        showMessageAlert(1, "", "No faces detected on this photo. Please try a different selfie.", true, false);
                        return;
                    }

                    showMessageAlert(1, "", "Multiple faces appear on this photo, but there should be only one. Please try a different selfie.", true, false);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception error) {
                    hideProcessingView();
                    showMessageAlert(1, "", "No faces detected on this photo. Please try a different selfie.", true, false);
                }
            })
            .addOnCompleteListener(new OnCompleteListener<List<com.google.mlkit.vision.face.Face>>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<List<com.google.mlkit.vision.face.Face>> task) {
                }
            });
    }

    private void confirmPhoto() {
        finishWithPhoto(AppUtils.capturedPhoto);
    }

    /**
     * Hides the result overlay and restores the camera controls according to guideShown; once
     * processing is false, live analysis may draw outlines and change the guide again.
     */
    private void discardPhoto() {
        resultLayout.setVisibility(View.GONE);
        hideProcessingView();
    }

    /**
     * A null bitmap both clears AppUtils.capturedPhoto and reports RESULT_CANCELED. confirmPhoto
     * passes whatever showPhotoPreview last stored there.
     */
    private void finishWithPhoto(Bitmap bitmap) {
        AppUtils.capturedPhoto = bitmap;

        // The Intent carries no data; callers receive the photo through the static
        // AppUtils.capturedPhoto and only learn OK or CANCELED from the result code.
        setResult((bitmap == null) ? RESULT_CANCELED : RESULT_OK, new Intent());
        finish();
    }

    /**
     * Runs on the executor thread for each preview frame. The frame's face position drives the
     * outline and guide, and both the proxy and its image are released once detection completes.
     */
    private void analyzeFrame(ImageProxy image) {

        Image mediaImage = image.getImage();

        // A proxy without a media image is closed at once so CameraX can deliver the next frame.
        if (mediaImage == null) {
            image.close();
            return;
        }

        final int rotationDegrees = image.getImageInfo().getRotationDegrees();

        // The detector is given the frame's rotation, so the face boxes it returns are in upright
        // image coordinates.
        com.google.mlkit.vision.common.InputImage inputImage = com.google.mlkit.vision.common.InputImage.fromMediaImage(mediaImage, rotationDegrees);

        final Size size;

        // Width and height are swapped for rotations of about 90 or 270 degrees
        if ((rotationDegrees > 45 && rotationDegrees < 135) ||
            (rotationDegrees > 225 && rotationDegrees < 315)) {

            // For example, a 640x480 frame with rotation 270 falls in the 225 to 315 range and
            // gives an upright size of 480x640.
            size = new Size(inputImage.getHeight(), inputImage.getWidth());

        } else {

            size = new Size(inputImage.getWidth(), inputImage.getHeight());
        }

        faceDetector
            .process(inputImage)
            .addOnSuccessListener(new OnSuccessListener<List<com.google.mlkit.vision.face.Face>>() {
                @Override
                public void onSuccess(List<com.google.mlkit.vision.face.Face> faces) {

                    // Only a single face is checked for position; zero or several faces clear the
                    // outline and ask for the guide to hide, subject to the 750 ms hold.
                    if (faces.size() == 1) {
                        checkFacePosition(faces.get(0), size, rotationDegrees);
                    } else {
                        drawFaceOutline(null);
                        setGuideVisible(false);
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception error) {
                    drawFaceOutline(null);
                    setGuideVisible(false);
                }
            })
            .addOnCompleteListener(new OnCompleteListener<List<com.google.mlkit.vision.face.Face>>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<List<com.google.mlkit.vision.face.Face>> task) {
                    // Closing happens in the completion listener, which runs after success or
                    // failure, because the detector reads the image buffer while processing.
                    image.close();
                    mediaImage.close();
                }
            });
    }

    /**
     * Adds up the red, green and blue channels of every sample-th pixel, weights the sums 0.2126,
     * 0.7152 and 0.0722, and divides by the sample count times 255. The result runs from 0 for
     * black to 1 for white; for example, an all-white bitmap gives 1.0. sample must be at least 1.
     */
    public float averageBrightness(Bitmap bitmap, int sample) {

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int totalPixel = height * width;
        int[] pixels = new int[totalPixel];
        int totalEffective = 0, totalRed = 0, totalGreen = 0, totalBlue = 0;

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // The stride runs through the flat row-major array, so samples cross row ends; a 1000x1000
        // bitmap with sample 4 reads 250,000 pixels.
        for (int i = 0; i < totalPixel; i += sample) {

            int pixel = pixels[i];

            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);

            totalRed += red;
            totalGreen += green;
            totalBlue += blue;

            totalEffective++;
        }

        double grayscale = totalRed * 0.2126 +
            totalGreen * 0.7152 +
            totalBlue * 0.0722;

        return (float) (grayscale / (totalEffective * 255.0F));
    }

    /**
     * Maps the detector's face box into screen pixels, then tests two rules against the frame's
     * bounds. The face centre must lie in the middle half of the frame in both directions, and the
     * frame-to-face area ratio must be between 0.5 and 2. The outcome sets faceAligned, the hint
     * text, the outline and the guide.
     */
    private void checkFacePosition(com.google.mlkit.vision.face.Face checkFace, Size inputSize, int rotation) {

        // Cleared first so the flag never keeps a value from an earlier frame.
        faceAligned = false;

        int inputWidth = inputSize.getWidth();
        int inputHeight = inputSize.getHeight();

        final Rect bounds = checkFace.getBoundingBox();

        checkFace.getHeadEulerAngleY();
        checkFace.getHeadEulerAngleZ();

        // Mirror the bounds horizontally
        int newLeft = inputWidth - bounds.right;
        // For example, with an input width of 480, a box from 100 to 200 becomes 280 to 380,
        // matching the mirrored front-camera preview.
        int newRight = inputWidth - bounds.left;

        bounds.left = newLeft;
        bounds.right = newRight;

        // Scales frame coordinates to screen pixels; scales within 2% of 1 are skipped. For
        // example, a 1080-pixel screen and a 480-pixel frame give 2.25, so a left edge of 280
        // becomes 630.
        float widthScale = (screenWidth * 1.0f) / (inputWidth * 1.0f);
        float heightScale = (screenHeight * 1.0f) / (inputHeight * 1.0f);

        if (widthScale < 0.98f || widthScale > 1.02f) {
            bounds.left = (int) (bounds.left * widthScale);
            bounds.right = (int) (bounds.right * widthScale);
        }

        if (heightScale < 0.98f || heightScale > 1.02f) {
            bounds.top = (int) (bounds.top * heightScale);
            bounds.bottom = (int) (bounds.bottom * heightScale);
        }

        // Each centre range keeps the middle half of the frame. For example, frame left 100 and
        // right 500 give centerMinX 200 and centerMaxX 400.
        float devScale = 0.25f;

        int centerMinX = (int) ((layoutBounds.left * (1f - devScale)) + (layoutBounds.right * devScale));
        int centerMaxX = (int) ((layoutBounds.left * devScale) + (layoutBounds.right * (1f - devScale)));

        int centerMinY = (int) ((layoutBounds.top * (1f - devScale)) + (layoutBounds.bottom * devScale));
        int centerMaxY = (int) ((layoutBounds.top * devScale) + (layoutBounds.bottom * (1f - devScale)));

        int centerX = (int) (bounds.left * 0.5f + bounds.right * 0.5f);
        int centerY = (int) (bounds.top * 0.5f + bounds.bottom * 0.5f);

        boolean centerXValid = centerX >= centerMinX && centerX <= centerMaxX;
        boolean centerYValid = centerY >= centerMinY && centerY <= centerMaxY;

        boolean centered = centerXValid && centerYValid;

        int areaLayout = (layoutBounds.right - layoutBounds.left) * (layoutBounds.bottom - layoutBounds.top);
        int areaFace = (bounds.right - bounds.left) * (bounds.bottom - bounds.top);

        // Float division, so a zero-area face gives infinity and counts as too far. For example, a
        // 400x600 frame (240,000) and a 300x300 face (90,000) give about 2.67, which is too far.
        float sizeFactor = (areaLayout * 1.0f) / (areaFace * 1.0f);

        boolean sized = (sizeFactor >= 0.5f && sizeFactor <= 2.0f);

        faceAligned = centered && sized;

        // Specific hints appear only when exactly one rule fails; when both pass or both fail, the
        // default hint is shown.
        if (centered && !sized) {
            if (sizeFactor >= 2.0f) {
                statusText.setText("TOO FAR. Please move the camera closer to your face.");
            } else {
                statusText.setText("TOO CLOSE. Please move the camera away from your face.");
            }
        } else if (sized && !centered) {
            statusText.setText("OFF-CENTER. Please center your face with the dotted outline.");
        } else {
            statusText.setText(defaultHint);
        }

        // The outline is drawn in screen coordinates unless a capture or check is in progress, in
        // which case any previous outline is cleared.
        drawFaceOutline(!processing ? bounds : null);
        setGuideVisible(faceAligned);
    }

    /**
     * Fades the take-photo layout in or out over 250 ms, while the regular buttons are hidden
     * during the fade. A request is ignored if it matches the current state, if a fade is running,
     * or while processing.
     */
    private void setGuideVisible(boolean visible) {

        if (guideShown == visible) return;
        if (animating) return;
        if (processing) return;

        long currentTime = System.currentTimeMillis();

        if (visible) {
            lastFaceTime = currentTime;
        } else {
            // lastFaceTime changes only when a show request gets this far, so the hold counts from
            // the start of the show fade. For example, with a show at 1000 ms, a hide at 1500 ms
            // is ignored and one at 1800 ms proceeds.
            if ((currentTime - lastFaceTime) < 750) return;
        }

        animating = true;

        final RelativeLayout layout = (RelativeLayout)findViewById(R.id.take_photo_layout);
        final RelativeLayout buttons = (RelativeLayout)findViewById(R.id.buttons_layout);

        float endAlpha = visible ? 1.0f : 0.0f;
        float startAlpha = visible ? 0.0f : 1.0f;

        // Made visible at the starting alpha even when hiding, so the fade-out is seen; the final
        // visibility is settled in onAnimationEnd.
        layout.setAlpha(startAlpha);
        layout.setVisibility(View.VISIBLE);

        buttons.setVisibility(View.GONE);

        layout.clearAnimation();

        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        alphaAnimation.setDuration(250);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {

                // After cancel, the end state is never applied and animating stays true, so no
                // further fade can start.
                if (!cancelled) {

                    // The buttons return only when the guide has fully faded out, so the guide and
                    // the buttons take turns.
                    if (!visible) buttons.setVisibility(View.VISIBLE);

                    layout.setVisibility(visible ? View.VISIBLE : View.GONE);
                    // AlphaAnimation changes only how the view is drawn, so the view's own alpha,
                    // set to startAlpha above, is put back to 1 for the next fade.
                    layout.setAlpha(1.0f);

                    animating = false;
                    guideShown = visible;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        layout.startAnimation(alphaAnimation);
    }

    /**
     * Builds a new screen-sized transparent bitmap with a grey oval traced inside the given
     * bounds; null clears the overlay image.
     */
    private void drawFaceOutline(Rect bounds) {

        Bitmap bitmap = null;

        if (bounds != null) {

            bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#aaaaaa"));

            // Sweeping 0 to 360 degrees with useCenter false strokes a closed ellipse inscribed in
            // the rectangle, without lines to the centre.
            canvas.drawArc(bounds.left, bounds.top, bounds.right, bounds.bottom, 0, 360, false, paint);
        }

        final ImageView imageView = (ImageView)findViewById(R.id.face_outline);

        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);

        // Resizes the face frame for the new orientation; the layout listener then updates
        // layoutBounds.
        layoutPreview();
    }

    /**
     * Sizes the frame at 45% of the screen width with a height 1.5 times that, capped at 45% of
     * the screen height, and puts 40% of the leftover height above it. For example, a 1080x2340
     * screen gives 486x729 with a top margin of 644. A 2340x1080 screen hits the cap: height 486,
     * width 324, margin 237.
     */
    private void layoutPreview() {

        RelativeLayout wrapper = (RelativeLayout)findViewById(R.id.face_frame);

        int widthProportion = 45;

        float scale = 1.5f;

        float width = (getResources().getDisplayMetrics().widthPixels * (widthProportion * 0.01f));
        float height = width * scale;

        float maxHeight = (getResources().getDisplayMetrics().heightPixels * (widthProportion * 0.01f));

        if (height > maxHeight) {
            height = maxHeight;
            width = height / scale;
        }

        float marginTop = (getResources().getDisplayMetrics().heightPixels - height) * 0.4f;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(0, (int) marginTop, 0, 0);

        wrapper.setLayoutParams(params);

        wrapper.requestLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the gallery pick started with code 8118 is handled here.
        if (requestCode == 8118) {

            if (resultCode == RESULT_OK) {

                showLoading("processing photo...");

                String message;

                // A missing result Intent or URI gives the "Empty file" message.
                if (data != null && data.getData() != null) {

                    selectedPhoto = null;

                    try {
                        // Any exception while opening or decoding leaves selectedPhoto null, which
                        // leads to the unreadable-file message.
                        selectedPhoto = AppUtils.decodeStream(getContentResolver().openInputStream(data.getData()), 1024, 1024);
                    } catch (Exception ignored) {}

                    if (selectedPhoto != null) {
                        // The loading layout stays up; onNsfwResult replaces it with either an
                        // error or the processing view.
                        new NsfwCheckTask().execute();
                        return;
                    }

                    message = "The selected photo file is unreadable. Please try another one.";
                } else {
                    message = "Empty file selected...";
                }

                showError(message);
                return;
            }

            // A result other than OK, such as a cancelled chooser, clears both the loading and
            // processing overlays.
            hideLoading();
            hideProcessingView();
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.cancel_button) {
            // Set before finishing so pending background tasks and a running fade leave the views
            // alone.
            cancelled = true;
            finishWithPhoto(null);
            return;
        }

        if (view.getId() == R.id.take_photo_button) {
            capturePhoto();
            return;
        }

        if (view.getId() == R.id.choose_photo_button) {
            choosePhoto();
            return;
        }
    }

    @Override
    public void onDialogResult(String tag, boolean cancelled, CharSequence actionResult) {

        if (cancelled) {

            if (tag.startsWith("alert:")) {

                int code = 0;

                try {
                    code = Integer.parseInt(tag.split(":")[1]);
                } catch (Exception ignored) {}
            }

            return;
        }

        if (tag.startsWith("alert:")) {
            int code = 0;

            try {
                code = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ignored) {}

            // Code 2 is the insufficient-funds choice, which broadcasts OpenWalletView locally.
            // Code 3 is the purchase confirmation, which opens the gallery once it ends
            // uncancelled.
            if (code == 2 || code == 3) {

                if (code == 2) {
                    Intent intent = new Intent("OpenWalletView");
                    intent.putExtra("startWithCoinPacks", "1");
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else if (code == 3) {
                    openGallery();
                }
            }

            // Code 4001 is the offer dialog from CheckUploadTask. Its result has the form
            // "embeddedButton:<view id>", so the buy button's id starts purchaseUpload and the
            // cancel button's id does nothing.
            if (code == 4001) {

                if (actionResult.toString().startsWith("embeddedButton:")) {
                    int buttonId = 0;
                    try {
                        buttonId = Integer.parseInt(actionResult.toString().replace("embeddedButton:", ""));
                    } catch (Exception ignored) {}
                    if (buttonId == R.id.offerCancelButton) {
                        return;
                    }
                    if (buttonId == R.id.offerBuyButton) {
                        purchaseUpload();
                    }
                    return;
                }
            }
        }
    }

    /**
     * The loading text stays until PurchaseUploadTask's onPostExecute hides it.
     */
    private void purchaseUpload() {

        showLoading("purchasing Photo Upload...");

        new PurchaseUploadTask().execute();
    }

    /**
     * Shows the loading layout and its text; the view lookup happens only after the null check.
     */
    private void showLoading(String message) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
            ((TextView)loadingLayout.findViewById(R.id.loading_text)).setText(message);
        }
    }

    /**
     * Errors always use alert code 1, which onDialogResult acts on in no way.
     */
    private void showError(String message) {
        hideLoading();
        showMessageAlert(1, "", message, true, false);
    }

    private void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The style argument is passed to AlertDialogFragment.newWithViewId as the layout to show, and
     * the dialog is tagged "alert:<code>". Any exception while showing is swallowed, so the dialog
     * is simply not shown.
     */
    private void showDialog(int code, String message, int style, boolean autoClose, boolean closePreviousDialogs) {

        DialogFragment dialog = AlertDialogFragment.newWithViewId(message, style, autoClose, closePreviousDialogs);

        try {
            dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + code);
        } catch (Exception ignored) {}
    }

    /**
     * Tagged "alert:<code>" like the other helpers, so onDialogResult can tell which choice was
     * answered; any failure to show is ignored.
     */
    private void showChoiceAlert(int code, String title, String message, String positiveButton, String negativeButton) {

        try {
            DialogFragment dialogFragment = AlertDialogFragment.newWithButtons(title, message, positiveButton, negativeButton);

            dialogFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + code);
        } catch (Exception ignored) {}
    }

    /**
     * Code 1 is used for plain notices, code 3 for the purchase confirmation that opens the
     * gallery afterward.
     */
    private void showMessageAlert(int code, String title, String body, boolean autoClose, boolean closePreviousDialogs) {

        try {
            DialogFragment dialog = AlertDialogFragment.newWithMessage(title, body, autoClose, closePreviousDialogs);

            dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + code);
        } catch (Exception ignored) {}
    }

    /**
     * Fades the result overlay in over 200 ms and hides the processing view only when the fade
     * ends, so live analysis stays blocked until then.
     */
    private void showPhotoPreview(Bitmap photo) {

        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setImageBitmap(photo);

        resultLayout.setAlpha(0);
        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.animate()
            .alpha(1f)
            .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            hideProcessingView();
                        }
                    });

        // The accepted photo waits in AppUtils.capturedPhoto until the user confirms. Retake leaves
        // it there, and only cancel clears it.
        AppUtils.capturedPhoto = photo;
    }

    /**
     * Copies the first plane's full buffer, rewound to position 0, and decodes it as a compressed
     * image; BitmapFactory returns null if the bytes cannot be decoded.
     */
    private Bitmap imageToBitmap(Image image) {

        ByteBuffer buffer = image.getPlanes()[0].getBuffer();

        ((Buffer) buffer).rewind();

        byte[] data = new byte[buffer.capacity()];
        buffer.get(data);
        byte[] clone = data.clone();

        return BitmapFactory.decodeByteArray(clone, 0, clone.length);
    }

    /**
     * Hides the guide, buttons and frame and sets processing, which stops setGuideVisible and
     * outline drawing.
     */
    private void showProcessingView() {
        findViewById(R.id.take_photo_layout).setVisibility(View.GONE);
        findViewById(R.id.buttons_layout).setVisibility(View.GONE);
        findViewById(R.id.face_frame).setVisibility(View.GONE);
        findViewById(R.id.processing_layout).setVisibility(View.VISIBLE);

        processing = true;
    }

    /**
     * Brings back whichever of the guide or the buttons guideShown says was showing, then clears
     * processing.
     */
    private void hideProcessingView() {
        findViewById(R.id.take_photo_layout).setVisibility(guideShown ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttons_layout).setVisibility(guideShown ? View.GONE : View.VISIBLE);
        findViewById(R.id.face_frame).setVisibility(View.VISIBLE);
        findViewById(R.id.processing_layout).setVisibility(View.GONE);

        processing = false;
    }

    /**
     * Asks the server whether the current user already owns photo upload; a reply starting "p:1"
     * sets and saves the flag, and onPostExecute then opens the gallery or shows the offer.
     */
    private class CheckUploadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            showLoading("checking Photo Upload...");
        }

        @Override
        public Void doInBackground(Void... voids) {

            String reader;
            String url;

            // The query carries the current user's name and extra fields as the u and k
            // parameters.
            url = "https://" + AppUtils.serverHost +
                "/a/upph_r1.x?u=" + AppUtils.currentUser.name +
                "&k=" + AppUtils.currentUser.extra;

            reader = HttpUtil.fetchBody(url);

            // Any other reply leaves AppUtils.photoUploadPurchase as it was.
            if (reader.startsWith("p:1")) {
                AppUtils.photoUploadPurchase = true;
                SettingsStore.savePhotoUploadPurchase();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void data) {

            // After cancel, the result is dropped and no gallery or dialog opens.
            if (cancelled) return;

            hideLoading();

            if (AppUtils.photoUploadPurchase) {
                openGallery();
                return;
            }

            // The offer dialog uses code 4001; its embedded buttons report back through
            // onDialogResult.
            showDialog(4001, "", R.layout.photo_upload_offer, false, false);
        }
    }

    /**
     * Sends an encrypted purchase request and reads the reply. It sets missingCoins or newBalance,
     * and possibly the purchase flag, for onPostExecute to choose among error, insufficient-funds,
     * success and generic messages.
     */
    private class PurchaseUploadTask extends BackgroundTask<Void, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute.
         */
        private int missingCoins = 0;
        private int newBalance = 0;

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(Void... voids) {

            String response = "", url;

            // Reset on every run so values from an earlier attempt cannot leak into this result.
            missingCoins = 0;
            newBalance = 0;

            // The first 16 characters of the decoded secret become the AES key, as UTF-8 bytes.
            String aesKey = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
            // User name and extra are joined with "~" and a fixed trailing field, then encrypted
            // as one string.
            String params = AppUtils.currentUser.name + "~" + AppUtils.currentUser.extra + "~900";

            try {
                SecretKeySpec keySpec;
                Cipher cipher;
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                // get key
                keySpec = new SecretKeySpec(aesKey.getBytes("UTF8"), "AES");

                // add IV
                IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8"));

                // encrypt
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                // The ciphertext is Base64-encoded and then URL-encoded before being posted as the
                // e field.
                byte[] result = cipher.doFinal(params.getBytes("UTF8"));

                String encodedResult = Base64.encodeToString(result, Base64.DEFAULT);
                encodedResult = AppUtils.urlEncode(encodedResult);

                HashMap<String, String> postVars;
                postVars = new HashMap<>();

                url = "https://" + AppUtils.serverHost + "/c/photoupload.php";
                postVars.put("e", encodedResult);

                // send params
                String reader;
                reader = HttpRequests.request("POST", url, postVars);

                String action = reader.trim();
                response = action;

                // A reply like "delta_b:250" gives missingCoins 250, parsed through
                // AppUtils.parseIntInRange with a 0 to 100000 range.
                if (action.startsWith("delta_b:")) {
                    // insufficient coins

                    action = action.replaceFirst("^delta_b:", "");
                    missingCoins = AppUtils.parseIntInRange(action, 0, 0, 100000);

                } else if (action.startsWith("b:") && action.split(" ").length == 2) {
                    // success

                    //0 = b / 1 = t
                    newBalance = AppUtils.parseIntInRange(action.split(" ")[0].replaceFirst("^b:", ""), 0, 0, 100000000);
                    // A success reply has exactly two space-separated parts, "b:<balance>
                    // t:<value>"; a t value above 1 marks the upload as purchased and saves the
                    // flag.
                    long expiresAt = AppUtils.parseLongOrDefault(action.split(" ")[1].replaceFirst("^t:", ""), 0L, 0L, Long.MAX_VALUE);

                    if (expiresAt > 1) {
                        AppUtils.photoUploadPurchase = true;
                        SettingsStore.savePhotoUploadPurchase();
                    }
                } else {
                    // Any other reply gets the "error:" prefix, which onPostExecute strips and
                    // shows.
                    response = "error:Server is not responding. Please try again in 10-15 minutes.";
                }
            } catch (Exception ignored) {}

            // An exception above leaves response empty; onPostExecute then shows the purchase
            // thanks if the flag is already set and the generic server message otherwise.
            try {
                Thread.sleep(500);
            } catch (Exception ignored) {}

            return response;
        }

        @Override
        public void onPostExecute(String result) {

            if (cancelled) return;

            hideLoading();

            // For example, "error:Server is not responding..." is shown without its prefix under
            // code 1.
            if (result.startsWith("error:")) {
                result = result.replace("error:", "");
                showMessageAlert(1, "", result, true, false);
                return;
            }

            // A positive shortfall offers the wallet through choice code 2.
            if (missingCoins > 0) {

                String message = "You need " + missingCoins + " additional cPro Coins to purchase Photo Upload.";

                showChoiceAlert(2, "Insufficient funds", message, "Open Wallet", "");

                return;
            }

            // Success uses code 3, so closing the message opens the gallery.
            if (AppUtils.photoUploadPurchase) {

                String message = "Thank you for purchasing Photo Upload. Your new balance is " + newBalance + " cPro Coins.";

                showMessageAlert(3, "", message, true, false);

                return;
            }

            showMessageAlert(1, "", "Server is not responding. Please try again in 10-15 minutes.", true, false);
        }
    }

    /**
     * Shrinks the picked photo to fit within 800x800, JPEG-encodes it at quality 75, and posts it
     * as a Base64 data URI with the user's name and pendingId; onPostExecute treats a reply
     * starting "nsfw:1" as flagged.
     */
    private class NsfwCheckTask extends BackgroundTask<Void, Void, String> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(Void... voids) {

            // A missing photo returns the flagged reply, so onNsfwResult shows the
            // inappropriate-content error.
            if (selectedPhoto == null) return "nsfw:1";

            HashMap<String, String> postVars;
            String reader = null;
            String url;

            float scale_factor;
            // The smaller ratio decides the scale. For example, 1024x768 gives 0.78125 and becomes
            // 800x600, while 820x600 gives about 0.976, which is not below 0.95, so the photo is
            // sent as it is.
            float scale_width = ((float)800 / (float)selectedPhoto.getWidth());
            float scale_height = ((float)800 / (float)selectedPhoto.getHeight());

            if (scale_width < scale_height) {
                scale_factor = scale_width;
            } else {
                scale_factor = scale_height;
            }

            Bitmap imageBitmap;

            if (scale_factor < 0.95f) {
                imageBitmap = Bitmap.createScaledBitmap(
                    selectedPhoto,
                    (int) ((float) selectedPhoto.getWidth() * scale_factor),
                    (int) ((float) selectedPhoto.getHeight() * scale_factor),
                    false
                );
            } else {
                imageBitmap = selectedPhoto;
            }

            String encodedImageData = "";

            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                byte[] byteArray = stream.toByteArray();
                encodedImageData = Base64.encodeToString(byteArray, Base64.DEFAULT);
            } catch (Exception e) {}

            // When encoding fails, an empty reply is returned; it does not start with "nsfw:1", so
            // onNsfwResult passes the photo on to the face check.
            if (encodedImageData.length() < 1) {
                return "";
            }

            url = "https://" + AppUtils.serverHost + "/a/check_nsfw.x";

            postVars = new HashMap<>();
            postVars.put("u", AppUtils.currentUser.name);
            postVars.put("s", AppUtils.currentUser.pendingId);
            postVars.put("image", "data:image/jpeg;base64," + encodedImageData);

            reader = HttpRequests.request("POST", url, postVars);

            return reader;
        }

        @Override
        public void onPostExecute(String data) {

            if (cancelled) return;

            // Only a reply starting "nsfw:1" counts as flagged; any other reply lets the photo go
            // on to checkFace.
            onNsfwResult(data.startsWith("nsfw:1"));
        }
    }
}
