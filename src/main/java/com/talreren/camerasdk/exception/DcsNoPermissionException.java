/*
 * Unchecked DcsException whose whole message is the text the caller passes.
 */
package com.talreren.camerasdk.exception;

public class DcsNoPermissionException extends DcsException {
    public DcsNoPermissionException(String msg) {
        super(msg);
    }
}
