/*
 * License failure with a fixed message that the license is invalid.
 */
package com.talreren.camerasdk.exception;

public class DcsLicenseInvalidException extends DcsLicenseException {
    public DcsLicenseInvalidException() {
        super("The license is invalid.");
    }
}
