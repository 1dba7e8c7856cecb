/*
 * Robolectric tests for DcsEditBuffer. Each test makes a new buffer on the application context and
 * registers the test instance on the default EventBus. The two subscriber methods then record
 * every BufferChangeEvent action in posting order and count ShowEditorImageEvent posts. The first
 * test runs a chain of append, insert, replace, swap, delete and set-current calls, checking
 * entries, the current index, files on disk and the event sequence after each step. The second
 * test checks that out-of-range indexes throw DcsValueOutOfRangeException and add no entries and
 * no events. Entries are solid-colour bitmaps, checked by decoding the stored file and comparing
 * one pixel within a tolerance.
 */
package com.talreren.camerasdk.model.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DcsEditBufferTest {
    private Context context;
    private DcsEditBuffer buffer;
    /**
     * Action codes in the order the buffer posts them; JUnit makes a new test instance for each
     * test, so the list starts empty every time.
     */
    private final List<Integer> actions = new ArrayList<>();
    /**
     * Counts ShowEditorImageEvent posts; the first test expects five.
     */
    private int shown;

    @Subscribe
    public void onBufferChange(BufferChangeEvent event) {
        actions.add(event.getAction());
    }

    @Subscribe
    public void onShowEditorImage(ShowEditorImageEvent event) {
        shown++;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        buffer = new DcsEditBuffer(context);
        // Registered after the buffer is built, so only events caused by the test's own calls are
        // recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default EventBus outlives the test, so a finished instance must leave it or it would
        // keep receiving later tests' events.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void changesKeepEntriesAndCurrentIndexAndPostEvents() throws IOException {
        // The first entry becomes current at index 0, and the second append below leaves the index
        // there.
        buffer.appendImage(image(Color.RED));
        // a light page on a dark background, found by the document detection
        Bitmap page = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLACK);
        // The white rectangle spans x 40..160 and y 50..150, so the detected boundary's first x is
        // checked to lie within 35..45.
        new android.graphics.Canvas(page).drawRect(40, 50, 160, 150, paint(Color.WHITE));
        DcsDocument document = new DcsDocument(page, context);
        buffer.appendDocument(document);
        assertEquals(0, buffer.getCurrentIndex());
        DcsSourceBean red = buffer.getSourceBean(0);
        DcsSourceBean doc = buffer.getSourceBean(1);
        assertEquals("img", red.getSourceType());
        // A plain image uses its own file as its thumbnail, while the document gets a separate
        // thumbnail file that must exist.
        assertEquals(red.getPath(), red.getThumbpath());
        assertColor(Color.RED, red.getPath());
        List<Integer> points = new ArrayList<>();
        // getDocumentBoundary gives an int array; it is copied into a List to compare with the
        // bean's points.
        for (int p : document.getDocumentBoundary()) {
            points.add(p);
        }
        assertEquals(points, doc.getPoints());
        assertTrue(points.get(0) >= 35 && points.get(0) <= 45);
        assertNotEquals(doc.getPath(), doc.getThumbpath());
        assertTrue(new File(doc.getThumbpath()).exists());

        // Inserting at 1 makes the inserted entry current.
        buffer.insertImage(image(Color.BLUE), 1);            // red, blue, doc
        assertEquals(1, buffer.getCurrentIndex());
        // Replacement keeps the entry's name but stores the new pixels.
        buffer.replaceWithImage(image(Color.GREEN), 0);      // green (named red), blue, doc
        assertEquals(red.getName(), buffer.getSourceBean(0).getName());
        assertColor(Color.GREEN, buffer.getSourceBean(0).getPath());
        // The current index follows its entry: blue was current at 1 and is current at 2 after the
        // swap.
        buffer.swap(1, 2);                                   // green, doc, blue
        assertEquals(2, buffer.getCurrentIndex());
        // The same bean object moves with the swap, and get returns the document model for it.
        assertEquals(doc, buffer.getSourceBean(1));
        assertTrue(buffer.get(1) instanceof DcsDocument);
        // Deleting index 1, before the current index 2, shifts current down to 1 and removes the
        // document's file.
        buffer.delete(1);                                    // green, blue
        assertEquals(1, buffer.getCurrentIndex());
        assertFalse(new File(doc.getPath()).exists());
        assertEquals(2, buffer.getCount());
        assertColor(Color.BLUE, buffer.getSourceList().get(1).getPath());
        assertEquals(0, buffer.getIndexByName(red.getName()));
        buffer.setCurrentIndex(0);

        // One action per successful mutating call, in call order; the final set-current posts
        // CURRENT_INDEX.
        assertEquals(Arrays.asList(BufferChangeEvent.APPEND, BufferChangeEvent.APPEND, BufferChangeEvent.INSERT,
                BufferChangeEvent.REPLACE, BufferChangeEvent.SWAP, BufferChangeEvent.DELETE,
                BufferChangeEvent.CURRENT_INDEX), actions);
        // the current index moved on the first append, the insert, the swap, the delete and the set
        assertEquals(5, shown);
    }

    @Test
    public void indexOutOfRangeRaises() {
        buffer.appendImage(image(Color.RED));
        buffer.appendImage(image(Color.BLUE));
        DcsImage image = image(Color.GREEN);

        // With two entries, only indexes 0 and 1 are valid; an insert at 3 is past the end.
        assertThrows(DcsValueOutOfRangeException.class, () -> buffer.get(2));
        assertThrows(DcsValueOutOfRangeException.class, () -> buffer.insertImage(image, 3));
        assertThrows(DcsValueOutOfRangeException.class, () -> buffer.replaceWithImage(image, -1));
        assertThrows(DcsValueOutOfRangeException.class, () -> buffer.swap(0, 2));
        assertThrows(DcsValueOutOfRangeException.class, () -> buffer.delete(2));
        assertThrows(DcsValueOutOfRangeException.class, () -> buffer.setCurrentIndex(2));
        // getSourceBean answers an out-of-range index with null instead of throwing.
        assertNull(buffer.getSourceBean(2));
        assertEquals(2, buffer.getCount());
        // Only the two appends posted; none of the refused calls added an event.
        assertEquals(2, actions.size());
    }

    private DcsImage image(int color) {
        // 60x40 is large enough for assertColor to read pixel (10,10).
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new DcsImage(bitmap, context);
    }

    private static android.graphics.Paint paint(int color) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(color);
        return paint;
    }

    /**
     * Decodes the whole file, reads pixel (10,10) and sums the absolute channel differences from
     * the expected colour. Any sum below 60 passes: a drift of 15 in each channel gives 45 and
     * passes, while a drift of 20 in each gives 60 and fails.
     */
    private static void assertColor(int expected, String path) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        int actual = BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(10, 10);
        int diff = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected %08x, got %08x", expected, actual), diff < 60);
    }
}
