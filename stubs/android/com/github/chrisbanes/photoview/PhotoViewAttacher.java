/*
 * Stand-in for the PhotoView library (not served by Maven Central): hands a tap on the photo to a
 * click listener.
 */
package com.github.chrisbanes.photoview;

import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher {
    private final ImageView view;

    public PhotoViewAttacher(ImageView imageView) {
        view = imageView;
    }

    /**
     * Only clicks are passed on; no zoom gestures are added.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }
}
