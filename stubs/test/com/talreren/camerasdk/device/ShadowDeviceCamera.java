package com.talreren.camerasdk.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the camera device (android.hardware.Camera, whose Robolectric shadow has no lens
 * of its own and returns an empty picture): a phone with a back lens (sensor turned 90 degrees,
 * flash with torch, zoom, focus areas) and a front lens (turned 270 degrees, no flash, no zoom),
 * each opened with its own parameters. takePicture returns the JPEG chosen with setPicture (a grey
 * picture of the lens's picture size until one is chosen); sendPreviewFrame shows the open lens a
 * scene and hands the preview callback the frame the lens sees, in NV21, through Robolectric's
 * invokePreviewCallback. Registered in robolectric.properties (shadows=).
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    private static final int[] FACING = {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT};
    private static final int[] ORIENTATION = {90, 270};
    private static final String[] PARAMETERS = {
            "picture-size-values=4032x3024,2048x1152,1920x1080,1280x720,640x480;picture-size=4032x3024;"
                    + "picture-format-values=jpeg;picture-format=jpeg;"
                    + "preview-size-values=1280x720,640x480;preview-size=640x480;"
                    + "preview-format-values=yuv420sp;preview-format=yuv420sp;"
                    + "flash-mode-values=off,auto,on,torch;flash-mode=off;"
                    + "focus-mode-values=auto,continuous-picture;focus-mode=auto;max-num-focus-areas=1;"
                    + "zoom-supported=true;max-zoom=30;zoom=0",
            "picture-size-values=1920x1080,1280x720,640x480;picture-size=1920x1080;"
                    + "picture-format-values=jpeg;picture-format=jpeg;"
                    + "preview-size-values=1280x720,640x480;preview-size=640x480;"
                    + "preview-format-values=yuv420sp;preview-format=yuv420sp;"
                    + "focus-mode-values=fixed;focus-mode=fixed;max-num-focus-areas=0"
    };

    private static byte[] picture;
    private static Camera openCamera;
    private static int openId;

    @RealObject
    private Camera camera;

    /**
     * The JPEG the lens returns for the next pictures.
     */
    public static void setPicture(byte[] jpeg) {
        picture = jpeg;
    }

    /**
     * The camera open now, or null.
     */
    public static Camera getOpenCamera() {
        return openCamera;
    }

    /**
     * Shows the open lens an upright scene: the lens sees it turned back by its sensor's
     * orientation, at its preview size, and delivers that frame.
     */
    public static void sendPreviewFrame(Bitmap scene) {
        Camera.Size size = openCamera.getParameters().getPreviewSize();
        Matrix matrix = new Matrix();
        matrix.postRotate(-ORIENTATION[openId]);
        Bitmap seen = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), matrix, true);
        Bitmap frame = Bitmap.createScaledBitmap(seen, size.width, size.height, true);
        ShadowCamera shadow = Shadow.extract(openCamera);
        shadow.invokePreviewCallback(nv21(frame));
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return FACING.length;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = FACING[cameraId];
        info.orientation = ORIENTATION[cameraId];
    }

    @Implementation
    protected static Camera open(int cameraId) {
        // A device refuses to open a camera that is already in use; here nothing is checked and
        // openCamera is simply replaced.
        Camera camera = ShadowCamera.open(cameraId);
        // each opening starts from the lens's own parameters
        camera.getParameters().unflatten(PARAMETERS[cameraId]);
        openCamera = camera;
        openId = cameraId;
        return camera;
    }

    @Override
    @Implementation
    protected void release() {
        super.release();
        if (openCamera == camera) {
            openCamera = null;
        }
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // All three callbacks run at once, in order, on the caller's thread; a device delivers
        // them later through the camera's looper.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture != null ? picture : greyPicture(), camera);
        }
    }

    private byte[] greyPicture() {
        Camera.Size size = camera.getParameters().getPictureSize();
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The frame in NV21 (full-range YCbCr as JPEG uses it): the Y plane, then V and U of each
     * 2x2 block interleaved.
     */
    private static byte[] nv21(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                yuv[y * w + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    yuv[uv] = (byte) clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
                    yuv[uv + 1] = (byte) clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
                }
            }
        }
        return yuv;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
