/*
 * Stand-in for CameraX (not served here): a camera that gives a plain image. Only the members the
 * app calls.
 */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    /**
     * Takes a message only; CameraX's constructor also takes an error code.
     */
    public ImageCaptureException(String message) {
        super(message);
    }
}
