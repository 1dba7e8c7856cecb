/*
 * Fixed-message DcsException saying multiple selection needs select mode.
 */
package com.talreren.camerasdk.exception;

public class DcsSelectModeNotEnabledException extends DcsException {
    public DcsSelectModeNotEnabledException() {
        super("Multiple selection can only be enabled in select mode.");
    }
}
