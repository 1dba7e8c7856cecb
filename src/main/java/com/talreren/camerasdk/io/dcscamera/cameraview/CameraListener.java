package com.talreren.camerasdk.io.dcscamera.cameraview;

/**
 * Receives what happens to the lens of a CameraView, on the main thread. Each method does
 * nothing here; a listener overrides those it needs.
 */
public abstract class CameraListener {

    /**
     * The lens is open and configured; the status tells what it supports.
     */
    public void onStatus(CameraStatus cameraStatus) {
    }

    /**
     * Comes just before onStatus, after the preview is bound when a surface exists.
     */
    public void onCameraOpened() {
    }

    /**
     * After stop() releases the lens; switchFacing and release() call stop() too.
     */
    public void onCameraClosed() {
    }

    /**
     * Also for a preview that would not start and a picture that failed; in those cases the lens
     * stays open.
     */
    public void onError(CameraException ex) {
    }

    /**
     * The picture that takePicture asked for, as JPEG bytes.
     */
    public void onPictureTaken(byte[] jpeg) {
    }

    /**
     * The zoom index of the lens changed, to a value between 0 and its largest zoom.
     */
    public void onZoomChanged(int newValue) {
    }
}
