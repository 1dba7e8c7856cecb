/*
 * Unchecked DcsException with a fixed message saying the camera cannot zoom.
 */
package com.talreren.camerasdk.exception;

public class DcsCameraZoomNotSupportedException extends DcsException {
    public DcsCameraZoomNotSupportedException() {
        super("The camera does not support the zoom operation.");
    }
}
