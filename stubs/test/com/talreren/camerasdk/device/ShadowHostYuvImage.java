package com.talreren.camerasdk.device;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

/**
 * Stands in for the native JPEG encoder behind android.graphics.YuvImage.compressToJpeg, which
 * does nothing under Robolectric (compressToJpeg returns false): the NV21 area that YuvImage
 * works out is turned into colours (full-range YCbCr, as JPEG uses it) and written as a JPEG of
 * that quality. Other formats are left unencoded (false), as no caller uses them. Registered in
 * robolectric.properties (shadows=).
 */
@Implements(android.graphics.YuvImage.class)
public class ShadowHostYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
                                                  int[] offsets, int[] strides, int quality,
                                                  OutputStream stream, byte[] tempStorage) {
        if (format != ImageFormat.NV21) {
            return false;
        }
        // tempStorage, the native encoder's scratch buffer, is ignored; it does not change the
        // JPEG written.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                int uv = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;
                argb[y * width + x] = 0xff000000
                        | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344136 * u - 0.714136 * v) << 8
                        | clamp(luma + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
