/*
 * Adapts OverScroller to the ScrollerProxy methods by forwarding each call. isScrolling advances
 * the animation and reports whether it is still running. When needsFinalize is set, it takes one
 * extra step first.
 */
package com.talreren.camerasdk.utils.scroll;

import android.content.Context;
import android.widget.OverScroller;

/**
 * A wrapper around {@link OverScroller}.
 */
public class OverScrollerAdapter extends ScrollerProxy {

	protected final OverScroller scroller;
	/**
	 * When set, computeScrollOffset() is called once more before the scroll state is checked.
	 */
	private boolean needsFinalize = false;

	public OverScrollerAdapter(final Context context) {
		scroller = new OverScroller(context);
	}

	@Override
	public boolean isScrolling() {
		// The extra advance clears the flag, so it affects only a single call.
		if (needsFinalize) {
			scroller.computeScrollOffset();
			needsFinalize = false;
		}
		// computeScrollOffset moves the position forward as a side effect, so each call to
		// isScrolling advances the scroll.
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
	public void fling(
			int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
			int maxY, int overX, int overY) {
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
	}

	@Override
	public void forceFinished(boolean finished) {
		scroller.forceFinished(finished);
	}
}
