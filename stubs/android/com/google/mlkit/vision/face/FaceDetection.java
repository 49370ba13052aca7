/*
 * Stand-in for ML Kit face detection (not served here). Only the members the app calls. It finds
 * at most one "face": the box around every pixel that differs from the picture's corner colour, so
 * a plain picture has no face.
 */
package com.google.mlkit.vision.face;

public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        // The options are ignored here, unlike ML Kit.
        return new FaceDetector();
    }
}
