package com.bugsnag.android;

/**
 * Stand-in for Bugsnag's Severity: how grave a reported error is.
 */
public enum Severity {
    ERROR, WARNING, INFO
}
