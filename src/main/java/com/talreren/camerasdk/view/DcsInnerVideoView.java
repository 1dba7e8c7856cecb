/*
 * Implements the camera capture view. It inflates its layout and wires the flash menu, lens
 * switch, capture and cancel buttons to a CameraView. Results go to a DcsVideoViewListener, and
 * navigation requests go out through EventBus as NextViewEvent posts. In document mode, preview
 * frames pass a gate flag into PreviewFrameDetector, which turns a frame into a rotated bitmap,
 * asks DcsDocument for a boundary and posts the mapped points to a Handler that draws them on the
 * HUD overlay and reopens the gate. Captures start in captureImage or captureDocument, which set
 * mCapturingPicture, and end in onPicture, where PictureProcessor builds the DcsImage and the flag
 * is cleared. Flash, lens, zoom and picture-size setters keep the camera, the toolbar icons and
 * the popup menu titles in step.
 */
package com.talreren.camerasdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;

import com.talreren.camerasdk.R;
import com.talreren.camerasdk.document.DocumentProcessor;
import com.talreren.camerasdk.document.LicenseManager;
import com.talreren.camerasdk.exception.DcsCameraNotAuthorizedException;
import com.talreren.camerasdk.exception.DcsCameraNotOpenException;
import com.talreren.camerasdk.exception.DcsCameraZoomNotSupportedException;
import com.talreren.camerasdk.exception.DcsDocumentNotDetectedException;
import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsLicenseException;
import com.talreren.camerasdk.exception.DcsLicenseVerificationFailedException;
import com.talreren.camerasdk.exception.DcsOnlySupportedUnderDocumentModeException;
import com.talreren.camerasdk.exception.DcsOnlySupportedUnderImageModeException;
import com.talreren.camerasdk.exception.DcsValueNotValidException;
import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.io.camera.options.CameraFacing;
import com.talreren.camerasdk.io.camera.options.CameraFeature;
import com.talreren.camerasdk.io.camera.options.FlashState;
import com.talreren.camerasdk.io.camera.options.GestureType;
import com.talreren.camerasdk.io.camera.processing.PictureProcessor;
import com.talreren.camerasdk.io.dcscamera.cameraview.CameraException;
import com.talreren.camerasdk.io.dcscamera.cameraview.CameraListener;
import com.talreren.camerasdk.io.dcscamera.cameraview.CameraStatus;
import com.talreren.camerasdk.io.dcscamera.cameraview.CameraView;
import com.talreren.camerasdk.io.dcscamera.cameraview.PreviewFrame;
import com.talreren.camerasdk.io.dcscamera.cameraview.PreviewFrameListener;
import com.talreren.camerasdk.io.dcscamera.cameraview.Size;
import com.talreren.camerasdk.io.dcscamera.cameraview.SizeSelector;
import com.talreren.camerasdk.io.dcscamera.cameraview.SizeSelectors;
import com.talreren.camerasdk.model.DcsBuffer;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.model.internal.NextViewEvent;
import com.talreren.camerasdk.utils.BitmapRotator;
import com.talreren.camerasdk.utils.PreviewFrameHelper;
import com.talreren.camerasdk.view.logging.Logger;
import com.talreren.camerasdk.view.internal.HUDCanvasView;
import com.talreren.camerasdk.view.popmenu.MenuClickHost;
import com.talreren.camerasdk.view.popmenu.OptionMenu;
import com.talreren.camerasdk.view.popmenu.PopupMenuView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * The class is the implementation class of {@link DcsVideoView DcsVideoView}.
 */
class DcsInnerVideoView extends DcsVideoView {

    /**
     * Message code for the handler: compute the preview scale on the handler's thread once the
     * overlay has a size.
     */
    private final int OBTAIN_PREVIEW_SIZE = 0x0104;
    /**
     * Message code for the handler: draw the boundary points carried in msg.obj, or clear the
     * overlay when obj is null.
     */
    private final int detectDocMsg = 0x03EB;

    /**
     * Receives capture, cancel and detection callbacks. Every call site checks it for null, so
     * with no listener set, failures are dropped silently.
     */
    private DcsVideoViewListener dcsVideoViewListener;
    // 下一个view
    private int nextCancelView = DcsView.DVE_IMAGEGALLERYVIEW;
    /**
     * View posted after a finished capture. DVE_VIDEOVIEW keeps this view on screen, because
     * onPicture posts no event for it.
     */
    private int nextCaptureView = DcsView.DVE_VIDEOVIEW;

    /**
     * True from the moment takePicture is called until PictureProcessor reports back in onPicture.
     * While it is set, a new capture, a lens switch and stopPreview are all refused.
     */
    private boolean mCapturingPicture;
    /**
     * Exact width/height filter from setPictureSize, or null for none. updatePictureSize combines
     * it with the base size filter.
     */
    SizeSelector mSizeSelCustomFilter;

    // which mode user selected before capturing a picture
    private int currentMode = 0x0002;
    private int currentLens = DCPE_BACK;//0x0011-->front 0x0010-->back

    private String flashOnText = "On";
    private String flashOffText = "Off";
    private String flashAutoText = "Auto";
    private String flashTorchText = "Torch";

    private String cancelText = "Cancel";
    /**
     * Last mode applied through setFlashMode. The icon and text setters compare against it to
     * decide whether to refresh the visible toolbar item.
     */
    private int flashMode = DFME_OFF;
    /**
     * Kept as a string so setDocumentBoundaryColor can validate it with Color.parseColor. It is
     * handed to the overlay on each draw.
     */
    private String boundaryColor = "#5eb7e4";
    /**
     * Boundary line width in pixels. drawDocumentBox caps it at half the overlay width when
     * drawing.
     */
    private int boundaryThickness = 6;
    /**
     * Height of the top bar. It is captured in obtainPreviewScale and passed to reHandleIntArrary
     * when detected points are mapped.
     */
    private int topHeight = 0;
    /**
     * Gate for preview detection. The frame listener clears it before working on a frame. It is
     * set again on each failure path or, after success, in drawDocumentBox, so no new frame is
     * analysed until the previous result has been drawn.
     */
    private boolean detectOnece = true;
    private boolean isFlashToolItemEnable = true;
    private boolean isCancelToolItemEnable = true;
    private boolean isCapureToolItemEnable = true;
    /**
     * User setting. When false, failed detections clear canCaptureDocument.
     */
    private boolean isAllowDocumentCaptureWhenNotDetected = true;
    /**
     * Whether captureDocument may proceed. It becomes true after a successful detection and false
     * after a failed one, but only if capture without detection is disallowed.
     * setIfAllowDocumentCaptureWhenNotDetected resets it to the setting.
     */
    private boolean canCaptureDocument = true;
    private float zoom;
    private boolean isFacingFront = false;
    /**
     * Null until obtainPreviewScale succeeds. While it is null, each analysed frame also asks the
     * handler to compute it.
     */
    private Size previewSize = null;

