/*
 * Reports a parameter of invalid type, quoting its name inside square brackets.
 */
package com.talreren.camerasdk.exception;

public class DcsTypeNotValidException extends DcsException {
    public DcsTypeNotValidException(String parameter) {
        super("The type of the parameter [" + parameter + "] is invalid.");
    }
}
