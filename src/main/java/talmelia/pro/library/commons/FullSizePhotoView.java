/*
 * Full-screen activity that shows one image file, named by the "imageFileName" intent extra, in a
 * zoomable view that allows up to 4x zoom. A swipe dismisses it through Slidr. The close button or
 * a tap on the photo finishes it. The save button copies the file into the public Pictures
 * directory and has the media scanner index the copy. Display settings from AppUtils are applied
 * in onCreate and again each time fragments resume.
 */
package talmelia.pro.library.commons;

import talmelia.pro.library.R;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrListener;

import talmelia.pro.library.TouchImageView;

import java.io.File;


import app.util.ActivityListener;
import app.util.AppUtils;

public class FullSizePhotoView extends FragmentActivity implements View.OnClickListener, ActivityListener {

    private String imagePath;

    private TouchImageView photoView;
    SlidrInterface zoomController;

    private void savePhotoToGallery() {
        File picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        picturesPath.mkdirs();
        // Gives a nine-digit suffix from 100000000 to 999999999, because Math.random() is below 1;
        // for example, 0.5 gives 450000000 + 100000000 = 550000000.
        int randomSuffix = (int)(Math.random()*900000000) + 100000000;
        File outFile = new File (picturesPath, "photo." + randomSuffix + ".jpg");

        // Copy photo file to Gallery
        File inFile = new File (imagePath);
        // Copy errors are swallowed, so the exists check below is what decides whether the scan
        // and toast happen.
        try {
            AppUtils.copyFile(inFile, outFile);
        }
        catch (Exception ex) { }

        // The toast rebuilds the same file name from randomSuffix, so the user sees the exact name
        // of the saved copy.
        if (outFile.exists()) {
            // Have MediaScannerConnection index the saved image
            String [] toBeScanned = {outFile.toString()};
            MediaScannerConnection.scanFile(this, toBeScanned, null,	new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });

            // Advise user where saved
            Toast.makeText(this, "Photo saved to Gallery as:\n" + "photo." + randomSuffix + ".jpg", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDialogResult(String dialogTag, boolean canceled, CharSequence input) {
        // Tags take the form "alert:<number>"; a tag with a missing or non-numeric part after the
        // colon throws, and the exception is ignored.
        if (!canceled && dialogTag.startsWith("alert:")) {
            try {
                int buttonIndex = Integer.parseInt(dialogTag.split(":")[1]);
            }
            catch (Exception ex) {
            }
        }
    }

    @Override
    public void onClick(View v){
        if (v.getId() == R.id.closeButton) {
            this.finish();
        }
        if (v.getId() == R.id.saveButton) {
            savePhotoToGallery();
        }
        // Tapping the image closes the activity, the same as the close button.
        if (v.getId() == R.id.photoView) {
            this.finish();
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullsize_photo_layout);

        // The container height comes from the shared AppUtils.imageAreaHeight rather than from the
        // layout file.
        findViewById(R.id.photoContainer).getLayoutParams().height = AppUtils.imageAreaHeight;
        findViewById(R.id.photoContainer).setBackgroundColor(Color.TRANSPARENT);

        AppUtils.applyDisplaySettings(this);

        // Slidr adds swipe-to-dismiss, with the scrim behind the sliding activity starting at 40%
        // opacity.
        zoomController = Slidr.attach(this, new SlidrConfig.Builder()
                .scrimStartAlpha(0.4f)
                .listener(new SlidrListener() {
					@Override
					public void onSlideChange(float slideOffset) {

					}

					@Override
					public void onSlideStateChanged(int newState) {
					}

					@Override
					public void onSlideOpened() {

					}

					@Override
					public boolean onSlideClosed() {
						// The keyboard is hidden as the slide closes the activity.
						AppUtils.hideKeyboard(FullSizePhotoView.this);
						return false;
					}
				})
                .build());

        findViewById(R.id.closeButton).setOnClickListener(this);
        findViewById(R.id.saveButton).setOnClickListener(this);
        ((Button)findViewById(R.id.closeButton)).setTypeface(AppUtils.iconTypeface);
        ((Button)findViewById(R.id.saveButton)).setTypeface(AppUtils.iconTypeface);

        photoView = (TouchImageView)this.findViewById(R.id.photoView);
        photoView.setOnClickListener(this);

        // Initialize from activity Intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("imageFileName") != null) {
                imagePath = extras.getString("imageFileName");
            }
        }

        // With no path there is nothing to show, so the activity finishes, and the return skips
        // the rest of setup.
        if (imagePath == null || imagePath.length() == 0) {
            this.finish();
            return;
        }

        // The bitmap is loaded within a 4096x4096 limit; if it is null, setup stops before the
        // view is filled or the overlay is hidden.
        Bitmap bm = AppUtils.loadBitmap(imagePath, 4096, 4096);

        if (bm == null) { return; }

        photoView.setImageBitmap(bm);
        photoView.setMaxZoom(4f);
        photoView.setVisibility(View.VISIBLE);

        // The overlay may be absent from the layout; it is hidden only when it exists.
        RelativeLayout overlayLayout = (RelativeLayout)findViewById(R.id.overlayLayout);
        if (overlayLayout != null) {
            overlayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Display settings are applied again whenever fragments resume, not only at creation.
        AppUtils.applyDisplaySettings(this);
    }


}
