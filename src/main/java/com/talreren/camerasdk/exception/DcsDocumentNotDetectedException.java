/*
 * Unchecked DcsException with a fixed message that no document was detected.
 */
package com.talreren.camerasdk.exception;

public class DcsDocumentNotDetectedException extends DcsException {
    public DcsDocumentNotDetectedException() {
        super("No document is detected.");
    }
}
