/*
 * Unchecked DcsException with a fixed message saying use of the mobile cameras is not authorized.
 */
package com.talreren.camerasdk.exception;

public class DcsCameraNotAuthorizedException extends DcsException {

    public DcsCameraNotAuthorizedException() {
        super("You are not authorized to use the mobile cameras.");
    }
}
