/*
 * Tests the camera view under Robolectric, with ShadowDeviceCamera standing in for the device
 * lens. setUp grants the camera permission and gives the view a buffer and a listener that stores
 * the captured image, the detected document, any failures and a cancel flag in fields. It then
 * attaches the view at 720 by 1280 and registers the test on the event bus to collect next-view
 * values. Tests drive buttons, camera.takePicture and synthetic preview frames showing a dark
 * table with or without a light sheet. They then check the lens state, the buffer, the HUD's
 * pixels and those fields.
 */
package com.talreren.camerasdk.view;

import static com.talreren.camerasdk.io.pdf.ImageLoaderTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talreren.camerasdk.R;
import com.talreren.camerasdk.device.ShadowDeviceCamera;
import com.talreren.camerasdk.exception.DcsCameraNotAuthorizedException;
import com.talreren.camerasdk.exception.DcsCameraZoomNotSupportedException;
import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsLicenseVerificationFailedException;
import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.io.dcscamera.cameraview.CameraView;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;
import com.talreren.camerasdk.model.internal.NextViewEvent;
import com.talreren.camerasdk.view.internal.HUDCanvasView;
import com.talreren.camerasdk.view.popmenu.MenuClickHost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DcsInnerVideoViewTest {

    /** the sheet's corners in the upright photo: top-left, top-right, bottom-right, bottom-left */
    private static final int[] SHEET = {150, 300, 560, 320, 600, 1000, 120, 980};
    /**
     * The colour the HUD is expected to draw the detected boundary in; boundaryShown needs an
     * exact pixel match.
     */
    private static final int BOUNDARY = Color.parseColor("#5eb7e4");

    /**
     * Capture failures reported to the listener, in order.
     */
    private final List<DcsException> failures = new ArrayList<>();
    /**
     * Next-view values from NextViewEvent posts, in order, as collected by onNextView.
     */
    private final List<Integer> nextViews = new ArrayList<>();
    private DcsImage captured;
    private DcsDocument detected;
    private boolean cancelTapped;
    private DcsInnerVideoView view;
    private DcsEditBuffer buffer;
    private CameraView camera;

    @Before
    public void setUp() {
        // The permission is granted before the view is attached, because attaching opens the lens,
        // and zoomNeedsALensWithZoomAndPreviewNeedsThePermission shows that preview throws without
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DcsInnerVideoView(activity, null);
        buffer = new DcsEditBuffer(activity);
        view.setBuffer(buffer);
        view.setListener(new DcsVideoViewListener() {
            @Override
            public void onPostCapture(DcsVideoView v, DcsImage image) {
                captured = image;
            }

            @Override
            public void onDocumentDetected(DcsVideoView v, DcsDocument document) {
                detected = document;
            }

            @Override
            public boolean onPreCapture(DcsVideoView v) {
                return true;
            }

            @Override
            public void onCaptureFailure(DcsVideoView v, DcsException e) {
                failures.add(e);
            }

            @Override
            public void onCancelTapped(DcsVideoView v) {
                cancelTapped = true;
            }

            @Override
            public void onCaptureTapped(DcsVideoView v) {
            }
        });
        // attaching the visible view opens the back lens
        activity.setContentView(view, new ViewGroup.LayoutParams(720, 1280));
        // Runs the posted work, so the preview is already running when each test begins.
        shadowOf(Looper.getMainLooper()).idle();
        camera = view.findViewById(R.id.dcs_cameraview);
        // Registers this test so that onNextView receives NextViewEvent posts.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The view's camera is torn down at the end of every test, whatever state the test left it
        // in.
        view.destroyCamera();
    }

    @Subscribe
    public void onNextView(NextViewEvent event) {
        nextViews.add(event.getNextView());
    }

    @Test
    public void previewStartsOnTheLensOnceTheViewIsDrawn() {
        // Preview runs right after setUp and is still running after a lens switch.
        assertTrue(shadowOf(ShadowDeviceCamera.getOpenCamera()).isPreviewing());
        view.findViewById(R.id.rl_switch).performClick();
        assertTrue(shadowOf(ShadowDeviceCamera.getOpenCamera()).isPreviewing());
    }

    @Test
    public void hidingStopsTheLensAndShowingStartsItAgain() {
        // Hiding the view leaves no lens open, and showing it again reopens one after the main
        // looper idles.
        view.setVisibility(View.GONE);
        assertNull(ShadowDeviceCamera.getOpenCamera());
        view.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowDeviceCamera.getOpenCamera()).isPreviewing());
    }

    @Test
    public void captureIsRefusedByTheLicenceCheck() {
        // Both the capture button and captureImage in mode 1 end in licence failures. Neither one
        // leaves the button disabled or adds anything to the buffer.
        View capture = view.findViewById(R.id.btn_capture);
        capture.performClick();
        view.setMode(1);
        view.captureImage();

        assertEquals(2, failures.size());
        assertTrue(failures.get(0) instanceof DcsLicenseVerificationFailedException);
        assertTrue(failures.get(1) instanceof DcsLicenseVerificationFailedException);
        assertTrue(capture.isEnabled());
        assertEquals(0, buffer.getCount());
    }

    @Test
    public void pictureBecomesTheCurrentDocumentOrImage() throws InterruptedException {
        // The lens returns a JPEG of the table with the sheet, so a document capture can find the
        // sheet's corners.
        ShadowDeviceCamera.setPicture(jpeg(photo(true)));
        view.setNextViewAfterCapture(4098);
        View capture = view.findViewById(R.id.btn_capture);
        // The button starts disabled so the test can show that a finished capture enables it
        // again.
        capture.setEnabled(false);

        // The test calls the camera view directly, not the capture button, which the licence check
        // refuses.
        camera.takePicture();
        waitForCapture();

        assertSame(captured, buffer.get(0));
        assertTrue(captured instanceof DcsDocument);
        // Each corner of the found boundary must lie within 4 pixels of SHEET, in upright-photo
        // coordinates.
        assertCorners(((DcsDocument) captured).getDocumentBoundary(), 4);
        assertEquals(0, buffer.getCurrentIndex());
        assertEquals(List.of(4098), nextViews);
        assertTrue(capture.isEnabled());

        // In mode 1 the next picture is a plain image. It is appended at index 1 and becomes
        // current.
        view.setMode(1);
        camera.takePicture();
        waitForCapture();

        assertEquals(2, buffer.getCount());
        assertEquals(1, buffer.getCurrentIndex());
        assertFalse(buffer.get(1) instanceof DcsDocument);
    }

    @Test
    public void previewFramesDrawTheDetectedBoundaryInDocumentModeOnly() {
        HUDCanvasView hud = view.findViewById(R.id.hud);
        // the first frame also gives the view the preview scale; a table without a sheet
        showLens(photo(false));
        assertNull(detected);
        assertFalse(boundaryShown(hud));

        // A frame with the sheet reports a document and draws its boundary; a later frame without
        // the sheet clears the drawing.
        showLens(photo(true));
        assertNotNull(detected);
        assertTrue(boundaryShown(hud));

        showLens(photo(false));
        assertFalse(boundaryShown(hud));

        detected = null;
        // In mode 1 frames are not searched for a document and the HUD is hidden.
        view.setMode(1);
        showLens(photo(true));
        assertNull(detected);
        assertEquals(View.GONE, hud.getVisibility());
    }

    @Test
    public void theFrontLensFindsTheSheetWhereTheBackLensDoes() {
        HUDCanvasView hud = view.findViewById(R.id.hud);
        showLens(photo(false));
        // After switching to the front lens, one frame without a sheet comes first, then the sheet
        // must still be found and drawn at the same HUD position.
        view.setCameraPosition(DcsVideoView.DCPE_FRONT);
        showLens(photo(false));
        assertNull(detected);
        showLens(photo(true));
        assertNotNull(detected);
        assertTrue(boundaryShown(hud));
    }

    @Test
    public void aPictureThatCannotBeReadEndsTheCapture() throws Exception {
        // a capture under way, as captureDocument starts it behind the licence check
        Field capturing = DcsInnerVideoView.class.getDeclaredField("mCapturingPicture");
        capturing.setAccessible(true);
        capturing.set(view, true);
        View capture = view.findViewById(R.id.btn_capture);
        capture.setEnabled(false);
        // Three bytes that do not form a readable image stand for the lens's picture.
        ShadowDeviceCamera.setPicture(new byte[]{1, 2, 3});

        camera.takePicture();
        // The button is enabled again once the failed capture has ended.
        await(capture::isEnabled);
        ShadowDeviceCamera.setPicture(null);
        // After the failed capture the view can still switch lenses and stop its preview, leaving
        // no lens open.
        view.findViewById(R.id.rl_switch).performClick();
        assertEquals(DcsVideoView.DCPE_FRONT, view.getCameraPosition());
        view.stopPreview();
        assertNull(ShadowDeviceCamera.getOpenCamera());
    }

    @Test
    public void flashMenuSetsTheLensFlashIconAndText() {
        String[] modes = {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_TORCH};
        String[] texts = {"On", "Off", "Auto", "Torch"};
        TextView flashText = view.findViewById(R.id.btn_flash);
        View flashIcon = view.findViewById(R.id.iv_flash);
        // Menu items 0 to 3 set the lens flash to on, off, auto and torch, and the view reports
        // 0x100 plus the item's index.
        for (int i = 0; i < 4; i++) {
            view.findViewById(R.id.ll_flashtoolitem).performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            MenuClickHost items = menu.getContentView().findViewById(R.id.menu_host);
            items.getChildAt(i).performClick();

            assertFalse(menu.isShowing());
            assertEquals(modes[i], ShadowDeviceCamera.getOpenCamera().getParameters().getFlashMode());
            assertEquals(0x100 + i, view.getFlashMode());
            assertEquals(texts[i], flashText.getText().toString());
        }
        // The last item chosen was torch, so the icon shows the torch image.
        assertSame(view.getFlashTorchIcon(), flashIcon.getBackground());
        // 0x104 lies one past the four accepted values, so it is refused.
        assertThrows(DcsValueOutOfRangeException.class, () -> view.setFlashMode(0x104));
    }

    @Test
    public void switchTurnsLensesZoomAndPictureSizeReachTheLens() {
        View lensSwitch = view.findViewById(R.id.rl_switch);
        // Each switch toggles the view's position and reopens the matching lens: id 1 for front
        // and id 0 for back.
        lensSwitch.performClick();
        assertEquals(DcsVideoView.DCPE_FRONT, view.getCameraPosition());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        lensSwitch.performClick();
        assertEquals(DcsVideoView.DCPE_BACK, view.getCameraPosition());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The zoom value is passed to the open lens's parameters unchanged.
        view.setZoomIn(12);
        assertEquals(12, ShadowDeviceCamera.getOpenCamera().getParameters().getZoom());

        // the lens's sizes are 4032x3024, 2048x1152, 1920x1080...; the view keeps 9:16 sizes of
        // 1440*1440 up to 2000*1500 pixels, the largest first
        assertEquals(2048, ShadowDeviceCamera.getOpenCamera().getParameters().getPictureSize().width);
        // Asking for 1080 by 1920 selects the 1920-wide size from the lens's list.
        view.setPictureSize(1080, 1920);
        assertEquals(1920, ShadowDeviceCamera.getOpenCamera().getParameters().getPictureSize().width);
        view.setPictureSize(720, 1280);
        assertEquals(4032, ShadowDeviceCamera.getOpenCamera().getParameters().getPictureSize().width);
    }

    @Test
    public void cancelTellsTheListenerAndNamesTheNextView() {
        // Cancel calls the listener and posts the configured next view once.
        view.setNextViewAfterCancel(4097);
        view.findViewById(R.id.btn_cancel).performClick();

        assertTrue(cancelTapped);
        assertEquals(List.of(4097), nextViews);
    }

    @Test
    public void zoomNeedsALensWithZoomAndPreviewNeedsThePermission() {
        // The front lens offers no zoom, so setZoomIn throws.
        view.setCameraPosition(DcsVideoView.DCPE_FRONT);
        assertThrows(DcsCameraZoomNotSupportedException.class, () -> view.setZoomIn(5));

        // With the preview stopped and the permission denied, preview throws and opens no lens.
        view.stopPreview();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertThrows(DcsCameraNotAuthorizedException.class, () -> view.preview());
        assertNull(ShadowDeviceCamera.getOpenCamera());
    }

    /** a dark table, with or without a light sheet on it, upright as the view shows it */
    private static Bitmap photo(boolean withSheet) {
        // The scene has the same size as the view's layout, so boundaryShown can use SHEET
        // coordinates directly as HUD pixels.
        Bitmap photo = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // A dark table under a near-white sheet gives detection a strong edge to find.
        photo.eraseColor(Color.rgb(60, 40, 30));
        if (withSheet) {
            Path sheet = new Path();
            sheet.moveTo(SHEET[0], SHEET[1]);
            // With i at 2, 4 and 6 the loop adds the other three corners, and close joins the last
            // corner back to the first.
            for (int i = 2; i < 8; i += 2) {
                sheet.lineTo(SHEET[i], SHEET[i + 1]);
            }
            sheet.close();
            Paint paint = new Paint();
            paint.setColor(Color.rgb(235, 235, 230));
            new Canvas(photo).drawPath(sheet, paint);
        }
        return photo;
    }

    /**
     * Encodes at JPEG quality 95, so the decoded picture stays close enough for assertCorners'
     * tolerance.
     */
    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Each of the eight coordinate values must lie within tolerance of SHEET; for example, 152
     * against 150 passes with a tolerance of 4.
     */
    private static void assertCorners(int[] boundary, int tolerance) {
        for (int i = 0; i < 8; i++) {
            assertTrue("corner value " + i + ": " + boundary[i], Math.abs(boundary[i] - SHEET[i]) <= tolerance);
        }
    }

    /** the lens sees the scene; the frame thread and then the main thread finish with it */
    private static void showLens(Bitmap scene) {
        ShadowDeviceCamera.sendPreviewFrame(scene);
        // The frame-thread looper is found by name and drained first, so its results are posted
        // before the main looper runs them.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CameraView-frames")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** whether the HUD draws the boundary colour near the middle of the sheet's top edge */
    private static boolean boundaryShown(HUDCanvasView hud) {
        Bitmap drawn = Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888);
        hud.draw(new Canvas(drawn));
        // The middle of the top edge: x = (150 + 560) / 2 = 355 and y = (300 + 320) / 2 = 310.
        int x = (SHEET[0] + SHEET[2]) / 2, y = (SHEET[1] + SHEET[3]) / 2;
        // Eleven pixels in a vertical line are checked, so a slightly offset or thin boundary line
        // is still found.
        for (int dy = -5; dy <= 5; dy++) {
            if (drawn.getPixel(x, y + dy) == BOUNDARY) {
                return true;
            }
        }
        return false;
    }

    private void waitForCapture() throws InterruptedException {
        // captured is cleared first, so an image from an earlier capture cannot end the wait.
        captured = null;
        await(() -> captured != null);
    }
}
