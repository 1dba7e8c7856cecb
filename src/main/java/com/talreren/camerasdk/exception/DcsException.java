/*
 * Root unchecked exception of the package, built on RuntimeException; the no-argument constructor
 * leaves the message null.
 */
package com.talreren.camerasdk.exception;

public class DcsException extends RuntimeException {

    public DcsException(String msg) {
        super(msg);
    }

    public DcsException() {
    }
}
