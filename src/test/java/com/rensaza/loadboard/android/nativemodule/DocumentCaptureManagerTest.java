/*
 * Robolectric tests for the document capture view. show() starts MainActivity, takes the manager
 * from the React instance, creates the wrapper view and adds it to the activity's content. The
 * tests then send commands through receiveCommand, tap buttons and gallery cells, and compare the
 * JavaScript events sent since the last check. The main looper's clock only moves when idle()
 * advances it, so every command and tap ends with idle(). events() keeps a mark into
 * JavaScriptSide.sent(), so each check sees only new events.
 */
package com.rensaza.loadboard.android.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaScriptSide;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.rensaza.loadboard.android.MainActivity;
import com.rensaza.loadboard.android.R;
import com.rensaza.loadboard.android.views.DCSWrapperView;
import com.talreren.camerasdk.view.DcsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The document view as JavaScript drives it: made by its manager from MainApplication's packages,
 * shown in the activity, with its commands and the events it sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentCaptureManagerTest {
    private DocumentCaptureManager manager;
    private DCSWrapperView view;
    private DcsView dcsView;
    /**
     * The index into JavaScriptSide.sent() up to which events have already been returned.
     */
    private int mark;

    /** The document view, made by its manager and shown in the activity's content. */
    private ViewGroup show() {
        // the wrapper lays its children out on every frame: frames come as the clock moves
        ShadowChoreographer.setPaused(true);
        // While frames are paused, nothing is laid out until idle() advances the clock.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager instanceManager = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        manager = (DocumentCaptureManager) instanceManager.getViewManager("DocumentManagerCapture");
        view = manager.createView(2, new ThemedReactContext((ReactApplicationContext) instanceManager.getCurrentReactContext(), activity));
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view);
        dcsView = view.findViewById(R.id.dcsview_id);
        // idle runs the frames queued by adding the view, and events() then throws away whatever
        // start-up sent, so each test sees only its own events.
        idle();
        events();
        return content;
    }

    @Test
    public void theDocumentViewAddsSelectsEditsScansAndSaves() throws InterruptedException {
        show();
        // Right after creation the view reports 4097, and it returns to 4097 whenever the editor
        // closes below.
        assertEquals(4097, dcsView.getCurrentView());

        // Each imageChoosen carries a base64 JPEG and adds one photo, sending onShowUI and
        // onImageAmountChanged with the new count.
        command("imageChoosen", jpeg(Color.RED));
        command("imageChoosen", jpeg(Color.BLUE));
        assertEquals(Arrays.asList("onShowUI {\"shouldDisplay\":true}", "onImageAmountChanged {\"amount\":1}",
                "onShowUI {\"shouldDisplay\":true}", "onImageAmountChanged {\"amount\":2}"), events());
        // the screenshot shows both photos once Glide, on its own threads, has loaded them
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        List<View> cells = cells();
        // Up to 500 rounds of 10 ms, about 5 s: each round runs the work posted to the main looper
        // and redraws the view into the bitmap, until the first cell is red and the second blue.
        for (int wait = 0; wait < 500 && !(colourAt(screen, cells.get(0)) == Color.RED && colourAt(screen, cells.get(1)) == Color.BLUE); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            view.draw(new Canvas(screen));
        }
        assertEquals(Color.RED, colourAt(screen, cells.get(0)));
        assertEquals(Color.BLUE, colourAt(screen, cells.get(1)));

        // In select mode a cell click is reported as amountSelected, and deleteDocuments then
        // removes the selected photo, which leaves one.
        command("selectDocuments");
        cells().get(0).performClick();
        assertEquals(Arrays.asList("onSelectedChange {\"amountSelected\":1}"), events());
        command("deleteDocuments");
        assertTrue(events().contains("onImageAmountChanged {\"amount\":1}"));
        assertEquals(1, dcsView.getBuffer().getCount());

        // Events from galleryMode are thrown away. In gallery mode a cell click opens that photo
        // in the editor, hides the UI and switches the view to 4098.
        command("galleryMode");
        events();
        cells().get(0).performClick();
        assertEquals(Arrays.asList("onShowUI {\"shouldDisplay\":false}"), events());
        assertEquals(4098, dcsView.getCurrentView());
        // OK in the editor goes back to 4097, shows the UI and reports the amount, still one.
        tap(dcsView.getDocumentEditorView(), R.id.tv_ok);
        assertEquals(Arrays.asList("onShowUI {\"shouldDisplay\":true}", "onImageAmountChanged {\"amount\":1}"), events());
        assertEquals(4097, dcsView.getCurrentView());
        // Cancel on a photo opened from the gallery keeps every photo
        cells().get(0).performClick();
        tap(dcsView.getDocumentEditorView(), R.id.tv_cancel);
        assertTrue(events().contains("onImageAmountChanged {\"amount\":1}"));
        assertEquals(1, dcsView.getBuffer().getCount());

        // The camera permission is granted before displayDocumentCamera, which switches the view
        // to 4096; its cancel button then hides the UI, shows it again and sends onCancelScan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        command("displayDocumentCamera");
        assertEquals(4096, dcsView.getCurrentView());
        tap(dcsView.getVideoView(), R.id.btn_cancel);
        assertEquals(Arrays.asList("onShowUI {\"shouldDisplay\":false}", "onShowUI {\"shouldDisplay\":true}", "onCancelScan {\"cancelScan\":true}"), events());

        // In this state saveDocument reports success false with an empty document, and the buffer
        // keeps its one photo.
        command("saveDocument");
        assertEquals(Arrays.asList("onDocumentSaved {\"document\":\"\",\"success\":false}"), events());
        assertEquals(1, dcsView.getBuffer().getCount());

        command("deleteAll");
        assertEquals(0, dcsView.getBuffer().getCount());
    }

    @Test
    public void aRemovedViewNoLongerLaysOutItsChildrenEachFrame() {
        // After removal the wrapper is measured at half the width and frames are run; the inner
        // view keeps its old width, showing that layout on each frame has stopped.
        show().removeView(view);
        int width = dcsView.getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width / 2, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        idle();
        assertEquals(width, dcsView.getWidth());
    }

    private void command(String name, Object... args) {
        // The command's id comes from the manager's command map, and the varargs become a native
        // array, as the bridge would pass them.
        manager.receiveCommand(view, manager.getCommandsMap().get(name), Arguments.makeNativeArray(Arrays.asList(args)));
        idle();
    }

    private void tap(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    private void idle() {
        // Moving the clock 500 ms runs the posted tasks and, with the choreographer paused, the
        // frames that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The view events sent since the last call, as the start prints them. */
    private List<String> events() {
        List<JavaScriptSide.Message> sent = JavaScriptSide.sent();
        List<String> events = new ArrayList<>();
        // Only messages after mark are formatted, as the name plus JSON data, for example
        // onImageAmountChanged {"amount":1}; mark then moves to the end of the list.
        for (JavaScriptSide.Message message : sent.subList(mark, sent.size())) {
            events.add(message.name + " " + JavaScriptSide.toJson(message.data));
        }
        mark = sent.size();
        return events;
    }

    /** The photos of the gallery's cells, in order. */
    private List<View> cells() {
        ViewGroup grid = dcsView.findViewById(R.id.rlv_photopicker);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child is one cell, and the photo view inside it is what clicks and the
            // colour check use.
            cells.add(grid.getChildAt(i).findViewById(R.id.iv_item_dcsgallery_photo));
        }
        return cells;
    }

    private int colourAt(Bitmap screen, View cell) {
        int[] inView = new int[2], inCell = new int[2];
        view.getLocationInWindow(inView);
        cell.getLocationInWindow(inCell);
        // Both positions are window coordinates, so their difference places the cell inside the
        // view's bitmap, and the sample is taken at the cell's centre.
        int colour = screen.getPixel(inCell[0] - inView[0] + cell.getWidth() / 2, inCell[1] - inView[1] + cell.getHeight() / 2);
        // JPEG and scaling shift colours, so a pixel whose red and blue differ by more than 150 is
        // snapped to RED or BLUE; red 250 with blue 10 gives RED. Any other pixel is returned
        // unchanged and fails the comparison.
        return Math.abs(Color.red(colour) - Color.blue(colour)) > 150 ? (Color.red(colour) > Color.blue(colour) ? Color.RED : Color.BLUE) : colour;
    }

    private static String jpeg(int colour) {
        // A 120x90 bitmap in one solid colour is compressed to JPEG at quality 90 and encoded as
        // base64 without line breaks, the form imageChoosen takes.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
