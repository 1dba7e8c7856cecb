package com.talreren.camerasdk.io;

import android.os.Handler;
import android.os.Looper;

import b.a.b.d.b_2;

import com.talreren.camerasdk.exception.DcsException;

/**
 * Starts the PDF upload once encoding finishes. Encoding progress is mapped onto the first
 * baseProgress points of the overall scale.
 */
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
        b.a.a.k.c.a_2 request = owner.buildUploadRequest(fileName, item.filePath, this.task.config);
        item.task.progressOffset = item.baseProgress;
        // Upload progress fills what encoding left: with a base of 20 and one PDF, the weight is
        // 80.
        item.progressWeight = (100.0f - item.task.progressOffset) / item.task.totalCount;
        b_2 uploader = b.a.b.a_2.a(item.filePath, request);
        uploader.a(owner.new UploadProgressListener(item, task.listener));
        uploader.c();
        uploader.d();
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
        // Progress is posted to the main thread, and encoding is never cancelled from here.
        handler.post(new SaveProgressRunnable(this, progress));
        return true;
    }
}
