package com.talreren.camerasdk.exception;

public class DcsValueOutOfRangeException extends DcsException {

    /**
     * Wraps the parameter name in a fixed "out of range" message.
     */
    public DcsValueOutOfRangeException(String parameter) {
        super("The value of the parameter [" + parameter + "] is out of range.");
    }

    // Uses the given text as the whole message; the flag is not used.
    public DcsValueOutOfRangeException(String parameter, boolean isAutomaticallyAdjusted) {
        super(parameter);
    }
}
