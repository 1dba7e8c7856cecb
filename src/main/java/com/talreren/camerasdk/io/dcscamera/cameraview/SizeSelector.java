package com.talreren.camerasdk.io.dcscamera.cameraview;

import java.util.List;

/**
 * Chooses among the sizes a lens offers; CameraView takes the first size returned.
 */
public interface SizeSelector {
    /**
     * The order of the result matters, since only its first size is used.
     */
    List<Size> select(List<Size> source);
}
