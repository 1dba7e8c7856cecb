package com.talreren.camerasdk.document;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayDeque;

/**
 * The SDK's document image processing: finding a light page on a darker background, perspective
 * correction of its quadrilateral, and black-and-white conversion.
 */
public class DocumentProcessor {
    /** least difference of mean grey between page and background for a page to count as found */
    private static final int MIN_CONTRAST = 40;
    /** least share of the picture that a page covers */
    private static final float MIN_AREA = 0.05f;

    /**
     * Volatile so that a change made on one thread is seen by the next detection on any other.
     */
    private static volatile boolean bypassDetection;

    public static void setBypassDetection(boolean bypass) {
        bypassDetection = bypass;
    }

    /**
     * The page's corners, x,y pairs top-left, top-right, bottom-right, bottom-left in the bitmap's
     * pixels, found on a copy made smaller by scale; the whole bitmap's corners while detection is
     * bypassed, null when no page is found.
     */
    public static int[] detectDocument(Bitmap bitmap, int scale) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (bypassDetection) {
            // Same order as a detected page, clockwise from top-left, in full-size pixels.
            return new int[]{0, 0, width - 1, 0, width - 1, height - 1, 0, height - 1};
        }
        // Scale must be at least 1, or the division throws; the floor of 1 keeps a scale larger
        // than the bitmap to a one-pixel picture.
        int w = Math.max(1, width / scale), h = Math.max(1, height / scale);
        // Both paths give w * h values in row order, so p % w and p / w below are x and y.
        int[] grey = grey(scale == 1 ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true));
        int threshold = otsu(grey);
        long sumLight = 0, sumDark = 0;
        int light = 0;
        for (int g : grey) {
            if (g > threshold) {
                sumLight += g;
                light++;
            } else {
                sumDark += g;
            }
        }
        // All light or all dark leaves a class empty (and a division by zero), so both count as no
        // page; means of 180 and 150 differ by 30, under MIN_CONTRAST.
        if (light == 0 || light == grey.length
                || sumLight / light - sumDark / (grey.length - light) < MIN_CONTRAST) {
            return null;
        }
        // the largest connected light region is the page
        int[] label = new int[grey.length];
        int best = 0, bestSize = 0, next = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // Flood fill from each light pixel not yet labelled; labels start at 1, so 0 means
        // unvisited.
        for (int start = 0; start < grey.length; start++) {
            if (grey[start] <= threshold || label[start] != 0) {
                continue;
            }
            // Labelled before it is queued, so no pixel is queued twice.
            label[start] = ++next;
            queue.add(start);
            int size = 0;
            while (!queue.isEmpty()) {
                int p = queue.poll();
                size++;
                int x = p % w, y = p / w;
                // Four neighbours; -1 marks one outside the picture, so the end of a row never
                // joins the start of the next.
                int[] neighbours = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int n : neighbours) {
                    if (n >= 0 && label[n] == 0 && grey[n] > threshold) {
                        label[n] = next;
                        queue.add(n);
                    }
                }
            }
            // Strictly larger, so of two regions of equal size the first found is kept.
            if (size > bestSize) {
                bestSize = size;
                best = next;
            }
        }
        // On a 100 x 100 scaled picture the page needs at least 500 pixels.
        if (bestSize < MIN_AREA * grey.length) {
            return null;
        }
        // the corners are the region's extremes along the two diagonals
        int minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE, minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
        int[] corners = new int[8];
        for (int p = 0; p < label.length; p++) {
            if (label[p] != best) {
                continue;
            }
            int x = p % w, y = p / w;
            // Top-left has the least x + y, top-right the most x - y, bottom-right the most x + y,
            // bottom-left the least x - y; strict tests keep the first such pixel in row order.
            if (x + y < minSum) {
                minSum = x + y;
                corners[0] = x;
                corners[1] = y;
            }
            if (x - y > maxDiff) {
                maxDiff = x - y;
                corners[2] = x;
                corners[3] = y;
            }
            if (x + y > maxSum) {
                maxSum = x + y;
                corners[4] = x;
                corners[5] = y;
            }
            if (x - y < minDiff) {
                minDiff = x - y;
                corners[6] = x;
                corners[7] = y;
            }
        }
        for (int i = 0; i < 8; i++) {
            int limit = (i % 2 == 0 ? width : height) - 1;
            // Back to full size at the scaled pixel's centre, capped at the last pixel: scale 4
            // turns x = 10 into 42.
            corners[i] = Math.min(limit, corners[i] * scale + scale / 2);
        }
        return corners;
    }

    /**
     * The quadrilateral (top-left, top-right, bottom-right, bottom-left) warped to an upright
     * rectangle as large as its longer sides.
     */
    public static Bitmap autoProcess(Bitmap bitmap, int[] points) {
        float[] src = new float[8];
        for (int i = 0; i < 8; i++) {
            src[i] = points[i];
        }
        // The longer of each pair of opposite edges: a top edge of 100 and a bottom one of 110
        // give a width of 110.
        int width = Math.round(Math.max(distance(src, 0, 1), distance(src, 3, 2)));
        int height = Math.round(Math.max(distance(src, 0, 3), distance(src, 1, 2)));
        // A quadrilateral whose corners coincide, or nearly so, has nothing to warp.
        if (width < 1 || height < 1) {
            return null;
        }
        float[] dst = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        // setPolyToPoly returns false when no matrix maps the four points, as with three of them
        // on one line.
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 4)) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filtering smooths the resampling done by the warp.
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    /**
     * A copy with only black and white pixels, split at the picture's own grey threshold.
     */
    public static Bitmap convertToBin(Bitmap bitmap) {
        int[] grey = grey(bitmap);
        int threshold = otsu(grey);
        for (int i = 0; i < grey.length; i++) {
            // Only grey above the threshold turns white; the threshold level itself turns black.
            grey[i] = grey[i] > threshold ? Color.WHITE : Color.BLACK;
        }
        return Bitmap.createBitmap(grey, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * A black-and-white page with the black that touches its edges (the background around the
     * page, shadows at its border) turned white, so that only what is on the page stays black.
     */
    public static Bitmap removeBackground(Bitmap bin) {
        int w = bin.getWidth(), h = bin.getHeight();
        int[] pixels = new int[w * h];
        bin.getPixels(pixels, 0, w, 0, 0, w, h);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int p = 0; p < pixels.length; p++) {
            int x = p % w, y = p / w;
            // The black pixels of the border are the seeds; each turns white when queued, so it is
            // queued once.
            if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && pixels[p] == Color.BLACK) {
                pixels[p] = Color.WHITE;
                queue.add(p);
            }
        }
        while (!queue.isEmpty()) {
            int p = queue.poll();
            int x = p % w, y = p / w;
            int[] neighbours = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
            for (int n : neighbours) {
                // The fill spreads only through black, so black enclosed by white stays black.
                if (n >= 0 && pixels[n] == Color.BLACK) {
                    pixels[n] = Color.WHITE;
                    queue.add(n);
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static float distance(float[] points, int a, int b) {
        return (float) Math.hypot(points[2 * a] - points[2 * b], points[2 * a + 1] - points[2 * b + 1]);
    }

    private static int[] grey(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Weights 0.299, 0.587 and 0.114 in thousandths; they add up to 1000, so the result
            // stays within 0..255. Alpha is ignored.
            pixels[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        }
        return pixels;
    }

    /** Otsu's threshold: the grey level that best splits the histogram into two classes */
    private static int otsu(int[] grey) {
        long[] histogram = new long[256];
        long total = 0;
        for (int g : grey) {
            // Values must be 0..255, as grey gives them; any other indexes outside the histogram.
            histogram[g]++;
            total += g;
        }
        long countBelow = 0, sumBelow = 0;
        double bestVariance = -1;
        int best = 0;
        for (int t = 0; t < 256; t++) {
            countBelow += histogram[t];
            sumBelow += t * histogram[t];
            long countAbove = grey.length - countBelow;
            // Thresholds that leave a class empty are skipped; a picture of one grey level skips
            // them all and gets 0.
            if (countBelow == 0 || countAbove == 0) {
                continue;
            }
            double meanBelow = (double) sumBelow / countBelow;
            double meanAbove = (double) (total - sumBelow) / countAbove;
            // The between-class variance times the squared pixel count; the constant factor does
            // not change which t wins.
            double variance = (double) countBelow * countAbove * (meanBelow - meanAbove) * (meanBelow - meanAbove);
            // Strictly greater, so on a tie the lowest threshold is kept.
            if (variance > bestVariance) {
                bestVariance = variance;
                best = t;
            }
        }
        return best;
    }
}
