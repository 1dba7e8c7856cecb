/*
 * Turns one pointer's events into drag and fling callbacks. A down obtains a VelocityTracker and
 * records the start point. Moves become a drag once they pass the touch slop, and from then on
 * each move reports its delta and advances the last point. An up after a drag computes the
 * velocity and may report a fling. Subclasses change which pointer is read by overriding getX and
 * getY.
 */
package com.talreren.camerasdk.utils;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.talreren.camerasdk.view.internal.OnGestureListener;

public class SingleTouchGestureDetector implements ScaleDragDetector {
	
	/**
	 * lastX and lastY are package-visible so the multi-pointer subclass can reset them when its
	 * tracked pointer changes.
	 */
	float lastX;
	float lastY;
	final float touchSlop;
	final float minFlingVelocity;
	private VelocityTracker velocityTracker;
	private boolean dragging;

	@Override
	public boolean isScaling() {
		// This detector only drags, so scaling is never reported.
		return false;
	}

	@Override
	public boolean isDragging() {
		return dragging;
	}
	
	protected OnGestureListener listener;

	public SingleTouchGestureDetector(final Context context) {
		final ViewConfiguration configuration = ViewConfiguration
				.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}

	@Override
	public void setListener(final OnGestureListener listener) {
		this.listener = listener;
	}

	float getX(final MotionEvent e) {
		return e.getX();
	}

	float getY(final MotionEvent e) {
		return e.getY();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
			// The switch uses the unmasked action, so pointer-down and pointer-up actions match no
			// case and are ignored here.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				velocityTracker = VelocityTracker.obtain();
				if (null != velocityTracker) {
					velocityTracker.addMovement(ev);
				} else {

					Log.i("CupcakeGestureDetector", "Velocity tracker is null");
				}

				lastX = getX(ev);
				lastY = getY(ev);
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE: {
				final float x = getX(ev);
				final float y = getY(ev);
				final float dx = x - lastX;
				final float dy = y - lastY;

				if (!dragging) {
					// Use Pythagoras to see if drag length is larger than
					// touch slop
					dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
				}

				if (dragging) {
					listener.onDrag(dx, dy);
					lastX = x;
					lastY = y;

					if (null != velocityTracker) {
						velocityTracker.addMovement(ev);
					}
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				// Recycle Velocity Tracker
				if (null != velocityTracker) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (dragging) {
					if (null != velocityTracker) {
						lastX = getX(ev);
						lastY = getY(ev);
	
						// Compute velocity in pixels per second
						velocityTracker.addMovement(ev);
						// Passing 1000 makes the velocity units pixels per second.
						velocityTracker.computeCurrentVelocity(1000);
	
						final float vX = velocityTracker.getXVelocity();
						final float vY = velocityTracker.getYVelocity();
	
						// If the velocity reaches minFlingVelocity, perform a fling
						if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
							listener.onFling(lastX, lastY, -vX, -vY);
						}
					}
				}
	
				// Recycle Velocity Tracker
				if (null != velocityTracker) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}

		// Every event is claimed as handled, whatever its action.
		return true;
	}
}
