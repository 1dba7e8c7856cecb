/*
 * Exercises the image gallery view under Robolectric against a buffer of three solid red, green
 * and blue photos. It checks what is drawn, which child views show, and which listener callbacks
 * arrive in which order. setUp fills the buffer, wires a listener that records each callback as a
 * string in calls, attaches the gallery to an activity and looks up its grid and pager. Each test
 * then drives clicks or raw touch events and advances the main looper with idle before it asserts.
 * Colour checks draw the whole gallery into a bitmap and test one pixel.
 */
package com.talreren.camerasdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.talreren.camerasdk.R;
import com.talreren.camerasdk.exception.DcsSelectModeNotEnabledException;
import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;
import com.talreren.camerasdk.model.internal.DcsSourceBean;
import com.talreren.camerasdk.view.photopicker.PhotoPickerAdapter;

import org.greenrobot.eventbus.EventBus;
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
public class DcsInnerImageGalleryViewTest {
    /**
     * Index i is the colour of the photo at buffer position i, so a test can compare cell i or
     * page i against COLORS[i].
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    private Activity activity;
    private DcsEditBuffer buffer;
    private DcsInnerImageGalleryView gallery;
    private RecyclerView grid;
    private ViewPager pager;
    /**
     * Callbacks in arrival order, such as "tap 1" or "select [0, 2]"; tests compare the whole
     * list, so both the count and the order of callbacks matter.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        buffer = new DcsEditBuffer(activity);
        for (int color : COLORS) {
            // The photos go into the buffer before the gallery exists, so the grid already has
            // three items when the gallery is first laid out.
            buffer.addImage(image(color), false);
        }
        gallery = new DcsInnerImageGalleryView(activity);
        gallery.setListener(new DcsImageGalleryViewListener() {
            @Override
            public void onSingleTap(DcsImageGalleryView view, int position) {
                calls.add("tap " + position);
            }

            @Override
            public void onSelectChanged(DcsImageGalleryView view, int[] indices) {
                calls.add("select " + Arrays.toString(indices));
            }

            @Override
            public void onLongPress(DcsImageGalleryView view, int position) {
                calls.add("long " + position);
            }
        });
        gallery.setBuffer(buffer);
        activity.setContentView(gallery);
        grid = gallery.findViewById(R.id.rlv_photopicker);
        pager = gallery.findViewById(R.id.hvp_photo_picker_preview_content);
        // Runs the main-looper tasks due within the next 50 ms, so layout and adapter binding
        // finish before any test looks at the grid.
        idle(50);
    }

    @After
    public void tearDown() {
        // The default bus is a process-wide singleton, so the gallery is unregistered here so that
        // it does not go on receiving events in later tests.
        EventBus.getDefault().unregister(gallery);
        // Resets Glide's shared state so the next test starts with a fresh image loader.
        Glide.tearDown();
    }

    @Test
    public void gridShowsEachPhotoInItsCell() throws Exception {
        // Three children mean all three cells have been laid out, so cell(i) can find each of
        // them.
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            View cell = cell(i);
            // The centre of each cell should show its own photo's colour; for example, cell 1 must
            // read as green.
            assertShows(COLORS[i], cell.getLeft() + cell.getWidth() / 2, cell.getTop() + cell.getHeight() / 2);
        }
    }

    @Test
    public void tapOpensThePagerAndATapOnThePageGoesBack() throws Exception {
        photo(1).performClick();
        idle(50);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        assertShows(COLORS[1], pager.getWidth() / 2, pager.getHeight() / 2);
        assertEquals(1, buffer.getCurrentIndex());
        // After the tap the gallery reports the single-page mode, not the grid mode.
        assertEquals(DcsImageGalleryView.DIVME_SINGLE, gallery.getImageGalleryViewmode());
        assertEquals(Arrays.asList("tap 1"), calls);

        // A tap on the page in the default mode returns to the grid and reports the same position
        // again.
        tapPage();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(Arrays.asList("tap 1", "tap 1"), calls);

        // Single-page mode: a tap on the page keeps the pager.
        gallery.setImageGalleryViewmode(DcsImageGalleryView.DIVME_SINGLE);
        idle(50);
        tapPage();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        try {
            // A mode value outside the accepted ones is rejected with an exception rather than
            // ignored.
            gallery.setImageGalleryViewmode(0x3003);
            fail();
        } catch (DcsValueOutOfRangeException expected) {
        }
    }

    @Test
    public void selectModeTogglesTheTappedPhotos() {
        gallery.enterSelectMode();
        idle(50);
        // Each click reports a tap and then the whole selection: clicking 0 selects [0], clicking
        // 2 adds it to give [0, 2], and clicking 0 again removes it to leave [2].
        photo(0).performClick();
        photo(2).performClick();
        photo(0).performClick();
        assertEquals(Arrays.asList("tap 0", "select [0]", "tap 2", "select [0, 2]", "tap 0", "select [2]"), calls);
        assertArrayEquals(new int[]{2}, gallery.getSelectedIndices());
        assertEquals(View.VISIBLE, grid.getVisibility());
        idle(50);
        // After another idle the selected cell is rebound with its flag icon showing.
        assertEquals(View.VISIBLE, cell(2).findViewById(R.id.iv_item_dcsgallery_flag).getVisibility());

        calls.clear();
        // Setting the selection programmatically also fires onSelectChanged, and null clears it to
        // an empty array; both show up in calls.
        gallery.setSelectedIndices(new int[]{0, 1});
        assertArrayEquals(new int[]{0, 1}, gallery.getSelectedIndices());
        gallery.setSelectedIndices(null);
        assertArrayEquals(new int[0], gallery.getSelectedIndices());
        assertEquals(Arrays.asList("select [0, 1]", "select []"), calls);
        try {
            // Index 3 is past the last of the three photos, so the whole call is refused.
            gallery.setSelectedIndices(new int[]{1, 3});
            fail();
        } catch (DcsValueOutOfRangeException expected) {
        }

        // Normal mode ends the selection: selecting is refused and a tap opens the pager.
        gallery.enterNormalMode();
        try {
            gallery.setSelectedIndices(new int[]{0});
            fail();
        } catch (DcsSelectModeNotEnabledException expected) {
        }
        idle(50);
        photo(1).performClick();
        idle(50);
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    @Test
    public void dragInSortModeReordersTheGridAndTheBuffer() {
        // The buffer order before the drag is captured as paths, since all three bitmaps share one
        // size and only the paths tell them apart.
        List<String> before = paths();
        gallery.enterManualSortMode();
        idle(50);
        View from = cell(0), to = cell(2);
        float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
        // A cell swaps places once the dragged one passes it.
        float x1 = to.getRight() - to.getWidth() / 4f;
        // All events of one gesture share this down time, as MotionEvent expects.
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The finger stays still past the long-press timeout, so the press counts as a long press
        // before any move.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        // Ten moves 20 ms apart carry the finger to x1 in steps, so the dragged cell passes the
        // cells in between one at a time.
        for (int step = 1; step <= 10; step++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * step / 10, y0, 0));
            idle(20);
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y0, 0));
        // A long idle lets any drop animation and reordering work finish before the order is read.
        idle(1000);

        // Dragging the first of [A, B, C] past the last gives [B, C, A].
        List<String> expected = Arrays.asList(before.get(1), before.get(2), before.get(0));
        assertEquals(expected, paths());
        // The adapter's list and the buffer must end in the same order.
        assertEquals(expected, ((PhotoPickerAdapter) grid.getAdapter()).getData());
    }

    @Test
    public void changeWhileHiddenShowsOnceVisibleAndKeepsTheSelection() {
        gallery.enterSelectMode();
        idle(50);
        photo(1).performClick();
        calls.clear();

        // While the gallery is hidden, an insert neither reaches the adapter nor fires a callback.
        gallery.setVisibility(View.GONE);
        buffer.insertImage(image(Color.YELLOW), 0);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertTrue(calls.isEmpty());

        // Becoming visible applies the pending change. The selected photo at position 1 moves to 2
        // because a photo was inserted at 0, and this is reported once.
        gallery.setVisibility(View.VISIBLE);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertArrayEquals(new int[]{2}, gallery.getSelectedIndices());
        assertEquals(Arrays.asList("select [2]"), calls);
    }

    @Test
    public void aDetachedGalleryLeavesTheBusAndCatchesUpOnceAttachedAgain() {
        // Replacing the content view detaches the gallery, which then leaves the bus, so buffer
        // changes stop reaching the grid.
        activity.setContentView(new View(activity));
        assertFalse(EventBus.getDefault().isRegistered(gallery));
        buffer.insertImage(image(Color.YELLOW), 0);
        assertEquals(3, grid.getAdapter().getItemCount());

        // Reattaching brings the grid up to the buffer's four photos, and later changes such as
        // this delete arrive right away.
        activity.setContentView(gallery);
        assertEquals(4, grid.getAdapter().getItemCount());
        buffer.delete(0);
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    /**
     * Sends a down and an up 50 ms apart at the pager's centre, then idles past the double-tap
     * timeout, so any handling that waits to rule out a second tap has run.
     */
    private void tapPage() {
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (DcsSourceBean bean : buffer.getSourceList()) {
            paths.add(bean.getPath());
        }
        return paths;
    }

