/*
 * Treats an image as a photographed document: it finds the page's four corners and returns a
 * perspective-corrected bitmap. Corners come from DocumentProcessor.detectDocument, from the
 * caller via setDocumentBoundary, or from a full-frame fallback. getImage then runs autoProcess on
 * them whenever the license is valid and the corners differ from the full frame. The boundary
 * array is cached in one field that all three methods share.
 */
package com.talreren.camerasdk.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talreren.camerasdk.document.DocumentProcessor;
import com.talreren.camerasdk.document.LicenseManager;
import com.talreren.camerasdk.exception.DcsDataFormatInvalidException;
import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsFileNotFoundException;
import com.talreren.camerasdk.exception.DcsValueNotValidException;
import com.talreren.camerasdk.view.logging.Logger;

import java.io.File;

public class DcsDocument extends DcsImage {
    /**
     * Eight ints in the order top-left, top-right, bottom-right, bottom-left, each as an x then y
     * pair; null until first computed or set.
     */
    private int[] boundaries;

    public DcsDocument(Bitmap bitmap, Context context) {
        super(bitmap, context);
        oriBitmap = bitmap;
    }

    /**
     * 获取原始图片的perspective的边界数组.值为长度为8的数组，表示方式1： x[0],y[0],x[1],y[1],x[2],y[2],x[3],y[3],
     * 对应左上，右上，右下和左下.
     *
     * @return 8个值的数组
     */
    public int[] getDocumentBoundary() {
        if (oriBitmap != null) {
            if (boundaries == null) {
                try {
                    // Halves the longest side until it is at most 1000 and doubles the scale each
                    // time; for example 3000 gives 1500 and then 750, with scale 4.
                    int origin = oriBitmap.getWidth() > oriBitmap.getHeight() ? oriBitmap.getWidth() : oriBitmap.getHeight();
                    int scale = 1;
                    while (origin > 1000) {
                        scale *= 2;
                        origin /=  2;
                    }

                    boundaries = DocumentProcessor.detectDocument(oriBitmap, scale);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (boundaries == null) {
                // The fallback covers the whole bitmap, for example {0,0,799,0,799,599,0,599} for
                // an 800x600 image.
                boundaries = new int[8];
                boundaries[0] = 0;
                boundaries[1] = 0;
                boundaries[2] = oriBitmap.getWidth() - 1;
                boundaries[3] = 0;
                boundaries[4] = oriBitmap.getWidth() - 1;
                boundaries[5] = oriBitmap.getHeight() - 1;
                boundaries[6] = 0;
                boundaries[7] = oriBitmap.getHeight() - 1;
            }
        }
        return boundaries;
    }


    /**
     * 获取图片对象，如果未修正原始图片，则这里进行图片修正.
     *
     * @return 处理后的Bitmap对象
     */
    @Override
    public Bitmap getImage() {
        try {
            // Without a valid license, or if the license check throws, the uncorrected original is
            // returned.
            boolean licenseValid = LicenseManager.isLicenseValid();
            if (!licenseValid) {
                return oriBitmap;
            }
        } catch (DcsException ignored) {
            return oriBitmap;
        }
        if (oriBitmap != null) {
            boundaries = getDocumentBoundary();
            if (boundaries == null) {
                return oriBitmap;
            }
            // Corners that match the full-frame fallback need no warp, so the original is returned
            // without processing.
            if (boundaries[0] == 0 && boundaries[1] == 0 && boundaries[2] >= oriBitmap.getWidth() - 1 &&
                    boundaries[3] == 0 && boundaries[4] >= oriBitmap.getWidth() - 1 && boundaries[5] >= oriBitmap.getHeight() - 1 &&
                    boundaries[6] == 0 && boundaries[7] >= oriBitmap.getHeight() - 1) {
                return oriBitmap;
            }
            try {
                // The corrected bitmap is not cached, so every call warps again using the current
                // boundaries.
                Bitmap bitmap = DocumentProcessor.autoProcess(oriBitmap, boundaries);
                if (bitmap != null) {
                    return bitmap;
                } else {
                    return oriBitmap;
                }
            } catch (Exception e) {
                Logger.log(e.getMessage());
                return oriBitmap;
            }
        } else {
            return null;
        }
    }

    public Bitmap getOriginalImage() {
        return oriBitmap;
    }

    public boolean setDocumentBoundary(int[] boundary) {
        // Accepts the corners only if the left x values lie left of the right ones and the top y
        // values lie above the bottom ones; on rejection the stored corners are left unchanged.
        if (boundary[0] < boundary[2] && boundary[6] < boundary[4] && boundary[1] < boundary[7] && boundary[3] < boundary[5]) {
            if (boundaries == null) {
                boundaries = new int[8];
            }
            // Each coordinate is clamped on one side only: indices 0, 1, 3 and 6 are raised to 0,
            // and indices 2, 4, 5 and 7 are lowered to width or height minus 1. For example, x 900
            // on an 800-wide image becomes 799.
            boundaries[0] = boundary[0] < 0 ? 0 : boundary[0];
            boundaries[1] = boundary[1] < 0 ? 0 : boundary[1];
            boundaries[2] = boundary[2] >= oriBitmap.getWidth() ? oriBitmap.getWidth() - 1 : boundary[2];
            boundaries[3] = boundary[3] < 0 ? 0 : boundary[3];
            boundaries[4] = boundary[4] >= oriBitmap.getWidth() ? oriBitmap.getWidth() - 1 : boundary[4];
            boundaries[5] = boundary[5] >= oriBitmap.getHeight() ? oriBitmap.getHeight() - 1 : boundary[5];
            boundaries[6] = boundary[6] >= 0 ? boundary[6] : 0;
            boundaries[7] = boundary[7] >= oriBitmap.getHeight() ? oriBitmap.getHeight() - 1 : boundary[7];
            return true;
        } else {
            return false;
        }
    }

    public DcsDocument(String fileName, Context context) {
        super(fileName, context);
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
    }
}
