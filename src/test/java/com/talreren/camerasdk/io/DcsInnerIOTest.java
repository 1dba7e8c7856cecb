/*
 * Tests the SDK's IO entry point and the work it guards against a local HttpServer bound to the
 * loopback address on a free port. setUp fills an edit buffer with a red and a blue image at
 * indices 0 and 1, encodes a green JPEG for the server to hand out, and registers paths that
 * record uploads, delay, or answer 404, 500 or the JPEG. Upload tasks run on plain threads,
 * downloads through NetworkDownloader. The Results object gathers callbacks into thread-safe
 * lists; each test waits on it with ImageLoaderTest.await and then checks what the server
 * received.
 */
package com.talreren.camerasdk.io;

import static com.talreren.camerasdk.io.pdf.ImageLoaderTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsFileWriteException;
import com.talreren.camerasdk.exception.DcsHttpErrorException;
import com.talreren.camerasdk.exception.DcsLicenseException;
import com.talreren.camerasdk.exception.DcsLicenseVerificationFailedException;
import com.talreren.camerasdk.exception.DcsNoPermissionException;
import com.talreren.camerasdk.exception.DcsOperationCancelledException;
import com.talreren.camerasdk.io.pdf.NetworkDownloader;
import com.talreren.camerasdk.model.DCSApplication;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IO entry: the licence check in front of every entry, then what it guards (the upload task
 * and the network downloader) against an HTTP server on 127.0.0.1; the SDK's application class is
 * the application of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCSApplication.class)
