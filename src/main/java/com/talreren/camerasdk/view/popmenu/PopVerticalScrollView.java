/*
 * A vertical ScrollView counterpart that forwards onBulgeChanged calls with the side and height
 * unchanged. The call reaches its one child only when that child implements BulgeListener; with no
 * child, or any other child, it is ignored.
 */
package com.talreren.camerasdk.view.popmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PopVerticalScrollView extends ScrollView implements PopMenuBulge.BulgeListener {
    public PopVerticalScrollView(Context context) {
        super(context);
    }

    @Override
    public void onBulgeChanged(int side, int height) {
        // Guards getChildAt(0), which returns null on an empty scroll view.
        if (getChildCount() > 0) {
            View view = getChildAt(0);
            if (view instanceof PopMenuBulge.BulgeListener) {
                ((PopMenuBulge.BulgeListener) view).onBulgeChanged(side, height);
            }
        }
    }

    public PopVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopVerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
