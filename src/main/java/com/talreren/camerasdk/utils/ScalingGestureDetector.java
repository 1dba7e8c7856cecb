/*
 * Passes each touch event to Android's ScaleGestureDetector before the inherited pointer tracking,
 * and hands every pinch step to the inherited listener as a scale factor and focus point.
 */
package com.talreren.camerasdk.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Adds pinch zoom to the pointer tracking of MultiPointGestureDetector.
 */
public class ScalingGestureDetector extends MultiPointGestureDetector {

	private final ScaleGestureDetector detector;

	public ScalingGestureDetector(Context context) {
		super(context);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the previous step: 1.1 then 1.1 gives 1.21 overall, as
				// PhotoViewAttacher.onScale multiplies it in.
				listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
		});
	}

	@Override
	public boolean isScaling() {
		return detector.isInProgress();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
