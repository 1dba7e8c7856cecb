package com.talreren.camerasdk.io;

/**
 * What a save or upload encodes to; the kind of parameter (PDF, JPEG or PNG) picks the format.
 */
public abstract class DcsEncodeParameter {
}
