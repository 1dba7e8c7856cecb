/*
 * Reports a failed file write; the message is fixed or given by the caller, and the last
 * constructor swaps the captured stack trace for the elements passed in.
 */
package com.talreren.camerasdk.exception;

public class DcsFileWriteException extends DcsException {
    public DcsFileWriteException() {
        super("An error occurred while writing a file.");
    }

    public DcsFileWriteException(String msg) {
        super(msg);
    }

    public DcsFileWriteException(String msg, StackTraceElement[] stackTraceElements) {
        super(msg);
        this.setStackTrace(stackTraceElements);
    }
}
