package com.talreren.camerasdk.io.dcscamera.cameraview;

/**
 * One frame of the preview as the lens gives it: the bytes in the preview format (NV21), the
 * preview size, and the clockwise rotation in degrees that turns the frame upright on the display.
 */
public class PreviewFrame {
    private final byte[] data;
    private final int format;
    private final Size size;
    private final int rotation;

    /**
     * Only classes in this package build frames.
     */
    PreviewFrame(byte[] data, int format, Size size, int rotation) {
        this.data = data;
        this.format = format;
        this.size = size;
        this.rotation = rotation;
    }

    public byte[] getData() {
        // The array itself, not a copy, so a listener that changes it changes what this frame
        // holds for every later read.
        return data;
    }

    public int getFormat() {
        return format;
    }

    public Size getSize() {
        return size;
    }

    public int getRotation() {
        return rotation;
    }
}
