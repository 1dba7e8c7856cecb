/*
 * Continues a PDF upload once ImageLoader has written the file. On success it builds the request
 * and starts one UploadManager task with an UploadProgressListener, and on failure it passes the
 * error to the task's listener. Encoding progress is handed to SaveProgressRunnable on the main
 * thread.
 */
package com.talreren.camerasdk.io;

import android.os.Handler;
import android.os.Looper;

import com.talreren.camerasdk.exception.DcsException;

import http.BodyRequest;
import http.upload.UploadManager;

class PdfSaveCallback implements ISave {
    final DcsInnerIO.UploadTask task;
    final DcsInnerIO.UploadItem item;
    final String fileName;

    PdfSaveCallback(DcsInnerIO.UploadTask task, DcsInnerIO.UploadItem item, String fileName) {
        this.task = task;
        this.item = item;
        this.fileName = fileName;
    }

    @Override
    public void onSaveSuccess(Object filename) {
        DcsInnerIO owner = task.owner;
        BodyRequest request = owner.buildUploadRequest(fileName, item.filePath, this.task.config);
        // Writing the PDF has filled the first baseProgress points, so the upload covers the rest;
        // with 20 and one file the weight is (100 - 20) / 1 = 80.
        item.task.progressOffset = item.baseProgress;
        item.progressWeight = (100.0f - item.task.progressOffset) / item.task.totalCount;
        http.upload.UploadTask uploader = UploadManager.task(item.filePath, request);
        uploader.register(owner.new UploadProgressListener(item, task.listener));
        uploader.save();
        uploader.start();
    }

    @Override
    public void onSaveFailure(Object o, DcsException e) {
        // Encoding failed, so there is nothing to upload; the listener is told why.
        if (task.listener != null) {
            task.listener.onUploadFailure(e);
        }
    }

    @Override
    public boolean onSaveProgress(int progress) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SaveProgressRunnable(this, progress));
        return true;
    }
}
