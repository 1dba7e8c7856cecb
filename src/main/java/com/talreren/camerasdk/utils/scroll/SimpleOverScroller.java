/*
 * OverScroller adapter whose isScrolling skips the extra finalizing step and advances only once.
 */
package com.talreren.camerasdk.utils.scroll;

import android.content.Context;

public class SimpleOverScroller extends OverScrollerAdapter {

	
	public SimpleOverScroller(Context context) {
		super(context);
	}

	@Override
	public boolean isScrolling() {
		return scroller.computeScrollOffset();
	}
}
