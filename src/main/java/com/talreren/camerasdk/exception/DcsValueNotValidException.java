/*
 * Reports a parameter with an invalid value, quoting its name inside square brackets.
 */
package com.talreren.camerasdk.exception;

public class DcsValueNotValidException extends DcsException {
    public DcsValueNotValidException(String parameter) {
        super("The value of the parameter [" + parameter + "] is invalid.");
    }
}