    /**
     * Set near the end of the constructor, so onVisibilityChanged ignores visibility callbacks
     * that arrive before the camera, menu and buttons have been looked up.
     */
    private boolean mAfterInitUI = false;

    private int mInprocessDocSize = 0;

    /**
     * Handed to PictureProcessor together with every captured JPEG; set through setBuffer.
     */
    private DcsBuffer buffer;
    private Context context;
    private PopupMenuView menuView;

    /**
     * Created in setupFotoapparat. It receives the preview and overlay sizes in
     * obtainPreviewScale, and it turns detected int corners into the float points the overlay
     * draws.
     */
    private PreviewFrameHelper pfHelper;

    private CameraView camera;

    /**
     * Reference to this view, used inside the anonymous listeners to check whether the view is
     * still shown.
     */
    private DcsVideoView videoViewSelf;

    // controls
    private TextView tvFlash;
    private ImageView ivSwitch;
    private RelativeLayout rlSwitch;
    private Button btnCapture;
    private Button btnCancel;
    private ImageView ivFlash;
    private LinearLayout llFlashToolItem;
    private HUDCanvasView hud;
    private RelativeLayout rlTopView;
    private Drawable captureIcon;
    private Drawable flashOnDrawable;
    private Drawable flashOffDrawable;
    private Drawable flashAutoDrawable;
    private Drawable flashTorchDrawable;

