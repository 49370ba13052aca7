/*
 * Shadows MediaStore.Images.Media.getBitmap for Robolectric by opening the Uri through the given
 * ContentResolver and decoding the whole stream.
 */
package talmelia.pro.library;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's MediaStore.Images.Media.getBitmap: Robolectric's own gives a blank 100x100 picture in
 * NATIVE graphics mode; this one decodes the content, as the platform does (robolectric.properties).
 */
@Implements(MediaStore.Images.Media.class)
public class HostMediaStore {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        // The stream is closed even if decoding throws; undecodable content gives null, not an
        // exception.
        try (InputStream in = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
