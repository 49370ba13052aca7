/*
 * Stand-in for CameraX (not served here): a camera that gives a plain image. Only the members the
 * app calls.
 */
package androidx.camera.core;

public abstract class UseCase {
    /** True while bound to a camera by ProcessCameraProvider.bindToLifecycle. */
    public boolean bound = false;
}
