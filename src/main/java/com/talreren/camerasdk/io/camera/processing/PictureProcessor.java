package com.talreren.camerasdk.io.camera.processing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import com.talreren.camerasdk.model.DcsBuffer;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;
import com.talreren.camerasdk.utils.BitmapRotator;
import com.talreren.camerasdk.view.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Turns a picture from the camera into a buffer entry. Off the main thread it decodes the JPEG,
 * turns it upright as its EXIF orientation says, and makes a DcsImage (mode 1) or a DcsDocument
 * with its detected boundary (mode 2); then, on the main thread, it adds the entry to the buffer
 * as the current one and calls back. A picture that cannot be decoded calls back with nulls and
 * adds nothing.
 */
public class PictureProcessor {

    private static final int MODE_DOCUMENT = 2;

    /**
     * One daemon thread: pictures are handled one at a time, in the order they come, and the
     * thread does not keep the process alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PictureProcessor");
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface PictureCallback {
        void onProcessed(Bitmap bitmap, DcsImage img);
    }

    /**
     * The buffer must be a DcsEditBuffer, as the cast demands; the callback always runs on the
     * main thread.
     */
    public static void process(final byte[] jpeg, final int mode, final Context context,
                               final DcsBuffer buffer, final PictureCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A null picture is treated like one that cannot be decoded, so exifDegrees never
                // sees null.
                Bitmap decoded = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                DcsImage image = null;
                if (decoded == null) {
                    Logger.error("the picture could not be decoded");
                } else {
                    // The orientation is read from the original bytes, since BitmapFactory ignores
                    // EXIF orientation.
                    decoded = BitmapRotator.rotate(decoded, exifDegrees(jpeg));
                    if (mode == MODE_DOCUMENT) {
                        DcsDocument document = new DcsDocument(decoded, context);
                        // detection is slow: done here rather than on the main thread
                        document.getDocumentBoundary();
                        image = document;
                    } else {
                        image = new DcsImage(decoded, context);
                    }
                }
                final Bitmap bitmap = decoded;
                final DcsImage img = image;
                // The buffer is changed only on the main thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // true makes the new entry the current one.
                        if (img != null) {
                            ((DcsEditBuffer) buffer).addImage(img, true);
                        }
                        // Called on failure too, with both arguments null.
                        callback.onProcessed(bitmap, img);
                    }
                });
            }
        });
    }

    private static int exifDegrees(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            // A missing tag counts as normal; mirrored orientations fall to the default and are
            // not turned.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Unreadable EXIF data leaves the picture as decoded.
            Logger.error("EXIF data unreadable: %s", e.getMessage());
            return 0;
        }
    }
}
