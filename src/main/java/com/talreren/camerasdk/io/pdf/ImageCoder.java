/*
 * Converts image files or byte arrays into Android Bitmaps, and writes Bitmaps to streams as PNG
 * or JPEG. A null result from BitmapFactory is turned into an SDK exception. encodeToStream
 * collects the output of encode in memory.
 */
package com.talreren.camerasdk.io.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talreren.camerasdk.exception.DcsDataFormatInvalidException;
import com.talreren.camerasdk.exception.DcsFileNotFoundException;
import com.talreren.camerasdk.exception.DcsFileReadException;
import com.talreren.camerasdk.io.DcsEncodeParameter;
import com.talreren.camerasdk.io.DcsJPEGEncodeParameter;
import com.talreren.camerasdk.io.DcsPNGEncodeParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

public class ImageCoder {
    /**
     * When decoding returns null, the file is checked to choose the exception. A missing file
     * throws DcsFileNotFoundException. A file that exists and is readable but does not decode
     * throws DcsDataFormatInvalidException. Any other case throws DcsFileReadException.
     */
    public Bitmap decodeFile(String inputPath) {
        com.talreren.camerasdk.view.logging.Logger.debug("ImageCoder:decode image file to Bitmap begins.");
        Bitmap bitmap = BitmapFactory.decodeFile(inputPath);
        if (bitmap == null) {
            File inputFile = new File(inputPath);
            if (!inputFile.exists()) {
                throw new DcsFileNotFoundException(inputPath);
            } else if (inputFile.canRead()) {
                throw new DcsDataFormatInvalidException();
            } else {
                throw new DcsFileReadException();
            }
        }
        com.talreren.camerasdk.view.logging.Logger.debug("ImageCoder:decode image file to Bitmap ends.");
        return bitmap;
    }

    public Bitmap decodeBytes(byte[] inputBytes) {
        com.talreren.camerasdk.view.logging.Logger.debug("ImageCoder:decode iamge data to Bitmap begins.");
        // The whole array is decoded, from offset 0 to its length; a null array fails on .length
        // before any decoding.
        Bitmap bitmap = BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.length);
        if (bitmap == null) {
            throw new DcsDataFormatInvalidException();
        }
        com.talreren.camerasdk.view.logging.Logger.debug("ImageCoder:decode iamge data to Bitmap ends.");
        return bitmap;
    }

    public ByteArrayOutputStream encodeToStream(Bitmap bitmap, DcsEncodeParameter encodeParameter, ProgressListener progressListener) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        encode(bitmap, stream, encodeParameter, progressListener);
        return stream;
    }

    /**
     * Only PNG and JPEG parameters produce output; any other parameter type leaves the stream
     * untouched and throws nothing.
     */
    public void encode(Bitmap bitmap, OutputStream stream, DcsEncodeParameter encodeParameter, ProgressListener progressListener) {
        com.talreren.camerasdk.view.logging.Logger.debug("ImageCoder:encode Bitmap to OutputStream begins.");
        if (encodeParameter instanceof DcsPNGEncodeParameter) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } else if (encodeParameter instanceof DcsJPEGEncodeParameter) {
            // The quality is a fraction scaled to 0–100 and truncated by the cast, so 0.85 gives
            // 85 and 0.859 also gives 85.
            bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (((DcsJPEGEncodeParameter) encodeParameter).getQuality() * 100f), stream);
        }
        com.talreren.camerasdk.view.logging.Logger.debug("ImageCoder:encode Bitmap to OutputStream ends.");
    }
}
