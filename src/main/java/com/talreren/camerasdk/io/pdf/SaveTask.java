/*
 * Saves images off the UI thread. PDF parameters send every index to a new PdfCoder; other formats
 * send only the first indexed image to the ImageCodec. When outputPath is set, output goes to that
 * file; otherwise an in-memory ByteArrayOutputStream is returned as the result. Progress uses a
 * handshake: onProgress publishes a report and blocks on a zero-permit semaphore, and
 * onProgressUpdate asks the callback and then releases a permit. The outcome reaches the ISave
 * callback in onPostExecute or onCancelled.
 */
package com.talreren.camerasdk.io.pdf;

import android.os.AsyncTask;

import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsOperationCancelledException;
import com.talreren.camerasdk.io.DcsEncodeParameter;
import com.talreren.camerasdk.io.DcsPDFEncodeParameter;
import com.talreren.camerasdk.io.ISave;
import com.talreren.camerasdk.model.DcsBuffer;
import com.talreren.camerasdk.model.DcsImage;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Semaphore;

public class SaveTask extends AsyncTask<SaveTask.SaveParams, Integer, Object> implements ProgressListener {
    private SaveParams saveParams = null;
    /**
     * Set on the worker thread when encoding throws, and read in onPostExecute to choose
     * onSaveFailure.
     */
    private DcsException exception = null;
    private ImageCodec codec = null;
    // For converting it into total progress
    private int progressScale = 100;
    private Semaphore semaphore = null;

    public static class SaveParams {
        /**
         * Positions in buffer. Outside the PDF path only indices[0] is used, so an empty array
         * throws ArrayIndexOutOfBoundsException there.
         */
        public int[] indices = null;
        public DcsBuffer buffer = null;
        // If output path is null, then the encoder will return a ByteArrayOutputStream
        public String outputPath = null;
        /**
         * The runtime type selects the encoder: DcsPDFEncodeParameter goes to PdfCoder, and
         * anything else goes to the ImageCodec.
         */
        public DcsEncodeParameter parameter = null;
        public ISave callback = null;
    }

    public SaveTask(ImageCodec codec) {
        // Draining the single permit leaves zero, so every acquire in onProgress waits for a
        // release from onProgressUpdate.
        this.semaphore = new Semaphore(1);
        this.codec = codec;
        semaphore.drainPermits();
    }

    @Override
    protected Object doInBackground(SaveParams... saveTaskParameters) {
        com.talreren.camerasdk.view.logging.Logger.debug("SaveTask:doInBackground begins.");
        ByteArrayOutputStream stream = null;

        // Only the first parameter is used.
        saveParams = saveTaskParameters[0];
        if (null == saveParams) {
            com.talreren.camerasdk.view.logging.Logger.debug("SaveTask:m_saveTaskParameter is null");
            return null;
        }
        try {
            // With no outputPath, the returned stream is cast to ByteArrayOutputStream; any other
            // stream type throws ClassCastException.
            if (saveParams.parameter instanceof DcsPDFEncodeParameter) {
                PdfCoder pdfCoder = new PdfCoder();
                if (saveParams.outputPath != null) {
                    // Save an pdf
                    pdfCoder.encodeBuffersToFile(saveParams.indices, saveParams.outputPath, saveParams.buffer,
                            (DcsPDFEncodeParameter) saveParams.parameter, this);
                } else {
                    // Output a stream
                    stream = (ByteArrayOutputStream) pdfCoder.encodeBuffersToFile(saveParams.indices, saveParams.outputPath, saveParams.buffer,
                            (DcsPDFEncodeParameter) saveParams.parameter, this);
                }
            } else {
                DcsImage[] input = new DcsImage[1];
                // Wraps the single image at indices[0] in a one-element array for the codec.
                input[0] = saveParams.buffer.get(saveParams.indices[0]);
                if (saveParams.outputPath == null) {
                    stream = codec.saveToStream(input, saveParams.parameter, this);
                } else {
                    codec.saveFile(input, saveParams.outputPath, saveParams.parameter, this);
                }
            }
        } catch (DcsException e) {
            com.talreren.camerasdk.view.logging.Logger.error("SaveTask:Save operation threw exception:%s", e.getMessage());
            exception = e;
            // On failure the result is the output path, or null for an in-memory save, and is
            // passed to onSaveFailure.
            if (saveParams.outputPath == null) {
                return null;
            }
            return saveParams.outputPath;

        }
        com.talreren.camerasdk.view.logging.Logger.debug("SaveTask:doInBackground is completed.");
        // This final report is not followed by an acquire, so the worker finishes without waiting
        // for its release.
        publishProgress(100);
        // The result is the stream for in-memory saves and the path for file saves.
        if (saveParams.outputPath == null) {
            return stream;
        }
        return saveParams.outputPath;
    }


    @Override
    protected void onCancelled(Object o) {
        com.talreren.camerasdk.view.logging.Logger.debug("SaveTask:onCancelled.");
        // saveParams is still null when the task was cancelled before doInBackground ran.
        ISave callback = saveParams != null ? saveParams.callback : null;
        if (callback != null) {
            callback.onSaveFailure(o, new DcsOperationCancelledException());
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        com.talreren.camerasdk.view.logging.Logger.debug("SaveTask:onPostExecute.");
        // saveParams is null when the task was executed with null parameters.
        ISave callback = saveParams != null ? saveParams.callback : null;
        if (callback != null) {
            if (exception != null) {
                callback.onSaveFailure(o, exception);
            } else {
                callback.onSaveSuccess(o);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        com.talreren.camerasdk.view.logging.Logger.debug("SaveTask:onProgressUpdate, progress:%d, totalProgress:%d.", progress[0], progressScale);
        if (saveParams != null) {
            ISave callback = saveParams.callback;
            if (callback != null) {
                // progressScale is 100, so the value passes through unchanged; a report of 40
                // reaches the callback as 40.
                boolean retCode = callback.onSaveProgress(progress[0] * progressScale / 100);
                if (!retCode) {
                    com.talreren.camerasdk.view.logging.Logger.debug("SaveTask:onProgressUpdate, onSaveProgress returns false, operation will be cancelled.");
                    // Unlike loading, a refusal at 100 also cancels, so a finished save can be
                    // reported through onCancelled.
                    this.cancel(true);
                }
                com.talreren.camerasdk.view.logging.Logger.debug("SaveTask:onProgressUpdate, before semaphore release.");
                // The release wakes the worker blocked in onProgress, whatever the callback
                // returned.
                semaphore.release();
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        com.talreren.camerasdk.view.logging.Logger.debug("SaveTask:updateProgress, progress:%d.", progress);
        // With no callback, no report is published and no wait happens, because no release would
        // come.
        if (saveParams != null && saveParams.callback != null) {
            publishProgress(progress);
            try {
                // An interrupt from cancel(true) ends the wait, and the error is logged.
                semaphore.acquire();
            } catch (InterruptedException e) {
                com.talreren.camerasdk.view.logging.Logger.error("SaveTask:updateProgress, semaphoreProgress.acquire() threw exception:%s", e.getMessage());
            }
        }
    }
}
