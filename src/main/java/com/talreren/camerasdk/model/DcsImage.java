/*
 * Wraps one bitmap, either passed in or decoded from a file path, and exposes its width, height
 * and the bitmap itself. Both constructors reject bad input by throwing, so a constructed instance
 * always has a non-null oriBitmap.
 */
package com.talreren.camerasdk.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talreren.camerasdk.exception.DcsDataFormatInvalidException;
import com.talreren.camerasdk.exception.DcsFileNotFoundException;
import com.talreren.camerasdk.exception.DcsValueNotValidException;

import java.io.File;

public class DcsImage {
    private Context context;
    /**
     * Package-private so that DcsDocument can read the source bitmap and replace it.
     */
    Bitmap oriBitmap;

    public DcsImage(Bitmap bitmap, Context context) {
        if (null == bitmap) {
            throw new DcsValueNotValidException("bitmap");
        }
        this.oriBitmap = bitmap;
        this.context = context;
    }

    public int getHeight() {
        return oriBitmap.getHeight();
    }

    public Bitmap getImage() {
        return this.oriBitmap;
    }

    public int getWidth() {
        return oriBitmap.getWidth();
    }

    /**
     * A null path, a missing file and undecodable data each raise a distinct exception, in that
     * order.
     */
    public DcsImage(String fileName, Context context) {
        if (null == fileName) {
            throw new DcsValueNotValidException("fileName");
        }
        File file = new File(fileName);
        if (!file.exists()) {
            throw new DcsFileNotFoundException(fileName);
        }
        oriBitmap = BitmapFactory.decodeFile(fileName);
        if (oriBitmap == null) {
            throw new DcsDataFormatInvalidException(fileName);
        }
        this.context = context;
    }
}
