/*
 * Downloads an image or PDF over HTTP, decodes it, and reports one combined progress to an
 * ImageDownloadCallback on the main thread. HttpDownloader fetches the bytes, with download
 * progress scaled into 0 to 80. The finished body is read on OkHttp's thread, then a LoadTask with
 * a fresh ImageCodec decodes it, with load progress scaled into 80 to 100. Failures from the
 * network, from status codes of 400 and above, from reading the body or from loading all arrive
 * through onDownloadFailure, and cancellation is reported as DcsOperationCancelledException.
 * Progress from a worker thread blocks that thread until the main thread has run the user
 * callback, so its cancel answer flows back into the download.
 */
package com.talreren.camerasdk.io.pdf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsHttpErrorException;
import com.talreren.camerasdk.exception.DcsOperationCancelledException;
import com.talreren.camerasdk.io.DcsHttpDownloadConfig;
import com.talreren.camerasdk.io.IDownload;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.view.logging.Logger;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import okhttp3.Request;
import okhttp3.Response;

public class NetworkDownloader {

    // 下载图像
    public interface ImageDownloadCallback extends IDownload {
        /**
         * Receives the decoded images once the load has finished.
         */
        void onImagesLoaded(DcsImage[] images);
    }

    /**
     * Passed to the ImageCodec that decodes the downloaded bytes.
     */
    private Context context;

    public NetworkDownloader(Context context) {
        this.context = context;
    }

    /**
     * Returns at once; a null config does nothing and never calls back. mode is the load mode, 1
     * for DcsImage and 2 for DcsDocument.
     */
    public void downloadAsync(DcsHttpDownloadConfig config, final int mode, final ImageDownloadCallback callback) {
        Logger.info("IONetwork:downloadAsync begins");
        if (config != null) {
            HttpDownloader downloader = new HttpDownloader();
            // User callbacks are posted to this main-looper handler, except progress that is
            // already reported on the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            downloader.download(config, new HttpDownloader.HttpCallback() {
                // Set from the latest progress answer, and reused as the cancelled flag if reading
                // the body fails.
                private boolean cancelled = false;

                @Override
                public boolean onProgress(final int progress) {
                    if (callback != null) {
                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) { // in the main thread
                            // Download progress fills 0 to 80, e.g. 50 becomes 40. Like the worker
                            // branch below, this returns the callback result.
                            cancelled = !callback.onDownloadProgress(progress * 80 / 100);
                            return !cancelled;
                        } else { // in the worker thread
                            // A one-permit semaphore drained to zero, so the acquire below blocks
                            // until the posted runnable releases it.
                            final Semaphore semaphoreProgress = new Semaphore(1);
                            semaphoreProgress.drainPermits();
                            // The array box lets the main-thread runnable hand its boolean back to
                            // this thread.
                            final boolean[] returnBoolean = new boolean[1];
                            if (!handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    returnBoolean[0] = callback.onDownloadProgress(progress * 80 / 100);

                                    Logger.info("downloadAsync:onProgress, before semaphore release.");
                                    semaphoreProgress.release();
                                }
                            })){
                                Logger.error("downloadAsync:onProgress, failed to put the runnable to main message queue");
                            }
                            try {
                                // Blocks the download thread until the main thread has run the
                                // callback. If interrupted first, returnBoolean stays false, which
                                // reads as cancelled.
                                semaphoreProgress.acquire();
                            }catch (InterruptedException e){
                                Logger.error("downloadAsync:onProgress, semaphoreProgress.acquire() failed:%s", e.getMessage());
                            }
                            cancelled = !returnBoolean[0];
                            return returnBoolean[0];
                        }

                    }else{
                        Logger.info("downloadAsync:onProgress, downloadCallback is null");
                    }
                    // With no callback, progress is reported as not cancelled.
                    return true;
                }

                @Override
                public void onFailure(boolean isCancelled, final Request request, final IOException e) {
                    if (callback != null) {
                        if (!handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // isCancelled comes from OkHttp's call state, or from the last
                                // progress answer when reading the body failed.
                                if (isCancelled) {
                                    callback.onDownloadFailure(new DcsOperationCancelledException());
                                }else {
                                    // Other failures become DcsHttpErrorException with the
                                    // original message and stack trace.
                                    DcsHttpErrorException be = new DcsHttpErrorException(e.getMessage());
                                    be.setStackTrace(e.getStackTrace());
                                    callback.onDownloadFailure(be);
                                }
                            }
                        })){
                            Logger.error("downloadAsync:onFailure, failed to put the runnable to main message queue");
                        }
                    }else{
                        Logger.info("downloadAsync:onFailure, downloadCallback is null");
                    }
                }

                @Override
                public void onSuccess(final Response response) {
                    try{
                        // Reads the whole body into memory on the current thread, before posting
                        // the load to the main thread.
                        final byte[] bytes = response.body().bytes();

                        if (!handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadTask.LoadParams loadParams = new LoadTask.LoadParams();
                                loadParams.input = bytes;
                                loadParams.option = mode;
                                // Adapts load events: images and success go to the download
                                // callback, and load progress maps into 80 to 100, e.g. 50 becomes
                                // 90.
                                loadParams.callback = new ImageLoader.LoadCallback() {
                                    @Override
                                    public void onImagesLoaded(DcsImage[] images) {
                                        if (callback != null) {
                                            callback.onImagesLoaded(images);
                                        }else{
                                            Logger.info("downloadAsync:onLoadCompleted, downloadCallback is null");
                                        }
                                    }

                                    @Override
                                    public void onLoadSuccess(Object result) {
                                        if (callback != null) {
                                            callback.onDownloadSuccess();
                                        }else{
                                            Logger.info("downloadAsync:onLoadSuccess, downloadCallback is null");
                                        }
                                    }

                                    @Override
                                    public void onLoadFailure(Object result, DcsException exception) {
                                        if (callback != null) {
                                            callback.onDownloadFailure(exception);
                                        }else{
                                            Logger.info("downloadAsync:onLoadFailure, downloadCallback is null");
                                        }
                                    }

                                    @Override
                                    public boolean onLoadProgress(int progress) {
                                        if (callback != null) {
                                            return callback.onDownloadProgress(progress * 20 / 100 + 80);
                                        }else {
                                            Logger.info("downloadAsync:onLoadProgress, downloadCallback is null");
                                            return true;
                                        }
                                    }
                                };

                                // A new codec is made per download, bound to this downloader's
                                // context.
                                new LoadTask(new ImageCodec(context)).execute(loadParams);
                            }
                        })){
                            Logger.error("downloadAsync:onSuccess, failed to put the runnable to main message queue");
                        }
                    }catch (IOException e){
                        Logger.error("downloadAsync:onSuccess threw exception:%s", e.getMessage());
                        // A body read error is reported through onFailure like a network error,
                        // with a null request.
                        onFailure(cancelled, null, e);
                    }
                }
            });
        }
    }
}
