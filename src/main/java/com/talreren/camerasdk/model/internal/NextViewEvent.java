package com.talreren.camerasdk.model.internal;

/**
 * Posted on EventBus by the SDK's views when they are done: the view to show next (4096 the
 * camera, 4097 the gallery, 4098 the editor).
 */
public class NextViewEvent {
    private final int nextView;

    /**
     * Any int is accepted here; DcsView throws on a value other than 4096, 4097 or 4098.
     */
    public NextViewEvent(int nextView) {
        this.nextView = nextView;
    }

    public int getNextView() {
        return nextView;
    }
}
