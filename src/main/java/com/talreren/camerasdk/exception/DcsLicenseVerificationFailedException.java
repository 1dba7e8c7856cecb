package com.talreren.camerasdk.exception;

/**
 * Extends DcsException directly, so a DcsLicenseException handler does not catch it.
 */
public class DcsLicenseVerificationFailedException extends DcsException {
    public DcsLicenseVerificationFailedException() {
        super("The license verification failed");
    }
}
