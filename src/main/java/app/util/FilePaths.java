/*
 * Turns a URI into a file path. A file URI gives its own path. Any other URI is queried through
 * the content resolver for the media DATA column, and only the first row is read. A null URI, a
 * missing row, a null value or any exception yields an empty string.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Resolves a picked image's URI to a file path. */
public final class FilePaths {
    private FilePaths() {
    }

    /** The file path behind a file:// or content:// URI; "" when it cannot be found. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return "";
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath() == null ? "" : uri.getPath();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String path = c.getString(0);
                if (path != null) return path;
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
