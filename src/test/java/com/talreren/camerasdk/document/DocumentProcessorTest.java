/*
 * Checks document detection and correction on a synthetic photo. photo() paints a light
 * four-cornered sheet on a dark 800×600 background, so every result can be compared with a known
 * shape: detected corners, the straightened sheet, the black-and-white conversion, the detection
 * bypass, and a refused licence. The bypass switch is static, so tearDown clears it after each
 * test.
 */
package com.talreren.camerasdk.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.talreren.camerasdk.model.DcsDocument;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentProcessorTest {
    /** a light sheet, slightly turned, corners top-left, top-right, bottom-right, bottom-left */
    static final int[] SHEET = {200, 120, 600, 150, 580, 470, 180, 440};
    static final int SHEET_COLOUR = Color.rgb(230, 225, 210);

    private final Context context = RuntimeEnvironment.getApplication();

    /** a photo of the sheet on a dark table */
    static Bitmap photo(boolean withSheet) {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(50, 40, 35));
        if (withSheet) {
            Path path = new Path();
            path.moveTo(SHEET[0], SHEET[1]);
            // Steps i = 2, 4 and 6 draw to the second, third and fourth corners; close() adds the
            // last edge back to the first corner.
            for (int i = 2; i < 8; i += 2) {
                path.lineTo(SHEET[i], SHEET[i + 1]);
            }
            path.close();
            Paint paint = new Paint();
            paint.setColor(SHEET_COLOUR);
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    @After
    public void tearDown() {
        DocumentProcessor.setBypassDetection(false);
    }

    @Test
    public void detectsTheSheetsCornersOrTheWholePhoto() {
        int[] corners = new DcsDocument(photo(true), context).getDocumentBoundary();
        for (int i = 0; i < 8; i++) {
            // Each detected coordinate may differ from the painted one by up to 4 pixels.
            assertEquals("coordinate " + i, SHEET[i], corners[i], 4);
        }
        // With no sheet the boundary is the whole frame, clockwise from top-left, with 799 and 599
        // as the last column and row.
        assertArrayEquals(new int[]{0, 0, 799, 0, 799, 599, 0, 599}, new DcsDocument(photo(false), context).getDocumentBoundary());
    }

    @Test
    public void autoProcessGivesTheUprightSheet() {
        Bitmap sheet = DocumentProcessor.autoProcess(photo(true), SHEET);
        // The top edge runs 400 across and 30 down (about 401.1 long), the left edge 20 across and
        // 320 down (about 320.6), so the upright sheet's width over height should be about 1.25,
        // within 0.05.
        float expected = (float) Math.hypot(400, 30) / (float) Math.hypot(20, 320);
        assertEquals(expected, (float) sheet.getWidth() / sheet.getHeight(), 0.05f);
        // Three corners inset by 5 or 6 pixels, and the centre, must all match the sheet's red and
        // blue within 12, so none of the dark table may remain at the edges.
        for (int[] p : new int[][]{{5, 5}, {sheet.getWidth() - 6, 5}, {sheet.getWidth() / 2, sheet.getHeight() / 2}, {5, sheet.getHeight() - 6}}) {
            int c = sheet.getPixel(p[0], p[1]);
            assertEquals(Color.red(SHEET_COLOUR), Color.red(c), 12);
            assertEquals(Color.blue(SHEET_COLOUR), Color.blue(c), 12);
        }
    }

    @Test
    public void convertToBinLeavesBlackAndWhiteAndBypassGivesTheWholePhoto() {
        Bitmap bin = DocumentProcessor.convertToBin(photo(true));
        boolean black = false, white = false;
        // Every 7th pixel of every 7th row is sampled; each sample must be exactly black or
        // exactly white, and both must occur.
        for (int y = 0; y < bin.getHeight(); y += 7) {
            for (int x = 0; x < bin.getWidth(); x += 7) {
                int c = bin.getPixel(x, y);
                assertTrue(c == Color.BLACK || c == Color.WHITE);
                black |= c == Color.BLACK;
                white |= c == Color.WHITE;
            }
        }
        assertTrue(black && white);
        // Point (10, 10) lies on the table, above and left of the sheet, so removing the
        // background turns it white.
        assertEquals(Color.WHITE, DocumentProcessor.removeBackground(bin).getPixel(10, 10));

        DocumentProcessor.setBypassDetection(true);
        // With detection bypassed, the full frame comes back even though the photo does hold the
        // sheet.
        assertArrayEquals(new int[]{0, 0, 799, 0, 799, 599, 0, 599}, DocumentProcessor.detectDocument(photo(true), 1));
    }

    @Test
    public void theLicenceRefusesAndTheDocumentStaysUncorrected() {
        LicenseManager.setLicense("any-key");
        // With a licence that does not validate, getImage hands back the very bitmap passed in, so
        // no correction was applied.
        assertFalse(LicenseManager.isLicenseValid());
        Bitmap photo = photo(true);
        assertSame(photo, new DcsDocument(photo, context).getImage());
    }
}
