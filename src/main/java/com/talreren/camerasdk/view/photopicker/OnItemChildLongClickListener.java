package com.talreren.camerasdk.view.photopicker;

import android.view.View;
import android.view.ViewGroup;

/**
 * Hears of a long press on a view inside a cell of the grid; true consumes the press.
 */
public interface OnItemChildLongClickListener {
    /**
     * When no listener is set, the adapter returns false.
     */
    boolean onItemChildLongClick(ViewGroup parent, View childView, int position);
}
