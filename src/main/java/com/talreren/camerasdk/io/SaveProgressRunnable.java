/*
 * Reports PDF writing progress on the main thread, scaled into the item's baseProgress points;
 * with baseProgress 20, save progress 50 becomes (int)(0.2 * 50) = 10.
 */
package com.talreren.camerasdk.io;

class SaveProgressRunnable implements Runnable {
    final PdfSaveCallback callback;
    final int progress;

    SaveProgressRunnable(PdfSaveCallback cb, int progress) {
        this.callback = cb;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (this.callback.task.listener != null) {
            float scale = this.callback.item.baseProgress / 100.f;
            this.callback.task.listener.onUploadProgress((int) (scale * progress));
        }
    }
}
