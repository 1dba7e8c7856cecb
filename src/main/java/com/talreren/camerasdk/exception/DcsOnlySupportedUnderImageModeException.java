/*
 * Fixed-message DcsException for operations that work only in image mode.
 */
package com.talreren.camerasdk.exception;

public class DcsOnlySupportedUnderImageModeException extends DcsException {
    public DcsOnlySupportedUnderImageModeException() {
        super("This operation is only supported under image mode.");
    }
}
