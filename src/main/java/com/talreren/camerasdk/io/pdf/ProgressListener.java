/*
 * Reports percent progress for a long load or save and answers whether it was cancelled.
 */
package com.talreren.camerasdk.io.pdf;

public interface ProgressListener {
    void onProgress(int progress);
    boolean isCancelled();
}
