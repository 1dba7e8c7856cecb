/*
 * Unchecked DcsException carrying a fixed message that the camera is not open.
 */
package com.talreren.camerasdk.exception;

public class DcsCameraNotOpenException extends DcsException {

    public DcsCameraNotOpenException() {
        super("The camera is not open.");
    }
}
