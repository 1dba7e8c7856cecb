package com.talreren.camerasdk.utils;

import android.view.MotionEvent;

import com.talreren.camerasdk.view.internal.OnGestureListener;

/**
 * Contract for touch detectors that consume MotionEvents, notify a listener, and report whether
 * dragging or scaling is under way.
 */
public interface ScaleDragDetector {
	public void setListener(OnGestureListener listener);
	public boolean isDragging();
	public boolean onTouchEvent(MotionEvent event);
	public boolean isScaling();
}
