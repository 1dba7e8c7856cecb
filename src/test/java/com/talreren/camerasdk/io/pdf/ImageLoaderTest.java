/*
 * Tests ImageLoader's save and load paths and the SaveTask, LoadTask and PdfCoder beneath them,
 * using a buffer of three solid 300×400 images in red, green and blue. Saves and loads run off the
 * main thread and report through callback objects that record progress and results. await idles
 * the main looper until a callback's done flag is set, and it is public static so that the IO
 * tests reuse it. PDF output is read back with PDFBox to check page count, page width and where
 * each picture sits on its page.
 */
package com.talreren.camerasdk.io.pdf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;

import org.robolectric.RuntimeEnvironment;

import com.talreren.camerasdk.exception.DcsDataFormatInvalidException;
import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsOperationCancelledException;
import com.talreren.camerasdk.io.DcsJPEGEncodeParameter;
import com.talreren.camerasdk.io.DcsPDFEncodeParameter;
import com.talreren.camerasdk.io.DcsPNGEncodeParameter;
import com.talreren.camerasdk.io.ISave;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Loading and saving behind the licence check: ImageLoader (which DcsInnerIO calls once the check
 * passes) and the SaveTask it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    /**
     * The order gives the colour of buffer index i; e.g. index 1 is green.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    private Context context;
    private ImageLoader loader;
    private DcsEditBuffer buffer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        loader = new ImageLoader(context);
        buffer = new DcsEditBuffer(context);
        for (int color : COLORS) {
            buffer.appendImage(new DcsImage(solid(color, 300, 400), context));
        }
    }

    @Test
    public void savesBufferEntriesAsPdfPages() throws Exception {
        // The out folder does not exist before the save runs.
        File file = new File(context.getFilesDir(), "out/doc.pdf");
        Saved saved = new Saved(true);
        loader.saveBuffer(new int[]{0, 1, 2}, buffer, file.getPath(), new DcsPDFEncodeParameter(), saved);
        await(() -> saved.done);

        assertEquals(file.getPath(), saved.result);
        assertNull(saved.exception);
        // Progress steps by 30 per page over three pages, then reports 100 at the end.
        assertEquals(Arrays.asList(30, 60, 90, 100), saved.progress);
        try (PDDocument pdf = PDDocument.load(file)) {
            assertEquals(3, pdf.getNumberOfPages());
            for (int i = 0; i < 3; i++) {
                PDPage page = pdf.getPage(i);
                // Each page is 612 units wide, within half a unit.
                assertEquals(612, page.getMediaBox().getWidth(), 0.5);
                PDResources resources = page.getResources();
                COSName name = resources.getXObjectNames().iterator().next();
                BufferedImage image = ((PDImageXObject) resources.getXObject(name)).getImage();
                // the image is fitted by height and centred, so the page centre shows it
                assertColor(COLORS[i], image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
                // A 300×400 picture fitted to a 792-high page scales by 1.98 to 594 wide, leaving
                // white margins of 9 on each side (612 − 594 = 18), so x = 5 is white.
                assertColor(Color.WHITE, image.getRGB(5, image.getHeight() / 2));
            }
        }
    }

    @Test
    public void refusedProgressCancelsTheSave() throws Exception {
        // Returning false from the first progress report stops the save, so exactly one report is
        // recorded and the failure is a cancellation.
        Saved saved = new Saved(false);
        loader.saveBuffer(new int[]{0, 1, 2}, buffer, new File(context.getFilesDir(), "c.pdf").getPath(),
                new DcsPDFEncodeParameter(), saved);
        await(() -> saved.done);

        assertTrue(saved.exception instanceof DcsOperationCancelledException);
        assertEquals(1, saved.progress.size());
    }

    @Test
    public void savesFirstIndexToMemoryAsJpegOrPng() throws Exception {
        // ImageLoader.saveBuffer only starts a SaveTask for a file path; the task itself writes to
        // memory when there is none
        Saved jpeg = saveToMemory(new DcsJPEGEncodeParameter());
        Saved png = saveToMemory(new DcsPNGEncodeParameter());

        // With no path given, the result is the in-memory stream the task wrote to.
        byte[] jpegBytes = ((ByteArrayOutputStream) jpeg.result).toByteArray();
        byte[] pngBytes = ((ByteArrayOutputStream) png.result).toByteArray();
        // JPEG data opens with FF D8 and PNG data with 89 and then PNG, so each encoder parameter
        // chose its format.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(jpegBytes, 2));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(pngBytes, 4));
        Bitmap decoded = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
        assertEquals(300, decoded.getWidth());
        // The indices were {1, 0} and only the first is written, so the centre pixel is green, not
        // red.
        assertColor(Color.GREEN, decoded.getPixel(150, 200));
        assertColor(Color.GREEN, BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length).getPixel(150, 200));
        // A memory save reports 5, 95 and 100.
        assertEquals(Arrays.asList(5, 95, 100), jpeg.progress);
    }

    @Test
    public void loadsJpegBytesAsImageOrDocument() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        solid(Color.RED, 80, 60).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        Loaded image = new Loaded();
        // Mode 1 yields a plain DcsImage and mode 2 a DcsDocument from the same JPEG bytes.
        loader.loadBytesAsync(jpeg.toByteArray(), 1, image);
        Loaded document = new Loaded();
        loader.loadBytesAsync(jpeg.toByteArray(), 2, document);
        await(() -> image.done && document.done);

        assertTrue(image.success);
        assertEquals(1, image.images.length);
        assertFalse(image.images[0] instanceof DcsDocument);
        assertEquals(80, image.images[0].getWidth());
        assertTrue(document.success);
        assertTrue(document.images[0] instanceof DcsDocument);
        // Loading reports 5, 65, 95 and 100.
        assertEquals(Arrays.asList(5, 65, 95, 100), image.progress);
    }

    @Test
    public void bytesThatAreNoImageFailToLoad() throws Exception {
        Loaded loaded = new Loaded();
        loader.loadBytesAsync("not an image".getBytes(), 1, loaded);
        await(() -> loaded.done);

        assertFalse(loaded.success);
        assertTrue(loaded.exception instanceof DcsDataFormatInvalidException);
        // A failed load leaves images unset.
        assertNull(loaded.images);
    }

    @Test
    public void aBitmapWiderInProportionThanThePageFillsItsWidth() throws Exception {
        // 1000/612 and 1100/792 both truncate to 1, yet the bitmap is the wider in proportion
        buffer.appendImage(new DcsImage(solid(Color.RED, 1000, 1100), context));
        File file = new File(context.getFilesDir(), "wide.pdf");
        // Index 3 is the bitmap just appended, and the listener may be null. Its ratio 1000/1100 ≈
        // 0.91 beats 612/792 ≈ 0.77, so it scales by 612/1000 = 0.612 to about 612×673, leaving
        // about 59 units of white above and below.
        new PdfCoder().encodeBuffersToFile(new int[]{3}, file.getPath(), buffer, new DcsPDFEncodeParameter(), null);
        ByteArrayOutputStream bytes = new PdfCoder().encodeBitmapsToBytes(new Bitmap[]{solid(Color.RED, 1000, 1100)},
                new DcsPDFEncodeParameter(), null);
        // The file and the in-memory PDF are checked the same way.
        for (PDDocument pdf : new PDDocument[]{PDDocument.load(file), PDDocument.load(bytes.toByteArray())}) {
            PDResources resources = pdf.getPage(0).getResources();
            BufferedImage image = ((PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next())).getImage();
            // The document is closed once its image has been decoded; the checks use that decoded
            // image.
            pdf.close();
            // the image spans the page's width, with white margins above and below it
            assertColor(Color.RED, image.getRGB(5, 396));
            assertColor(Color.RED, image.getRGB(606, 396));
            // Point (306, 20) lies in the top margin, while (5, 396) and (606, 396) sit at
            // mid-height near both side edges.
            assertColor(Color.WHITE, image.getRGB(306, 20));
        }
    }

    @Test
    public void aCancelledPdfEncodingFailsRatherThanReturningTheFile() {
        // This listener reports cancelled from the start and ignores progress.
        ProgressListener cancelled = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public boolean isCancelled() {
                return true;
            }
        };
        // When cancelled, encoding must throw rather than return the path.
        assertThrows(DcsOperationCancelledException.class, () -> new PdfCoder().encodeBuffersToFile(new int[]{0, 1, 2},
                new File(context.getFilesDir(), "d.pdf").getPath(), buffer, new DcsPDFEncodeParameter(), cancelled));
    }

    @Test
    public void tasksCancelledBeforeTheyRunOrGivenNoParametersEndQuietly() throws Exception {
        SaveTask save = new SaveTask(new ImageCodec(context));
        LoadTask load = new LoadTask(new ImageCodec(context));
        // These two are cancelled before execute and are still expected to reach FINISHED without
        // ever running.
        save.cancel(true);
        load.cancel(true);
        SaveTask saveNothing = new SaveTask(new ImageCodec(context));
        LoadTask loadNothing = new LoadTask(new ImageCodec(context));
        // The cast makes execute receive an array holding one null element; an uncast null would
        // pass a null array instead.
        saveNothing.execute((SaveTask.SaveParams) null);
        loadNothing.execute((LoadTask.LoadParams) null);
        // All four tasks, cancelled or given null, must finish within await's limit.
        await(() -> Stream.of(save, load, saveNothing, loadNothing).allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED));
    }

    private Saved saveToMemory(com.talreren.camerasdk.io.DcsEncodeParameter parameter) throws Exception {
        Saved saved = new Saved(true);
        SaveTask.SaveParams params = new SaveTask.SaveParams();
        // Only the first index, 1 (green), is written when there is no path.
        params.indices = new int[]{1, 0};
        params.buffer = buffer;
        params.parameter = parameter;
        params.callback = saved;
        new SaveTask(new ImageCodec(context)).execute(params);
        await(() -> saved.done);
        assertNull(saved.exception);
        return saved;
    }

    private static Bitmap solid(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void assertColor(int expected, int actual) {
        // The sum of absolute channel differences must stay below 60, which leaves room for JPEG
        // and scaling artefacts; e.g. expected red against (250, 10, 5) gives 5 + 10 + 5 = 20 and
        // passes.
        int diff = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected %08x, got %08x", expected, actual), diff < 60);
    }

    /** Idles the main looper until done, at most 30 s (the IO works on background threads). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Idling runs callbacks posted to the main looper, such as a task's completion, which
        // would otherwise wait in its queue.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more, so a timeout fails the test instead of passing
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static class Saved implements ISave {
        final boolean goOn;
        final List<Integer> progress = new ArrayList<>();
        /**
         * done is written after result and exception, so once await reads it true through the
         * volatile field, both are visible on the test thread.
         */
        volatile boolean done;
        Object result;
        DcsException exception;

        Saved(boolean goOn) {
            this.goOn = goOn;
        }

        @Override
        public void onSaveSuccess(Object result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onSaveFailure(Object result, DcsException exception) {
            this.result = result;
            this.exception = exception;
            done = true;
        }

        @Override
        public boolean onSaveProgress(int progress) {
            this.progress.add(progress);
            return goOn;
        }
    }

    /**
     * Records a load's images, progress and outcome; both success and failure set done.
     */
    private static class Loaded implements ImageLoader.LoadCallback {
        final List<Integer> progress = new ArrayList<>();
        volatile boolean done;
        boolean success;
        DcsImage[] images;
        DcsException exception;

        @Override
        public void onImagesLoaded(DcsImage[] images) {
            this.images = images;
        }

        @Override
        public void onLoadSuccess(Object input) {
            success = true;
            done = true;
        }

        @Override
        public void onLoadFailure(Object input, DcsException exception) {
            this.exception = exception;
            done = true;
        }

        @Override
        public boolean onLoadProgress(int progress) {
            this.progress.add(progress);
            return true;
        }
    }
}
