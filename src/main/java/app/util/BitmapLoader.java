/*
 * Loads images from a url or from a dated on-disk cache and decodes them to a requested size.
 * loadBitmap and loadCachedBitmap build a cache path from the url: the cache root, a day-of-month
 * folder, a two-character subfolder and a flattened file name. They try a cached copy from today
 * or from the recent days given by getRecentDays. Only when that yields no bitmap do they call
 * decodeSampled with the url, which also writes the download to today's file. decodeSampled reads
 * all bytes into memory, picks a power-of-two sample size, then crops or fits the bitmap to the
 * target; all members are static and share only the dayCount setting.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@SuppressWarnings("unchecked")
public abstract class BitmapLoader {

    // Number of recent days whose cache folders are searched for an image
    public static int dayCount = 5;

    // Get the days of the month of today and the preceding days
    public static Integer[] getRecentDays() {
        // Index 0 is today, so callers scanning the array check newer folders first.
        int cDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        Integer[] result = new Integer[dayCount];
        for (int i = 0; i < dayCount; i++) {
            // Go back i days and wrap around below the first day of the month
            int day = cDay - i;
            // The wrap always adds 31: on the 2nd with dayCount 5 the result is 2, 1, 31, 30, 29.
            if (day <= 0) {
                day += 31;
            }
            result[i] = day;
        }
        return result;
    }

    // Close an input or output stream without throwing Exceptions
    public static void closeQuietly(Closeable c) {
        try {
            // A null argument is ignored so finally blocks can pass streams that were never
            // opened, and close failures are swallowed.
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }

    // Copy bytes from an InputStream to an OutputStream
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        // Reads 4 KB chunks until read returns -1; neither stream is closed here, so the caller
        // owns both.
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    // Copy bytes from an InputStream to two OutputStreams
    public static void copyStreamToTwo(InputStream input,
                                       OutputStream output0, OutputStream output1) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        // Each chunk goes to both outputs before the next read, so both get identical bytes in the
        // same order; an exception from either write stops the copy.
        while ((bytesRead = input.read(buffer)) != -1) {
            output0.write(buffer, 0, bytesRead);
            output1.write(buffer, 0, bytesRead);
        }
    }

    // Get either the bitmap image belonging to a url from the cache or, if
    // that fails, load it from the internet
    public static Bitmap loadBitmap(String urlString, Context mContext,
                                    int width, int height) {
        // Always center-crops; a width or height of 0 or less returns the image at its decoded
        // size instead.
        return loadCachedBitmap(urlString, mContext, width, height, true);
    }

    // Get the bitmap image belonging to a url from the cache, or download
    // it and store it in the cache
    public static Bitmap loadCachedBitmap(String urlString,
                                          Context mContext, int width, int height, boolean crop) {
        File cacheFile = null;
        File fallbackFile = null;
        // An empty name, from a url with no path after the host, leaves both files null, so
        // nothing is read from or written to the cache.
        String filename = fileNameFromUrl(urlString);
        if (filename.length() > 0) {
            // Today's day of the month names the folder that new downloads are written to.
            int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            String subDir = subDirFromUrl(urlString);

            File cacheRootDir = getImageCacheDir(mContext);
            File cacheDayDir = new File(cacheRootDir, "" + day);
            File cacheSubDir = new File(cacheDayDir, subDir);

            // If mkdirs fails, the following check skips the cache and the image is downloaded
            // without being stored.
            if (!cacheSubDir.exists())
                cacheSubDir.mkdirs();

            if (cacheSubDir.exists()) {
                cacheFile = new File(cacheSubDir, filename);
                if (!cacheFile.exists()) {
                    fallbackFile = null;
                    // Searches the folders from getRecentDays, newest first, and stops at the
                    // first one holding the same subfolder and file name; index 0 is today again,
                    // already known to be missing.
                    for (int i = 0; i < BitmapLoader.getRecentDays().length && fallbackFile == null; i++) {
                        day = BitmapLoader.getRecentDays()[i];
                        cacheDayDir = new File(cacheRootDir, "" + day);
                        cacheSubDir = new File(cacheDayDir, subDir);
                        if (cacheSubDir.exists()) {
                            fallbackFile = new File(cacheSubDir, filename);
                            if (!fallbackFile.exists()) {
                                fallbackFile = null;
                            }
                        }
                    }
                } else {
                    // A copy from today is decoded directly as the first attempt.
                    fallbackFile = cacheFile;
                }
            }
        }

        Bitmap logo =null;

        // With a null url, decodeSampled reads only the local file, and it returns null at once
        // when no cached copy was found.
        logo=BitmapLoader.decodeSampled(null, fallbackFile, width, height, crop);
        if (logo!=null){
            return logo;
        }

        // Reached when no cached copy exists or it could not be decoded; the download then
        // overwrites today's file, or is not stored when cacheFile is null.
        return BitmapLoader.decodeSampled(urlString, cacheFile, width, height, crop);

    }

    // Get a bitmap image by loading it from either a url or a local file and
    // provide the result in a desired size range; if both are given, the
    // downloaded bytes are also written to the file
    public static Bitmap decodeSampled(String urlString, File cacheFile,
                                       int targetWidth, int targetHeight, boolean crop) {
        if (urlString == null && cacheFile == null) {
            return null;
        }
        boolean noResizing = false;
        // Zero or negative target sizes mean the bitmap is returned at its full decoded size.
        if (targetWidth < 1 || targetHeight < 1) {
            noResizing = true;
        }

        Bitmap result = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        OutputStream fcos = null;
        BufferedOutputStream bos = null;
        BufferedInputStream stream = null;
        ByteArrayOutputStream baos = null;

        try {

            // A url takes precedence over the file, which then serves only as a write target.
            if (urlString != null) {
                stream = new BufferedInputStream(
                        (InputStream) new URL(urlString).openStream(), 4096);
            } else {
                fis = new FileInputStream(cacheFile);
                stream = new BufferedInputStream(fis, 4096);
            }

            // All bytes are kept in memory because they are decoded twice, once for bounds and
            // once for pixels.
            baos = new ByteArrayOutputStream();
            bos = new BufferedOutputStream(baos, 4096);

            // Save the incoming bytes to a cache file if it's the first use of
            // this image
            if (cacheFile != null && urlString != null) {
                // The file is written during the same copy that fills the memory buffer, so the
                // bytes are read only once.
                fos = new FileOutputStream(cacheFile);
                fcos = new BufferedOutputStream(fos);
                copyStreamToTwo(stream, bos, fcos);
                // Flushed here so the file holds every byte even if decoding below throws.
                fcos.flush();
            } else {
                copyStream(stream, bos);
            }
            bos.flush();
            byte[] bytes = baos.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode returns null and only fills outWidth and outHeight for the size
            // calculation.
            options.inJustDecodeBounds = !noResizing; // Calculate size only when resizing follows
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory
                        .decodeByteArray(bytes, 0, bytes.length, options);
            } catch (Exception e) {
                // A failed decode leaves bmp null, so the full-size path returns null.
                System.gc();
            }
            if (noResizing) {
                return bmp;
            }

            // Calculate size: halve the sample size while the image stays at
            // least as big as the target, so small images are never upscaled
            int scale = 1;
            // Example: a 1000x800 source with a 200x150 target passes at scale 1 (500 and 400) and
            // at 2 (250 and 200), then fails at 4 (125 < 200), so scale is 4 and the decode is
            // about 250x200.
            while ((!noResizing)
                    && options.outWidth / scale / 2 >= targetWidth
                    && options.outHeight / scale / 2 >= targetHeight) {
                scale *= 2;
            }

            // Decode with calculated size
            options = new BitmapFactory.Options();
            // A fresh Options object clears inJustDecodeBounds, so this pass produces pixels.
            options.inSampleSize = scale;
            bmp = null;
            try {
                bmp = BitmapFactory
                        .decodeByteArray(bytes, 0, bytes.length, options);
            } catch (Exception e) {
                System.gc();
            }

            int size = 0;
            // Scale to the exact target size
            if (bmp != null) {
                int w = bmp.getWidth();
                int h = bmp.getHeight();

                // An empty bitmap skips scaling and leaves result null.
                if (w > 0 && h > 0) {

                    if (crop) {
                        // Center crop
                        float bps = (float) w / (float) h;
                        float cps = (float) targetWidth / (float) targetHeight;

                        int xstart = 0;
                        int ystart = 0;

                        // bps is the source aspect ratio and cps the target's; a wider source
                        // keeps its full height and trims width, otherwise the full width is kept
                        // and height trimmed.
                        if (bps > cps) {
                            size = (int) (h * cps + 0.5f);
                            if (size > w) {
                                size = w;
                            }
                            if (size < 1) {
                                size = 1;
                            }
                            xstart = (w - size) / 2;
                            // These clamps keep the crop rectangle inside the bitmap, because
                            // createBitmap throws when the region passes an edge.
                            if (xstart + size > w) {
                                xstart = xstart - 1;
                            }
                            if (xstart < 0) {
                                xstart = 0;
                            }
                            w = size;
                        } else {
                            // Continuing the example, 250x200 into 200x150: 1.25 is not above
                            // 1.333, so size = 250/1.333+0.5 = 188, ystart = (200-188)/2 = 6, and
                            // h becomes 188.
                            size = (int) (w / cps + 0.5f);
                            if (size > h) {
                                size = h;
                            }
                            if (size < 1) {
                                size = 1;
                            }
                            ystart = (h - size) / 2;
                            if (ystart + size > h) {
                                ystart = ystart - 1;
                            }
                            if (ystart < 0) {
                                ystart = 0;
                            }

                            h = size;

                        }

                        Matrix matrix = new Matrix();
                        // Scaling by target over region size makes the output targetWidth by
                        // targetHeight up to rounding; the 250x188 region is scaled by 0.8 and
                        // about 0.798.
                        matrix.postScale(targetWidth / (float) w, targetHeight
                                / (float) h);
                        try {
                            bmp = Bitmap.createBitmap(bmp, xstart, ystart,
                                    w, h, matrix, true);
                            result = bmp;
                        } catch (Exception e) {
                            System.gc();
                        }
                    }

                    else {
                        // Scaling to fit
                        float scaleX = (targetWidth * 1.0f) / (w * 1.0f);
                        float scaleY = (targetHeight * 1.0f) / (h * 1.0f);
                        // The smaller factor fits the whole image without cropping: 250x200 into
                        // 200x150 uses min(0.8, 0.75) = 0.75 and gives about 188x150, so one side
                        // can fall short of the target.
                        float scale1 = (scaleX < scaleY ? scaleX : scaleY);

                        Matrix matrix = new Matrix();
                        matrix.postScale(scale1, scale1);
                        try {
                            bmp = Bitmap.createBitmap(bmp, 0, 0,
                                    w, h, matrix, true);
                            result = bmp;
                        } catch (Exception e) {
                            System.gc();
                        }

                    }

                }
            }
        } catch (Exception e) {
            // Any network, file or decode failure ends with a null result rather than a thrown
            // exception.
            System.gc();
        } finally {
            closeQuietly(stream);
            closeQuietly(bos);
            closeQuietly(fis);
            closeQuietly(fos);
            closeQuietly(fcos);
        }
        return result;
    }

    // Get a unique file name from the url
    public static String fileNameFromUrl(String url) {
        // Example: a url whose part after the scheme is host/img/a-b.png?x=1 loses the query and
        // the extension. Punctuation then turns it into host/img/a_b, and dropping the host
        // segment yields img_a_b.
        url = url.replace("http://", "").replace("https://", "");
        // The lazy match is anchored to the end, so everything from the first question mark onward
        // is removed.
        url = url.replaceAll("\\?.+?$", "");
        url = url.replaceAll("\\.(jpg|jpeg|gif|png|svg|JPG|JPEG|GIF|PNG|SVG)$", "");
        url = url.replaceAll("[^a-zA-Z0-9/]", "_");
        String[] splits = url.split("\\/");
        ArrayList<String> splitsList = new ArrayList(Arrays.asList(splits));
        // Nothing after the host leaves one segment and an empty name, which loadCachedBitmap
        // treats as not cacheable.
        if (splitsList.size() < 2) {
            return "";
        }
        splitsList.remove(0);
        return TextUtils.join("_", splitsList);
    }

    public static File getImageCacheDir(Context context) {
        boolean storageAvailable = false;
        File appDir = null;
        try {
            // External storage is used only when write permission is granted and the media is
            // mounted; an exception during the check falls back to internal storage.
            if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            }
        } catch (Exception errBmp) {
        }
        if (storageAvailable) {
            File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (picturesDir != null) {
                appDir = new File(picturesDir, "cPro_images");
            }
        }
        if (appDir == null) {
            // Internal app storage is used when external storage is unavailable or
            // getExternalFilesDir returns null.
            appDir = new File(context.getApplicationContext().getFilesDir(), "cPro_images");
        }
        // The mkdirs result is not checked; loadCachedBitmap checks whether its own subfolder
        // exists.
        appDir.mkdirs();
        return appDir;
    }

    // Get a two-character name for the image subfolder from the url
    public static String subDirFromUrl(String url) {
        String[] splits = url.split("\\/");
        String lastSplits = "00";
        // Fewer than three segments, or last two segments that join to two characters or fewer,
        // give 00; last segments img and a.png give im.
        if (splits.length >= 3) {
            lastSplits = splits[splits.length - 2] + splits[splits.length - 1];
            if (lastSplits.length() > 2) {
                lastSplits = lastSplits.substring(0, 2);
            } else {
                lastSplits = "00";
            }
        }
        return lastSplits;
    }

}
