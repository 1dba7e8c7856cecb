/*
 * Sends one HTTP GET, built from a download config's URL and headers, through OkHttp, and reports
 * progress and the outcome through HttpCallback. A network interceptor swaps the response body for
 * a ProgressResponseBody, so reading the body feeds byte counts into the callback as a percent.
 * download always takes the asynchronous path. The call is enqueued, and onSuccess or onFailure
 * run on OkHttp's callback thread. Status codes of 400 and above become failures that carry the
 * error body text. readBody is a shared helper that drains a response body into a byte array.
 */
package com.talreren.camerasdk.io.pdf;

import com.talreren.camerasdk.io.DcsHttpDownloadConfig;
import com.talreren.camerasdk.view.logging.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

public class HttpDownloader {
    /**
     * Receives progress as a percent and then the final outcome; onSuccess gets the still-open
     * response, so the implementer reads its body.
     */
    interface HttpCallback {
        boolean onProgress(int progress);
        void onFailure(boolean isCancelled, Request request, IOException e);
        void onSuccess(Response response);
    }

    /**
     * Starts an asynchronous download and returns at once. An IOException thrown while setting up
     * the call goes to onFailure as not cancelled, with a null request.
     */
    public void download(DcsHttpDownloadConfig config, HttpCallback callback) {
        try {
            downloadInner(config, false, callback);
        } catch (IOException e) {
            callback.onFailure(false, null, e);
        }
    }

    /**
     * With sync true, runs the call on the current thread and returns its response. Otherwise it
     * enqueues the call and returns null, as it also does for a null config.
     */
    private Response downloadInner(DcsHttpDownloadConfig config, boolean sync, final HttpCallback callback) throws IOException {
        Logger.info("Http:downloadInner begins. sync=" + sync);
        if (config !=null) {
            // User-Agent is removed before the config headers are added, so a User-Agent entry in
            // config.header is still sent.
            Request.Builder builder = new Request.Builder().url(config.Url).
                removeHeader("User-Agent");

            Logger.info("downloadInner:url=%s", config.Url);

            // A null header map just sends the request with no extra headers.
            if (config.header != null) {
                Logger.info("downloadInner:add headers");
                for (final Map.Entry<String, String> entry : config.header.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            final Request request = builder.build();

            // This one progress body is shared by the interceptor and the call, so each client
            // built here serves one request.
            final ProgressResponseBody progressBody = new ProgressResponseBody(new ProgressCallback() {
                @Override
                public boolean onProgress(long bytesRead, long contentLength, boolean done) {
                    if (callback != null) {
                        // Percent of the body read, e.g. 512 of 2048 bytes gives 25. An unknown
                        // length of -1, or a length of 0, gives 0.
                        return callback.onProgress(contentLength > 0 ? (int)(bytesRead * 100 / contentLength) : 0);
                    }
                    // Without a callback this returns true, the same value NetworkDownloader's
                    // callback gives when the download is not cancelled.
                    return true;
                }
            });

            // A new client is built per download; each timeout is 1000 minutes, so a stalled
            // transfer runs for hours before it fails.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(1000, TimeUnit.MINUTES)
                    .readTimeout(1000, TimeUnit.MINUTES)
                    .writeTimeout(1000, TimeUnit.MINUTES)
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Response originalResponse = chain.proceed(chain.request());
                            // The original body becomes the delegate that progressBody reads from,
                            // and the rebuilt response exposes progressBody instead, so every body
                            // read passes through the progress callback.
                            progressBody.setDelegate(originalResponse.body());
                            return originalResponse.newBuilder()
                                    .body(progressBody)
                                    .build();
                        }
                    }).build();

            if (sync) {
                try {
                    // The caller owns the returned response and has to close it.
                    return client.newCall(request).execute();
                } catch (IOException e) {
                    throw e;
                }
            } else {
                Call call = client.newCall(request);
                // Hands this call to the progress body along with the response it reads.
                progressBody.setCall(call);

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        if (callback != null) {
                            // isCanceled tells the callback whether the failure came from
                            // cancelling the call rather than from the network.
                            callback.onFailure(call.isCanceled(), request, e);
                        }else {
                            Logger.error("downloadInner: isCancelled=" + call.isCanceled()+", exception="+e.getMessage());
                        }
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (callback != null) {
                            int code = response.code();
                            // A 4xx or 5xx status is reported as a failure, e.g. 404 with message
                            // Not Found and body "missing" gives "Client error 404, Not Found.
                            // missing". Reading the error body here also goes through the progress
                            // callback.
                            if (code >= 400) {
                                byte[] bytes = readBody(response);
                                String errorbody;
                                // readBody returns null when there is no body, which becomes empty
                                // text.
                                if (bytes == null) {
                                    errorbody = "";
                                }else{
                                    errorbody = new String(bytes, "utf-8");
                                }

                                String message;
                                if (code >= 500) {
                                    message = "Server error " + code + ", " + response.message() + ". " + errorbody;
                                } else {
                                    message = "Client error " + code + ", " + response.message() + ". " + errorbody;
                                }
                                callback.onFailure(call.isCanceled(), call.request(), new IOException(message));

                            } else {
                                // Codes below 400 reach onSuccess with the body still unread.
                                callback.onSuccess(response);
                            }
                        } else {
                            // Without a callback the response is only logged.
                            Logger.info("downloadInner: isCancelled=" + call.isCanceled() + ", response code=" +
                                    response.code() + ", response message=" + response.message());
                        }
                    }
                });
            }
        }else{
            Logger.info("downloadInner:config is null");
        }
        return null;
    }

    /**
     * Reads the rest of the body into memory as one array; returns null when the response, its
     * body or its source is null.
     */
    public static byte[] readBody(Response response) throws IOException {
        byte[] bytes = null;
        if (response != null && response.body() != null) {
            BufferedSource source = response.body().source();
            if (source != null) {
                bytes = source.readByteArray();
            }
        }
        return bytes;
    }
}