    /**
     * Inflates the layout into this view, looks up the controls, loads the default icons, and
     * registers the camera listener and click handlers. It then applies the default picture-size
     * filter. mAfterInitUI is set just before that last step, so later visibility changes start
     * and stop the preview.
     */
    public DcsInnerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context)
                .inflate(R.layout.layout_dcsvideoview, this);
        videoViewSelf = this;
        // Popup flash menu. Its four items are addressed by index 0 to 3 as On, Off, Auto and
        // Torch, both in the click handler below and in the flash text setters.
        menuView = new PopupMenuView(context, R.layout.layout_custom_popmenu);
        menuView.inflate(R.menu.menu_pop, new MenuBuilder(context));
        camera = findViewById(R.id.dcs_cameraview);
        tvFlash = findViewById(R.id.btn_flash);
        ivSwitch = findViewById(R.id.btn_switch);
        rlSwitch = findViewById(R.id.rl_switch);
        btnCapture = findViewById(R.id.btn_capture);
        btnCancel = findViewById(R.id.btn_cancel);
        ivFlash = findViewById(R.id.iv_flash);
        llFlashToolItem = findViewById(R.id.ll_flashtoolitem);
        hud = findViewById(R.id.hud);
        rlTopView = findViewById(R.id.rl_top_id);

        // Default icons come from resources; the set...Icon methods can replace them later.
        if (captureIcon == null) {
            captureIcon = ContextCompat.getDrawable(context, R.drawable.icon_capture_normal);
        }

        if (flashOnDrawable == null) {
            flashOnDrawable = ContextCompat.getDrawable(context, R.drawable.icon_flash_on);
        }

        if (flashOffDrawable == null) {
            flashOffDrawable = ContextCompat.getDrawable(context, R.drawable.icon_flash_off);
        }

        if (flashAutoDrawable == null) {
            flashAutoDrawable = ContextCompat.getDrawable(context, R.drawable.icon_flash_auto);
        }

        if (flashTorchDrawable == null) {
            flashTorchDrawable = ContextCompat.getDrawable(context, R.drawable.icon_torch);
        }

        //start to set up fotoapparat for camera control
        setupFotoapparat();

        // start the top menu
        menuView.setFocusable(false);
        menuView.setOutsideTouchable(false);
        menuView.setOnMenuClickListener(new MenuClickHost.MenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int position, OptionMenu menu) {

                // The flash label was hidden when the menu opened, so it is shown again before the
                // chosen mode rewrites its text.
                tvFlash.setVisibility(VISIBLE);
                // The position maps to the mode in menu order: 0 On, 1 Off, 2 Auto, 3 Torch. Any
                // other position returns false as unhandled, and the label stays visible.
                switch (position) {
                    case 0:
                        try {
                            setFlashMode(DFME_ON);
                        } catch (DcsValueOutOfRangeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            setFlashMode(DFME_OFF);
                        } catch (DcsValueOutOfRangeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            setFlashMode(DFME_AUTO);
                        } catch (DcsValueOutOfRangeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            setFlashMode(DFME_TORCH);
                        } catch (DcsValueOutOfRangeException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        return false;
                }

                return true;
            }
        });

        menuView.setSites(PopupMenuView.SITE_BOTTOM);

        llFlashToolItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the text label while the menu is open and anchors the menu on the flash
                // icon.
                tvFlash.setVisibility(GONE);
                menuView.show(ivFlash);
            }
        });

        rlSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchCamera itself ignores the tap while a capture is running.
                switchCamera();

            }
        });

        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fades the preview in from transparent over 600 ms as capture feedback. This
                // happens before the mode is checked, so even a rejected tap animates.
                AlphaAnimation end = new AlphaAnimation(0f, 1f);
                end.setDuration(600);
                camera.startAnimation(end);
                // Mode 1 captures a plain image and mode 2 a document. The button is disabled only
                // if mCapturingPicture is set afterwards. A rejected first attempt leaves it false
                // and the button enabled; onPicture re-enables it after a real capture.
                if (currentMode == 1) {
                    captureImage();
                    if (mCapturingPicture) {
                        btnCapture.setEnabled(false);
                    }
                } else if (currentMode == 2) {
                    captureDocument();
                    if (mCapturingPicture) {
                        btnCapture.setEnabled(false);
                    }
                } else {
                    // Any other mode returns without calling onCaptureTapped.
                    return;
                }
                if (dcsVideoViewListener != null) {
                    dcsVideoViewListener.onCaptureTapped(DcsInnerVideoView.this);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener hears about every cancel tap, even when nextCancelView keeps this
                // view in place.
                if (dcsVideoViewListener != null) {
                    dcsVideoViewListener.onCancelTapped(DcsInnerVideoView.this);
                }
                // DVE_VIDEOVIEW means stay here, so neither the button state nor navigation
                // changes.
                if(nextCancelView == DcsView.DVE_VIDEOVIEW) {
                    return;
                }
                // Re-enables the capture button before navigating away, so it is usable when this
                // view is shown again.
                btnCapture.setEnabled(true);
                // Navigation is posted only while this view is actually shown.
                if (videoViewSelf.getVisibility() == VISIBLE) {
                    EventBus.getDefault().post(new NextViewEvent(nextCancelView));
                }

            }
        });

        mAfterInitUI = true;
        // Applies the default picture-size filter now that the camera view has been looked up.
        updatePictureSize();
        Logger.info("DcsVideoView inits complete.");
    }

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * constructs this view. The frame listener posts here, so drawing and preview-scale work run
     * on that thread rather than inside the frame callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case detectDocMsg:
                    float[] points = (float[]) msg.obj;
                    // obj is the float point array from PreviewFrameDetector, or null when nothing
                    // was found. drawDocumentBox clears the overlay either way and draws only
                    // non-null points.
                    drawDocumentBox(points, msg.arg1);
                    break;
                case OBTAIN_PREVIEW_SIZE:
                    obtainPreviewScale();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * @param points boundary points which is detected
     * @param degree rotation degree of the canvas
     */
    //画框
    private void drawDocumentBox(float[] points, int degree) {
        // Clears first, so a null result erases the previous box.
        hud.clear();
            if (points != null) {
                hud.setCanvasDegree(degree);
                hud.setBoundaryPoints(points);
                hud.setBoundaryColor(getDocumentBoundaryColor());
                // The thickness is capped at half the overlay width using integer division. With a
                // 1080-pixel overlay, any value above 540 draws at 540; an overlay of width 0
                // gives a thickness of 0.
                hud.setBoundaryThickness(getDocumentBoundaryThickness() > hud.getWidth() / 2 ? hud.getWidth() / 2 : getDocumentBoundaryThickness());
            }
        // In image mode the overlay is cleared again, so a result arriving after a switch to image
        // mode draws nothing.
        if (getMode() == 1) {
            hud.clear();
        }
        hud.invalidate();
        // Reopens the detection gate only after the result has reached the overlay, which paces
        // analysis to the drawing rate.
        detectOnece = true;

    }

    /**
     * 获取像元比例
     */
    private void obtainPreviewScale() {
        // Before layout, the overlay has no size and the scale cannot be computed. previewSize is
        // left unchanged, so while it is still null, the next analysed frame requests this again.
        if (hud.getWidth() == 0 || hud.getHeight() == 0) {
            return;
        }
        topHeight = rlTopView.getHeight();
        // The preview size is read fresh on each call, so calls made after a lens switch pick up
        // the new camera's size.
        previewSize = camera.getPreviewSize();
        pfHelper.calculatePreviewScale(previewSize, hud.getWidth(), hud.getHeight());
    }

    /**
     * On picture taken.
     *
     * @param jpeg the jpeg
     */
    //监听拍照回调
    private void onPicture(byte[] jpeg) {
        // PictureProcessor turns the JPEG into a bitmap and DcsImage according to currentMode. Its
        // callback first clears the capture flag and re-enables the button, so even a null image
        // unlocks capturing.
        PictureProcessor.process(jpeg, currentMode, context, buffer, new PictureProcessor.PictureCallback() {
            @Override
            public void onProcessed(Bitmap bitmap, DcsImage img) {
                mCapturingPicture = false;
                btnCapture.setEnabled(true);
                if (img == null) {
                    return;
                }
                if (dcsVideoViewListener != null) {
                    dcsVideoViewListener.onPostCapture(DcsInnerVideoView.this, img);
                }

                // only when a next view is selected
                if (nextCaptureView != DcsView.DVE_VIDEOVIEW && videoViewSelf.getVisibility() == VISIBLE) {
                    EventBus.getDefault().post(new NextViewEvent(nextCaptureView));
                }
                // stopPreview refuses to run while mCapturingPicture is set. A view hidden during
                // a capture therefore has its camera stopped here, after the flag was cleared
                // above.
                if (videoViewSelf.getVisibility() != VISIBLE) {
                    stopPreview();
                }
            }
        });
    }

    /**
     * Creates the preview helper before the listener is attached, because the listener's open and
     * status callbacks call obtainPreviewScale, which uses it. It then maps tap to focus and pinch
     * to zoom where supported, and routes preview frames to PreviewFrameDetector.
     */
    private void setupFotoapparat() {
        pfHelper = new PreviewFrameHelper(context);

        camera.addCameraListener(new CameraListener() {
            @Override
            public void onStatus(CameraStatus cameraStatus) {
                super.onStatus(cameraStatus);
                // Gestures are mapped only for features the camera status reports, so tap and
                // pinch stay unmapped on cameras lacking focus or pinch zoom.
                if (cameraStatus.supports(CameraFeature.FOCUS)) {
                    camera.mapGesture(GestureType.TAP, CameraFeature.FOCUS);
                }
                if (cameraStatus.supports(CameraFeature.PINCH_ZOOM)) {
                    camera.mapGesture(GestureType.PINCH, CameraFeature.ZOOM);
                }
                obtainPreviewScale();
            }

            @Override
            public void onCameraOpened() {
                super.onCameraOpened();
                obtainPreviewScale();
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
            }

            @Override
            public void onError(CameraException ex) {
                super.onError(ex);
                Logger.error("camera error" + ex.getLocalizedMessage());
            }

            @Override
            public void onPictureTaken(byte[] jpeg) {
                // Every capture, image or document, ends here.
                onPicture(jpeg);
            }

            @Override
            public void onZoomChanged(int newValue) {
                super.onZoomChanged(newValue);

            }
        });

        camera.setPreviewFrameListener(new PreviewFrameDetector());
        Logger.info("setup: create camera.");
    }

    /**
     * Toggles the lens and recomputes the preview scale. It records the new facing in
     * isFacingFront and currentLens, then reapplies the stored flash mode to the new camera. It is
     * ignored during a capture.
     */
    private void switchCamera() {

        if (mCapturingPicture) {
            return;
        }
        camera.switchFacing();
        obtainPreviewScale();
        isFacingFront = camera.getFacing() == CameraFacing.FRONT;
        currentLens = isFacingFront ? DCPE_FRONT : DCPE_BACK;
        // When a flash mode other than off is in use, the calling thread pauses 200 ms before the
        // mode is reapplied to the new lens.
        if (getFlashMode() != DFME_OFF) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        setFlashMode(getFlashMode());

    }

    /**
     * Builds the picture-size selector and applies it, restarting the camera when it is open.
     */
    private void updatePictureSize() {
        SizeSelector base = SizeSelectors.custom(new SizeSelectors.SizeFilter() {
            @Override
            public boolean accept(Size size) {
                // Accepts sizes whose pixel count is at least 2,073,600 (1440 squared) and below
                // 3,000,000, with a width-to-height ratio of exactly 9:16. 1080x1920 passes: it
                // has 2,073,600 pixels, and 1080*16 = 1920*9 = 17280. 1920x1080 fails the ratio
                // test, and 1440x2560 is over the pixel limit.
                return size.getHeight() * size.getWidth() >= 1440 * 1440
                    // limit the total pixel of the image
                    && size.getHeight() * size.getWidth() < 2000 * 1500
                    // limit the ratio of the image
                    && size.getWidth() * 16 == size.getHeight() * 9;
            }
        });
        // A size from setPictureSize is combined with the base filter through SizeSelectors.both
        // rather than replacing it.
        if (mSizeSelCustomFilter != null) {
            base = SizeSelectors.both(mSizeSelCustomFilter, base);
        }
        // An open camera is stopped and restarted around the change so the new size is used.
        if (camera.isOpen()) {
            camera.stop();
            camera.setPictureSize(base);
            camera.start();
        } else {
            camera.setPictureSize(base);
        }
    }

    /**
     * Capture document. The captured image contains the document info.
     * <p>
     * If any error occurs, the {@link DcsVideoViewListener#onCaptureFailure(DcsVideoView, Exception)}
     * will be returned.
     * <p>
     * If a document is not detected, and the parameter <b>setIfAllowDocumentCaptureWhenNotDetected</b>
     * is false, a error like {@link DcsDocumentNotDetectedException DcsDocumentNotDetectedException}
     * will be returned. Default parameter value is true.
     * <p>
     * The capture mode <b>MODE_DOCUMENT</b> is needed.
     */
    @Override
    public void captureDocument() {
        // Checks run in a fixed order, and each failure reports to the listener and returns. The
        // order is: license, capture already running, document mode, camera open, detection state,
        // then the listener's onPreCapture veto.
        try {
            if (!LicenseManager.isLicenseValid()) {
                if (dcsVideoViewListener != null) {
                    DcsLicenseVerificationFailedException ex = new DcsLicenseVerificationFailedException();
                    dcsVideoViewListener.onCaptureFailure(this, ex);
                    Logger.info(ex.getMessage());
                }
                return;
            }
        } catch (DcsLicenseException e) {
            if (dcsVideoViewListener != null) {
                dcsVideoViewListener.onCaptureFailure(this, e);
                Logger.info(e.getMessage());
            }
            return;
        }
        // A second tap while the first capture is still running is only logged, not reported as a
        // failure.
        if (mCapturingPicture) {
            Logger.info("Last capture operation still in running");
            return;
        }
        if (currentMode != 2) {
            if (dcsVideoViewListener != null) {
                DcsOnlySupportedUnderDocumentModeException ex = new DcsOnlySupportedUnderDocumentModeException();
                dcsVideoViewListener.onCaptureFailure(this, ex);
            }
            return;
        }

        if (!camera.isOpen()) {
            if (dcsVideoViewListener != null) {
                DcsCameraNotOpenException ex = new DcsCameraNotOpenException();
                dcsVideoViewListener.onCaptureFailure(this, ex);
            }
            return;
        }
        // false when capture without detection is disallowed and either the latest detection
        // failed or none has succeeded since the setting was turned off.
        if (!canCaptureDocument) {
            if (dcsVideoViewListener != null) {
                DcsDocumentNotDetectedException ex = new DcsDocumentNotDetectedException();
                dcsVideoViewListener.onCaptureFailure(this, ex);
            }
            return;
        }
        // onPreCapture returning false cancels silently, with no failure callback.
        if (dcsVideoViewListener != null) {
            if (!dcsVideoViewListener.onPreCapture(this)) {
                Logger.info("The onPreCapture return value is false");
                return;
            }
        }
        // The flag is set before takePicture, so any capture request made before onPicture runs is
        // rejected.
        mCapturingPicture = true;
        camera.takePicture();
    }

    /**
     * Capture image. The captured image does not contain any document
     * info.
     * <p>
     * If any error occurs,the {@link DcsVideoViewListener#onCaptureFailure(DcsVideoView, Exception)}
     * will be returned.
     * <p>
     * The capture mode <b>MODE_IMAGE</b> is needed.
     */
    @Override
    public void captureImage() {

        // Same order of checks as captureDocument, but it requires image mode and has no detection
        // check.
        try {
            if (!LicenseManager.isLicenseValid()) {
                if (dcsVideoViewListener != null) {
                    DcsLicenseVerificationFailedException ex = new DcsLicenseVerificationFailedException();
                    dcsVideoViewListener.onCaptureFailure(this, ex);
                    Logger.info(ex.getMessage());
                }
                return;
            }
        } catch (DcsLicenseException e) {
            if (dcsVideoViewListener != null) {
                dcsVideoViewListener.onCaptureFailure(this, e);
                Logger.info(e.getMessage());
            }
            return;
        }

        if (mCapturingPicture) {
            Logger.info("Last capture operation still in running");
            return;
        }

        if (currentMode != 1) {
            if (dcsVideoViewListener != null) {
                DcsOnlySupportedUnderImageModeException ex = new DcsOnlySupportedUnderImageModeException();
                dcsVideoViewListener.onCaptureFailure(this, ex);
            }
            return;
        }

        if (!camera.isOpen()) {
            if (dcsVideoViewListener != null) {
                DcsCameraNotOpenException ex = new DcsCameraNotOpenException();
                dcsVideoViewListener.onCaptureFailure(this, ex);
            }
            return;
        }
        if (dcsVideoViewListener != null) {
            if (!dcsVideoViewListener.onPreCapture(this)) {
                Logger.info("The onPreCapture return value is false");
                return;
            }
        }
        mCapturingPicture = true;
        camera.takePicture();
    }

    /**
     * 销毁相机
     */
    @Override
    public void destroyCamera() {
        camera.release();
    }

    /**
     * Get current camera position.
     *
     * @return the position(front or back)
     */
    @Override
    public int getCameraPosition() {
        return currentLens;
    }

    /**
     * Get camera supported picture sizes. The size list is determined by the camera device.
     *
     * @return the camera supported picture sizes
     */
    public List<Size> getCameraSupportedPictureSizes() {
        // Copies the camera's picture sizes into a new list in the set's iteration order. It
        // returns an empty list when the options report none.
        List<Size> result = new ArrayList<>();

        Set<Size> sizes = camera.getCameraOptions().getPictureSizes();
        if (sizes != null) {
            Iterator<Size> iterator = sizes.iterator();
            while (iterator.hasNext()) {
                result.add(iterator.next());
            }
        }
        return result;
    }

    /**
     * Get the text of the cancel button.
     */
    @Override
    public String getCancelText() {
        return cancelText;
    }

    @Override
    public Drawable getCaptureIcon() {
        return captureIcon;
    }

    /**
     * Get document boundary color.
     */
    @Override
    public String getDocumentBoundaryColor() {
        return boundaryColor;
    }

    /**
     * Current document boundary line thickness.
     */
    @Override
    public int getDocumentBoundaryThickness() {
        return boundaryThickness;
    }

    /**
     * Corresponding custom drawable -> auto flash mode.
     */
    @Override
    public Drawable getFlashAutoIcon() {
        return flashAutoDrawable;
    }

    @Override
    public String getFlashAutoText() {
        return flashAutoText;
    }

    /**
     * Current flash mode.
     *
     * @return the flash mode
     */
    @Override
    public int getFlashMode() {
        return flashMode;
    }

    /**
     * Corresponding custom drawable -> off flash mode
     */
    @Override
    public Drawable getFlashOffIcon() {
        return flashOffDrawable;
    }

    @Override
    public String getFlashOffText() {
        return flashOffText;
    }

    /**
     * Corresponding custom drawable -> on flash mode
     */
    @Override
    public Drawable getFlashOnIcon() {
        return flashOnDrawable;
    }

    @Override
    public String getFlashOnText() {
        return flashOnText;
    }

    /**
     * Corresponding custom drawable -> continuous flash mode
     */
    @Override
    public Drawable getFlashTorchIcon() {
        return flashTorchDrawable;
    }

    @Override
    public String getFlashTorchText() {
        return flashTorchText;
    }

    /**
     * Check whether capture a document image even if no document is detected in the video frame.
     */
    @Override
    public boolean getIfAllowDocumentCaptureWhenNotDetected() {
        return isAllowDocumentCaptureWhenNotDetected;
    }

    /**
     * Capture mode of video view.
     */
    @Override
    public int getMode() {
        return currentMode;
    }

    /**
     * Get the view showed after cancel button is clicked.
     */
    @Override
    public int getNextViewAfterCancel() {
        return nextCancelView;
    }

    /**
     * The view to go to after finishing the capture operation.
     */
    @Override
    public int getNextViewAfterCapture() {
        return nextCaptureView;
    }

    /**
     * Whether to display a cancel button in the video view.
     */
    @Override
    public boolean getShowCancelToolItem() {
        return isCancelToolItemEnable;
    }

    /**
     * Whether to display a capture button in the video view.
     */
    @Override
    public boolean getShowCaptureToolItem() {
        return isCapureToolItemEnable;
    }

    /**
     * Whether to display a flash button in the video view.
     */
    @Override
    public boolean getShowFlashToolItem() {
        return isFlashToolItemEnable;
    }

    /**
     * Starts the camera when the view becomes visible and stops it when hidden. A missing camera
     * permission is printed rather than thrown.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Check if called after the UI is initialized
        if (!mAfterInitUI) {
            return;
        }
        // Becoming visible calls preview(), which checks permission and starts the camera.
        // Becoming hidden closes the flash menu, resets zoom and stops the camera.
        if (visibility == VISIBLE) {
            try {
                preview();
            } catch (DcsCameraNotAuthorizedException e) {
                e.printStackTrace();
            }
        } else {
            // An open flash menu is dismissed and the label restored, as if its current mode had
            // been picked again.
            if (menuView.isShowing()) {
                menuView.dismiss();
                tvFlash.setVisibility(VISIBLE);
                setFlashMode(getFlashMode());
            }
            // Zoom is reset to 0 before stopping. Any DcsException, such as zoom not being
            // supported, is ignored so the preview still stops.
            try {
                setZoomIn(0);
            } catch (DcsException ignore) {
            }
            // Does nothing while a capture is running; onPicture stops the camera later if the
            // view is still hidden.
            stopPreview();
        }
    }

    /**
     * Start the preview.
     */
    @Override
    public void preview() {
        // If the camera is already running there is nothing to do. Otherwise a missing permission
        // throws before start is tried.
        if (camera.isOpen()) {
            return;
        }
        if (!camera.hasPermission()) {
            throw new DcsCameraNotAuthorizedException();
        }
        camera.start();
    }

    @Override
    protected void setBuffer(DcsBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Update the camera position built between front and back.
     *
     * @param cameraPosition front: 0x0011, back: 0x0010
     */
    @Override
    public void setCameraPosition(int cameraPosition) {
        // Only front and back are accepted; anything else throws. Asking for the current facing
        // returns early without touching the flash. An actual switch recomputes the preview scale
        // and reapplies the flash mode at the end.
        switch (cameraPosition) {
            case DCPE_FRONT:
                if (camera.getFacing() == CameraFacing.FRONT) {
                    return;
                }
                camera.switchFacing();
                obtainPreviewScale();
                isFacingFront = true;
                if (currentLens == DCPE_BACK) {
                    currentLens = DCPE_FRONT;
                    // Same 200 ms pause as switchCamera when a flash mode other than off is
                    // active.
                    if (getFlashMode() != DFME_OFF) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case DCPE_BACK:
                if (camera.getFacing() == CameraFacing.BACK) {
                    return;
                }
                camera.switchFacing();
                obtainPreviewScale();
                isFacingFront = false;
                if (currentLens == DCPE_FRONT) {
                    currentLens = DCPE_BACK;
                    if (getFlashMode() != DFME_OFF) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                throw new DcsValueOutOfRangeException("cameraPosition");
        }
        try {
            setFlashMode(getFlashMode());
        } catch (DcsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the text of the cancel button.
     *
     * @param text
     */
    @Override
    public void setCancelText(String text) {
        cancelText = text;
        btnCancel.setText(text);
    }

    /**
     * Custom button capture drawable.
     *
     * @param drawable e.g. R.drawable.capture;
     */
    @Override
    public void setCaptureIcon(Drawable drawable) {
        captureIcon = drawable;
        btnCapture.setBackground(captureIcon);
    }

    /**
     * Set the display color of a quadrilateral detected.
     *
     * @param color The color for the displayed quadrilateral,
     *              format: red -> "#ff0000", green -> "#00ff00", blue -> "#0000ff".
     */
    @Override
    public void setDocumentBoundaryColor(String color) {
        try {
            // Parsing is used only to validate. Any exception becomes DcsValueNotValidException,
            // and the previous color is kept. A valid value such as "#ff0000" is stored as given
            // and used from the next draw.
            Color.parseColor(color);
        } catch (Exception e) {
            throw new DcsValueNotValidException("color");
        }
        boundaryColor = color;
    }

    /**
     * Set the thickness of a line connecting the four corners of a quadrilateral.
     * Default value is 6 pixels. Negative values are ignored.
     */
    @Override
    public void setDocumentBoundaryThickness(int pxValue) {
        // Negative values are dropped while 0 is stored. drawDocumentBox still caps large values
        // when drawing.
        if (pxValue < 0) {
            return;
        }
        boundaryThickness = pxValue;
    }

    /**
     * Set custom mode:FlashAuto
     *
     * @param drawable the custom flashAuto drawable
     */
    @Override
    public void setFlashAutoIcon(Drawable drawable) {
        flashAutoDrawable = drawable;

        // The visible icon changes only if auto is the current mode; otherwise the drawable is
        // kept until setFlashMode selects auto.
        if (getFlashMode() == DFME_AUTO) {
            ivFlash.setBackground(getFlashAutoIcon());
        }
    }

    /**
     * Set custom mode:FlashAuto text
     *
     * @param text the text of the corresponding mode
     */
    @Override
    public void setFlashAutoText(String text) {
        flashAutoText = text;
        // Item index 2 is the auto entry. A null text shows as two spaces in both the menu and the
        // label.
        OptionMenu item = menuView.getMenuItems().get(2);
        item.setTitle(flashAutoText == null ? "  " : flashAutoText);
        if (getFlashMode() == DFME_AUTO) {
            tvFlash.setText(flashAutoText == null ? "  " : flashAutoText);
        }
        // An open menu is shown again at the flash icon so the new title appears.
        if (menuView.isShowing()) {
            menuView.show(ivFlash);
        }
    }

    /**
     * Set current flash mode.
     */
    @Override
    public void setFlashMode(int newMode) {
        // Each case sets the camera flash, stores flashMode, then calls the icon and text setters.
        // flashMode must be stored first, because those setters update the toolbar only when it
        // matches their own mode.
        switch (newMode) {
            case DFME_ON:
                // Leaving torch for on or auto turns the flash off and waits 100 ms before the new
                // state is applied.
                if (flashMode == DFME_TORCH) {
                    camera.setFlash(FlashState.OFF);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                camera.setFlash(FlashState.ON);
                flashMode = DFME_ON;
                setFlashOnIcon(flashOnDrawable);
                setFlashOnText(flashOnText);
                break;
            case DFME_OFF:
                camera.setFlash(FlashState.OFF);
                flashMode = DFME_OFF;
                setFlashOffIcon(flashOffDrawable);
                setFlashOffText(flashOffText);
                break;
            case DFME_AUTO:
                if (flashMode == DFME_TORCH) {
                    camera.setFlash(FlashState.OFF);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                camera.setFlash(FlashState.AUTO);
                flashMode = DFME_AUTO;
                setFlashAutoIcon(flashAutoDrawable);
                setFlashAutoText(flashAutoText);
                break;
            case DFME_TORCH:
                camera.setFlash(FlashState.TORCH);
                flashMode = DFME_TORCH;
                setFlashTorchIcon(flashTorchDrawable);
                setFlashTorchText(flashTorchText);
                break;
            default:
                // Unknown values throw without changing the camera or flashMode.
                throw new DcsValueOutOfRangeException("mode");
        }
    }

    /**
     * Set custom mode:FlashOff
     *
     * @param drawable the custom flashOff drawable
     */
    @Override
    public void setFlashOffIcon(Drawable drawable) {
        flashOffDrawable = drawable;

        if (getFlashMode() == DFME_OFF) {
            ivFlash.setBackground(getFlashOffIcon());
        }
    }

    /**
     * Set custom FlashOff text.
     *
     * @param text the text of the corresponding mode
     */
    @Override
    public void setFlashOffText(String text) {
        flashOffText = text;
        // Item index 1 is the off entry.
        OptionMenu item = menuView.getMenuItems().get(1);
        item.setTitle(flashOffText == null ? "  " : flashOffText);
        if (getFlashMode() == DFME_OFF) {
            tvFlash.setText(flashOffText == null ? "  " : flashOffText);
        }
        if (menuView.isShowing()) {
            menuView.show(ivFlash);
        }
    }

    /**
     * Set custom mode:FlashOn
     *
     * @param drawable the custom flashOn drawable
     */
    @Override
    public void setFlashOnIcon(Drawable drawable) {
        flashOnDrawable = drawable;

        if (getFlashMode() == DFME_ON) {
            ivFlash.setBackground(getFlashOnIcon());
        }
    }

    /**
     * Set custom FlashOn text.
     *
     * @param text the text of the corresponding mode
     */
    @Override
    public void setFlashOnText(String text) {
        flashOnText = text;
        OptionMenu item = menuView.getMenuItems().get(0);
        item.setTitle(flashOnText == null ? "  " : flashOnText);
        if (getFlashMode() == DFME_ON) {
            // Unlike the other modes, a null on-text shows an empty label, while the menu title
            // still uses two spaces.
            tvFlash.setText(flashOnText == null ? "" : flashOnText);
        }
        if (menuView.isShowing()) {
            menuView.show(ivFlash);
        }
    }

    /**
     * Set custom mode:FlashTorch
     *
     * @param drawable the custom flashTorch drawable
     */
    @Override
    public void setFlashTorchIcon(Drawable drawable) {
        flashTorchDrawable = drawable;

        if (getFlashMode() == DFME_TORCH) {
            ivFlash.setBackground(getFlashTorchIcon());
        }
    }

    /**
     * Set custom mode:FlashTorch text
     *
     * @param text the text of the corresponding mode
     */
    @Override
    public void setFlashTorchText(String text) {
        flashTorchText = text;
        // Item index 3 is the torch entry.
        OptionMenu item = menuView.getMenuItems().get(3);
        item.setTitle(flashTorchText == null ? "  " : flashTorchText);
        if (getFlashMode() == DFME_TORCH) {
            tvFlash.setText(flashTorchText == null ? "  " : flashTorchText);
        }
        if (menuView.isShowing()) {
            menuView.show(ivFlash);
        }
    }

    /**
     * If this parameter is set to true,
     * a image is returned when doing a {@link #captureDocument() captureDocument} operation
     * no matter whether a document is successfully detected or not;
     * otherwise a {@link DcsDocumentNotDetectedException DcsDocumentNotDetectedException}
     * error is returned by the {@link DcsVideoViewListener#onCaptureFailure(DcsVideoView, Exception)}.
     * <p>
     * The default value is true.
     */
    @Override
    public void setIfAllowDocumentCaptureWhenNotDetected(boolean isAllowed) {
        // Also resets canCaptureDocument. Turning the setting off blocks document capture until a
        // frame is detected successfully; turning it on unblocks capture at once.
        isAllowDocumentCaptureWhenNotDetected = isAllowed;
        canCaptureDocument = isAllowed;
    }

    /**
     * Set the listener to receive the callbacks of the video view.
     * {@link DcsVideoViewListener}
     */
    @Override
    public void setListener(DcsVideoViewListener listener) {
        dcsVideoViewListener = listener;
    }

    /**
     * Specifies whether to capture an document (2) or an image (1).
     * <p>
     * The document boundary overlay is only shown in document mode.
     */
    @Override
    public void setMode(int currentMode) {
        // 2 selects document mode and shows the boundary overlay, and 1 selects image mode and
        // hides it. Anything else throws and leaves the mode unchanged. Frame analysis runs only
        // in mode 2.
        switch (currentMode) {
            case 2:
                this.currentMode = 2;
                hud.setVisibility(VISIBLE);
                break;
            case 1:
                this.currentMode = 1;
                hud.setVisibility(GONE);
                break;
            default:
                throw new DcsValueOutOfRangeException("mode");
        }
    }

    /**
     * The view to go to after the cancel button is clicked.
     */
    @Override
    public void setNextViewAfterCancel(int nextCancelView) {
        // Accepts only the video, gallery and editor views. DVE_VIDEOVIEW makes the cancel button
        // leave this view in place.
        switch (nextCancelView) {
            case DcsView.DVE_VIDEOVIEW:
                this.nextCancelView = DcsView.DVE_VIDEOVIEW;
                break;
            case DcsView.DVE_IMAGEGALLERYVIEW:
                this.nextCancelView = DcsView.DVE_IMAGEGALLERYVIEW;
                break;
            case DcsView.DVE_EDITORVIEW:
                this.nextCancelView = DcsView.DVE_EDITORVIEW;
                break;
            default:
                throw new DcsValueOutOfRangeException("nextView");
        }
    }

    /**
     * The view to go to after finishing the capture operation.
     */
    @Override
    public void setNextViewAfterCapture(int nextCaptureView) {
        // Accepts the same three views. DVE_VIDEOVIEW keeps this view on screen after a capture.
        switch (nextCaptureView) {
            case DcsView.DVE_VIDEOVIEW:
                this.nextCaptureView = DcsView.DVE_VIDEOVIEW;
                break;
            case DcsView.DVE_EDITORVIEW:
                this.nextCaptureView = DcsView.DVE_EDITORVIEW;
                break;
            case DcsView.DVE_IMAGEGALLERYVIEW:
                this.nextCaptureView = DcsView.DVE_IMAGEGALLERYVIEW;
                break;
            default:
                throw new DcsValueOutOfRangeException("nextView");
        }
    }

    /**
     * Set picture size.
     * <p>
     * A non-positive width or height clears the custom size.
     */
    @Override
    public void setPictureSize(final int width, final int height) {

        // Zero or negative dimensions remove the exact-size filter. Otherwise only a size of
        // exactly width by height is accepted, and it is then combined with the base filter, where
        // 1920 by 1080 already fails the 9:16 ratio test.
        if (width <= 0 || height <= 0) {
            mSizeSelCustomFilter = null;
        } else {
            mSizeSelCustomFilter = SizeSelectors.custom(new SizeSelectors.SizeFilter() {
                @Override
                public boolean accept(Size size) {
                    return size.getHeight() == height && size.getWidth() == width;
                }
            });
        }

        // Applies at once, restarting an open camera.
        updatePictureSize();
    }

    /**
     * Whether to display a cancel button in the video view.
     *
     * @param isCancelToolItemEnable
     */
    @Override
    public void setShowCancelToolItem(boolean isCancelToolItemEnable) {
        this.isCancelToolItemEnable = isCancelToolItemEnable;
        if (isCancelToolItemEnable) {
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            btnCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Whether to display a capture button in the video view.
     */
    @Override
    public void setShowCaptureToolItem(boolean isCapureToolItemEnable) {
        this.isCapureToolItemEnable = isCapureToolItemEnable;
        if (isCapureToolItemEnable) {
            btnCapture.setVisibility(View.VISIBLE);
        } else {
            btnCapture.setVisibility(View.GONE);
        }
    }

    /**
     * Whether to display a flash toolbar item in the video preview.
     */
    @Override
    public void setShowFlashToolItem(boolean isFlashToolItemEnable) {
        this.isFlashToolItemEnable = isFlashToolItemEnable;
        if (isFlashToolItemEnable) {
            llFlashToolItem.setVisibility(View.VISIBLE);
        } else {
            llFlashToolItem.setVisibility(GONE);
        }
    }

    /**
     * Whether to skip the step to detect the document's boundary.
     */
    @Override
    public void setSkipBoundaryDetect(boolean skip) {
        // The setting is passed through a static call on DocumentProcessor and is not held in this
        // view.
        DocumentProcessor.setBypassDetection(skip);
    }

    /**
     * Update the video zoom.
     *
     * @param zoomValue the zoom value
     * @throws DcsCameraZoomNotSupportedException
     */
    @Override
    public void setZoomIn(int zoomValue) {
        // A closed or missing camera makes this a silent no-op.
        if (camera == null || !camera.isOpen()) {
            return;
        }
        // The value is recorded before the support check, so it is kept even when the exception is
        // thrown.
        zoom = zoomValue;
        if (!camera.getCameraOptions().isZoomSupported()) {
            throw new DcsCameraZoomNotSupportedException();
        }
        camera.setZoom(zoomValue);

    }

    /**
     * Stop the preview
     */
    @Override
    public void stopPreview() {
        // Refused during a capture so the pending picture can still arrive. onPicture stops the
        // camera afterwards if the view is hidden by then.
        if (mCapturingPicture) {
            return;
        }
        if (camera.isOpen()) {
            camera.stop();
        }
    }

    /**
     * Analyses preview frames for a document boundary and hands each result to the handler. Work
     * happens only in document mode and only while the detectOnece gate is open.
     */
    private class PreviewFrameDetector implements PreviewFrameListener {

        private PreviewFrameDetector() {
        }

        @Override
        public void onPreviewFrame(PreviewFrame mPreviewFrame) {
            // Image mode skips analysis entirely.
            if (currentMode != 2) {
                return;
            }
            if (!detectOnece) {
                return;
            }

            Date startTime = new Date(System.currentTimeMillis());//获取当前时间
            // Closes the gate before working, so the following frames are skipped until this
            // result is drawn or a failure reopens it.
            detectOnece = false;
            // While the scale is unknown, it is requested on the handler's thread; this frame is
            // still analysed.
            if (previewSize == null) {
                Message message = handler.obtainMessage();
                message.what = OBTAIN_PREVIEW_SIZE;
                handler.sendMessage(message);
            }
            int degree = mPreviewFrame.getRotation();
            Logger.info("start convert...");
            // The message is created up front so every exit path, including the exception handler,
            // can send it.
            final Message process;
            process = handler.obtainMessage();
            process.what = detectDocMsg;
            try {
                // The raw frame is compressed to JPEG at quality 100, decoded into a Bitmap and
                // rotated by the frame's rotation, so the boundary is found in the rotated
                // bitmap's coordinates.
                YuvImage image = new YuvImage(mPreviewFrame.getData(),
                        mPreviewFrame.getFormat(),
                        mPreviewFrame.getSize().getWidth(),
                        mPreviewFrame.getSize().getHeight(),
                        null);
                Logger.info("yuvsize : " + mPreviewFrame.getSize().getWidth() + " * " + mPreviewFrame.getSize().getHeight() + " degree : " + degree);
                ByteArrayOutputStream ops = new ByteArrayOutputStream();
                image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, ops);
                byte[] tmp = ops.toByteArray();
                Bitmap bm = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
                bm = BitmapRotator.rotate(bm, degree);

                ops.flush();
                ops.close();

                DcsDocument doc = new DcsDocument(bm, context);
                int[] points = doc.getDocumentBoundary();

                // Points are four x,y pairs. A match on the bitmap's own corners, in order
                // top-left, top-right, bottom-right, bottom-left, counts as no document. For a
                // 1080x1920 bitmap that is 0,0 1079,0 1079,1919 0,1919.
                if (points == null ||
                        (points[0] == 0 && points[1] == 0 &&
                                points[2] == bm.getWidth() - 1 && points[3] == 0 &&
                                points[4] == bm.getWidth() - 1 && points[5] == bm.getHeight() - 1 &&
                                points[6] == 0 && points[7] == bm.getHeight() - 1)) {
                    // a boundary covering the whole frame means no document was found
                    if (!isAllowDocumentCaptureWhenNotDetected) {
                        // On failure, capture is blocked only when capture without detection is
                        // disallowed. The gate is reopened, and a null message clears the overlay.
                        canCaptureDocument = false;
                    }
                    detectOnece = true;
                    Logger.info("no document is detected!" + Arrays.toString(points));
                    process.obj = null;
                    handler.sendMessage(process);
                    return;
                } else {
                    // start computing the preview frame size and the scale factor;
                    float[] handlePoints = pfHelper.reHandleIntArrary(points,
                            bm.getWidth(),
                            bm.getHeight(), topHeight);
                    // A null or empty mapped array is handled as no document, just like the
                    // whole-frame case above.
                    if (handlePoints == null || handlePoints.length <= 0) {
                        if (!isAllowDocumentCaptureWhenNotDetected) {
                            canCaptureDocument = false;
                        }
                        detectOnece = true;
                        Logger.info("no document is detected!");
                        process.obj = null;
                        handler.sendMessage(process);
                        return;
                    }
                    /*
                      start handler the handlePoints
                     */
                    canCaptureDocument = true;
                    // After success, document capture is allowed again. The listener gets the
                    // DcsDocument before the handler draws the points.
                    if (dcsVideoViewListener != null) {
                        dcsVideoViewListener.onDocumentDetected(DcsInnerVideoView.this, doc);
                    }
                    process.obj = handlePoints;//该函数在画框调用drawDocumentBox接口有用处
                    Logger.info("detected points : " + Arrays.toString(handlePoints));
                    // drawDocumentBox reopens the gate after drawing these points.
                    handler.sendMessage(process);
                }
            } catch (Exception ex) {
                // An exception while converting or detecting is handled like a failed detection,
                // so the gate reopens and the overlay is cleared.
                Logger.error("Exception: " + ex.getMessage());
                if (!isAllowDocumentCaptureWhenNotDetected) {
                    canCaptureDocument = false;
                }
                detectOnece = true;
                process.obj = null;
                handler.sendMessage(process);
            }
        }
    }
}
