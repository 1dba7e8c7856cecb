/*
 * Common parent of the license exceptions; its no-argument constructor leaves the message null.
 */
package com.talreren.camerasdk.exception;

public class DcsLicenseException extends DcsException {
    public DcsLicenseException(String msg) {
        super(msg);
    }

    public DcsLicenseException() {
    }
}
