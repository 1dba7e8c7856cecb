/*
 * Wraps an OkHttp response body so that each read from its source reports cumulative bytes to a
 * ProgressCallback. setDelegate must be called before contentLength, contentType or source,
 * because each of them forwards to the delegate. A call must be set for a refusal from the
 * callback to cancel the request. After such a refusal, later reads throw IOException.
 */
package com.talreren.camerasdk.io.pdf;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

class ProgressResponseBody extends ResponseBody {

    private ResponseBody delegate = null;

    private final ProgressCallback listener;

    private Call call = null;

    /**
     * Built lazily once, so repeated source() calls share one buffer and one running byte count.
     */
    private BufferedSource bufferedSource;

    ProgressResponseBody(ProgressCallback listener) {
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(delegate.source()));
        }
        return bufferedSource;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public void setDelegate(ResponseBody delegate) {
        this.delegate = delegate;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytes = 0;

            boolean cancelled = false;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                com.talreren.camerasdk.view.logging.Logger.debug("ProgressResponseBody: byteCount=%d", byteCount);
                if (cancelled) {
                    com.talreren.camerasdk.view.logging.Logger.debug("ProgressResponseBody: operation cancelled.");
                    throw new IOException("User cancelled the operation.");
                }
                // Reads from the delegate's source; -1 means end of stream.
                long bytesRead = super.read(sink, byteCount);
                com.talreren.camerasdk.view.logging.Logger.debug("ProgressResponseBody: bytesRead=%d", bytesRead);
                // End of stream returns -1 and is reported with the done flag set.
                if (bytesRead != 0) {
                    totalBytes += bytesRead != -1 ? bytesRead : 0;
                    if (listener != null) {
                        // The total is the delegate's contentLength, which OkHttp gives as -1 when
                        // unknown. A refusal without a call set does not stop reading.
                        if (!listener.onProgress(totalBytes, delegate.contentLength(), bytesRead == -1) && call != null) {
                            call.cancel();
                            cancelled = true;
                        }
                    }
                }
                return bytesRead;
            }
        };
    }
}
