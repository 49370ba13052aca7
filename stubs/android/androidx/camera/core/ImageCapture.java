/*
 * Stand-in for CameraX (not served here): a camera that gives the run's picture (JVM setting
 * camera.picture, a file) or a plain grey one. Only the members the app calls.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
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

        /**
         * The mode is ignored here, unlike CameraX, where it affects capture.
         */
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
        // the picture: the file that the run names in the JVM setting camera.picture, else plain grey
        String file = System.getProperty("camera.picture");
        Bitmap picture = file == null ? null : BitmapFactory.decodeFile(file);
        if (picture == null) {
            picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(128, 128, 128));
        }
        final Bitmap bitmap = picture;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        ByteBuffer jpeg = ByteBuffer.wrap(out.toByteArray());
        // a JPEG capture: its one plane holds the whole file
        Image.Plane plane = new Image.Plane() {
            public int getRowStride() {
                return 0;
            }

            public int getPixelStride() {
                return 0;
            }

            public ByteBuffer getBuffer() {
                return jpeg;
            }
        };
        Image frame = new Image() {
            public int getFormat() {
                return ImageFormat.JPEG;
            }

            public int getWidth() {
                return bitmap.getWidth();
            }

            public int getHeight() {
                return bitmap.getHeight();
            }

            public long getTimestamp() {
                return 0;
            }

            public int getTransform() {
                return 0;
            }

            public int getScalingMode() {
                return 0;
            }

            public Plane[] getPlanes() {
                return new Plane[]{plane};
            }

            public void close() {
            }
        };
        ImageProxy image = new ImageProxy() {
            public ImageInfo getImageInfo() {
                // Rotation is always 0 here, whatever target rotation was set; CameraX reports the
                // turn needed for that target.
                return () -> 0;
            }

            public PlaneProxy[] getPlanes() {
                return new PlaneProxy[]{() -> jpeg};
            }

            public Image getImage() {
                return frame;
            }

            // Close does nothing here; in CameraX it frees the image's buffers.
            public void close() {
            }
        };
        executor.execute(() -> callback.onCaptureSuccess(image));
    }
}
