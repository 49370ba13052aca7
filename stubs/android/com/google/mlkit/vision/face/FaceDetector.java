/*
 * Stand-in for ML Kit face detection (not served here). Only the members the app calls. It finds
 * at most one "face": the box around every pixel that differs from the picture's corner colour, so
 * a plain picture has no face.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    public Task<List<Face>> process(InputImage image) {
        List<Face> faces = new ArrayList<>();
        Bitmap b = image.getBitmapInternal();
        if (b != null) {
            int bg = b.getPixel(0, 0);
            Rect box = null;
            for (int y = 0; y < b.getHeight(); y += 2)
                for (int x = 0; x < b.getWidth(); x += 2) {
                    int c = b.getPixel(x, y);
                    int d = Math.abs(Color.red(c) - Color.red(bg)) + Math.abs(Color.green(c) - Color.green(bg))
                            + Math.abs(Color.blue(c) - Color.blue(bg));
                    // Only even x and y are sampled, and a pixel counts when its summed red, green
                    // and blue distance from the corner reaches 48.
                    if (d < 48) continue;
                    if (box == null) box = new Rect(x, y, x + 1, y + 1);
                    else box.union(x, y);
                }
            if (box != null) faces.add(new Face(box));
        }
        return Tasks.forResult(faces);
    }
}
