package com.talreren.camerasdk.view.internal;

/**
 * What the detectors built by GestureDetectors report: drags and flings from the single-touch
 * detector, pinches from the scaling one.
 */
public interface OnGestureListener {

    /**
     * The pointer moved by dx, dy since the last report.
     */
    void onDrag(float dx, float dy);

    /**
     * The pointer lifted at startX, startY; the velocities are in pixels per second.
     */
    void onFling(float startX, float startY, float velocityX, float velocityY);

    /**
     * A pinch changed the span by scaleFactor around focusX, focusY.
     */
    void onScale(float scaleFactor, float focusX, float focusY);
}
