package com.talreren.camerasdk.io;

import com.talreren.camerasdk.exception.DcsException;

/**
 * Callback of an upload: overall progress from 0 to 100, then for each uploaded file success with
 * what the server answered, or failure.
 */
public interface IUpload {
    /**
     * Called once for each uploaded file, with the response body as bytes.
     */
    void onUploadSuccess(byte[] result);

    void onUploadFailure(DcsException exception);

    /**
     * Returns nothing, so progress cannot cancel an upload.
     */
    void onUploadProgress(int progress);
}
