package http.upload;

import android.os.Handler;
import android.os.Looper;

import http.BodyRequest;
import http.Http;
import http.Progress;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Stand-in for the upload library's upload task: register(listener) registers a listener, save()
 * keeps the task in the manager, start() sends the request through OkHttp on the library's one
 * worker thread (tasks go one at a time, in the order they are started), counting the body as it
 * goes out, and reports to the listeners on the main thread.
 */
public class UploadTask {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "upload");
        thread.setDaemon(true);
        return thread;
    });

    public final String tag;
    private final BodyRequest request;
    private final List<UploadListener<?>> listeners = new CopyOnWriteArrayList<>();
    private final Progress progress;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ended;

    public UploadTask(String tag, BodyRequest request) {
        this.tag = tag;
        this.request = request;
        this.progress = new Progress(tag);
        progress.status = Progress.WAITING;
    }

    public UploadTask register(UploadListener<?> listener) {
        listeners.add(listener);
        return this;
    }

    public UploadTask save() {
        UploadManager.instance().add(this);
        return this;
    }

    public UploadTask start() {
        progress.status = Progress.LOADING;
        final Progress started = progress.copy();
        main.post(() -> {
            for (UploadListener<?> listener : listeners) {
                listener.onStart(started);
            }
        });
        EXECUTOR.execute(this::send);
        return this;
    }

    public boolean ended() {
        return ended;
    }

    private void send() {
        try {
            final RequestBody body = request.body();
            final long total = body.contentLength();
            progress.totalSize = total;
            RequestBody counted = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() throws IOException {
                    return total;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    progress.currentSize = 0;
                    BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                        @Override
                        public void write(Buffer source, long byteCount) throws IOException {
                            super.write(source, byteCount);
                            progress.currentSize += byteCount;
                            progress.fraction = total > 0 ? (float) progress.currentSize / total : 0;
                            final Progress sent = progress.copy();
                            main.post(() -> {
                                for (UploadListener<?> listener : listeners) {
                                    listener.onProgress(sent);
                                }
                            });
                        }
                    });
                    body.writeTo(counting);
                    counting.flush();
                }
            };
            Object result;
            try (Response response = Http.instance().client().newCall(request.request(counted)).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + response.message());
                }
                result = request.converter() != null ? request.converter().convert(response) : null;
            }
            progress.fraction = 1;
            progress.status = Progress.FINISH;
            final Progress finished = progress.copy();
            main.post(() -> {
                ended = true;
                for (UploadListener<?> listener : listeners) {
                    finish(listener, result, finished);
                }
                UploadManager.instance().ended();
            });
        } catch (IOException | RuntimeException e) {
            progress.status = Progress.ERROR;
            progress.exception = e;
            final Progress failed = progress.copy();
            main.post(() -> {
                ended = true;
                for (UploadListener<?> listener : listeners) {
                    listener.onError(failed);
                }
                UploadManager.instance().ended();
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void finish(UploadListener<T> listener, Object result, Progress progress) {
        listener.onFinish((T) result, progress);
    }

    /** tells the listeners the manager removed this ended task */
    public void removed() {
        final Progress removed = progress.copy();
        for (UploadListener<?> listener : listeners) {
            listener.onRemove(removed);
        }
    }
}
