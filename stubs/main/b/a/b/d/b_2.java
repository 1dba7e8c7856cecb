package b.a.b.d;

import android.os.Handler;
import android.os.Looper;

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
 * Stand-in for the obfuscated upload library's upload task: a(listener) registers a listener,
 * c() keeps the task in the manager, d() sends the request through OkHttp on the library's one
 * worker thread (tasks go one at a time, in the order they are started), counting the body as it
 * goes out, and reports to the listeners on the main thread.
 */
public class b_2 {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "upload");
        thread.setDaemon(true);
        return thread;
    });

    public final String tag;
    private final b.a.a.k.c.a_2 request;
    private final List<a_2<?>> listeners = new CopyOnWriteArrayList<>();
    private final b.a.a.j.c progress;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ended;

    public b_2(String tag, b.a.a.k.c.a_2 request) {
        this.tag = tag;
        this.request = request;
        this.progress = new b.a.a.j.c(tag);
        progress.j = b.a.a.j.c.WAITING;
    }

    public b_2 a(a_2<?> listener) {
        listeners.add(listener);
        return this;
    }

    public b_2 c() {
        b.a.b.a_2.d().add(this);
        return this;
    }

    public b_2 d() {
        progress.j = b.a.a.j.c.LOADING;
        final b.a.a.j.c started = progress.copy();
        main.post(() -> {
            for (a_2<?> listener : listeners) {
                listener.a(started);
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
            progress.g = total;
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
                            progress.f = total > 0 ? (float) progress.currentSize / total : 0;
                            final b.a.a.j.c sent = progress.copy();
                            main.post(() -> {
                                for (a_2<?> listener : listeners) {
                                    listener.d(sent);
                                }
                            });
                        }
                    });
                    body.writeTo(counting);
                    counting.flush();
                }
            };
            Object result;
            try (Response response = b.a.a.a_2.i().client().newCall(request.request(counted)).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + response.message());
                }
                result = request.converter() != null ? request.converter().a(response) : null;
            }
            progress.f = 1;
            progress.j = b.a.a.j.c.FINISH;
            final b.a.a.j.c finished = progress.copy();
            main.post(() -> {
                ended = true;
                for (a_2<?> listener : listeners) {
                    finish(listener, result, finished);
                }
                b.a.b.a_2.d().ended();
            });
        } catch (IOException | RuntimeException e) {
            progress.j = b.a.a.j.c.ERROR;
            progress.q = e;
            final b.a.a.j.c failed = progress.copy();
            main.post(() -> {
                ended = true;
                for (a_2<?> listener : listeners) {
                    listener.b(failed);
                }
                b.a.b.a_2.d().ended();
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void finish(a_2<T> listener, Object result, b.a.a.j.c progress) {
        listener.a((T) result, progress);
    }

    /** tells the listeners the manager removed this ended task */
    public void removed() {
        final b.a.a.j.c removed = progress.copy();
        for (a_2<?> listener : listeners) {
            listener.c(removed);
        }
    }
}
