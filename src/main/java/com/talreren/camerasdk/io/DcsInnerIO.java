/*
 * Implements the SDK's load, save, upload and download operations on a shared DcsBuffer, which
 * setBuffer must supply before any of them runs. Each public operation checks LicenseManager first
 * and then its arguments. Synchronous methods throw on failure, while asynchronous ones report
 * through their callback, or only log when the callback is null. Loading and downloading hand the
 * work to ImageLoader or NetworkDownloader and append the results to the buffer, and saving goes
 * through ImageLoader or PdfCoder. Uploading checks the URL, writes the chosen images or one PDF
 * into the cache directory on a worker thread, and sends each file through UploadManager;
 * UploadTask, UploadItem and UploadProgressListener share counters to report a single 0 to 100
 * progress.
 */
package com.talreren.camerasdk.io;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.talreren.camerasdk.document.LicenseManager;
import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsFileWriteException;
import com.talreren.camerasdk.exception.DcsHttpErrorException;
import com.talreren.camerasdk.exception.DcsLicenseException;
import com.talreren.camerasdk.exception.DcsLicenseVerificationFailedException;
import com.talreren.camerasdk.exception.DcsNetworkDisconnectedException;
import com.talreren.camerasdk.exception.DcsNoPermissionException;
import com.talreren.camerasdk.exception.DcsTypeNotValidException;
import com.talreren.camerasdk.exception.DcsValueNotValidException;
import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.io.pdf.ImageLoader;
import com.talreren.camerasdk.io.pdf.NetworkDownloader;
import com.talreren.camerasdk.io.pdf.PdfCoder;
import com.talreren.camerasdk.model.DcsBuffer;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;
import com.talreren.camerasdk.view.logging.Logger;

import http.BodyRequest;
import http.Http;
import http.Progress;
import http.StringConverter;
import http.upload.AllDoneListener;
import http.upload.UploadListener;
import http.upload.UploadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import okhttp3.HttpUrl;

public class DcsInnerIO extends DcsIO {
    /**
     * Decodes bytes or files into DcsImage objects and writes images or whole buffers to disk;
     * UploadTask also uses it to write the PDF before that file is uploaded.
     */
    private ImageLoader imageLoader;
    /**
     * Target of every load and download and source of every save and upload; it stays null until
     * setBuffer is called, so each of those operations needs it set first.
     */
    private DcsBuffer buffer;
    private NetworkDownloader downloader;
    /**
     * Used for permission checks, for the cache directory that holds upload files and for the
     * connectivity service.
     */
    private Context context;

    public DcsInnerIO(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(this.context);
        this.downloader = new NetworkDownloader(this.context);

        // Initialises the shared Http client with the application found by reflection;
        // findApplication returns null if that lookup fails.
        Http.instance().init(findApplication());

    }

