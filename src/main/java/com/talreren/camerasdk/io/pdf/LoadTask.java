/*
 * Loads images off the UI thread through AsyncTask. doInBackground passes a path or byte array to
 * the ImageCodec, and the codec reports progress back through onProgress. Each report is published
 * to the UI thread. The worker then waits on a semaphore until onProgressUpdate has asked the
 * callback and released a permit, so the callback's answer, and any cancellation it asks for,
 * lands before decoding continues. Results and errors reach the callback in onPostExecute or
 * onCancelled. The exception stored by the worker decides which callback method runs.
 */
package com.talreren.camerasdk.io.pdf;

import android.os.AsyncTask;

import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsOperationCancelledException;
import com.talreren.camerasdk.io.ILoad;
import com.talreren.camerasdk.model.DcsImage;

import java.util.concurrent.Semaphore;

public class LoadTask extends AsyncTask<LoadTask.LoadParams, Integer, Object> implements ProgressListener {
    private LoadParams loadParams = null;
    private ImageCodec codec = null;
    /**
     * Set on the worker thread when the codec throws, and read on the UI thread to choose
     * onLoadFailure over onLoadSuccess.
     */
    private DcsException exception = null;
    // For converting it into total progress
    private int progressScale = 100;
    /**
     * Hands off between the worker waiting in onProgress and the UI thread releasing in
     * onProgressUpdate, one permit per report.
     */
    private Semaphore semaphore = null;

    /**
     * input selects the load path: a String is treated as a file path and a byte[] as encoded
     * data. Any other type loads nothing and yields null images.
     */
    public static class LoadParams {
        public Object input = null;
        public int option = 1;
        public ImageLoader.LoadCallback callback;
    }

    public LoadTask(ImageCodec codec) {
        // Creating the semaphore with one permit and then draining it leaves zero permits, so the
        // first acquire in onProgress blocks until a release arrives.
        this.semaphore = new Semaphore(1);
        this.codec = codec;
        semaphore.drainPermits();
    }

    @Override
    protected Object doInBackground(LoadParams... loadTaskParameters) {
        com.talreren.camerasdk.view.logging.Logger.debug("LoadTask:doInBackground begins.");
        DcsImage[] output = null;
        // Only the first parameter is used; any extra parameters are ignored.
        loadParams = loadTaskParameters[0];
        if (null == loadParams) {
            com.talreren.camerasdk.view.logging.Logger.debug("LoadTask:m_loadTaskParameter is null");
            return null;
        }
        try {
            if (loadParams.input instanceof String) {
                output = codec.loadFile((String) loadParams.input, loadParams.option, this);
            } else if (loadParams.input instanceof byte[]) {
                output = codec.loadData((byte[]) loadParams.input, loadParams.option, this);
            }
            // onImagesLoaded runs here on the worker thread, while the success, failure and
            // progress callbacks run on the UI thread.
            if (!isCancelled() && loadParams.callback != null) {
                com.talreren.camerasdk.view.logging.Logger.debug("LoadTask:onLoadCompleted is to be called.");
                loadParams.callback.onImagesLoaded(output);
            }
        } catch (DcsException e) {
            com.talreren.camerasdk.view.logging.Logger.error("LoadTask:Load operation threw exception:%s", e.getMessage());
            exception = e;
            // On failure the input is still returned, so onLoadFailure receives the path or bytes
            // that failed.
            return loadParams.input;
        }
        com.talreren.camerasdk.view.logging.Logger.debug("LoadTask:doInBackground is completed.");
        // This final report is not followed by an acquire, so the worker does not wait for its
        // release.
        publishProgress(100);
        return loadParams.input;
    }


    @Override
    protected void onCancelled(Object o) {
        com.talreren.camerasdk.view.logging.Logger.debug("LoadTask:onCancelled.");
        // loadParams is still null when the task was cancelled before doInBackground ran.
        ILoad callback = loadParams != null ? loadParams.callback : null;
        if (callback != null) {
            callback.onLoadFailure(o, new DcsOperationCancelledException());
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        com.talreren.camerasdk.view.logging.Logger.debug("LoadTask:onPostExecute.");
        // loadParams is null when the task was executed with null parameters.
        ILoad callback = loadParams != null ? loadParams.callback : null;
        if (callback != null) {
            if (exception != null) {
                callback.onLoadFailure(o, exception);
            } else {
                callback.onLoadSuccess(o);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        com.talreren.camerasdk.view.logging.Logger.debug("LoadTask:onProgressUpdate, progress:%d, totalProgress:%d.", progress[0], progressScale);
        if (loadParams != null) {
            ILoad callback = loadParams.callback;
            if (callback != null) {
                // progressScale is 100, so the value passes through unchanged; a codec report of
                // 40 reaches the callback as 40.
                boolean retCode = callback.onLoadProgress(progress[0] * progressScale / 100);
                if (!retCode) {
                    com.talreren.camerasdk.view.logging.Logger.debug("LoadTask:onProgressUpdate, onLoadProgress returns false, operation will be cancelled.");
                    // A refusal at 100 is ignored because the load has already finished;
                    // cancelling then would route a completed load to onCancelled.
                    if (progress[0] != 100) {
                        this.cancel(true);
                    }
                }
                com.talreren.camerasdk.view.logging.Logger.debug("LoadTask:onProgressUpdate, before semaphore release.");
                // The release happens whether or not the task was cancelled, so the worker blocked
                // in onProgress always resumes.
                semaphore.release();
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        com.talreren.camerasdk.view.logging.Logger.debug("LoadTask:updateProgress, progress:%d.", progress);
        // With no callback, or once cancelled (publishProgress then drops the report), nothing is
        // published and nothing blocks, since no release would ever come.
        if (loadParams != null && loadParams.callback != null && !isCancelled()) {
            publishProgress(progress);
            try {
                // If cancel(true) interrupts the worker, the wait ends here with a logged error
                // and loading continues until the codec stops.
                semaphore.acquire();
            } catch (InterruptedException e) {
                com.talreren.camerasdk.view.logging.Logger.error("LoadTask:updateProgress, semaphoreProgress.acquire() threw exception:%s", e.getMessage());
            }
        }
    }
}
