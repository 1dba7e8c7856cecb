package com.talreren.camerasdk.io.dcscamera.cameraview;

/**
 * A width and height in pixels: a picture or preview size of the lens.
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The same size turned a quarter, height for width.
     */
    Size flip() {
        return new Size(height, width);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when width and height both match, so 3x4 is not equal to its flip 4x3.
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        // Agrees with equals; for example, 1920x1080 gives 1920 * 31 + 1080 = 60600.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
