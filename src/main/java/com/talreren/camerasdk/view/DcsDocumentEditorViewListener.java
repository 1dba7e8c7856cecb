package com.talreren.camerasdk.view;

import com.talreren.camerasdk.exception.DcsException;

/**
 * Callback for the user tap action.
 */
public interface DcsDocumentEditorViewListener {
    /**
     * When the user manipulated the viewer and click the OK button, this callback will be invoked.
     * @param editorView the editorView
     * @param e the extra Exception if any.
     */
    void onOkTapped(DcsDocumentEditorView editorView, DcsException e);

    /**
     * When the user click the Cancel button, this callback will be invoked.
     * @param editorView the editorView
     */
    void onCancelTapped(DcsDocumentEditorView editorView);
}
