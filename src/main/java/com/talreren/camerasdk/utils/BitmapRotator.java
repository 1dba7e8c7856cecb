package com.talreren.camerasdk.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Turns bitmaps clockwise by a number of degrees; the result is large enough for the whole
 * turned picture.
 */
public class BitmapRotator {

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Whole turns, negative ones like -360 included, return the same bitmap, not a copy.
        if (degrees % 360 == 0) {
            return bitmap;
        }
        return rotate(bitmap, (float) degrees);
    }

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the resampled pixels at angles that are not quarter turns.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
