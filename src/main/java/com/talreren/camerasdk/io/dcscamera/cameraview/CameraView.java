package com.talreren.camerasdk.io.dcscamera.cameraview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.talreren.camerasdk.io.camera.options.CameraFacing;
import com.talreren.camerasdk.io.camera.options.CameraFeature;
import com.talreren.camerasdk.io.camera.options.FlashState;
import com.talreren.camerasdk.io.camera.options.GestureType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's camera view over android.hardware.Camera. start() opens the lens of the chosen
 * facing with the picture size its SizeSelector picks and the flash state set; the preview is
 * shown through a TextureViewPreview as soon as its surface exists. Preview frames go to the
 * PreviewFrameListener on a frame thread of their own (a frame that comes while the last one is
 * still handled is dropped); pictures, status and errors go to the CameraListeners on the thread
 * that started the lens. Taps and pinches act as mapGesture says.
 */
public class CameraView extends FrameLayout {

    /** the longest preview side used, so frames stay small enough to be read as they come */
    private static final int MAX_PREVIEW_SIDE = 1920;
    /** half the side of a focus area, in the lens's -1000..1000 coordinates */
    private static final int FOCUS_AREA_HALF = 100;

    private final List<CameraListener> listeners = new ArrayList<>();
    private final Map<GestureType, CameraFeature> gestures = new EnumMap<>(GestureType.class);
    private final TextureViewPreview preview;
    private final GestureDetector tapDetector;
    private final ScaleGestureDetector pinchDetector;

    private CameraFacing facing = CameraFacing.BACK;
    private FlashState flash = FlashState.OFF;
    private SizeSelector pictureSizeSelector;
    private PreviewFrameListener frameListener;
    private HandlerThread frameThread;
    private Handler frameHandler;
    /**
     * Volatile: set on the thread that gets preview frames, cleared on the frame thread.
     */
    private volatile boolean frameBusy;

    private Camera camera;
    private CameraStatus status;
    private Size previewSize;
    // clockwise degrees that turn what the lens sees upright on the display
    private int rotation;
    private int zoom;
    /**
     * Fractional zoom carried between pinch steps, so small steps add up before rounding.
     */
    private float pinchZoom;
    private boolean previewing;
    private boolean capturing;

    private final ViewListener surfaceListener = new ViewListener() {
        @Override
        public void onSurfaceAvailable() {
            // The lens and the surface may come in either order; whichever comes second binds the
            // preview.
            if (camera != null && !previewing) {
                bindSurface();
            }
        }

        @Override
        public void onSurfaceDestroyed() {
            // The preview is stopped while the surface it draws on goes away.
            if (camera != null && previewing) {
                camera.stopPreview();
                previewing = false;
            }
        }
    };

