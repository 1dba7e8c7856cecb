package com.talreren.camerasdk.io.camera.options;

import android.hardware.Camera;

/**
 * The flash of the lens, with the camera parameter value for each state.
 */
public enum FlashState {
    OFF(Camera.Parameters.FLASH_MODE_OFF),
    ON(Camera.Parameters.FLASH_MODE_ON),
    AUTO(Camera.Parameters.FLASH_MODE_AUTO),
    /**
     * Keeps the flash lit all the time, not only while a picture is taken.
     */
    TORCH(Camera.Parameters.FLASH_MODE_TORCH);

    private final String mode;

    FlashState(String mode) {
        this.mode = mode;
    }

    /**
     * The value handed to Camera.Parameters.setFlashMode.
     */
    public String getMode() {
        return mode;
    }
}
