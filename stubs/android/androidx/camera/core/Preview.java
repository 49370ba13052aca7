/*
 * Stand-in for CameraX (not served here): a camera that gives a plain image. Only the members the
 * app calls.
 */
package androidx.camera.core;

public class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    SurfaceProvider surfaceProvider;

    /**
     * The provider is only kept and nothing is drawn, unlike CameraX's preview.
     */
    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
