/*
 * Stand-in for ML Kit face detection (not served here). Only the members the app calls. It finds
 * at most one "face": the box around every pixel that differs from the picture's corner colour, so
 * a plain picture has no face.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

public class InputImage {
    final Bitmap bitmap;
    private final int width, height;

    private InputImage(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        // Keeps no pixels, so FaceDetector here finds no face in it, unlike ML Kit.
        return new InputImage(null, image.getWidth(), image.getHeight());
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
