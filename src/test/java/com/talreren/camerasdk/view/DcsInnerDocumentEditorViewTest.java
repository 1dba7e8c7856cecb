/*
 * Robolectric tests for DcsInnerDocumentEditorView. setUp puts one synthetic document into a fresh
 * DcsEditBuffer as the current entry: a coloured page at the PAGE corners on a dark 400x600
 * background. It then attaches the editor to a started Activity, runs the main looper and keeps
 * the CropImageViewOri. The Recorder collects listener callbacks and NextViewEvent values in a
 * single list, so tests can check their order. Pixels are read by mapping shown-bitmap points
 * through the crop view's image matrix and drawing the view into a bitmap; touches use the same
 * mapping.
 */
package com.talreren.camerasdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talreren.camerasdk.R;
import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsLicenseVerificationFailedException;
import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;
import com.talreren.camerasdk.model.internal.NextViewEvent;
import com.talreren.camerasdk.view.internal.CropImageViewOri;
import com.talreren.camerasdk.view.internal.MagnifierOverlayView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DcsInnerDocumentEditorViewTest {
    /** the page's corners in the 400x600 photo: TL, TR, BR, BL */
    static final int[] PAGE = {40, 60, 360, 60, 360, 540, 40, 540};

    /** records what the editor tells its listener and posts on EventBus */
    public static class Recorder implements DcsDocumentEditorViewListener, DcsImageEditorViewListener {
        /**
         * Holds, in arrival order, the exceptions passed to onOkTapped, "cancel" for each cancel,
         * and each posted next-view value.
         */
        final List<Object> calls = new ArrayList<>();

        @Override public void onOkTapped(DcsDocumentEditorView v, DcsException e) { calls.add(e); }
        @Override public void onCancelTapped(DcsDocumentEditorView v) { calls.add("cancel"); }
        @Override public void onOkTapped(DcsImageEditorView v, DcsException e) { calls.add(e); }
        @Override public void onCancelTapped(DcsImageEditorView v) { calls.add("cancel"); }

        @Subscribe
        public void onNextView(NextViewEvent event) {
            calls.add(event.getNextView());
        }
    }

    private Activity activity;
    private DcsEditBuffer buffer;
    private DcsInnerDocumentEditorView editor;
    private CropImageViewOri crop;
    private final Recorder recorder = new Recorder();

    /** an orange page on a dark table */
    static Bitmap photo(int pageColour) {
        // The page is filled by clipping to PAGE's top-left corner (40,60) and bottom-right corner
        // (360,540); everything outside stays the dark background.
        Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 30, 30));
        canvas.clipRect(PAGE[0], PAGE[1], PAGE[4], PAGE[5]);
        canvas.drawColor(pageColour);
        return bitmap;
    }

    static void idle() {
        // Runs main-looper work due within 300 ms, so posted or delayed work in the editor
        // finishes before a test reads pixels or state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static Bitmap shot(View view) {
        // Draws the whole view into a bitmap of the view's own size, so a pixel can be read at any
        // view coordinate.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        buffer = new DcsEditBuffer(activity);
        DcsDocument doc = new DcsDocument(photo(Color.rgb(240, 150, 40)), activity);
        doc.setDocumentBoundary(PAGE);
        buffer.addImage(doc, true);
        editor = new DcsInnerDocumentEditorView(activity);
        editor.setBuffer(buffer);
        editor.setListener(recorder);
        EventBus.getDefault().register(recorder);
        activity.setContentView(editor);
        idle();
        crop = editor.findViewById(R.id.iv_editimg);
    }

    @After
    public void tearDown() {
        // Attaching registered the editor on the shared bus, so it is removed here as well as the
        // recorder.
        EventBus.getDefault().unregister(editor);
        EventBus.getDefault().unregister(recorder);
    }

    /** the shown pixel at a point of the shown (half size) bitmap */
    private int shownPixel(float x, float y) {
        // Points are in the half-size shown bitmap: photo point (200,300), the page centre, is
        // shown point (100,150).
        float[] p = {x, y};
        crop.getImageMatrix().mapPoints(p);
        return shot(crop).getPixel((int) p[0], (int) p[1]);
    }

    static int painted(Bitmap bitmap) {
        // Counts pixels with non-zero alpha, so a view that draws nothing gives 0.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int c : pixels) n += Color.alpha(c) > 0 ? 1 : 0;
        return n;
    }

    static int[] rgb(int c) {
        return new int[]{Color.red(c), Color.green(c), Color.blue(c)};
    }

    static void assertNear(int[] expected, int[] actual, int delta) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals(Arrays.toString(actual), expected[i], actual[i], delta);
        }
    }

    private void touch(int action, float x, float y) {
        // Same mapping as shownPixel, so touch points are given in shown-bitmap coordinates.
        float[] p = {x, y};
        crop.getImageMatrix().mapPoints(p);
        long now = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p[0], p[1], 0));
    }

    @Test
    public void okMeetsTheLicenceCheckAndLeavesTheBufferAlone() {
        Object before = buffer.get(0);
        Object bean = buffer.getSourceBean(0);
        // A rotation gives OK a pending edit; the buffer must still hold the same objects after
        // the licence failure.
        editor.rotateRight();
        editor.findViewById(R.id.tv_ok).performClick();
        // The exception arrives first, then the next-view value.
        assertTrue(recorder.calls.get(0) instanceof DcsLicenseVerificationFailedException);
        assertEquals(4097, recorder.calls.get(1));
        assertSame(before, buffer.get(0));
        assertSame(bean, buffer.getSourceBean(0));
    }

    @Test
    public void editsTheDocumentAndStoresTheResult() {
        // the current document is shown at half size with its corners drawn in the boundary colour
        assertEquals(200, crop.getDrawable().getIntrinsicWidth());
        // (100,150) lies inside the page, whose colour rgb(240,150,40) gives red above 200 and
        // blue below 90.
        int shown = shownPixel(100, 150);
        assertTrue(Color.red(shown) > 200 && Color.blue(shown) < 90);
        // PAGE[1]/2 = 30 is the page's top edge in shown coordinates, where the boundary line is
        // drawn; each channel must match within 8.
        assertNear(new int[]{0x5E, 0xB7, 0xE4}, rgb(shownPixel(100, PAGE[1] / 2f)), 8);

        // Left from 0 gives 270, then two right turns give 90, so the rotation steps by 90 modulo
        // 360.
        editor.findViewById(R.id.iv_rotateleft).performClick();
        assertEquals(270f, crop.getRotation(), 0);
        editor.findViewById(R.id.iv_rotateright).performClick();
        editor.findViewById(R.id.iv_rotateright).performClick();
        assertEquals(90f, crop.getRotation(), 0);

        // Grey mode makes red and blue equal within 2.
        editor.findViewById(R.id.tv_grey).performClick();
        idle();
        shown = shownPixel(100, 150);
        assertEquals(Color.red(shown), Color.blue(shown), 2);
        editor.findViewById(R.id.tv_bw).performClick();
        idle();
        // Black-and-white mode gives pure black or pure white both inside the page and on the
        // background at (5,5); alpha is masked off.
        for (int c : new int[]{shownPixel(100, 150), shownPixel(5, 5)}) {
            assertTrue(Integer.toHexString(c), (c & 0xffffff) == 0 || (c & 0xffffff) == 0xffffff);
        }
        // Colour mode brings back the page's own colour, with red more than 100 above blue.
        editor.findViewById(R.id.tv_color).performClick();
        idle();
        shown = shownPixel(100, 150);
        assertTrue(Color.red(shown) - Color.blue(shown) > 100);

        // Seek bar progress is the value plus 100: brightness 20 gives 120 and contrast -100 gives
        // 0.
        editor.adjustBrightness(20);
        editor.adjustContrast(-100);
        assertEquals(120, ((SeekBar) editor.findViewById(R.id.sb_brightness)).getProgress());
        assertEquals("-100", ((TextView) editor.findViewById(R.id.tv_contrast_value)).getText().toString());
        assertEquals(0, ((SeekBar) editor.findViewById(R.id.sb_contrast)).getProgress());
        idle();
        // contrast -100 leaves one flat grey, raised by the brightness (20 of 100: 51 of 255)
        assertNear(new int[]{179, 179, 179}, rgb(shownPixel(100, 150)), 2);
        // Both are reset before the last grey click, so the processed result is only turned and
        // grey.
        editor.adjustContrast(0);
        editor.adjustBrightness(0);
        editor.findViewById(R.id.tv_grey).performClick();
        idle();

        // the turned, styled document with its turned corners goes into the buffer
        DcsDocument processed = crop.getProcessedImg();
        // A 90-degree turn of the 400x600 photo makes it 600 wide.
        assertEquals(600, processed.getOriginalImage().getWidth());
        int pixel = processed.getOriginalImage().getPixel(300, 200);
        assertEquals(Color.red(pixel), Color.blue(pixel), 2);
        // A turned point (x,y) becomes (600 - y, x), and the corners stay ordered from the new
        // top-left. For example, the old bottom-left (40,540) becomes (60,40), the new top-left.
        assertNear(new int[]{60, 40, 540, 40, 540, 360, 60, 360}, processed.getDocumentBoundary(), 1);
        // Storing through the buffer must copy the boundary into the bean's points.
        buffer.replaceWithDocument(processed, 0);
        int[] stored = new int[8];
        for (int i = 0; i < 8; i++) stored[i] = buffer.getSourceBean(0).getPoints().get(i);
        assertArrayEquals(processed.getDocumentBoundary(), stored);
        // The buffer holds the processed object itself.
        assertSame(processed, buffer.get(0));
    }

    @Test
    public void outOfRangeBrightnessAndContrastAreRefused() {
        // -100 and 100 are the accepted limits; 101 and -101 throw.
        editor.adjustBrightness(-100);
        editor.adjustContrast(100);
        assertEquals("-100", ((TextView) editor.findViewById(R.id.tv_brightness_value)).getText().toString());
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
        // Refused values leave the last accepted ones: brightness -100 is progress 0 and contrast
        // 100 is progress 200.
        assertEquals(0, ((SeekBar) editor.findViewById(R.id.sb_brightness)).getProgress());
        assertEquals(200, ((SeekBar) editor.findViewById(R.id.sb_contrast)).getProgress());
    }

    @Test
    public void draggingACornerMovesItAndShowsTheMagnifier() {
        View magnifier = editor.findViewById(R.id.overlay_magnifier);
        // The crop view is drawn before each magnifier snapshot, both here and during the drag.
        shot(crop);
        int before = painted(shot(magnifier));
        // Shown (20,30) is photo (40,60), the top-left corner; the move goes to shown (50,60),
        // which is photo (100,120).
        touch(MotionEvent.ACTION_DOWN, 20, 30);
        touch(MotionEvent.ACTION_MOVE, 50, 60);
        shot(crop);
        int during = painted(shot(magnifier));
        touch(MotionEvent.ACTION_UP, 50, 60);
        // The magnifier draws nothing before the drag and more than 1000 pixels while a corner is
        // held.
        assertEquals(0, before);
        assertTrue(during > 1000);
        // Only the top-left corner moved, to (100,120); the others stay within 2.
        assertNear(new int[]{100, 120, 360, 60, 360, 540, 40, 540}, crop.getProcessedImg().getDocumentBoundary(), 2);

        // a corner dragged across the page puts it back where it was
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        // Shown (190,290) is photo (380,580), past the bottom-right corner (360,540).
        touch(MotionEvent.ACTION_MOVE, 190, 290);
        touch(MotionEvent.ACTION_UP, 190, 290);
        assertNear(new int[]{100, 120, 360, 60, 360, 540, 40, 540}, crop.getProcessedImg().getDocumentBoundary(), 2);
    }

    @Test
    public void cancelDiscardsTheEditsAndPostsTheNextView() {
        // Rotation, grey and brightness are all pending when cancel is clicked.
        editor.rotateLeft();
        editor.toGrey();
        editor.adjustBrightness(40);
        idle();
        editor.findViewById(R.id.tv_cancel).performClick();
        idle();
        // Cancel returns the rotation to 0, brightness progress to 100 and the page to its own
        // colour.
        assertEquals(0f, crop.getRotation(), 0);
        assertEquals(100, ((SeekBar) editor.findViewById(R.id.sb_brightness)).getProgress());
        // Cancel reports "cancel" and then the next-view value, with no exception entry.
        assertEquals(Arrays.asList("cancel", 4097), recorder.calls);
        int shown = shownPixel(100, 150);
        assertTrue(Color.red(shown) > 200 && Color.blue(shown) < 90);
    }

    @Test
    public void aClosedScreenLetsTheEditorGoAndAReopenedOneFollowsTheBuffer() {
        // Replacing the content detaches the editor, which takes it off the bus.
        activity.setContentView(new View(activity));
        assertFalse(EventBus.getDefault().isRegistered(editor));
        // After reattaching, a new current document must be shown without further calls, so the
        // editor is listening again.
        activity.setContentView(editor);
        idle();
        DcsDocument blue = new DcsDocument(photo(Color.rgb(40, 90, 240)), activity);
        blue.setDocumentBoundary(PAGE);
        buffer.addImage(blue, true);
        int shown = shownPixel(100, 150);
        // The blue page colour rgb(40,90,240) gives blue above 200 and red below 90.
        assertTrue(Integer.toHexString(shown), Color.blue(shown) > 200 && Color.red(shown) < 90);
    }

    @Test
    public void anImageBecomingCurrentLeavesNoCornersOfTheDocument() {
        // A plain image made current leaves the crop view drawing no pixel at all.
        buffer.addImage(new DcsImage(photo(Color.WHITE), activity), true);
        assertEquals(0, painted(shot(crop)));
    }

    @Test
    public void aMagnifierMadeInCodeDrawsItsLens() {
        // Built directly rather than inflated; the layout gives it a 400x600 size before a source
        // is set.
        MagnifierOverlayView magnifier = new MagnifierOverlayView(activity);
        magnifier.layout(0, 0, 400, 600);
        magnifier.setSource(photo(Color.WHITE), 400, 600, 0, 0, 200, 300);
        assertTrue(painted(shot(magnifier)) > 1000);
    }

    @Test
    public void movingTheCurrentIndexShowsTheNewEntry() {
        DcsDocument blue = new DcsDocument(photo(Color.rgb(40, 90, 240)), activity);
        blue.setDocumentBoundary(PAGE);
        // Adding with true makes the new document current, and the editor shows it.
        buffer.addImage(blue, true);
        int shown = shownPixel(100, 150);
        assertTrue(Integer.toHexString(shown), Color.blue(shown) > 200 && Color.red(shown) < 90);
        // Moving back to index 0 shows the first page again without touching the editor.
        buffer.setCurrentIndex(0);
        shown = shownPixel(100, 150);
        assertTrue(Color.red(shown) > 200);
    }
}
