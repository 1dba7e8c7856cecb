package com.talreren.camerasdk.io.dcscamera.cameraview;

/**
 * What a BasePreview tells its CameraView about the surface the lens draws the preview on.
 */
interface ViewListener {
    /**
     * The lens can draw the preview only once the surface exists.
     */
    void onSurfaceAvailable();

    void onSurfaceDestroyed();
}
