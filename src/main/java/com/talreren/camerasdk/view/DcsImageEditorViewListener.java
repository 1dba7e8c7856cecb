package com.talreren.camerasdk.view;

import com.talreren.camerasdk.exception.DcsException;

/**
 * Callback for the user tap action.
 */
public interface DcsImageEditorViewListener {
    /**
     * When the user manipulated the viewer and click the OK button, this callback will be invoked.
     * @param editorView the editorView
     * @param e the extra Exception if any.
     */
    void onOkTapped(DcsImageEditorView editorView, DcsException e);

    /**
     * When the user click the Cancel button, this callback will be invoked.
     * @param editorView the editorView
     */
    void onCancelTapped(DcsImageEditorView editorView);
}
