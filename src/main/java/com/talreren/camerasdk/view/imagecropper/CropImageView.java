package com.talreren.camerasdk.view.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talreren.camerasdk.R;

/**
 * The image editor's view: shows an image turned by 90 degree steps, mirrored (left-right) and
 * flipped (upside down), fitted in the centre, with a crop rectangle that can be dragged by its
 * corners or moved. The crop rectangle is in pixels of the image as shown.
 */
public class CropImageView extends FrameLayout {
    private final ImageView imageView;
    private Bitmap bitmap;
    /**
     * Always 0, 90, 180 or 270 once it has gone through setRotatedDegrees.
     */
    private int degrees = 0;
    private boolean mirrored = false;
    private boolean flipped = false;

    private boolean showCropOverlay = false;
    private final Rect cropRect = new Rect();

    /** the shown image's place in the view: view = shown * scale + offset */
    private float scale = 1f;
    private float offsetX = 0f;
    private float offsetY = 0f;

    /** 0 to 3 a corner (TL, TR, BR, BL), 4 the whole rectangle, -1 nothing */
    private int dragging = -1;
    private float lastX, lastY;

    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // density turns dp into pixels: a 2 dp border, 6 dp corner dots and a 24 dp touch radius.
        density = getResources().getDisplayMetrics().density;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shadePaint.setColor(Color.argb(128, 0, 0, 0));
        borderPaint.setColor(getResources().getColor(R.color.colorCommonBlue));
        borderPaint.setStrokeWidth(2 * density);
    }

    /**
     * Shows a new image as it is: not turned, mirrored or flipped, the crop rectangle on all of it.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        degrees = 0;
        mirrored = false;
        flipped = false;
        update();
    }

    public Drawable getImageDrawable() {
        return imageView.getDrawable();
    }

    /**
     * Resets the turn and the crop rectangle.
     */
    public void resetRotation() {
        setRotatedDegrees(0);
    }

    /**
     * Turns the image by degrees (positive clockwise).
     */
    public void rotateImage(int degrees) {
        setRotatedDegrees(this.degrees + degrees);
    }

    /** Mirrors the image left-right, or back. */
    public void mirrorImage() {
        // Mirroring and flipping go through update, so they also put the crop back on the whole
        // image.
        mirrored = !mirrored;
        update();
    }

    /** Flips the image upside down, or back. */
    public void flipImage() {
        flipped = !flipped;
        update();
    }

    /** Whether the image is mirrored. */
    public boolean isMirrored() {
        return mirrored;
    }

    /** Whether the image is flipped. */
    public boolean isFlipped() {
        return flipped;
    }

    public int getRotatedDegrees() {
        return degrees;
    }

    public void setRotatedDegrees(int degrees) {
        // Normalised into 0..359, so -90 gives 270 and 450 gives 90. A turn also resets the crop,
        // because the shown width and height may swap.
        this.degrees = (degrees % 360 + 360) % 360;
        update();
    }

    /**
     * Sets the crop rectangle, kept inside the shown image.
     */
    public void setCropRect(Rect rect) {
        Rect bounds = shownBounds();
        cropRect.set(rect);
        // intersect leaves the rectangle unchanged and returns false when there is no overlap; the
        // whole image is taken then.
        if (!cropRect.intersect(bounds)) {
            cropRect.set(bounds);
        }
        invalidate();
    }

    public void setShowCropOverlay(boolean show) {
        showCropOverlay = show;
        dragging = -1;
        invalidate();
    }

    /**
     * The part of the image, as shown, inside the crop rectangle; null without an image.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        // createBitmap moves the turned and mirrored picture back to the origin, so its pixels
        // line up with cropRect; a 4000x3000 image turned 90 degrees gives 3000x4000.
        Bitmap shown = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), orientation(), true);
        return Bitmap.createBitmap(shown, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    private Matrix orientation() {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // The mirror is applied after the turn, about the origin. Coordinates go negative, and
        // update and createBitmap shift them back.
        matrix.postScale(mirrored ? -1 : 1, flipped ? -1 : 1);
        return matrix;
    }

    private Rect shownBounds() {
        if (bitmap == null) {
            return new Rect();
        }
        // A quarter turn swaps width and height.
        return degrees % 180 == 0 ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())
                : new Rect(0, 0, bitmap.getHeight(), bitmap.getWidth());
    }

    /**
     * Places the turned image in the centre of the view and puts the crop rectangle on all of it.
     */
    private void update() {
        cropRect.set(shownBounds());
        // With no view size yet, the matrix waits for onSizeChanged; the crop is reset either way.
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            Matrix matrix = orientation();
            RectF mapped = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(mapped);
            matrix.postTranslate(-mapped.left, -mapped.top);
            // Fit in the centre: shown 3000x4000 in a 1080x1920 view gives scale min(0.36, 0.48) =
            // 0.36, offsetX 0 and offsetY (1920 - 1440) / 2 = 240.
            scale = Math.min(getWidth() / mapped.width(), getHeight() / mapped.height());
            offsetX = (getWidth() - mapped.width() * scale) / 2;
            offsetY = (getHeight() - mapped.height() * scale) / 2;
            matrix.postScale(scale, scale);
            matrix.postTranslate(offsetX, offsetY);
            imageView.setImageMatrix(matrix);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // update would put the crop back on the whole image. The crop is in image pixels, so it
        // stays valid at a new view size.
        Rect crop = new Rect(cropRect);
        update();
        cropRect.set(crop);
    }

    private RectF cropInView() {
        return new RectF(cropRect.left * scale + offsetX, cropRect.top * scale + offsetY,
                cropRect.right * scale + offsetX, cropRect.bottom * scale + offsetY);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the overlay lies over the image.
        super.dispatchDraw(canvas);
        if (!showCropOverlay || bitmap == null) {
            return;
        }
        RectF r = cropInView();
        // The top and bottom bands span the full width and the side bands only the crop's height,
        // so no area is shaded twice.
        canvas.drawRect(0, 0, getWidth(), r.top, shadePaint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, shadePaint);
        borderPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(r, borderPaint);
        borderPaint.setStyle(Paint.Style.FILL);
        for (float[] corner : corners(r)) {
            canvas.drawCircle(corner[0], corner[1], 6 * density, borderPaint);
        }
    }

    private static float[][] corners(RectF r) {
        return new float[][]{{r.left, r.top}, {r.right, r.top}, {r.right, r.bottom}, {r.left, r.bottom}};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showCropOverlay || bitmap == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF r = cropInView();
                // Corners are checked after the body, within 24 dp, so a corner wins even just
                // outside the rectangle; where corners overlap, the last one checked wins.
                dragging = r.contains(x, y) ? 4 : -1;
                float[][] corners = corners(r);
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(x - corners[i][0], y - corners[i][1]) < 24 * density) {
                        dragging = i;
                    }
                }
                lastX = x;
                lastY = y;
                // A down outside the crop is declined and passed on, and no later events of that
                // gesture reach this view.
                return dragging >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragging >= 0) {
                    // Converts view pixels into image pixels.
                    drag(Math.round((x - lastX) / scale), Math.round((y - lastY) / scale));
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                return true;
            default:
                return true;
        }
    }

    /**
     * Moves the dragged corner or the whole rectangle by dx, dy image pixels, inside the image
     * and keeping at least one pixel each way.
     */
    private void drag(int dx, int dy) {
        Rect bounds = shownBounds();
        Rect r = cropRect;
        if (dragging == 4) {
            // Moving clamps the step so the whole rectangle stays inside: with the right side at
            // 2950 of 3000, a dx of 100 moves it 50.
            dx = Math.max(bounds.left - r.left, Math.min(bounds.right - r.right, dx));
            dy = Math.max(bounds.top - r.top, Math.min(bounds.bottom - r.bottom, dy));
            r.offset(dx, dy);
            return;
        }
        // Corners 0 and 3 hold the left side and 1 and 2 the right; 0 and 1 hold the top and 2 and
        // 3 the bottom.
        if (dragging == 0 || dragging == 3) {
            // Each side stays inside the image and at least one pixel from the opposite side.
            r.left = Math.max(bounds.left, Math.min(r.right - 1, r.left + dx));
        } else {
            r.right = Math.min(bounds.right, Math.max(r.left + 1, r.right + dx));
        }
        if (dragging == 0 || dragging == 1) {
            r.top = Math.max(bounds.top, Math.min(r.bottom - 1, r.top + dy));
        } else {
            r.bottom = Math.min(bounds.bottom, Math.max(r.top + 1, r.bottom + dy));
        }
    }
}
