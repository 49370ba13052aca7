/*
 * Stand-in for CameraX (not served here): a camera that gives a plain image. Only the members the
 * app calls.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;

    int targetRotation;

    public static abstract class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static class Builder {
        private int rotation;

        public Builder setCaptureMode(int mode) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public ImageCapture build() {
            ImageCapture capture = new ImageCapture();
            capture.targetRotation = rotation;
            return capture;
        }
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        if (!bound) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Camera not bound")));
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(128, 128, 128)); // the picture: a plain grey JPEG
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        ByteBuffer jpeg = ByteBuffer.wrap(out.toByteArray());
        ImageProxy image = new ImageProxy() {
            public ImageInfo getImageInfo() {
                return () -> 0;
            }

            public PlaneProxy[] getPlanes() {
                return new PlaneProxy[]{() -> jpeg};
            }

            public Image getImage() {
                return null;
            }

            public void close() {
            }
        };
        executor.execute(() -> callback.onCaptureSuccess(image));
    }
}
