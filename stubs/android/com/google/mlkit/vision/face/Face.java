/*
 * Stand-in for ML Kit face detection (not served here). Only the members the app calls. It finds
 * at most one "face": the box around every pixel that differs from the picture's corner colour, so
 * a plain picture has no face.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect box;

    Face(Rect box) {
        this.box = box;
    }

    public Rect getBoundingBox() {
        return box;
    }

    /**
     * Both angles are always 0 here; ML Kit estimates them from the face.
     */
    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }
}
