package com.talreren.camerasdk.io;

/**
 * The SDK's IO: loads images into the buffer, saves or uploads buffer entries, downloads images
 * into the buffer. Sync entries throw what goes wrong; async entries report it to their callback.
 * Mode 1 loads images, mode 2 documents.
 */
public abstract class DcsIO {
    /**
     * data is the whole encoded input; mode is 1 for images, 2 for documents.
     */
    public abstract void loadData(byte[] data, int mode);

    public abstract void loadFile(String file, int mode);

    public abstract void loadDataAsync(byte[] data, int mode, ILoad loadCallback);

    public abstract void loadFileAsync(String file, int mode, ILoad loadCallback);

    /**
     * indices are positions of buffer entries; the parameter's kind picks the format.
     */
    public abstract void save(int[] indices, String filename, DcsEncodeParameter parameter);

    public abstract void saveAsync(int[] indices, String filename, DcsEncodeParameter parameter, ISave saveCallback);

    /**
     * The listener hears overall progress, then one success or failure for each file.
     */
    public abstract void uploadAsync(int[] indices, DcsHttpUploadConfig config, DcsEncodeParameter parameter, IUpload listener);

    /**
     * mode is as for loading, 1 for images and 2 for documents.
     */
    public abstract void downloadAsync(DcsHttpDownloadConfig downloadConfig, int mode, IDownload downloadCallBack);
}
