package com.talreren.camerasdk.io;

/**
 * Encodes to JPEG.
 */
public class DcsJPEGEncodeParameter extends DcsEncodeParameter {
    /**
     * 0.8 by default, on the 0 to 1 scale.
     */
    private float quality = 0.8f;

    /**
     * The JPEG quality, from 0 to 1.
     */
    public float getQuality() {
        return quality;
    }
}
