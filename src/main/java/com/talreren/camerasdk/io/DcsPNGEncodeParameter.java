package com.talreren.camerasdk.io;

/**
 * Encodes to PNG (lossless).
 */
public class DcsPNGEncodeParameter extends DcsEncodeParameter {
}
