/*
 * Reports a missing file, quoting the given file name inside square brackets.
 */
package com.talreren.camerasdk.exception;

public class DcsFileNotFoundException extends DcsException {
    public DcsFileNotFoundException(String file) {
        super("The file [" + file + "] cannot be found.");
    }
}
