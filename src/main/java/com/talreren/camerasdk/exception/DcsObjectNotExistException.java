/*
 * Fixed-message DcsException saying the document or image to save may be gone from the viewer.
 */
package com.talreren.camerasdk.exception;

public class DcsObjectNotExistException extends DcsException {

    public DcsObjectNotExistException() {
        super("The document/image you are trying to save might have been removed from the imageGallery viewer.");
    }
}
