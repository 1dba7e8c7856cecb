package com.talreren.camerasdk.io;

import com.talreren.camerasdk.exception.DcsException;

/**
 * Callback of a load: progress from 0 to 100 (returning false cancels the load), then success or
 * failure, each with the input that was loaded (a path or the bytes).
 */
public interface ILoad {
    /**
     * input is the path or the bytes given to the load call.
     */
    void onLoadSuccess(Object input);

    void onLoadFailure(Object input, DcsException exception);

    /**
     * Returning false cancels the load; returning true lets it go on.
     */
    boolean onLoadProgress(int progress);
}
