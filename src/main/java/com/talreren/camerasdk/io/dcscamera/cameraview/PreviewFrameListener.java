package com.talreren.camerasdk.io.dcscamera.cameraview;

/**
 * Receives preview frames from CameraView, on its frame thread, one at a time.
 */
public interface PreviewFrameListener {
    /**
     * Frames come one at a time, so the next waits until this returns.
     */
    void onPreviewFrame(PreviewFrame frame);
}
