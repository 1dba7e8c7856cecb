package com.talreren.camerasdk.utils.scroll;

import android.content.Context;
import android.os.Build;

/**
 * The scroller a fling runs on, whichever of Scroller and OverScroller the API level has.
 */
public abstract class ScrollerProxy {

	/**
	 * API levels below 9 get a Scroller and levels below 14 an OverScroller that is read once
	 * more when asked; later levels get SimpleOverScroller.
	 */
	public static ScrollerProxy getScroller(Context context) {
		final int version = Build.VERSION.SDK_INT;
		if (version < Build.VERSION_CODES.GINGERBREAD) {
			return new ScrollerAdapter(context);
		} else if (version < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new OverScrollerAdapter(context);
		} else {
			return new SimpleOverScroller(context);
		}
	}

	/**
	 * Advances the scroll and tells whether it still runs.
	 */
	public abstract boolean isScrolling();

	public abstract int getCurrentX();

	public abstract int getCurrentY();

	public abstract boolean isFinished();

	/**
	 * overX and overY are how far the fling may run past its bounds; PhotoViewAttacher passes 0.
	 */
	public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
			int minY, int maxY, int overX, int overY);

	/**
	 * true stops the scroll where it is; PhotoViewAttacher calls it when a finger comes down.
	 */
	public abstract void forceFinished(boolean finished);
}
