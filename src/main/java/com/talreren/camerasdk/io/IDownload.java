package com.talreren.camerasdk.io;

import com.talreren.camerasdk.exception.DcsException;

/**
 * Callback of a download: progress from 0 to 100 (returning false cancels the download), then
 * success or failure.
 */
public interface IDownload {
    void onDownloadSuccess();

    void onDownloadFailure(DcsException exception);

    /**
     * Returning false cancels the download; returning true lets it go on.
     */
    boolean onDownloadProgress(int progress);
}
