package com.talreren.camerasdk.io.dcscamera.cameraview;

import android.hardware.Camera;

import com.talreren.camerasdk.io.camera.options.CameraFeature;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the open lens supports: focusing on a point, zoom, and its picture sizes, given as the
 * view shows them (width and height swapped when the lens is turned a quarter to the display).
 */
public class CameraStatus {
    private final boolean focusSupported;
    private final boolean zoomSupported;
    /**
     * Keeps the order in which the lens lists its sizes.
     */
    private final Set<Size> pictureSizes = new LinkedHashSet<>();

    CameraStatus(Camera.Parameters parameters, boolean flipped) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Focusing on a point needs both focus areas and auto focus mode, the two that
        // CameraView.focus sets.
        focusSupported = parameters.getMaxNumFocusAreas() > 0
                && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        zoomSupported = parameters.isZoomSupported();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // A null list leaves the set empty.
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                Size s = new Size(size.width, size.height);
                // flipped is true for a quarter-turned lens, as start() works out from the
                // rotation.
                pictureSizes.add(flipped ? s.flip() : s);
            }
        }
    }

    public boolean supports(CameraFeature feature) {
        switch (feature) {
            case FOCUS:
                return focusSupported;
            case ZOOM:
            case PINCH_ZOOM:
                return zoomSupported;
            default:
                return false;
        }
    }

    public boolean isZoomSupported() {
        return zoomSupported;
    }

    public Set<Size> getPictureSizes() {
        // The set itself, not a copy.
        return pictureSizes;
    }
}
