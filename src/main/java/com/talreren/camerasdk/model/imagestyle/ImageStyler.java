package com.talreren.camerasdk.model.imagestyle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Brightness, contrast and a colour mode shown live on an ImageView or a drawable through a colour
 * filter, and baked into a new bitmap by createStyledBitmap. Mode 1 is grey, any other mode
 * (MODE_COLOR, -1) is colour. Brightness runs -255..255 and contrast 0..2, 0 and 1 leaving the
 * image as it is.
 */
public class ImageStyler {
    public static final int MODE_COLOR = -1;
    public static final int MODE_GREY = 1;

    private final ImageView view;
    private final Drawable drawable;
    private final long duration;

    private int mode;
    private int brightness = 0;
    private float contrast = 1.0f;

    /** what the target shows now, as brightness, contrast and saturation */
    private float[] shown;
    /**
     * At most one runs at a time, because apply cancels the last one before it starts another.
     */
    private ValueAnimator animator;

    private ImageStyler(Builder builder) {
        view = builder.view;
        drawable = builder.drawable;
        duration = builder.duration;
        mode = builder.mode;
        // The starting style is shown at once, without animation.
        shown = target();
        show(shown);
    }

    public ImageStyler setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public ImageStyler setBrightness(int brightness) {
        this.brightness = brightness;
        return this;
    }

    public ImageStyler setContrast(float contrast) {
        this.contrast = contrast;
        return this;
    }

    public int getMode() {
        return mode;
    }

    public int getBrightness() {
        return brightness;
    }

    public float getContrast() {
        return contrast;
    }

    /**
     * Shows the current mode, brightness and contrast on the target; a view moves to them over
     * the builder's duration.
     */
    public void apply() {
        // This is taken before the cancel, so a new move starts from wherever an interrupted one
        // stopped, not from its target.
        final float[] from = shown;
        final float[] to = target();
        if (animator != null) {
            animator.cancel();
        }
        // A drawable target, or a duration of 0 or less, jumps straight to the new style.
        if (view == null || duration <= 0) {
            show(to);
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                // Brightness, contrast and saturation each move linearly, so a switch between grey
                // and colour fades saturation between 0 and 1.
                show(new float[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f,
                        from[2] + (to[2] - from[2]) * f});
            }
        });
        animator.start();
    }

    /**
     * The drawable's bitmap with the style baked in; null when the drawable holds no bitmap.
     */
    public Bitmap getBitmap() {
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        // Saturation is 1 here, and grey mode still turns it to 0 in createStyledBitmap.
        return createStyledBitmap(null, ((BitmapDrawable) drawable).getBitmap(), mode, brightness, contrast, 1.0f);
    }

    /**
     * A new bitmap of source drawn in the given style; grey mode drops the saturation to 0.
     */
    public static Bitmap createStyledBitmap(Context context, Bitmap source, int mode, int brightness,
            float contrast, float saturation) {
        // The result is always ARGB_8888 at the source's size, whatever the source's own config,
        // and source is only read.
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(
                matrix(brightness, contrast, mode == MODE_GREY ? 0f : saturation)));
        new Canvas(bitmap).drawBitmap(source, 0, 0, paint);
        return bitmap;
    }

    private float[] target() {
        return new float[]{brightness, contrast, mode == MODE_GREY ? 0f : 1f};
    }

    private void show(float[] style) {
        shown = style;
        // The neutral style of brightness 0, contrast 1 and saturation 1 clears the filter instead
        // of setting an identity matrix.
        ColorMatrixColorFilter filter = style[0] == 0 && style[1] == 1 && style[2] == 1 ? null
                : new ColorMatrixColorFilter(matrix(style[0], style[1], style[2]));
        if (view != null) {
            view.setColorFilter(filter);
        } else if (drawable != null) {
            drawable.setColorFilter(filter);
        }
    }

    /**
     * Saturation first, then contrast about mid-grey and brightness added to every channel.
     */
    private static ColorMatrix matrix(float brightness, float contrast, float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        // t keeps mid-grey fixed: with contrast 1.5 and brightness 0, t is -64, and 128 maps to
        // 128 * 1.5 - 64 = 128; the alpha row is left as it is.
        float t = brightness + 128f * (1f - contrast);
        matrix.postConcat(new ColorMatrix(new float[]{
                contrast, 0, 0, 0, t,
                0, contrast, 0, 0, t,
                0, 0, contrast, 0, t,
                0, 0, 0, 1, 0}));
        return matrix;
    }

    public static class Builder {
        private final ImageView view;
        private final Drawable drawable;
        private final int mode;
        /**
         * The default of 0 makes apply change a view at once until setDuration is called.
         */
        private long duration = 0;

        /**
         * Styles what the view shows, starting in the given mode.
         */
        public Builder(ImageView view, int mode) {
            this.view = view;
            this.drawable = null;
            this.mode = mode;
        }

        /**
         * Styles the drawable (may be null: then nothing is shown), starting in the given mode.
         */
        public Builder(Drawable drawable, int mode) {
            this.view = null;
            this.drawable = drawable;
            this.mode = mode;
        }

        /**
         * How long a view takes to move to a new style, in milliseconds.
         */
        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Makes the drawable's state its own, so its filter does not reach other drawables made
         * from the same image.
         */
        public Builder prepare() {
            if (drawable != null) {
                drawable.mutate();
            }
            return this;
        }

        /**
         * The styler; it shows its starting style on the target at once.
         */
        public ImageStyler build() {
            return new ImageStyler(this);
        }
    }
}
