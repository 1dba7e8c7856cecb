package com.talreren.camerasdk.model.internal;

import android.view.MotionEvent;

public class PointerUtils {

    /**
     * The index of the pointer a pointer-down or pointer-up action refers to.
     */
    public static int getPointerIndex(int action) {
        // Example: 0x0106, a second finger lifting, masks to 0x0100 and shifts by 8 to index 1.
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