    /**
     * Only laid-out positions have a view holder; for any other position,
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private View cell(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private ImageView photo(int position) {
        return cell(position).findViewById(R.id.iv_item_dcsgallery_photo);
    }

    /**
     * Each photo is a 60 by 80 bitmap filled with one colour, so any pixel inside a shown photo
     * reads as that colour.
     */
    private DcsImage image(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new DcsImage(bitmap, activity);
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks due by then; idle(0) runs only
     * what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits (Glide decodes on its own threads) until a screenshot of the gallery shows the colour at
     * x, y.
     */
    private void assertShows(int color, int x, int y) throws InterruptedException {
        // The shot has the gallery's size, so x and y must lie inside the gallery.
        Bitmap shot = Bitmap.createBitmap(gallery.getWidth(), gallery.getHeight(), Bitmap.Config.ARGB_8888);
        int pixel = 0;
        // Up to 500 tries with 10 ms sleeps, about five seconds in all, before the test fails.
        for (int wait = 0; wait < 500; wait++) {
            idle(0);
            gallery.draw(new Canvas(shot));
            pixel = shot.getPixel(x, y);
            // Each channel may differ by less than 24 to allow for scaling and blending; for
            // example, pure red FF0000 matches a pixel of F01008.
            if (Math.abs(Color.red(color) - Color.red(pixel)) < 24 && Math.abs(Color.green(color) - Color.green(pixel)) < 24
                    && Math.abs(Color.blue(color) - Color.blue(pixel)) < 24) {
                return;
            }
            Thread.sleep(10);
        }
        // The failure message carries the last pixel read, in hex.
        fail("pixel " + Integer.toHexString(pixel));
    }
}
