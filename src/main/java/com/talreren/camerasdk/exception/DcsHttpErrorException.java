package com.talreren.camerasdk.exception;

/**
 * The exception thrown when an HTTP error occurs.
 */
public class DcsHttpErrorException extends DcsException {
    /**
     * The message is passed through as given, with nothing added.
     */
    public DcsHttpErrorException(String msg) {
        super(msg);
    }
}
