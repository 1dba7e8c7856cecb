package com.talreren.camerasdk.io;

import com.talreren.camerasdk.exception.DcsException;

/**
 * Callback of a save: progress from 0 to 100 (returning false cancels the save), then success with
 * the path written (or the stream when no path was given) or failure with what went wrong.
 */
public interface ISave {
    /**
     * result is the path written, or the stream when no path was given.
     */
    void onSaveSuccess(Object result);

    void onSaveFailure(Object result, DcsException exception);

    /**
     * Returning false cancels the save.
     */
    boolean onSaveProgress(int progress);
}
