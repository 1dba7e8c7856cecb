package com.talreren.camerasdk.model.internal;

/**
 * Posted on EventBus by DcsEditBuffer when its current index changes, so that an editor on
 * screen shows the new current entry.
 */
public class ShowEditorImageEvent {
}
