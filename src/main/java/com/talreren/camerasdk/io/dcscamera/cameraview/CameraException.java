package com.talreren.camerasdk.io.dcscamera.cameraview;

/**
 * A failure of the lens (it could not be opened or configured), reported to
 * CameraListener.onError.
 */
public class CameraException extends Exception {
    public CameraException(String message) {
        super(message);
    }

    public CameraException(Throwable cause) {
        // Takes the cause's message, which is null when the cause has none.
        super(cause.getMessage(), cause);
    }
}
