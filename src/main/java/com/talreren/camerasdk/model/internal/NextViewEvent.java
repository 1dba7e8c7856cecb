package com.talreren.camerasdk.model.internal;

/**
 * Posted on EventBus by the SDK's views when they are done, naming the view to show next (4096
 * camera, 4097 gallery, 4098 editor).
 */
public class NextViewEvent {
    private final int nextView;

    public NextViewEvent(int nextView) {
        this.nextView = nextView;
    }

    public int getNextView() {
        return nextView;
    }
}
