/*
 * Fixed-message DcsException for operations that work only in document mode.
 */
package com.talreren.camerasdk.exception;

public class DcsOnlySupportedUnderDocumentModeException extends DcsException {
    public DcsOnlySupportedUnderDocumentModeException() {
        super("This operation is only supported under document mode.");
    }
}
