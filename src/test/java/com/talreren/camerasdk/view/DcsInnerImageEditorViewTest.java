/*
 * Robolectric tests for DcsInnerImageEditorView, reusing the looper, snapshot, colour and Recorder
 * helpers from the document editor test. setUp puts a 300x200 three-colour picture into a fresh
 * buffer, attaches the editor to an Activity and keeps its CropImageView. The editor's current
 * bitmap is read from the view's drawable. Shown pixels are found by computing where a fraction of
 * the fitted, centred image lands in the view. Tests cover OK under the licence check,
 * rotate/mirror/flip, crop and cut in shown coordinates, the crop overlay, brightness and
 * contrast, cancel, reattaching this editor and a DcsView, and following the current index.
 */
package com.talreren.camerasdk.view;

import static com.talreren.camerasdk.view.DcsInnerDocumentEditorViewTest.assertNear;
import static com.talreren.camerasdk.view.DcsInnerDocumentEditorViewTest.idle;
import static com.talreren.camerasdk.view.DcsInnerDocumentEditorViewTest.rgb;
import static com.talreren.camerasdk.view.DcsInnerDocumentEditorViewTest.shot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talreren.camerasdk.R;
import com.talreren.camerasdk.exception.DcsLicenseVerificationFailedException;
import com.talreren.camerasdk.exception.DcsValueNotValidException;
import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.model.imagestyle.ImageStyler;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;
import com.talreren.camerasdk.model.internal.NextViewEvent;
import com.talreren.camerasdk.view.imagecropper.CropImageView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DcsInnerImageEditorViewTest {
    /**
     * The three colours differ by far more than the tolerance of 12 per channel that tests use
     * when comparing them.
     */
    static final int RED = Color.rgb(220, 30, 30), GREEN = Color.rgb(30, 200, 30), BLUE = Color.rgb(30, 30, 220);

    private Activity activity;
    private DcsEditBuffer buffer;
    private DcsInnerImageEditorView editor;
    private CropImageView crop;
    private final DcsInnerDocumentEditorViewTest.Recorder recorder = new DcsInnerDocumentEditorViewTest.Recorder();

    /** 300x200: the left half red above green, the right half blue */
    static Bitmap picture() {
        // Blue fills all of it, then each clipRect narrows the clip: green covers x 0..150, then
        // red covers x 0..150, y 0..100.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BLUE);
        canvas.clipRect(0, 0, 150, 200);
        canvas.drawColor(GREEN);
        canvas.clipRect(0, 0, 150, 100);
        canvas.drawColor(RED);
        return bitmap;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        buffer = new DcsEditBuffer(activity);
        buffer.addImage(new DcsImage(picture(), activity), true);
        editor = new DcsInnerImageEditorView(activity);
        editor.setBuffer(buffer);
        editor.setListener(recorder);
        EventBus.getDefault().register(recorder);
        activity.setContentView(editor);
        idle();
        crop = editor.findViewById(R.id.iv_editimg);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(editor);
        EventBus.getDefault().unregister(recorder);
    }

    private Bitmap image() {
        // The bitmap the editor holds now, after any crop or cut; its size gives the result of
        // those edits.
        return ((BitmapDrawable) crop.getImageDrawable()).getBitmap();
    }

    /** the view point at a fraction of the image as shown, fitted in the centre of the view */
    private float[] at(float fx, float fy) {
        // A 90 or 270 degree turn swaps the shown width and height.
        boolean turned = crop.getRotatedDegrees() % 180 != 0;
        float w = turned ? image().getHeight() : image().getWidth(), h = turned ? image().getWidth() : image().getHeight();
        // The image is fitted whole; for example, a 300x200 image in a 600x600 view gets scale
        // min(2,3) = 2, is shown 600x400 and has 100 px margins top and bottom.
        float scale = Math.min(crop.getWidth() / w, crop.getHeight() / h);
        return new float[]{(crop.getWidth() - w * scale) / 2 + fx * w * scale, (crop.getHeight() - h * scale) / 2 + fy * h * scale};
    }

    private int shown(float fx, float fy) {
        float[] p = at(fx, fy);
        return shot(crop).getPixel((int) p[0], (int) p[1]);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
    }

    @Test
    public void okMeetsTheLicenceCheckAndLeavesTheBufferAlone() {
        Object before = buffer.get(0);
        Object bean = buffer.getSourceBean(0);
        // A mirror gives OK a pending edit.
        editor.mirror();
        click(R.id.tv_ok);
        assertTrue(recorder.calls.get(0) instanceof DcsLicenseVerificationFailedException);
        assertEquals(4097, recorder.calls.get(1));
        assertSame(before, buffer.get(0));
        assertSame(bean, buffer.getSourceBean(0));
    }

    @Test
    public void rotateMirrorAndFlipTurnTheShownImage() {
        // (0.25,0.25) lies in the red top-left quarter.
        assertNear(rgb(RED), rgb(shown(0.25f, 0.25f)), 12);
        // Turned right, the picture is shown 200x300: the old bottom-left green moves to the
        // top-left, red to the top-right and the blue half to the bottom.
        click(R.id.iv_rotateright);
        assertEquals(90, crop.getRotatedDegrees());
        assertNear(rgb(GREEN), rgb(shown(0.25f, 0.25f)), 12);
        assertNear(rgb(RED), rgb(shown(0.75f, 0.25f)), 12);
        assertNear(rgb(BLUE), rgb(shown(0.5f, 0.75f)), 12);
        // Back to 0 and mirrored: blue is now on the left and red at the top-right.
        click(R.id.iv_rotateleft);
        click(R.id.iv_fliphor);
        assertTrue(crop.isMirrored());
        assertNear(rgb(BLUE), rgb(shown(0.25f, 0.25f)), 12);
        assertNear(rgb(RED), rgb(shown(0.75f, 0.25f)), 12);
        // A flip on top of the mirror swaps top and bottom, so the top-right turns green.
        click(R.id.iv_flipver);
        assertTrue(crop.isFlipped());
        assertNear(rgb(GREEN), rgb(shown(0.75f, 0.25f)), 12);
    }

    @Test
    public void cropKeepsAndCutWhitensTheRectangle() {
        // The crop keeps x 10..110 and y 10..90 of the picture, all red; pixel (50,40) is picture
        // (60,50).
        editor.crop(10, 10, 110, 90);
        assertEquals(100, image().getWidth());
        assertEquals(80, image().getHeight());
        assertNear(rgb(RED), rgb(image().getPixel(50, 40)), 12);
        // A cut whitens its rectangle but keeps the size; pixel (80,60) is outside it and still
        // red.
        editor.cut(0, 0, 50, 40);
        assertEquals(100, image().getWidth());
        assertEquals(Color.WHITE, image().getPixel(10, 10));
        assertNear(rgb(RED), rgb(image().getPixel(80, 60)), 12);
        // the rectangle is taken from the image as shown
        editor.mirror();
        // Mirrored, shown x 0..20 comes from image x 80..100, which is red, whereas unmirrored it
        // would be the white cut; the cropped result is no longer mirrored.
        editor.crop(0, 0, 20, 20);
        assertFalse(crop.isMirrored());
        assertNear(rgb(RED), rgb(image().getPixel(5, 5)), 12);
        try {
            // A zero-width rectangle (left equals right at 15) is refused.
            editor.crop(15, 5, 15, 10);
            fail();
        } catch (DcsValueNotValidException expected) {
        }
    }

    @Test
    public void cutAndCropTakeATurnedAndMirroredImageAsShown() {
        // turned right and mirrored, shown 200x300: red top left, green top right, blue below
        editor.rotateRight();
        editor.mirror();
        // Shown 200x300 after the turn and mirror; the stored bitmap becomes 200 wide with the
        // shown top-left whitened.
        editor.cut(0, 0, 100, 50);
        assertEquals(200, image().getWidth());
        assertEquals(Color.WHITE, image().getPixel(10, 10));
        // Below and beside the cut: (50,100) is red, (150,75) is green and (100,250) is blue.
        assertNear(rgb(RED), rgb(image().getPixel(50, 100)), 12);
        assertNear(rgb(GREEN), rgb(image().getPixel(150, 75)), 12);
        assertNear(rgb(BLUE), rgb(image().getPixel(100, 250)), 12);
        // shown 300x200 now: the rectangle is clamped to that
        editor.rotateRight();
        // With the image shown 300x200, an oversized rectangle is clamped, and the result is
        // 299x199.
        editor.crop(0, 0, 500, 500);
        assertEquals(299, image().getWidth());
        assertEquals(199, image().getHeight());
    }

    @Test
    public void theCropOverlaysConfirmCropsToItsDraggedRectangle() {
        // Crop mode shows the crop bar in place of the editor bar.
        click(R.id.iv_crop);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_bottomcrop).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.ll_bottomeditor).getVisibility());
        // The drag runs from the shown top-left corner to the centre.
        float[] from = at(0, 0), to = at(0.5f, 0.5f);
        long now = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to[0], to[1], 0));
        // Confirm gives a result of about 150x100 within 1 px and brings back the editor bar.
        click(R.id.iv_confirmcrop);
        assertEquals(150, image().getWidth(), 1);
        assertEquals(100, image().getHeight(), 1);
        assertNear(rgb(BLUE), rgb(image().getPixel(75, 50)), 12);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_bottomeditor).getVisibility());
    }

    @Test
    public void brightnessAndContrastAreShownAndSaved() throws Exception {
        // Progress is the value plus 100, while the text shows the value itself.
        editor.adjustBrightness(20);
        editor.adjustContrast(0);
        assertEquals(120, ((SeekBar) editor.findViewById(R.id.sb_brightness)).getProgress());
        assertEquals("20", ((TextView) editor.findViewById(R.id.tv_brightness_value)).getText().toString());
        assertEquals(100, ((SeekBar) editor.findViewById(R.id.sb_contrast)).getProgress());
        // 20 of 100 adds 51 of 255 to every channel
        assertNear(new int[]{255, 81, 81}, rgb(shown(0.25f, 0.25f)), 4);
        // 101 and -101 are refused for both settings.
        for (int value : new int[]{101, -101}) {
            try {
                editor.adjustBrightness(value);
                fail();
            } catch (DcsValueOutOfRangeException expected) {
            }
            try {
                editor.adjustContrast(value);
                fail();
            } catch (DcsValueOutOfRangeException expected) {
            }
        }
        // what save() stores behind the licence check: the styled image
        Field styler = DcsInnerImageEditorView.class.getDeclaredField("imageStyler");
        styler.setAccessible(true);
        buffer.replaceWithImage(new DcsImage(((ImageStyler) styler.get(editor)).getBitmap(), activity), 0);
        assertNear(new int[]{255, 81, 81}, rgb(buffer.get(0).getImage().getPixel(20, 20)), 4);
    }

    @Test
    public void cancelDiscardsTheEditsAndPostsTheNextView() {
        // Rotation, mirror, crop and brightness are all pending before cancel.
        editor.rotateLeft();
        editor.mirror();
        editor.crop(0, 0, 50, 50);
        editor.adjustBrightness(50);
        click(R.id.tv_cancel);
        // After cancel, the uncropped 300-wide picture, rotation 0, no mirror and brightness
        // progress 100 are back.
        assertEquals(300, image().getWidth());
        assertEquals(0, crop.getRotatedDegrees());
        assertFalse(crop.isMirrored());
        assertEquals(100, ((SeekBar) editor.findViewById(R.id.sb_brightness)).getProgress());
        assertNear(rgb(RED), rgb(shown(0.25f, 0.25f)), 12);
        // Cancel reports "cancel" and then the next-view value.
        assertEquals(Arrays.asList("cancel", 4097), recorder.calls);
    }

    @Test
    public void aClosedScreenLetsTheViewsGoAndAReopenedOneGetsTheirEventsAgain() {
        // Detaching the editor takes it off the bus.
        activity.setContentView(new View(activity));
        assertFalse(EventBus.getDefault().isRegistered(editor));
        activity.setContentView(editor);
        // Once reattached, the editor shows a new current entry straight away.
        buffer.addImage(new DcsImage(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888), activity), true);
        assertEquals(120, image().getWidth());

        // A DcsView built in code with no attributes; its first four children are checked on the
        // bus.
        DcsView dcsView = new DcsView(activity, null);
        activity.setContentView(dcsView);
        activity.setContentView(new View(activity));
        for (int i = 0; i < 4; i++) {
            // After detaching, none of those four children is still registered.
            assertFalse(EventBus.getDefault().isRegistered(dcsView.getChildAt(i)));
        }
        assertFalse(EventBus.getDefault().isRegistered(dcsView));
        activity.setContentView(dcsView);
        // After reattaching, posting the same next-view value the editors post shows the gallery
        // view, so the DcsView is subscribed again.
        EventBus.getDefault().post(new NextViewEvent(4097));
        assertEquals(View.VISIBLE, dcsView.getImageGalleryView().getVisibility());
        // Detached at the end so the DcsView leaves the shared bus before the next test.
        activity.setContentView(new View(activity));
    }

    @Test
    public void movingTheCurrentIndexShowsTheNewEntry() {
        Bitmap green = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        green.eraseColor(GREEN);
        // Made current with true, so the editor switches to the 120-wide green entry without
        // further calls.
        buffer.addImage(new DcsImage(green, activity), true);
        assertEquals(120, image().getWidth());
        assertNear(rgb(GREEN), rgb(shown(0.5f, 0.5f)), 12);
    }
}
