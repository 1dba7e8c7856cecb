package com.talreren.camerasdk.view.photopicker;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the cells of a grid: half the divider on every side of each cell.
 */
public class GridDivider extends RecyclerView.ItemDecoration {
    private final int mSizeResId;

    private GridDivider(int sizeResId) {
        mSizeResId = sizeResId;
    }

    /**
     * The divider's size is read from the dimension when the grid is laid out.
     */
    public static GridDivider fromDimenRes(int sizeResId) {
        return new GridDivider(sizeResId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Half of the size goes on every side, so neighbouring cells are one whole divider apart
        // and the outer edges get half. An odd size loses a pixel: 5 gives 2.
        int half = parent.getResources().getDimensionPixelSize(mSizeResId) / 2;
        outRect.set(half, half, half, half);
    }
}
