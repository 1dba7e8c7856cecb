package com.talreren.camerasdk.io.camera.options;

/**
 * Touch gestures on the preview that CameraView.mapGesture ties to a CameraFeature.
 */
public enum GestureType {
    /**
     * One tap; mapped to FOCUS, it focuses at the tapped point.
     */
    TAP,
    /**
     * Two fingers; mapped to ZOOM, pinching changes the zoom.
     */
    PINCH
}
