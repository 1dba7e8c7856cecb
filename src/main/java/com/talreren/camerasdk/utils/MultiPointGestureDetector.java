/*
 * Extends the single-touch detector so that a drag follows one tracked pointer. Each event first
 * updates which pointer is tracked, then the parent's drag and fling logic runs and reads
 * coordinates through the overridden getters, which use that pointer's index.
 */
package com.talreren.camerasdk.utils;

import android.content.Context;
import android.view.MotionEvent;

import com.talreren.camerasdk.model.internal.PointerUtils;

@SuppressWarnings("deprecation")
public class MultiPointGestureDetector extends SingleTouchGestureDetector {
	private int pointerId = MotionEvent.INVALID_POINTER_ID;
	private int pointerIndex = 0;
	
	public MultiPointGestureDetector(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				pointerId = ev.getPointerId(0);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// When the tracked pointer lifts, tracking moves to the pointer at index 1 if the
				// lifted one was at 0, else to index 0. lastX and lastY are reset to that pointer,
				// so the next move reports no jump.
				final int pointerIndex = PointerUtils.getPointerIndex(ev.getAction());
				final int pointerId = ev.getPointerId(pointerIndex);
				if (pointerId == this.pointerId) {
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					this.pointerId = ev.getPointerId(newPointerIndex);
					lastX = ev.getX(newPointerIndex);
					lastY = ev.getY(newPointerIndex);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				this.pointerId = MotionEvent.INVALID_POINTER_ID;
				break;
		}

		// Resolved again on every event because indices can change between events. With no tracked
		// pointer it looks up id 0. A -1 result makes getX and getY below fall back to the primary
		// pointer.
		pointerIndex = ev.findPointerIndex(pointerId != MotionEvent.INVALID_POINTER_ID ? pointerId : 0);
		
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return true;
		}
	}

	@Override
	float getX(MotionEvent e) {
		try {
			return e.getX(pointerIndex);
		} catch (Exception e2) {
			return e.getX();
		}
	}

	@Override
	float getY(MotionEvent e) {
		try {
			return e.getY(pointerIndex);
		} catch (Exception e2) {
			return e.getY();
		}
	}
}
