/*
 * Builds a ScaleDragDetector suited to the running Android API level and attaches the given
 * listener before returning it.
 */
package com.talreren.camerasdk.utils;

import android.content.Context;
import android.os.Build;

import com.talreren.camerasdk.view.internal.OnGestureListener;

public final class GestureDetectors {
	public static ScaleDragDetector createGestureDetector(Context context, OnGestureListener listener) {
		final ScaleDragDetector detector;

		final int version = Build.VERSION.SDK_INT;
		// Below API 5 only the single-pointer detector is used, API 5 to 7 gets the multi-pointer
		// one, and API 8 or later gets the scaling one.
		if (version < Build.VERSION_CODES.ECLAIR) {
			detector = new SingleTouchGestureDetector(context);
		} else if (version < Build.VERSION_CODES.FROYO) {
			detector = new MultiPointGestureDetector(context);
		} else {
			detector = new ScalingGestureDetector(context);
		}

		detector.setListener(listener);

		return detector;
	}
}
