package http.upload;

import http.Progress;

/**
 * Stand-in for the upload library's listener of one upload task, called back on the main thread:
 * when it starts, as the body is sent, when it finished (result is what the request's converter
 * made of the answer), when it failed (progress.exception) and when the manager removed the ended
 * task.
 */
public abstract class UploadListener<T> {
    public final Object tag;

    public UploadListener(Object tag) {
        this.tag = tag;
    }

    public abstract void onStart(Progress progress);

    public abstract void onError(Progress progress);

    public abstract void onRemove(Progress progress);

    public abstract void onProgress(Progress progress);

    public abstract void onFinish(T result, Progress progress);
}
