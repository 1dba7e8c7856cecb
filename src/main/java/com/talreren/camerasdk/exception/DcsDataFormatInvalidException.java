/*
 * Reports unsupported input data; the message is fixed or given by the caller, and the third
 * constructor replaces the captured stack trace with the elements passed in.
 */
package com.talreren.camerasdk.exception;

public class DcsDataFormatInvalidException extends DcsException {
    public DcsDataFormatInvalidException() {
        super("You are trying to load an unsupported data.");
    }

    public DcsDataFormatInvalidException(String msg) {
        super(msg);
    }

    public DcsDataFormatInvalidException(String msg, StackTraceElement[] stackTraceElements) {
        super(msg);
        this.setStackTrace(stackTraceElements);
    }
}
