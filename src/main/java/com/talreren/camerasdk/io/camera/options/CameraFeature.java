package com.talreren.camerasdk.io.camera.options;

/**
 * What an open lens can do (CameraStatus.supports) and what a gesture is mapped to
 * (CameraView.mapGesture): focusing on a point, zooming, and zooming by pinching.
 */
public enum CameraFeature {
    FOCUS,
    ZOOM,
    /**
     * CameraStatus reports it supported exactly when it reports ZOOM.
     */
    PINCH_ZOOM
}
