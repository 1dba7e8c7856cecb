/*
 * License failure with a fixed message that license verification did not succeed.
 */
package com.talreren.camerasdk.exception;

public class DcsLicenseVerificationFailedException extends DcsLicenseException {
    public DcsLicenseVerificationFailedException() {
        super("The license verification failed");
    }
}
