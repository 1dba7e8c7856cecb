/*
 * Fixed-message DcsException reporting that the user cancelled the operation.
 */
package com.talreren.camerasdk.exception;

public class DcsOperationCancelledException extends DcsException {
    public DcsOperationCancelledException() {
        super("User cancelled the operation.");
    }
}
