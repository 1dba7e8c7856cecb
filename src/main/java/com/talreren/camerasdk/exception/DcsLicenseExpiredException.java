/*
 * License failure with a fixed message that the license has expired.
 */
package com.talreren.camerasdk.exception;

public class DcsLicenseExpiredException extends DcsLicenseException {
    public DcsLicenseExpiredException() {
        super("Dcs license is expired.");
    }
}
