/*
 * Adapts the plain Scroller to ScrollerProxy by forwarding each call. isScrolling advances the
 * animation as a side effect of checking whether it is still running.
 */
package com.talreren.camerasdk.utils.scroll;

import android.content.Context;
import android.widget.Scroller;

public class ScrollerAdapter extends ScrollerProxy {

	/**
	 * A wrapper around {@link Scroller}; the overscroll arguments of fling are ignored.
	 */

	private final Scroller scroller;

	public ScrollerAdapter(final Context context) {
		scroller = new Scroller(context);
	}

	@Override
	public boolean isScrolling() {
		return scroller.computeScrollOffset();
	}

	@Override
	public int getCurrentX() {
		return scroller.getCurrX();
	}

	@Override
	public int getCurrentY() {
		return scroller.getCurrY();
	}

	@Override
	public boolean isFinished() {
		return scroller.isFinished();
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
			int minY, int maxY, int overX, int overY) {
		// Scroller has no overscroll support, so overX and overY are dropped and the fling is held
		// within the min and max bounds.
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
	}

	@Override
	public void forceFinished(boolean finished) {
		scroller.forceFinished(finished);
	}
}
