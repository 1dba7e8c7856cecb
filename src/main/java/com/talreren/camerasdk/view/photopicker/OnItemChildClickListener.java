package com.talreren.camerasdk.view.photopicker;

import android.view.View;
import android.view.ViewGroup;

/**
 * Hears of a tap on a view inside a cell of the grid; parent is the grid.
 */
public interface OnItemChildClickListener {
    /**
     * position is read at tap time and may be RecyclerView.NO_POSITION.
     */
    void onItemChildClick(ViewGroup parent, View childView, int position);
}
