package com.talreren.camerasdk.view.internal;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The gallery's pager; setCurrentItem scrolls to the page only while the scroll animation is on.
 */
public class BGAHackyViewPager extends ViewPager {
    private boolean mScrollAnimationEnable = true;

    public BGAHackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollAnimationEnable(boolean scrollAnimationEnable) {
        mScrollAnimationEnable = scrollAnimationEnable;
    }

    @Override
    public void setCurrentItem(int item) {
        // The one-argument call follows the flag. Callers of setCurrentItem(item, smoothScroll)
        // still choose for themselves.
        setCurrentItem(item, mScrollAnimationEnable);
    }
}