    /**
     * Replaces the buffer that all later operations read from and append to; loadData also needs
     * this object to be a DcsEditBuffer.
     */
    public void setBuffer(DcsBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void loadData(byte[] data, int mode) {
        Logger.debug("DcsInnerIO:loadData before check license");
        if (!LicenseManager.isLicenseValid()) {
            throw new DcsLicenseException("The license verification failed");
        }

        Logger.debug("DcsInnerIO:loadData before check parameters");
        if (data == null) {
            throw new DcsValueNotValidException("data");
        } else if (mode != 1 && mode != 2) {
            throw new DcsValueOutOfRangeException("mode");
        }

        DcsImage[] images = imageLoader.loadBytes(data, mode);
        // The cast throws ClassCastException if the object given to setBuffer is not a
        // DcsEditBuffer.
        DcsEditBuffer buffer = (DcsEditBuffer) this.buffer;
        for (DcsImage image : images) {
            buffer.addImage(image, false);
        }
    }

    @Override
    public void loadFile(String file, int mode) {
        throw new DcsNoPermissionException("No storage read permission.");
    }

    @Override
    public void loadDataAsync(final byte[] data, int mode, final ILoad loadCallback) {
        Logger.debug("DcsInnerIO:loadDataAsync before check license");
        if (!LicenseManager.isLicenseValid()) {
            if (loadCallback != null) {
                loadCallback.onLoadFailure(data, new DcsLicenseVerificationFailedException());
            } else {
                Logger.error("DcsInnerIO:license verified failed, callback is null");
            }
            return;
        }

        Logger.debug("DcsInnerIO:loadDataAsync before check parameters");
        if (data == null) {
            if (loadCallback != null) {
                loadCallback.onLoadFailure(data, new DcsValueNotValidException("data"));
            } else {
                Logger.error("DcsInnerIO:data is null, callback is null");
            }
            return;
        } else if (mode != 1 && mode != 2) {
            if (loadCallback != null) {
                loadCallback.onLoadFailure(data, new DcsValueOutOfRangeException("mode"));
            } else {
                Logger.error("DcsInnerIO:mode is invalid, callback is null");
            }
            return;
        }

        Logger.debug("DcsInnerIO:before call loadDataAsync");
        // ImageLoader does the decoding; this adapter appends its results to the buffer and passes
        // failure, progress and success on to loadCallback.
        imageLoader.loadBytesAsync(data, mode, new ImageLoader.LoadCallback() {
            @Override
            public void onImagesLoaded(DcsImage[] image) {
                for (DcsImage i : image) {
                    try {
                        // A DcsDocument goes to appendDocument and any other image to appendImage.
                        if (i instanceof DcsDocument) {
                            buffer.appendDocument((DcsDocument) i);
                        } else if (i instanceof DcsImage) {
                            buffer.appendImage(i);
                        }
                    } catch (DcsValueNotValidException e) {
                        e.printStackTrace();
                    } catch (DcsTypeNotValidException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLoadFailure(Object o, DcsException e) {
                if (loadCallback != null) {
                    loadCallback.onLoadFailure(o, e);
                }
            }

            @Override
            public boolean onLoadProgress(int progress) {
                // Loading continues when there is no callback; otherwise the callback's return
                // value is passed back to ImageLoader.
                return loadCallback == null || loadCallback.onLoadProgress(progress);
            }

            @Override
            public void onLoadSuccess(Object o) {
                if (loadCallback != null) {
                    loadCallback.onLoadSuccess(o);
                }
            }
        });
        Logger.debug("DcsInnerIO:after call loadDataAsync");
    }

    @Override
    public void loadFileAsync(final String file, int mode, final ILoad loadCallback) {
        Logger.debug("DcsInnerIO:loadFileAsync before check license");
        if (!LicenseManager.isLicenseValid()) {
            if (loadCallback != null) {
                loadCallback.onLoadFailure(file, new DcsLicenseVerificationFailedException());
            } else {
                Logger.error("DcsInnerIO:license verified failed, callback is null");
            }
            return;
        }

        if (file == null) {
            if (loadCallback != null) {
                loadCallback.onLoadFailure(file, new DcsValueNotValidException("file"));
            } else {
                Logger.error("DcsInnerIO:file is null, callback is null");
            }
            return;
        } else if (mode != 1 && mode != 2) {
            if (loadCallback != null) {
                loadCallback.onLoadFailure(file, new DcsValueOutOfRangeException("mode"));
            } else {
                Logger.error("DcsInnerIO:mode is invalid, callback is null");
            }
            return;
        }

        Logger.debug("DcsInnerIO:before call loadFileAsync");
        imageLoader.loadFileAsync(file, mode, new ImageLoader.LoadCallback() {
            @Override
            public void onImagesLoaded(DcsImage[] image) {
                // Appends each result by its runtime type, as loadDataAsync does; an image the
                // buffer rejects is printed and skipped.
                for (DcsImage i : image) {
                    try {
                        if (i instanceof DcsDocument) {
                            buffer.appendDocument((DcsDocument) i);
                        } else if (i instanceof DcsImage) {
                            buffer.appendImage(i);
                        }
                    } catch (DcsValueNotValidException e) {
                        e.printStackTrace();
                    } catch (DcsTypeNotValidException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLoadFailure(Object o, DcsException e) {
                if (loadCallback != null) {
                    loadCallback.onLoadFailure(o, e);
                }
            }

            @Override
            public boolean onLoadProgress(int progress) {
                return loadCallback == null || loadCallback.onLoadProgress(progress);
            }

            @Override
            public void onLoadSuccess(Object o) {
                if (loadCallback != null) {
                    loadCallback.onLoadSuccess(o);
                }
            }
        });
        Logger.debug("DcsInnerIO:after call loadDataAsync");
    }


    @Override
    public void save(int[] indices, String filename, DcsEncodeParameter parameter) {
        Logger.debug("DcsInnerIO:save, before check license");
        if (!LicenseManager.isLicenseValid()) {
            throw new DcsLicenseVerificationFailedException();
        }

        Logger.debug("DcsInnerIO:save, before check parameters");
        if (indices == null) {
            throw new DcsValueNotValidException("indices");
        } else if (filename == null) {
            throw new DcsValueNotValidException("absolutePath");
        } else if (parameter == null) {
            throw new DcsValueNotValidException("parameter");
        } else {
            // getCanonicalPath is called only so that a path the file system cannot resolve throws
            // IOException, which is reported as an invalid absolutePath; a path ending in the
            // separator names a directory and is rejected as well.
            File file = new File(filename);
            try {
                file.getCanonicalPath();
                if (filename.endsWith(File.separator)) {
                    throw new DcsValueNotValidException("absolutePath");
                }
            } catch (IOException e) {
                throw new DcsValueNotValidException("absolutePath");
            }
        }

        Logger.debug("DcsInnerIO:save, before get DcsImages from buffer.");
        // Every index is checked before anything is written; with 3 images in the buffer, indices
        // {0, 3} fails on indices[1].
        int length = buffer.getCount();
        for (int i = 0; i < indices.length; i++) {

            if (indices[i] < 0 || indices[i] >= length) {
                throw new DcsValueOutOfRangeException("indices[" + i + "]");
            }
        }

        Logger.debug("DcsInnerIO:save, before call save.");
        // A PDF parameter encodes all listed indices into one file; any other parameter writes
        // only the image at indices[0].
        if (parameter instanceof DcsPDFEncodeParameter) {
            PdfCoder pdfCoder = new PdfCoder();
            pdfCoder.encodeBuffersToFile(indices, filename, buffer, (DcsPDFEncodeParameter) parameter, null);
        } else {
            DcsImage[] images = new DcsImage[1];
            images[0] = buffer.get(indices[0]);
            imageLoader.saveFile(images, filename, parameter);
        }
        Logger.debug("DcsInnerIO:save, after call save.");
    }

    @Override
    public void saveAsync(int[] indices, String filename, DcsEncodeParameter parameter, ISave saveCallback) {
        Logger.debug("DcsInnerIO:saveAsync, before check license");
        if (!LicenseManager.isLicenseValid()) {
            if (saveCallback != null) {
                saveCallback.onSaveFailure(filename, new DcsLicenseVerificationFailedException());
            } else {
                Logger.error("DcsInnerIO:saveAsync, license verified failed, callback is null");
            }
            return;
        }


        Logger.debug("DcsInnerIO:saveAsync, before check parameters");
        if (indices == null || filename == null || parameter == null) {
            if (saveCallback != null) {
                // The exception names the first null argument, checked in the order indices,
                // filename, parameter.
                saveCallback.onSaveFailure(filename, new DcsValueNotValidException(indices == null ? "indices" : filename == null ? "filename" : "parameter"));
            } else {
                Logger.error("DcsInnerIO:indices or filename or parameter is null, callback is null");
            }
            return;
        }

        // Both path errors are thrown inside this block so the outer catch can send them to the
        // callback; when the callback is null nothing is logged for them, unlike the earlier
        // checks.
        try {
            File file = new File(filename);
            try {
                file.getCanonicalPath();
                if (filename.endsWith(File.separator)) {
                    throw new DcsValueNotValidException("filename");
                }
            } catch (IOException e) {
                throw new DcsValueNotValidException("filename");
            }
        } catch (DcsValueNotValidException e) {
            if (saveCallback != null) {
                saveCallback.onSaveFailure(filename, e);
            }
            return;
        }

        Logger.debug("DcsInnerIO:saveAsync, before call saveAsync");
        // saveCallback goes to ImageLoader unchanged, so its progress and result come from there.
        imageLoader.saveBuffer(indices, buffer, filename, parameter, saveCallback);
        Logger.debug("DcsInnerIO:saveAsync, after call saveAsync");
    }

    /**
     * Turns UploadManager events for one UploadItem into the task's overall progress and results.
     * Each item owns progressWeight points of the 0 to 100 range, and progressOffset, shared by
     * the whole task, holds the points of the items that have already ended.
     */
    class UploadProgressListener<T> extends UploadListener<T> {
        UploadItem uploadItem;
        float progressScale;

        /**
         * The tag must be an UploadItem because it is cast to one; the item's weight is copied
         * here, so it has to be set before the listener is built.
         */
        public UploadProgressListener(Object tag, IUpload listener) {
            super(tag);
            uploadItem = (UploadItem) tag;
            tag.toString().split(":");
            progressScale = uploadItem.progressWeight;
        }

        @Override
        public void onStart(Progress progress) {

        }

        @Override
        public void onError(Progress progress) {
            String message = "The image of index " + uploadItem.index + "uploaded failed:" + progress.exception.getMessage();
            Log.w("onError", "" + message);
            uploadItem.task.finishedCount++;
            uploadItem.task.progressOffset = (int) (progressScale * uploadItem.task.finishedCount);

            File file = new File(uploadItem.filePath);
            if (file.exists()) {
                file.delete();
            }

            if (uploadItem.task.listener != null) {
                uploadItem.task.listener.onUploadFailure(new DcsHttpErrorException(message));
            }
        }

        @Override
        public void onRemove(Progress progress) {

        }

        @Override
        public void onProgress(Progress progress) {
            if (progress.totalSize == -1 || progress.fraction == 0 || progress.status == Progress.ERROR || uploadItem.task.listener == null) {
                return;
            }

            Log.w("upload progress", "" + progress);
            // This item's fraction of its weight is added to the points already earned; with 4
            // images, 2 finished and this one half sent, the result is (int)(0.5 * 25 + 50) = 62.
            int curProgress = (int) (progress.fraction * progressScale + uploadItem.task.progressOffset);
            if (uploadItem.task.totalCount == 1 || uploadItem.task.isPdf) {
                curProgress = (int) (progress.fraction * progressScale + uploadItem.task.progressOffset);
                uploadItem.task.listener.onUploadProgress(curProgress);
            } else {
                Log.d("current progress", "" + curProgress);
                uploadItem.task.listener.onUploadProgress(curProgress);
            }
        }

        @Override
        public void onFinish(Object response, Progress progress) {
            Log.d("onFinish progress", "" + progress);
            if (uploadItem.task.listener != null) {
                uploadItem.task.listener.onUploadProgress((int) (progress.fraction * progressScale + uploadItem.task.progressOffset));
            }
            uploadItem.task.finishedCount++;
            Log.w("onFinish proIndex:", "" + uploadItem.task.finishedCount);
            // With 4 images the offset runs 25, 50, 75 and 100 as items end, in whatever order
            // they complete.
            uploadItem.task.progressOffset = (int) (progressScale * uploadItem.task.finishedCount);

            File file = new File(uploadItem.filePath);
            if (file.exists()) {
                file.delete();
            }

            // run sets totalCount to 1 or to the number of indices before it creates any item, so
            // each item sees a positive count and its text gets the index prefix; the PDF item
            // keeps index 0.
            String result = response.toString();
            if (uploadItem.task.totalCount > 0) {
                result = "The image of index " + uploadItem.index + "uploaded:" + result;
            }

            if (uploadItem.task.listener != null) {
                // The text is sent as bytes in the platform's default charset.
                uploadItem.task.listener.onUploadSuccess(result.getBytes());
            }
        }
    }


    /**
     * Carries out one upload request on a worker thread: it checks that the URL answers, writes
     * the selected buffer images or a single PDF into the cache directory, and starts one
     * UploadManager task per file. The listeners of all its items share its counters.
     */
    class UploadTask implements Runnable {
        DcsInnerIO owner;
        DcsEncodeParameter parameter;
        DcsHttpUploadConfig config;
        int[] indices;
        IUpload listener;
        /**
         * Number of files this task uploads: 1 for a PDF, otherwise the number of indices; each
         * item's progress weight is derived from it.
         */
        int totalCount = 0;
        /**
         * Items that ended by success, failure or a skipped write; times an item's weight it gives
         * progressOffset.
         */
        int finishedCount = 0;
        /**
         * Progress points already earned, added to the current item's fraction whenever progress
         * is reported.
         */
        int progressOffset = 0;
        boolean isPdf = false;

        public UploadTask(Context context, int[] indices, DcsEncodeParameter parameter, DcsHttpUploadConfig config, IUpload listener) {
            this.owner = DcsInnerIO.this;
            this.parameter = parameter;
            this.config = config;
            this.indices = indices;
            this.listener = listener;
        }

        public void run() {
            // If the URL does not answer acceptably, the task stops before any file is written.
            try {
                final int responseCode = owner.fetchResponseCode(this.config.Url);
                // Only status codes 100 to 399 pass, taken after redirects have been followed;
                // getResponseCode gives -1 for a reply that is not valid HTTP, and that fails here
                // too.
                if (responseCode < 100 || responseCode >= 400) {
                    if (this.listener != null) {
                        // This failure callback runs on the main thread through its Looper rather
                        // than on this worker thread.
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    public void run() {
                                        UploadTask.this.listener.onUploadFailure(new DcsHttpErrorException("Request the url failed(code:" + responseCode + "):" + UploadTask.this.config.Url));
                                    }
                                });
                    } else {
                        Logger.error("DcsInnerIO:uploadAsync, check the url failed(code:" + responseCode + "):" + this.config.Url);
                    }
                    return;
                }
            } catch (IOException e) {
                // A malformed URL or a connection error is reported directly from this worker
                // thread.
                if (this.listener != null) {
                    this.listener.onUploadFailure(new DcsException(e.getMessage()));
                } else {
                    Logger.error("DcsInnerIO:uploadAsync, " + e.getMessage());
                }
                return;
            }

            // Upload files go into the app cache directory; the File is turned into its path and a
            // separator is appended.
            String cacheDir = owner.context.getCacheDir() + "/";
            this.totalCount = 1;
            // A PDF parameter produces one file holding every listed index, and its upload is
            // started by PdfSaveCallback once ImageLoader has written it.
            if (this.parameter instanceof DcsPDFEncodeParameter) {
                this.isPdf = true;
                try {
                    String extension = ".pdf";

                    UploadItem uploadItem = new UploadItem();
                    uploadItem.task = this;

                    String fileName;
                    if (this.config.FilePrefix != null) {
                        // The name is the optional prefix, then the current time in milliseconds,
                        // then .pdf.
                        fileName = this.config.FilePrefix + System.currentTimeMillis() + extension;

                    } else {
                        fileName = System.currentTimeMillis() + extension;
                    }

                    uploadItem.filePath = cacheDir + fileName;
                    // The first 20 progress points cover writing the PDF: SaveProgressRunnable
                    // scales save progress into them, and PdfSaveCallback gives the upload the
                    // remaining 80.
                    uploadItem.baseProgress = 20;

                    owner.imageLoader.saveBuffer(indices, owner.buffer, uploadItem.filePath, parameter, new PdfSaveCallback(this, uploadItem, fileName));

                } catch (DcsValueOutOfRangeException e) {
                    e.printStackTrace();
                }
            } else {
                this.isPdf = false;
                // Each index becomes its own file and its own upload.
                this.totalCount = indices.length;

                for (int i = 0; i < indices.length; ++i) {
                    UploadItem uploadItem = new UploadItem();
                    uploadItem.task = this;

                    String extension;
                    // Only a PNG parameter gives the .png extension; any other parameter is named
                    // .jpg.
                    if (parameter instanceof DcsPNGEncodeParameter) {
                        extension = ".png";
                    } else {
                        extension = ".jpg";
                    }

                    String fileName;
                    // Adding the index keeps the names of items written within one millisecond apart.
                    if (this.config.FilePrefix != null) {
                        fileName = this.config.FilePrefix + (System.currentTimeMillis() + i) + extension;
                    } else {
                        fileName = (System.currentTimeMillis() + i) + extension;
                    }

                    uploadItem.filePath = cacheDir + fileName;

                    try {
                        // saveBitmap returns the absolute path it wrote, or null if writing
                        // failed.
                        uploadItem.filePath = owner.saveBitmap(owner.context, owner.buffer.get(this.indices[i]).getImage(), uploadItem.filePath, this.parameter);
                        if (uploadItem.filePath == null) {
                            // If the bitmap cannot be written, this index is skipped; it counts
                            // as finished and the listener is told of the failure.
                            this.finishedCount++;
                            // The skipped item's share still counts; with 4 images and the first
                            // one skipped, progressOffset becomes (int)(100 / 4 * 1) = 25.
                            this.progressOffset = (int) (100.0F / this.totalCount * this.finishedCount);
                            if (this.listener != null) {
                                this.listener.onUploadFailure(new DcsFileWriteException("The image of index " + indices[i] + " could not be written."));
                            }
                            continue;
                        }
                        uploadItem.index = indices[i];
                    } catch (DcsValueOutOfRangeException e) {
                        e.printStackTrace();
                    }

                    // The request is built from the file just written; when DataFormat is not 0,
                    // building it first rewrites that file as Base64.
                    BodyRequest request = owner.buildUploadRequest(fileName, uploadItem.filePath, this.config);
                    // Each image gets an equal share of 100, for example 25 each for 4 images.
                    uploadItem.progressWeight = 100.0F / uploadItem.task.totalCount;
                    http.upload.UploadTask uploader = UploadManager.task(uploadItem.filePath, request);
                    uploader.register(new UploadProgressListener(uploadItem, this.listener));
                    uploader.save();
                    uploader.start();

                }
            }
        }
    }

    /**
     * State for one file upload, passed as the tag to UploadProgressListener and held by
     * PdfSaveCallback.
     */
    class UploadItem {
        /**
         * Temporary file in the cache directory; the listener deletes it when the upload finishes
         * or fails.
         */
        String filePath;
        /**
         * Buffer index used in result and error messages; it stays 0 for the PDF item.
         */
        int index;
        /**
         * Share of the 0 to 100 progress range that this item fills.
         */
        float progressWeight;
        UploadTask task;
        /**
         * Progress points set aside for writing the PDF before the upload; only the PDF item sets
         * it.
         */
        int baseProgress;
    }


    @Override
    public void uploadAsync(int[] indices, DcsHttpUploadConfig config, DcsEncodeParameter parameter, IUpload listener) {
        Logger.debug("DcsInnerIO:uploadAsync, before check license");
        if (!LicenseManager.isLicenseValid()) {
            if (listener != null) {
                listener.onUploadFailure(new DcsLicenseVerificationFailedException());
            } else {
                Logger.error("DcsInnerIO:uploadAsync, license verified failed, callback is null.");
            }
            return;
        }


        Logger.debug("DcsInnerIO:uploadAsync, before check permission");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            if (listener != null) {
                listener.onUploadFailure(new DcsNoPermissionException("No internet access permission."));
            } else {
                Logger.error("DcsInnerIO:uploadAsync, no INTERNET permission, callback is null");
            }
            return;
        }

        Logger.debug("DcsInnerIO:uploadAsync, before check parameters");
        if (indices == null || config == null || parameter == null) {
            if (listener != null) {
                listener.onUploadFailure(new DcsValueNotValidException(indices == null ? "indices" : config == null ? "config" : parameter == null ? "parameter" : ""));
            } else {
                Logger.error("DcsInnerIO:uploadAsync, indices or config or parameter is null, callback is null");
            }
            return;
        }

        try {
            // checkUploadConfig throws for a bad URL, a missing Name or an out-of-range method or
            // format, and that exception is passed on unchanged.
            checkUploadConfig(config);
        } catch (DcsException e) {
            if (listener != null) {
                listener.onUploadFailure(e);
            } else {
                Logger.error("DcsInnerIO:uploadAsync, checkUploadParameter threw exception:%s", e.getMessage());
            }
            return;
        }


        if (!isNetworkConnected()) {
            if (listener != null) {
                listener.onUploadFailure(new DcsNetworkDisconnectedException());
            } else {
                Logger.error("DcsInnerIO:uploadAsync, network is unconnected");
            }
            return;
        }

        // A valid index runs from 0 to buffer.getCount() - 1, and the first invalid one ends the
        // call.
        for (int index : indices) {
            int length = buffer.getCount();
            if (!(index >= 0 && index < length)) {
                if (listener != null) {
                    listener.onUploadFailure(new DcsValueOutOfRangeException("The value " + index + " in indices "));
                } else {
                    Logger.error("DcsInnerIO:uploadAsync, the buffer index value " + index + " outof range");
                }
                return;
            }
        }


        final UploadManager manager = UploadManager.instance();
        // When all uploads are done, the manager is told to remove the ended tasks.
        manager.addAllDoneListener(new AllDoneListener() {
            @Override
            public void onAllDone() {
                Log.d("upload all done", "upload all done");
                manager.removeEnded();

            }
        });

        // The upload goes on in a new thread; the listener gets callbacks from that thread and,
        // for a failed URL check, from the main thread.
        new Thread(new UploadTask(context, indices, parameter, config, listener)).start();

    }


    // Reads the application instance from ActivityThread via reflection.
    private Application findApplication() {
        Application app = null;

        try {
            Class<?> aClass = Class.forName("android.app.ActivityThread");
            Field f = aClass.getDeclaredField("mInitialApplication");
            // currentActivityThread is static, so it is invoked with a null target; the instance
            // it returns holds the application in a private field, which is made accessible below.
            Object obj = aClass.getMethod("currentActivityThread").invoke(null, (Object[]) null);
            f.setAccessible(true);
            app = (Application) f.get(obj);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Null when any reflective step failed; each such failure is only printed.
        return app;
    }

    /**
     * Opens a GET connection to address and returns its HTTP status code, throwing IOException for
     * a malformed URL or a connection that fails.
     */
    int fetchResponseCode(String address) throws IOException {
        int code = 0;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(address);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            // Redirects are followed, so the code returned belongs to the final response.
            urlConnection.setInstanceFollowRedirects(true);
            // Connecting and reading each give up after 10000 ms, which surfaces as an IOException
            // such as SocketTimeoutException.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            code = urlConnection.getResponseCode();
        } catch (MalformedURLException mue) {
            throw mue;
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw e;
        } finally {
            // The connection is released whether or not the status code was read.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return code;
    }

    @Override
    public void downloadAsync(DcsHttpDownloadConfig downloadConfig, int mode, final IDownload downloadCallBack) {
        Logger.debug("DcsInnerIO:downloadAsync, before check license");
        if (!LicenseManager.isLicenseValid()) {
            if (downloadCallBack != null) {
                downloadCallBack.onDownloadFailure(new DcsLicenseVerificationFailedException());
            } else {
                Logger.error("DcsInnerIO:downloadAsync, license verified failed, callback is null.");
            }
            return;
        }


        Logger.debug("DcsInnerIO:downloadAsync, before check permission");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            if (downloadCallBack != null) {
                downloadCallBack.onDownloadFailure(new DcsNoPermissionException("No internet access permission."));
            } else {
                Logger.error("DcsInnerIO:downloadAsync, no INTERNET permission, callback is null");
            }
            return;
        }

        //parameter check
        Logger.debug("DcsInnerIO:downloadAsync, before check parameters");
        if (downloadConfig == null) {
            if (downloadCallBack != null) {
                downloadCallBack.onDownloadFailure(new DcsValueNotValidException("config"));
            } else {
                Logger.error("DcsInnerIO:downloadAsync, config is null, callback is null");
            }
            return;
        } else if (mode != 2 && mode != 1) {
            if (downloadCallBack != null) {
                downloadCallBack.onDownloadFailure(new DcsValueOutOfRangeException("mode"));
            } else {
                Logger.error("DcsInnerIO:downloadAsync, callback is invalid, callback is null");
            }
            return;
        }

        try {
            // Only the URL is checked for downloads.
            checkDownloadConfig(downloadConfig);
        } catch (DcsException e) {
            if (downloadCallBack != null) {
                downloadCallBack.onDownloadFailure(e);
            } else {
                Logger.error("DcsInnerIO:downloadAsync, checkDownloadParameter threw exception:%s", e.getMessage());
            }
            return;
        }

        if (!isNetworkConnected()) {
            if (downloadCallBack != null) {
                downloadCallBack.onDownloadFailure(new DcsNetworkDisconnectedException());
            } else {
                Logger.error("DcsInnerIO:downloadAsync, network is unconnected");
            }
            return;
        }

        Logger.debug("DcsInnerIO:downloadAsync before call downloadAsync");
        downloader.downloadAsync(downloadConfig, mode, new NetworkDownloader.ImageDownloadCallback() {

            @Override
            public void onImagesLoaded(DcsImage[] image) {
                for (DcsImage i : image) {
                    try {
                        // Mode 2 treats each downloaded item as a document and casts it, while
                        // mode 1 appends it as an image; an item the buffer rejects is printed and
                        // skipped.
                        if (mode == 2) {
                            buffer.appendDocument((DcsDocument) i);
                        } else if (mode == 1) {
                            buffer.appendImage(i);
                        }
                    } catch (DcsValueNotValidException e) {
                        e.printStackTrace();
                    } catch (DcsTypeNotValidException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDownloadFailure(DcsException e) {
                if (downloadCallBack != null) {
                    downloadCallBack.onDownloadFailure(e);
                } else {
                    Logger.error("DcsInnerIO:downloadAsync, onDownloadFailure is called, but callback is null, exception message:%s", e.getMessage());
                }
            }

            @Override
            public boolean onDownloadProgress(int progress) {
                // Returns true when there is no callback, otherwise the callback's own answer.
                if (downloadCallBack == null || downloadCallBack.onDownloadProgress(progress)) {
                    return true;
                }
                return false;
            }

            @Override
            public void onDownloadSuccess() {
                if (downloadCallBack != null) {
                    downloadCallBack.onDownloadSuccess();
                } else {
                    Logger.debug("DcsInnerIO:downloadAsync, onDownloadSuccess is called, but callback is null");
                }
            }
        });
        Logger.debug("DcsInnerIO:downloadAsync after call downloadAsync");
    }

    /**
     * Null or unreadable values are reported as not valid before any range check, so a config with
     * no Url and an UploadMethod of 5 reports config.Url. HttpUrl.parse returns null for anything
     * that is not a well-formed http or https URL.
     */
    private void checkUploadConfig(DcsHttpUploadConfig config) {
        String invalidName = null;
        if (config.Url == null || HttpUrl.parse(config.Url) == null) {
            invalidName = "config.Url";
        } else if (config.Name == null) {
            invalidName = "config.Name";
        }

        if (invalidName != null) {
            throw new DcsValueNotValidException(invalidName);
        }

        // UploadMethod and DataFormat each accept only 0 or 1.
        if (config.UploadMethod < 0 || config.UploadMethod > 1) {
            invalidName = "config.UploadMethod";
        } else if (config.DataFormat < 0 || config.DataFormat > 1) {
            invalidName = "config.DataFormat";
        }

        if (invalidName != null) {
            throw new DcsValueOutOfRangeException(invalidName);
        }
    }


    /**
     * Accepts any Url that HttpUrl.parse can read as an http or https URL.
     */
    private void checkDownloadConfig(DcsHttpDownloadConfig config) {
        if (config.Url == null || HttpUrl.parse(config.Url) == null) {
            throw new DcsValueNotValidException("config.Url");
        }
    }

    /**
     * Builds the request for one file: the method and encoding come from config, the file is sent
     * under config.Name, and then each form field and header from the config maps is added.
     */
    final BodyRequest buildUploadRequest(String fileName, String filePath, DcsHttpUploadConfig config) {
        BodyRequest request;
        // UploadMethod 1 selects a PUT request, and any other value a POST request.
        if (config.UploadMethod == 1) {
            request = Http.put(config.Url);
        } else {
            request = Http.post(config.Url);
        }

        // Any data format other than 0 sends the file Base64-encoded.
        if (config.DataFormat == 0) {
            request.file(config.Name, new File(filePath));
        } else {
            // The file is rewritten in place, so the path attached below now holds Base64 text.
            base64EncodeFile(filePath);
            // In this branch the generated fileName is passed along with the file.
            request.file(config.Name, new File(filePath), fileName);
        }

        Map<String, String> formFields = config.FormField;
        if (formFields != null) {
            // A null map is allowed and adds nothing.
            for (Map.Entry<String, String> entry : formFields.entrySet()) {
                request.field(entry.getKey(), entry.getValue(), new boolean[0]);
            }
        }

        Map<String, String> headers = config.Header;
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.header(entry.getKey(), entry.getValue());
            }
        }

        // The converter set here shapes the response object that UploadProgressListener.onFinish
        // receives and turns into text with toString().
        request.converter(new StringConverter());
        return request;
    }

    /**
     * Replaces the file's contents with their Base64 encoding and returns true, or returns false
     * if opening, reading or writing threw; Base64.DEFAULT puts line breaks into the output.
     */
    public boolean base64EncodeFile(String filePath) {
        boolean flag = false;
        try {
            FileInputStream inputFile = new FileInputStream(filePath);
            // The file is read with one call into an array sized by available(), then deleted and
            // recreated under the same path.
            byte[] buffer = new byte[inputFile.available()];
            inputFile.read(buffer);
            inputFile.close();
            File file = new File(filePath);
            file.delete();
            FileOutputStream outputFile = new FileOutputStream(filePath);
            // Base64 output is about four thirds of the input size; 300 bytes become 400
            // characters, plus the line breaks.
            outputFile.write(Base64.encode(buffer, Base64.DEFAULT));
            outputFile.close();
            flag = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return flag;
    }


    /**
     * Writes mBitmap to savePath at quality 100: as JPEG when parameter is a
     * DcsJPEGEncodeParameter, and as PNG for any other parameter. Missing parent folders and the
     * file are created first. It returns the absolute path, or null if an IOException occurs.
     */
    public String saveBitmap(Context context, Bitmap mBitmap, String savePath, DcsEncodeParameter parameter) {

        File filePic;
        try {
            if (parameter instanceof DcsJPEGEncodeParameter) {
                filePic = new File(savePath);
                if (!filePic.exists()) {
                    filePic.getParentFile().mkdirs();
                    filePic.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(filePic);
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } else {
                filePic = new File(savePath);
                if (!filePic.exists()) {
                    filePic.getParentFile().mkdirs();
                    filePic.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(filePic);
                // PNG is lossless, so the quality value only has an effect in the JPEG branch.
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return filePic.getAbsolutePath();


    }

    /**
     * Without ACCESS_NETWORK_STATE the state cannot be read, so the network is treated as
     * connected and any failure is left to the request itself. With that permission the result is
     * true only when an active network reports isConnected.
     */
    private boolean isNetworkConnected() {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            return mNetworkInfo != null && mNetworkInfo.isConnected();
        }
        return true;
    }
}