public class DcsInnerIOTest {
    private Context context;
    private DcsEditBuffer buffer;
    private DcsInnerIO io;
    private HttpServer server;
    private String base;
    private byte[] jpeg;
    /**
     * Server handler threads add to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<Received> received = new CopyOnWriteArrayList<>();

    /**
     * One recorded request: its method, its X-Token header and its whole raw body.
     */
    private static class Received {
        String method;
        String token;
        byte[] body;
    }

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        buffer = new DcsEditBuffer(context);
        buffer.appendImage(new DcsImage(solid(Color.RED), context));
        buffer.appendImage(new DcsImage(solid(Color.BLUE), context));
        io = new DcsInnerIO(context);
        io.setBuffer(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 120×90 green bitmap as a quality-90 JPEG, served at /image.jpg and also fed to the
        // refused loads.
        solid(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();

        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", exchange -> {
            // GET requests are answered but not recorded, so received holds only the uploads.
            if (!exchange.getRequestMethod().equals("GET")) {
                Received r = new Received();
                r.method = exchange.getRequestMethod();
                r.token = exchange.getRequestHeaders().getFirst("X-Token");
                r.body = exchange.getRequestBody().readAllBytes();
                received.add(r);
            }
            answer(exchange, 200, "stored".getBytes());
        });
        server.createContext("/slow", exchange -> {
            // a slow network: each request waits half a second before its body is taken in
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getRequestBody().readAllBytes();
            answer(exchange, 200, "stored".getBytes());
        });
        // These handlers record nothing, so received stays empty for requests that reach only
        // them.
        server.createContext("/missing", exchange -> answer(exchange, 404, "no".getBytes()));
        server.createContext("/image.jpg", exchange -> answer(exchange, 200, jpeg));
        server.createContext("/broken", exchange -> answer(exchange, 500, "boom".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A stop delay of 0 frees the port at once for the next test's server.
        server.stop(0);
    }

    @Test
    public void theApplicationIsTheSdksOwn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DCSApplication);
    }

    @Test
    public void everyEntryMeetsTheRefusingLicenceCheck() {
        Results results = new Results(true);
        io.loadDataAsync(jpeg, 1, results);
        io.loadFileAsync("/sdcard/a.jpg", 1, results);
        io.saveAsync(new int[]{0}, new File(context.getFilesDir(), "a.pdf").getPath(), new DcsPDFEncodeParameter(), results);
        io.uploadAsync(new int[]{0}, uploadConfig("/upload"), new DcsJPEGEncodeParameter(), results);
        DcsHttpDownloadConfig download = new DcsHttpDownloadConfig();
        download.Url = base + "/image.jpg";
        io.downloadAsync(download, 1, results);

        // The five async calls are checked without waiting, so each refusal must reach its
        // callback before the call returns.
        assertEquals(5, results.failures.size());
        for (DcsException e : results.failures) {
            assertTrue(e instanceof DcsLicenseVerificationFailedException);
        }
        // The blocking save and load throw instead of calling back; loadData's message is the
        // fixed licence text.
        assertThrows(DcsLicenseVerificationFailedException.class,
                () -> io.save(new int[]{0}, new File(context.getFilesDir(), "b.pdf").getPath(), new DcsPDFEncodeParameter()));
        assertEquals("The license verification failed", assertThrows(DcsLicenseException.class, () -> io.loadData(jpeg, 1)).getMessage());
        // loading a file is refused before the licence is asked
        assertThrows(DcsNoPermissionException.class, () -> io.loadFile("/sdcard/a.jpg", 1));
        // The buffer still holds only its two images, and no upload reached the server.
        assertEquals(2, buffer.getCount());
        assertTrue(received.isEmpty());
    }

    @Test
    public void uploadsEachImageAsJpegWithFieldAndHeader() throws Exception {
        Results results = new Results(true);
        // UploadTask is an inner class of io and a Runnable; indices 0 and 1 pick the red and blue
        // images, and each is sent as its own JPEG request.
        new Thread(io.new UploadTask(context, new int[]{0, 1}, new DcsJPEGEncodeParameter(), uploadConfig("/upload"), results)).start();
        await(() -> results.successes.size() == 2);

        assertEquals(2, received.size());
        List<Integer> colors = new ArrayList<>();
        for (Received r : received) {
            assertEquals("POST", r.method);
            assertEquals("abc", r.token);
            String text = new String(r.body, StandardCharsets.ISO_8859_1);
            // The form field job travels in its own part: its name line ends the part header, and
            // the value 42 follows the blank line.
            assertTrue(text.contains("name=\"job\"\r\n") && text.contains("\r\n\r\n42\r\n"));
            assertTrue(text.contains("name=\"file\"; filename=\"") && text.contains("Content-Type: image/jpeg"));
            // Decoding each uploaded file and reading one pixel maps red above 200 to RED and
            // anything else to BLUE; two distinct values mean one of each image was sent, in
            // whatever order.
            byte[] file = filePart(r.body);
            colors.add(BitmapFactory.decodeByteArray(file, 0, file.length).getPixel(5, 5));
        }
        assertEquals(2, colors.stream().map(c -> Color.red(c) > 200 ? Color.RED : Color.BLUE).distinct().count());
        // Requests may finish in any order, so successes are sorted first; each success is the
        // fixed text, the index, and the server's reply stored.
        Collections.sort(results.successes);
        assertEquals(Arrays.asList("The image of index 0uploaded:stored", "The image of index 1uploaded:stored"), results.successes);
        assertFalse(results.progress.isEmpty());
        assertEquals(100, (int) Collections.max(results.progress));
        assertTrue(results.failures.isEmpty());
        // The JPEGs written for the upload are removed from the cache folder afterwards.
        assertEquals(0, context.getCacheDir().listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void progressOfAnUploadOfSeveralImagesOnlyRises() throws Exception {
        // photos that go out in many pieces
        Random random = new Random(7);
        // A fixed seed keeps the noise the same on every run; random pixels compress poorly, so
        // each 800×600 JPEG stays large.
        for (int i = 0; i < 2; i++) {
            int[] pixels = new int[800 * 600];
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = 0xff000000 | random.nextInt(0x1000000);
            }
            buffer.appendImage(new DcsImage(Bitmap.createBitmap(pixels, 800, 600, Bitmap.Config.ARGB_8888), context));
        }
        Results results = new Results(true);
        new Thread(io.new UploadTask(context, new int[]{2, 3}, new DcsJPEGEncodeParameter(), uploadConfig("/slow"), results)).start();
        await(() -> results.successes.size() == 2);

        // Each report must be at least the one before, so the overall figure never steps back when
        // the second image starts; the last report is 100.
        for (int i = 1; i < results.progress.size(); i++) {
            assertTrue(results.progress.toString(), results.progress.get(i) >= results.progress.get(i - 1));
        }
        assertEquals(100, (int) results.progress.get(results.progress.size() - 1));
    }

    @Test
    public void uploadsOnePdfAsBase64WithTheOtherMethod() throws Exception {
        DcsHttpUploadConfig config = uploadConfig("/upload");
        // UploadMethod 1 sends PUT instead of POST and DataFormat 1 Base64-encodes the file; with
        // a PDF parameter both indices go into one file, so only one request arrives.
        config.UploadMethod = 1;
        config.DataFormat = 1;
        config.FilePrefix = "scan_";
        Results results = new Results(true);
        new Thread(io.new UploadTask(context, new int[]{0, 1}, new DcsPDFEncodeParameter(), config, results)).start();
        await(() -> results.successes.size() == 1);

        assertEquals(1, received.size());
        assertEquals("PUT", received.get(0).method);
        String text = new String(received.get(0).body, StandardCharsets.ISO_8859_1);
        // The file name is the prefix, then digits, then .pdf; (?s) lets .* run across the body's
        // line breaks.
        assertTrue(text.matches("(?s).*name=\"file\"; filename=\"scan_\\d+\\.pdf\".*"));
        // The file part is Base64 text, and decoded it is a PDF with one page per buffer index.
        byte[] pdf = Base64.decode(filePart(received.get(0).body), Base64.DEFAULT);
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(2, document.getNumberOfPages());
        }
        // encoding fills the first 20, the upload the rest
        assertTrue(results.progress.get(0) <= 20);
        assertTrue(results.progress.contains(20));
        assertEquals(100, (int) results.progress.get(results.progress.size() - 1));
        assertEquals(0, context.getCacheDir().listFiles((dir, name) -> name.endsWith(".pdf")).length);
    }

    @Test
    public void uploadEndsInHttpErrorWhenTheUrlIsNotFound() throws Exception {
        Results results = new Results(true);
        new Thread(io.new UploadTask(context, new int[]{0}, new DcsJPEGEncodeParameter(), uploadConfig("/missing"), results)).start();
        await(() -> !results.failures.isEmpty());

        assertTrue(results.failures.get(0) instanceof DcsHttpErrorException);
        // The 404 is reported as an HTTP error whose message carries the code as code:404.
        assertTrue(results.failures.get(0).getMessage().contains("code:404"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void downloadsAnImageAsImageOrDocument() throws Exception {
        NetworkDownloader downloader = new NetworkDownloader(context);
        Results image = new Results(true);
        Results document = new Results(true);
        // The third argument picks the result type: 1 gives a plain DcsImage and 2 a DcsDocument,
        // both made from the same JPEG.
        downloader.downloadAsync(downloadConfig("/image.jpg"), 1, image);
        downloader.downloadAsync(downloadConfig("/image.jpg"), 2, document);
        await(() -> image.done && document.done);

        assertEquals(1, image.downloaded);
        assertFalse(image.images[0] instanceof DcsDocument);
        int pixel = image.images[0].getImage().getPixel(5, 5);
        // Pixel (5, 5) of the green JPEG stays green after compression: green above 200 and red
        // below 60.
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);
        assertEquals(1, document.downloaded);
        assertTrue(document.images[0] instanceof DcsDocument);
        // The test expects a report of exactly 80 on the way, and a last report of 100.
        assertTrue(image.progress.contains(80));
        assertEquals(100, (int) image.progress.get(image.progress.size() - 1));
    }

    @Test
    public void downloadFailsOnServerErrorOrRefusedProgress() throws Exception {
        NetworkDownloader downloader = new NetworkDownloader(context);
        Results broken = new Results(true);
        // This callback returns false from its first download progress report, which must cancel
        // the download before any success.
        Results refused = new Results(false);
        downloader.downloadAsync(downloadConfig("/broken"), 1, broken);
        downloader.downloadAsync(downloadConfig("/image.jpg"), 1, refused);
        await(() -> broken.done && refused.done);

        assertTrue(broken.failures.get(0) instanceof DcsHttpErrorException);
        // The 500 reply is reported as an HTTP error whose message begins Server error 500.
        assertTrue(broken.failures.get(0).getMessage().startsWith("Server error 500"));
        assertTrue(refused.failures.get(0) instanceof DcsOperationCancelledException);
        assertEquals(0, refused.downloaded);
    }

    @Test
    public void aPdfUploadWhoseEncodingFailsEndsInFailure() throws Exception {
        // the PDF cannot be written: a file stands where the cache folder should be
        File cache = context.getCacheDir();
        // Both steps must succeed, or the test stops here: the empty cache folder is deleted and
        // an empty file with its name takes its place.
        assertTrue(cache.delete() && cache.createNewFile());
        Results results = new Results(true);
        new Thread(io.new UploadTask(context, new int[]{0, 1}, new DcsPDFEncodeParameter(), uploadConfig("/upload"), results)).start();
        await(() -> !results.failures.isEmpty());

        // The failed encoding ends the task before any request is sent.
        assertTrue(results.failures.get(0) instanceof DcsFileWriteException);
        assertTrue(received.isEmpty());
    }

    @Test
    public void downloadOfABodyOfUnknownLengthReportsNoNegativeProgress() throws Exception {
        // sent in chunks, with no Content-Length
        server.createContext("/chunked", exchange -> {
            // A length of 0 makes the server send the body chunked with no Content-Length, so the
            // downloader cannot know the total size in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jpeg);
            }
        });
        Results results = new Results(true);
        new NetworkDownloader(context).downloadAsync(downloadConfig("/chunked"), 1, results);
        await(() -> results.done);

        assertEquals(1, results.downloaded);
        // Every report must stay within 0 to 100 even though the total size is unknown.
        assertTrue(results.progress.toString(), results.progress.stream().allMatch(p -> p >= 0 && p <= 100));
    }

    private DcsHttpUploadConfig uploadConfig(String path) {
        DcsHttpUploadConfig config = new DcsHttpUploadConfig();
        config.Url = base + path;
        config.Name = "file";
        // Name is the multipart field that carries the file; the form field job=42 and the X-Token
        // header abc are what the upload tests look for on the server.
        config.FormField = new HashMap<>(Collections.singletonMap("job", "42"));
        config.Header = new HashMap<>(Collections.singletonMap("X-Token", "abc"));
        return config;
    }

    private DcsHttpDownloadConfig downloadConfig(String path) {
        DcsHttpDownloadConfig config = new DcsHttpDownloadConfig();
        config.Url = base + path;
        // The download config's header field is lower-case, unlike the upload config's Header.
        config.header = Collections.singletonMap("X-Token", "abc");
        return config;
    }

    /** the content of the body's file part */
    private static byte[] filePart(byte[] body) {
        // ISO-8859-1 maps each byte to exactly one char, so indexes into text are byte offsets
        // into body, and copyOfRange cuts the binary file out unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // The first line of a multipart body is the boundary delimiter, e.g. --XYZ, and the same
        // delimiter opens each later part.
        String boundary = text.substring(0, text.indexOf("\r\n"));
        // The file data begins after the blank line that ends the headers of the part holding
        // filename=; e.g. in filename="a.jpg", then CRLF, Content-Type: image/jpeg, CRLF CRLF,
        // DATA, start lands on the D.
        int start = text.indexOf("\r\n\r\n", text.indexOf("filename=")) + 4;
        // The data ends at the CRLF before the next delimiter; that CRLF belongs to the framing,
        // not to the file.
        int end = text.indexOf("\r\n" + boundary, start);
        return Arrays.copyOfRange(body, start, end);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        // The length is sent before writing, so the client gets a Content-Length; closing the
        // stream then ends the exchange.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static class Results implements ILoad, ISave, IUpload, NetworkDownloader.ImageDownloadCallback {
        /**
         * goOn is only returned by onDownloadProgress; load and save progress always answer true.
         */
        final boolean goOn;
        /**
         * Callbacks arrive from worker threads, so the lists are copy-on-write and the flags
         * volatile.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final List<DcsException> failures = new CopyOnWriteArrayList<>();
        final List<String> successes = new CopyOnWriteArrayList<>();
        volatile boolean done;
        volatile int downloaded;
        volatile DcsImage[] images;

        Results(boolean goOn) {
            this.goOn = goOn;
        }

        @Override
        public void onLoadSuccess(Object input) {
        }

        @Override
        public void onLoadFailure(Object input, DcsException exception) {
            failures.add(exception);
        }

        @Override
        public boolean onLoadProgress(int progress) {
            return true;
        }

        @Override
        public void onSaveSuccess(Object result) {
        }

        @Override
        public void onSaveFailure(Object result, DcsException exception) {
            failures.add(exception);
        }

        @Override
        public boolean onSaveProgress(int progress) {
            return true;
        }

        @Override
        public void onUploadSuccess(byte[] result) {
            // The result bytes are kept as text, e.g. The image of index 0uploaded:stored.
            successes.add(new String(result));
        }

        @Override
        public void onUploadFailure(DcsException exception) {
            failures.add(exception);
        }

        @Override
        public void onUploadProgress(int progress) {
            this.progress.add(progress);
        }

        @Override
        public void onImagesLoaded(DcsImage[] images) {
            this.images = images;
        }

        @Override
        public void onDownloadSuccess() {
            // downloaded counts successes; done is set on either outcome so that await can stop.
            downloaded++;
            done = true;
        }

        @Override
        public void onDownloadFailure(DcsException exception) {
            failures.add(exception);
            done = true;
        }

        @Override
        public boolean onDownloadProgress(int progress) {
            this.progress.add(progress);
            return goOn;
        }
    }
}