    private final Camera.PreviewCallback frameCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // Read once, so a listener cleared in the meantime still gets this frame whole.
            final PreviewFrameListener listener = frameListener;
            // A frame that comes while the last is still being handled is dropped.
            if (listener == null || data == null || frameBusy) {
                return;
            }
            frameBusy = true;
            final PreviewFrame frame = new PreviewFrame(data, ImageFormat.NV21, previewSize, rotation);
            frameHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onPreviewFrame(frame);
                    } finally {
                        frameBusy = false;
                    }
                }
            });
        }
    };

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new TextureViewPreview(context, this, surfaceListener);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return focus(e.getX(), e.getY());
            }
        });
        pinchDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch starts from the current zoom.
                pinchZoom = zoom;
                // false makes the detector skip onScale for this pinch; only PINCH mapped to ZOOM
                // zooms.
                return gestures.get(GestureType.PINCH) == CameraFeature.ZOOM
                        && status != null && status.isZoomSupported();
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (camera == null) {
                    return false;
                }
                int max = camera.getParameters().getMaxZoom();
                // A scale factor of 1.1 on a largest zoom of 30 adds 3; the result stays within
                // 0..max.
                pinchZoom = Math.max(0, Math.min(max, pinchZoom + (detector.getScaleFactor() - 1f) * max));
                setZoom(Math.round(pinchZoom));
                return true;
            }
        });
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void setPreviewFrameListener(PreviewFrameListener listener) {
        frameListener = listener;
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the lens of the current facing, unless one is open already. A lens that cannot be
     * opened is reported to onError.
     */
    public void start() {
        // Already open: nothing happens; switchFacing stops the lens first.
        if (camera != null) {
            return;
        }
        int id = findLens(facing);
        if (id < 0) {
            dispatchError(new CameraException("no " + facing + " lens"));
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(id, info);
            // Camera.open throws a RuntimeException when the lens is in use or cannot be opened.
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            dispatchError(new CameraException(e));
            return;
        }
        int display = displayDegrees();
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A back lens of orientation 90 gives 90 in portrait (display 0) and 0 in landscape
        // (display 90).
        rotation = front ? (info.orientation + display) % 360 : (info.orientation - display + 360) % 360;
        // A quarter turn swaps width and height between the lens and the view.
        boolean flipped = rotation % 180 != 0;

        Camera.Parameters parameters = camera.getParameters();
        // Made before the picture size is chosen, because choosePictureSize reads its sizes.
        status = new CameraStatus(parameters, flipped);
        Size picture = choosePictureSize(parameters, flipped);
        parameters.setPictureSize(picture.getWidth(), picture.getHeight());
        // Chosen after the picture size, to match its proportions in the lens's own orientation.
        previewSize = choosePreviewSize(parameters, picture);
        parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        // The format that each PreviewFrame is said to carry.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // the picture comes upright, turned by the lens or marked so in its EXIF data
        parameters.setRotation(rotation);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Without continuous-picture focus the lens keeps its default focus mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // A flash state the lens lacks is left unset, but it is kept for lenses opened later.
        if (supportsFlash(parameters, flash)) {
            parameters.setFlashMode(flash.getMode());
        }
        zoom = parameters.isZoomSupported() ? parameters.getZoom() : 0;
        camera.setParameters(parameters);
        // a front lens is shown mirrored
        camera.setDisplayOrientation(front ? (360 - rotation) % 360 : rotation);
        camera.setPreviewCallback(frameCallback);

        // The preview is told the stream as the view shows it, swapped for a quarter turn.
        preview.onSizeChanged(flipped ? previewSize.getHeight() : previewSize.getWidth(),
                flipped ? previewSize.getWidth() : previewSize.getHeight());
        // With no surface yet, surfaceListener binds the preview once it comes.
        if (preview.getOutput() != null) {
            bindSurface();
        }
        // A copy, so a listener can add another from its callback without breaking the loop.
        for (CameraListener listener : new ArrayList<>(listeners)) {
            listener.onCameraOpened();
            listener.onStatus(status);
        }
    }

    /**
     * Closes the lens; start() opens it again.
     */
    public void stop() {
        if (camera == null) {
            return;
        }
        // Removed first, so no frame is delivered while the lens is being released.
        camera.setPreviewCallback(null);
        if (previewing) {
            camera.stopPreview();
            previewing = false;
        }
        camera.release();
        camera = null;
        status = null;
        previewSize = null;
        // A picture still pending is dropped, since its callback no longer sees the same camera.
        capturing = false;
        for (CameraListener listener : new ArrayList<>(listeners)) {
            listener.onCameraClosed();
        }
    }

    /**
     * Closes the lens and ends the frame thread.
     */
    public void release() {
        stop();
        if (frameThread != null) {
            // Frames already posted are handled before the thread ends.
            frameThread.quitSafely();
            frameThread = null;
            // The next frame starts a new thread.
            frameHandler = null;
        }
    }

    public CameraFacing getFacing() {
        return facing;
    }

    /**
     * Turns to the other lens, opening it at once when a lens is open.
     */
    public void switchFacing() {
        facing = facing == CameraFacing.BACK ? CameraFacing.FRONT : CameraFacing.BACK;
        if (camera != null) {
            // Closed before the other lens is opened.
            stop();
            start();
        }
    }

    /**
     * What the open lens supports; null while it is closed.
     */
    public CameraStatus getCameraOptions() {
        return status;
    }

    /**
     * The preview size of the open lens, as the lens gives its frames; null while it is closed.
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * The flash state, set on the open lens when it has it, and on every lens opened later.
     */
    public void setFlash(FlashState state) {
        flash = state;
        // With no lens open the state only waits for the next start().
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (supportsFlash(parameters, state)) {
            parameters.setFlashMode(state.getMode());
            camera.setParameters(parameters);
        }
    }

    /**
     * Sets the zoom index of the open lens, kept between 0 and its largest zoom.
     */
    public void setZoom(int value) {
        // status is non-null whenever a lens is open.
        if (camera == null || !status.isZoomSupported()) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // A largest zoom of 30 turns a request of 45 into 30.
        zoom = Math.max(0, Math.min(parameters.getMaxZoom(), value));
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
        // Listeners hear even when the value did not change.
        for (CameraListener listener : new ArrayList<>(listeners)) {
            listener.onZoomChanged(zoom);
        }
    }

    /**
     * The selector chooses the picture size among the lens's sizes, as the view shows them, when
     * the lens is next opened; when it keeps none, the lens keeps its own picture size.
     */
    public void setPictureSize(SizeSelector selector) {
        pictureSizeSelector = selector;
    }

    public void mapGesture(GestureType gesture, CameraFeature feature) {
        gestures.put(gesture, feature);
    }

    /**
     * Asks the open lens for a picture; the JPEG goes to onPictureTaken. One picture at a time.
     */
    public void takePicture() {
        // A call while a picture is pending is ignored.
        if (camera == null || capturing) {
            return;
        }
        capturing = true;
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    // A picture from a lens closed or replaced since is dropped.
                    if (cam != camera) {
                        return;
                    }
                    capturing = false;
                    // the lens stops its preview to take a picture
                    if (previewing) {
                        // Restarted only when the preview was running before the picture.
                        cam.startPreview();
                    }
                    for (CameraListener listener : new ArrayList<>(listeners)) {
                        listener.onPictureTaken(data);
                    }
                }
            });
        } catch (RuntimeException e) {
            capturing = false;
            dispatchError(new CameraException(e));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the lens closed or no gesture mapped, touches get the normal handling.
        if (camera == null || gestures.isEmpty()) {
            return super.onTouchEvent(event);
        }
        // The pinch detector sees every event; taps are ignored during a pinch, so two fingers
        // never focus.
        pinchDetector.onTouchEvent(event);
        if (!pinchDetector.isInProgress()) {
            tapDetector.onTouchEvent(event);
        }
        // Every event is consumed while gestures are active.
        return true;
    }

    private boolean focus(float x, float y) {
        if (camera == null || gestures.get(GestureType.TAP) != CameraFeature.FOCUS
                || !status.supports(CameraFeature.FOCUS)) {
            return false;
        }
        // the tap in -1000..1000 view coordinates, turned back into the lens's coordinates
        float[] point = {x / getWidth() * 2000f - 1000f, y / getHeight() * 2000f - 1000f};
        if (facing == CameraFacing.FRONT) {
            // The front preview is mirrored, so x is mirrored back.
            point[0] = -point[0];
        }
        Matrix matrix = new Matrix();
        // Rotated by -rotation degrees about the origin to undo the display orientation.
        matrix.postRotate(-rotation);
        matrix.mapPoints(point);
        // The centre stays 100 from each edge so the whole area fits: 980 becomes 900, giving
        // 800..1000.
        int cx = Math.round(Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, point[0])));
        int cy = Math.round(Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, point[1])));
        Rect area = new Rect(cx - FOCUS_AREA_HALF, cy - FOCUS_AREA_HALF, cx + FOCUS_AREA_HALF, cy + FOCUS_AREA_HALF);

        Camera.Parameters parameters = camera.getParameters();
        // 1000 is the highest area weight.
        parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        // Auto focus replaces continuous-picture focus until the lens is opened again.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        // Stops a focus run already going, so the new area is used.
        camera.cancelAutoFocus();
        camera.autoFocus(null);
        return true;
    }

    private void bindSurface() {
        try {
            // On failure previewing stays false, so the next surface that comes tries again.
            camera.setPreviewTexture(preview.getOutput());
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            dispatchError(new CameraException(e));
        }
    }

    private Size choosePictureSize(Camera.Parameters parameters, boolean flipped) {
        // Largest area first.
        List<Size> sizes = new ArrayList<>(status.getPictureSizes());
        Collections.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                return Integer.compare(b.getWidth() * b.getHeight(), a.getWidth() * a.getHeight());
            }
        });
        // The selector gets the sizes as the view shows them, largest first; the first one it
        // keeps is used.
        List<Size> chosen = pictureSizeSelector == null ? sizes : pictureSizeSelector.select(sizes);
        if (chosen.isEmpty()) {
            Camera.Size own = parameters.getPictureSize();
            return new Size(own.width, own.height);
        }
        // Turned back to the lens's own orientation for setPictureSize.
        return flipped ? chosen.get(0).flip() : chosen.get(0);
    }

    /**
     * The largest preview size of the picture's proportions, or of any when none has them.
     */
    private static Size choosePreviewSize(Camera.Parameters parameters, Size picture) {
        float ratio = (float) picture.getWidth() / picture.getHeight();
        Camera.Size best = null;
        boolean bestMatches = false;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Sizes with a side over 1920 are never used for the preview.
            if (Math.max(size.width, size.height) > MAX_PREVIEW_SIDE) {
                continue;
            }
            // Proportions within 0.01: a 4000 x 3000 picture (1.333) matches a 1440 x 1080
            // preview.
            boolean matches = Math.abs((float) size.width / size.height - ratio) < 0.01f;
            // A matching size beats any that does not match; between equals, the larger area wins.
            if (best == null || (matches && !bestMatches)
                    || (matches == bestMatches && size.width * size.height > best.width * best.height)) {
                best = size;
                bestMatches = matches;
            }
        }
        // With every size over the cap, the lens keeps its current preview size.
        if (best == null) {
            best = parameters.getPreviewSize();
        }
        return new Size(best.width, best.height);
    }

    private static boolean supportsFlash(Camera.Parameters parameters, FlashState state) {
        List<String> modes = parameters.getSupportedFlashModes();
        return modes != null && modes.contains(state.getMode());
    }

    private static int findLens(CameraFacing facing) {
        int wanted = facing == CameraFacing.FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first lens of the wanted facing is used.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) {
                return id;
            }
        }
        return -1;
    }

    private int displayDegrees() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Made on the first frame; only the preview callback calls this.
     */
    private Handler frameHandler() {
        if (frameHandler == null) {
            frameThread = new HandlerThread("CameraView-frames");
            // A daemon, so the frame thread never keeps the process alive.
            frameThread.setDaemon(true);
            frameThread.start();
            frameHandler = new Handler(frameThread.getLooper());
        }
        return frameHandler;
    }

    private void dispatchError(CameraException e) {
        for (CameraListener listener : new ArrayList<>(listeners)) {
            listener.onError(e);
        }
    }
}
