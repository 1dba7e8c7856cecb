package com.talreren.camerasdk.io.camera.options;

/**
 * The lens a CameraView opens: the one on the back of the device or the one facing the user.
 */
public enum CameraFacing {
    /**
     * The facing a CameraView opens unless told otherwise.
     */
    BACK,
    /**
     * Shown mirrored in the preview.
     */
    FRONT
}
