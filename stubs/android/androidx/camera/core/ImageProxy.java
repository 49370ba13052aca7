/*
 * Stand-in for CameraX (not served here): a camera that gives a plain image. Only the members the
 * app calls.
 */
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    interface PlaneProxy {
        ByteBuffer getBuffer();
    }

    ImageInfo getImageInfo();

    PlaneProxy[] getPlanes();

    Image getImage();

    void close();
}
