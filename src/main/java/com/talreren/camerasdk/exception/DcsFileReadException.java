/*
 * Unchecked DcsException with a fixed message about a failed file read.
 */
package com.talreren.camerasdk.exception;

public class DcsFileReadException extends DcsException {

    public DcsFileReadException() {
        super("An error occurred while reading a file.");
    }
}
