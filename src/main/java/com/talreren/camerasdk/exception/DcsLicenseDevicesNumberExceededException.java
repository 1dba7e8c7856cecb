/*
 * License failure, catchable as DcsLicenseException, with a fixed message about too many devices.
 */
package com.talreren.camerasdk.exception;

public class DcsLicenseDevicesNumberExceededException extends DcsLicenseException {
    public DcsLicenseDevicesNumberExceededException() {
        super("The number of devices has exceeded the limit of the license.");
    }
}
