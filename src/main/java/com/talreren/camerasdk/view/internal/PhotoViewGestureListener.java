/*
 * Handles double and single taps on an image whose zoom a PhotoViewAttacher controls, reading its
 * scale levels, displayed image rectangle and tap listeners. A double tap steps the scale up to
 * medium, then to maximum, then back to minimum, focused on the tap point. A single tap on the
 * photo reports its position as fractions of the photo. Outside taps, and taps with no photo
 * listener, fall through to the view tap listener.
 */
package com.talreren.camerasdk.view.internal;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.talreren.camerasdk.utils.PhotoViewAttacher;

public class PhotoViewGestureListener implements GestureDetector.OnDoubleTapListener {

    private PhotoViewAttacher attacher;

    public PhotoViewGestureListener(PhotoViewAttacher attacher) {
        setAttacher(attacher);
    }

    public void setAttacher(PhotoViewAttacher attacher) {
        this.attacher = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        if (null == attacher) return false;

        try {
            float scale = attacher.getScale();
            float x = e.getX();
            float y = e.getY();

            // With medium 1.75 and maximum 3, a tap at scale 1 goes to 1.75, a tap at 1.75 goes to
            // 3, and a tap at 3 returns to minimum.
            if (scale < attacher.getMediumScale()) {
                attacher.setScale(attacher.getMediumScale(), x, y, true);
            } else if (scale >= attacher.getMediumScale() && scale < attacher.getMaximumScale()) {
                attacher.setScale(attacher.getMaximumScale(), x, y, true);
            } else {
                attacher.setScale(attacher.getMinimumScale(), x, y, true);
            }

        } catch (ArrayIndexOutOfBoundsException ex) {
        }

        // Counts as handled even when an ArrayIndexOutOfBoundsException was dropped above.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (attacher == null) return false;

        ImageView imageView = attacher.getImageView();

        if (null != attacher.getOnPhotoTapListener()) {
            final RectF displayRect = attacher.getDisplayRect();

            if (null != displayRect) {
                final float x = e.getX(), y = e.getY();

                // Check to see if the user tapped on the photo
                if (displayRect.contains(x, y)) {

                    // Fractions run from 0 to 1 across the photo: a tap at x 300 on a rect with
                    // left 100 and width 400 gives 0.5.
                    float xResult = (x - displayRect.left)
                            / displayRect.width();
                    float yResult = (y - displayRect.top)
                            / displayRect.height();

                    attacher.getOnPhotoTapListener().onPhotoTap(imageView,
                            xResult, yResult);
                    // Returning here means the view tap listener is not called for taps on the
                    // photo.
                    return true;
                } else {
                    attacher.getOnPhotoTapListener().onOutsidePhotoTap();
                }
            }
        }

        // Reached for outside taps, a null display rect, or when no photo tap listener is set.
        if (null != attacher.getOnViewTapListener()) {
            attacher.getOnViewTapListener().onViewTap(imageView, e.getX(), e.getY());
        }


        return false;
    }
}
