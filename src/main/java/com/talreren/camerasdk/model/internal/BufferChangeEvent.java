package com.talreren.camerasdk.model.internal;

/**
 * Posted on EventBus by DcsEditBuffer after every change; the action tells what changed.
 */
public class BufferChangeEvent {
    public static final int APPEND = 1;
    public static final int INSERT = 2;
    public static final int REPLACE = 3;
    public static final int SWAP = 4;
    public static final int DELETE = 5;
    public static final int DELETE_ALL = 6;
    /** only the current index moved */
    public static final int CURRENT_INDEX = 8;

    private final int action;

    /**
     * Only setCurrentIndex posts CURRENT_INDEX, and only when the index changes; the other actions
     * may move the current index too.
     */
    public BufferChangeEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
