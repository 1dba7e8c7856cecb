/*
 * Front end over one ImageCodec bound to a Context. It either decodes bytes on the calling thread,
 * or packs inputs into LoadTask or SaveTask parameters and runs the task so results arrive through
 * callbacks. Async calls with a null input or missing arguments return without starting a task or
 * calling back.
 */
package com.talreren.camerasdk.io.pdf;

import android.content.Context;

import com.talreren.camerasdk.io.DcsEncodeParameter;
import com.talreren.camerasdk.io.ILoad;
import com.talreren.camerasdk.io.ISave;
import com.talreren.camerasdk.model.DcsBuffer;
import com.talreren.camerasdk.model.DcsImage;

public class ImageLoader {
    private ImageCodec codec;

    private Context context;

    public ImageLoader(Context context) {
        codec = null;

        this.context = context;
        codec = new ImageCodec(context);
    }

    /**
     * Runs synchronously, with no progress or cancellation; exceptions from the codec reach the
     * caller.
     */
    public DcsImage[] loadBytes(byte[] bytes, int mode) {
        return codec.loadData(bytes, mode, null);
    }

    /**
     * A null byte array is ignored, and the callback is not called.
     */
    public void loadBytesAsync(byte[] bytes, int mode, LoadCallback callback) {
        if (bytes != null) {
            LoadTask.LoadParams loadParams = new LoadTask.LoadParams();
            loadParams.input = bytes;
            loadParams.option = mode;
            loadParams.callback = callback;

            new LoadTask(codec).execute(loadParams);
        }
    }

    /**
     * Same as loadBytesAsync but with a path as input; a null path is ignored.
     */
    public void loadFileAsync(String path, int mode, LoadCallback callback) {
        if (path != null) {
            LoadTask.LoadParams loadParams = new LoadTask.LoadParams();
            loadParams.input = path;
            loadParams.option = mode;
            loadParams.callback = callback;

            new LoadTask(codec).execute(loadParams);
        }
    }

    /**
     * Forwards to ImageCodec.saveFile, which throws a permission exception.
     */
    public void saveFile(DcsImage[] images, String outputPath, DcsEncodeParameter parameter) {
        codec.saveFile(images, outputPath, parameter, null);
    }

    /**
     * Runs a SaveTask over the given buffer indices; nothing happens when filePath or parameter is
     * null.
     */
    public void saveBuffer(int[] indices, DcsBuffer buffer,
                                String filePath, DcsEncodeParameter parameter,
                                ISave callback) {
        if (filePath != null && parameter != null) {
            SaveTask saveTask = new SaveTask(codec);
            SaveTask.SaveParams saveParams = new SaveTask.SaveParams();

            saveParams.outputPath = filePath;
            saveParams.callback = callback;
            saveParams.indices = indices;
            saveParams.buffer = buffer;
            saveParams.parameter = parameter;

            saveTask.execute(saveParams);
        }
    }

    /**
     * Adds delivery of the decoded images to the ILoad callbacks.
     */
    public interface LoadCallback extends ILoad {
        void onImagesLoaded(DcsImage[] images);
    }
}
