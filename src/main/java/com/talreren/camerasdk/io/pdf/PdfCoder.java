/*
 * Turns bitmaps into PDF pages with Android's PdfDocument, and turns PDF pages back into bitmaps
 * with PdfRenderer. Both encoders work the same way. Each source bitmap first goes through
 * compressForPdf according to the quality setting. It is then fitted, centred and with its
 * proportions kept, into a rectangle on a page of the configured size, downscaled to at most twice
 * the page side it fits, and drawn. Progress runs up to 90, and a cancelled listener aborts the
 * run. Decoding always ends in decodePdfFile; the byte-array variant first writes the data to a
 * temporary file named with the static counter.
 */
package com.talreren.camerasdk.io.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.talreren.camerasdk.exception.DcsDataFormatInvalidException;
import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.exception.DcsFileNotFoundException;
import com.talreren.camerasdk.exception.DcsFileReadException;
import com.talreren.camerasdk.exception.DcsFileWriteException;
import com.talreren.camerasdk.exception.DcsHigherAPILevelRequiredException;
import com.talreren.camerasdk.exception.DcsOperationCancelledException;
import com.talreren.camerasdk.io.DcsPDFEncodeParameter;
import com.talreren.camerasdk.model.DcsBuffer;
import com.talreren.camerasdk.view.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps no per-instance state, so one instance can serve several calls; the only shared value is
 * the static temp-file counter.
 */
public class PdfCoder {
    /**
     * Counter used to give each temporary PDF file a distinct name.
     */
    private static int fileCounter = 0;

    /**
     * Passed to the decode methods, where null means no checks; each call site tests for null
     * before calling it.
     */
    interface PageFilter {
        /**
         * Callback for checking page count when decoding Pdf file.
         * Returning false aborts decoding and null is returned.
         */
        boolean acceptPageCount(int pageCount);

        /**
         * Called after each page is decoded. Returning false stops decoding
         * and the pages decoded so far are returned.
         */
        boolean onPageDecoded(int pageIdx, Bitmap bitmap);
    }

    /**
     * Writes one page per buffer index to fileName, or to an in-memory stream when fileName is
     * null, and returns that stream. The stream is already closed when returned; for a
     * ByteArrayOutputStream that has no effect, so its bytes can still be read. An empty indices
     * array creates nothing and returns null.
     */
    public OutputStream encodeBuffersToFile(int[] indices, String fileName, DcsBuffer buffer, DcsPDFEncodeParameter parameter, ProgressListener listener) {
        OutputStream os = null;
        /*
         * Each bitmap is scaled to fit the page while keeping its aspect ratio.
         */
        if (indices.length > 0) {
            try {
                if (fileName == null) {
                    os = new ByteArrayOutputStream();
                } else {
                    File file = new File(fileName);
                    String parent = file.getParent();
                    // getParent is null for a bare file name; the file then resolves against the
                    // working directory and no folder is made.
                    if (parent != null) {
                        File fileParent = new File(parent);
                        if (!fileParent.exists()) {
                            boolean dirRet = fileParent.mkdirs();
                            if (!dirRet) {
                                throw new DcsFileWriteException("Create directory failed.");
                            }
                        }
                    }

                    // The false flag truncates any existing file instead of appending to it.
                    os = new FileOutputStream(file, false);
                }
                // The page size is in PDF points, so the density of 72 set below gives one bitmap
                // pixel per point.
                int size_w = parameter.getPageSize().getWidth();
                int size_h = parameter.getPageSize().getHeight();
                PdfDocument pdfDoc = null;
                try {
                    int byteCount = 0;
                   pdfDoc = new PdfDocument();
                     int pagecount = indices.length;

                    for (int pageNumber = 0; pageNumber < indices.length; pageNumber++) {
                        // compressForPdf returns null for a missing image; that index is then
                        // skipped, so the document can have fewer pages than indices.
                        Bitmap bitmap = compressForPdf(buffer.get(indices[pageNumber]).getImage(), parameter.getPdfQuality(), parameter.getPageSize().getWidth(), parameter.getPageSize().getHeight());

                        if(bitmap != null) {
                            bitmap.setDensity(72);

                            Rect rect;
                            Bitmap compressedBitmap;
                            // The test compares the bitmap's proportions with the page's. For
                            // example, a 3000x2000 bitmap on a 612x792 page gives 4.9 against 2.5,
                            // and a 1000x800 one 1.63 against 1.01, so both are fitted to the page
                            // width.
                            if (((float) bitmap.getWidth() / size_w) > ((float) bitmap.getHeight() / size_h)) {
                                // Worked example: for 3000x2000 on a 612x792 page the drawn height
                                // is 612*2000/3000 = 408, so t = (792-408)/2 = 192 and rect is
                                // (0,192,612,600). Multiplying before dividing keeps integer
                                // truncation to a single step.
                                int t = (size_h - size_w * bitmap.getHeight() / bitmap.getWidth()) / 2;
                                rect = new Rect(0, t, size_w, t + size_w * bitmap.getHeight() / bitmap.getWidth());

                                float ratio = 1.0f;
                                // Continuing the example, 3000 > 1224 gives ratio 1224/3000 =
                                // 0.408, so the bitmap handed to the page is 1224x816. That is
                                // more pixels than the 612-point-wide rect, which keeps detail
                                // when the PDF is zoomed.
                                if (size_w * 2 < bitmap.getWidth()) {
                                    // Downscale to twice the page width when the bitmap is larger.
                                    ratio = (float) size_w * 2.f / (float) bitmap.getWidth();
                                }

                                Matrix matrix = new Matrix();
                                matrix.postScale(ratio, ratio); //长和宽放大缩小的比例
                                compressedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                            } else {
                                // Worked example: for 1000x2000 on 612x792, 1.63 is less than
                                // 2.53, so this branch runs. The drawn width is 792*1000/2000 =
                                // 396, so t = (612-396)/2 = 108 and rect is (108,0,504,792).
                                int t = (size_w - size_h * bitmap.getWidth() / bitmap.getHeight()) / 2;
                                rect = new Rect(t, 0, t + size_h * bitmap.getWidth() / bitmap.getHeight(), size_h);

                                float ratio = 1.0f;
                                // Continuing, 2000 > 1584 gives ratio 0.792, so the scaled bitmap
                                // is 792x1584.
                                if (size_h * 2 < bitmap.getHeight()) {
                                    // Downscale to twice the page height when the bitmap is larger.
                                    ratio = (float) size_h * 2.f / (float) bitmap.getHeight();
                                }

                                Matrix matrix = new Matrix();
                                matrix.postScale(ratio, ratio); //长和宽放大缩小的比例
                                compressedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            }
                            // This counts pixel memory, not encoded file size. A 1224x816
                            // ARGB_8888 bitmap adds 1224*816*4 = 3,995,136 bytes.
                            byteCount += compressedBitmap.getByteCount();

                            // The page number passed here is the loop index, so when pages are
                            // skipped the numbers have gaps.
                            PdfDocument.Page page = pdfDoc.startPage(new PdfDocument.PageInfo.Builder(size_w, size_h, pageNumber).create());

                            page.getCanvas().setDensity(72);

                            Rect bitmapSrcRect = new Rect(0, 0, compressedBitmap.getWidth(), compressedBitmap.getHeight());
                            // The whole scaled bitmap is stretched into rect, so the 2x downscale
                            // above changes only resolution, never placement.
                            page.getCanvas().drawBitmap(compressedBitmap, bitmapSrcRect, rect, null);
                            pdfDoc.finishPage(page);

                            if (listener != null) {
                                // Cancellation is checked only after a page is finished, so at
                                // least one page is always built before the check.
                                if (listener.isCancelled()) {
                                    throw new DcsOperationCancelledException();
                                } else {
                                    // Integer progress: page 2 of 3 reports 2*90/3 = 60, and the
                                    // last page reports 90.
                                    listener.onProgress(((pageNumber + 1) * 90)/pagecount);
                                }
                            }

                            // Integer division truncates, so the test passes only once the total
                            // reaches 51 MiB. The page that crossed the limit is kept, because
                            // break comes after finishPage.
                            if ((byteCount / (1024 * 1024)) > 50) {
                                Logger.error("The file size exceeded the 50 MB limit. The first " + (pageNumber + 1) + " images are encoded in the PDF.");
                                break;
                            }
                        }
                    }

                    Logger.info("encode: before pdfDoc.writeTo");
                    // All finished pages are written in one go here; nothing reaches os while the
                    // loop runs.
                    pdfDoc.writeTo(os);
                } catch (DcsException e) {
                    // DcsException subtypes pass through unchanged. Any other failure, such as an
                    // IOException from writeTo, becomes a DcsFileWriteException that keeps the
                    // original message and stack trace.
                    throw e;
                } catch (Exception e) {
                    throw new DcsFileWriteException(e.getMessage(), e.getStackTrace());
                } finally {
                    if (pdfDoc != null) {
                        // Closing releases the document's native resources on every path,
                        // including cancellation.
                        pdfDoc.close();
                    }
                }
                Logger.info("PDFCoder: Encoding bitmaps to OutputStream ends");
            } catch (FileNotFoundException e) {
                // The FileOutputStream constructor throws this when the path cannot be opened for
                // writing, for example when it names a directory.
                throw new DcsFileWriteException(e.getMessage(), e.getStackTrace());
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ignore) {
                        Logger.error("encode:FileOutputStream close failed: %s", ignore.getMessage());
                    }
                }
            }
        }
        Logger.info("PDFCoder: Encoding bitmaps to pdf file ends.");
        return os;
    }

    /**
     * Wraps encodeBitmapsToStream with an in-memory stream, and returns null for an empty array.
     * Because cancellation is thrown before writeTo runs, a cancelled call returns a stream that
     * holds no bytes.
     */
    public ByteArrayOutputStream encodeBitmapsToBytes(Bitmap[] bitmaps, DcsPDFEncodeParameter parameter, ProgressListener listener) {
        Logger.info("PDFCoder: Encoding bitmaps to ByteArrayOutputStream begins, bitmaps.length=%d", bitmaps.length);
        ByteArrayOutputStream baos = null;
        if (bitmaps.length > 0) {
            try {
                baos = new ByteArrayOutputStream();

                encodeBitmapsToStream(bitmaps, baos, parameter, listener);
            } catch (DcsOperationCancelledException e) {
                Logger.info("encode: User cancelled the operation.");
                return baos;
            }
            catch (Exception e) {
                Logger.error("encode: threw exception.");
                throw new DcsFileWriteException(e.getMessage(), e.getStackTrace());
            }
            finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Exception ignore) {
                        Logger.error("encode:ByteArrayOutputStream close failed: %s", ignore.getMessage());
                    }
                }
            }
        }
        Logger.info("PDFCoder: Encoding bitmaps to ByteArrayOutputStream ends");
        return baos;
    }

    /**
     * Does not close os; the caller owns it. IOException from writeTo reaches the caller
     * unwrapped. An empty array writes nothing, not even an empty document.
     */
    public void encodeBitmapsToStream(Bitmap[] bitmaps, OutputStream os, DcsPDFEncodeParameter parameter, ProgressListener listener) throws IOException {
        Logger.info("PDFCoder: Encoding bitmaps to OutputStream begins. bitmaps.length=%d", bitmaps.length);
        /*
         * Each bitmap is scaled to fit the page while keeping its aspect ratio.
         */
        int size_w = parameter.getPageSize().getWidth();
        int size_h = parameter.getPageSize().getHeight();
        if (bitmaps.length > 0) {
            PdfDocument pdfDoc = null;
            try {
                pdfDoc = new PdfDocument();
                int byteCount = 0;
                int pagecount = bitmaps.length;

                for (int pageNumber = 0; pageNumber < bitmaps.length; pageNumber++) {
                    // With quality type 0 or an unknown type, compressForPdf returns the caller's
                    // own bitmap. The setDensity call below then changes that bitmap's density to
                    // 72.
                    Bitmap bitmap = compressForPdf(bitmaps[pageNumber], parameter.getPdfQuality(), parameter.getPageSize().getWidth(), parameter.getPageSize().getHeight());

                    if(bitmap != null) {
                        bitmap.setDensity(72);

                        Rect rect;
                        Bitmap compressedBitmap;

                        // This uses the same proportion comparison as the first encoder. The two
                        // encoders must stay in step so that both produce the same layout.
                        if (((float) bitmap.getWidth() / size_w) > ((float) bitmap.getHeight() / size_h)) {
                            int t = (size_h - size_w * bitmap.getHeight() / bitmap.getWidth()) / 2;
                            rect = new Rect(0, t, size_w, t + size_w * bitmap.getHeight() / bitmap.getWidth());

                            float ratio = 1.0f;
                            if (size_w * 2 < bitmap.getWidth()) {
                                // Downscale to twice the page width when the bitmap is larger.
                                ratio = (float) size_w * 2.f / (float)bitmap.getWidth();
                            }

                            Matrix matrix = new Matrix();
                            matrix.postScale(ratio, ratio); //长和宽放大缩小的比例
                            compressedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        } else {
                            int t = (size_w - size_h * bitmap.getWidth() / bitmap.getHeight()) / 2;
                            rect = new Rect(t, 0, t + size_h * bitmap.getWidth() / bitmap.getHeight(), size_h);

                            float ratio = 1.0f;
                            if (size_h * 2 < bitmap.getHeight()) {
                                // Downscale to twice the page height when the bitmap is larger.
                                ratio = (float)size_h * 2.f / (float)bitmap.getHeight();
                            }

                            Matrix matrix = new Matrix();
                            matrix.postScale(ratio, ratio); //长和宽放大缩小的比例
                            compressedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        // As in the first encoder, this sums pixel memory to enforce the same 50
                        // MiB cut-off.
                        byteCount += compressedBitmap.getByteCount();

                        PdfDocument.Page page = pdfDoc.startPage(new PdfDocument.PageInfo.Builder(size_w, size_h, pageNumber).create());

                        page.getCanvas().setDensity(72);

                        Rect bitmapSrcRect = new Rect(0, 0, compressedBitmap.getWidth(), compressedBitmap.getHeight());
                        // The scaled bitmap fills the letterbox rect, so a page's placement
                        // depends only on the source proportions and the page size.
                        page.getCanvas().drawBitmap(compressedBitmap, bitmapSrcRect, rect, null);
                        pdfDoc.finishPage(page);

                        if (listener != null) {
                            if (listener.isCancelled()) {
                                throw new DcsOperationCancelledException();
                            } else {
                                listener.onProgress(((pageNumber + 1) * 90)/pagecount);
                            }
                        }

                        // Stopping here still writes the pages already finished, so the caller
                        // gets a shorter but valid document.
                        if ((byteCount / (1024 * 1024)) > 50) {
                            Logger.error("The file size exceeded the 50 MB limit. The first " + (pageNumber + 1) + " images are encoded in the PDF.");
                            break;
                        }
                    }
                }

                Logger.info("encode: before pdfDoc.writeTo");
                // Writes every finished page to the caller's stream in one call.
                pdfDoc.writeTo(os);
            } finally {
                if (pdfDoc != null) {
                    pdfDoc.close();
                }
            }
        }
        Logger.info("PDFCoder: Encoding bitmaps to OutputStream ends");
    }

    /**
     * Decode a PDF file given the path.
     * Each page is converted to an ARGB bit map.
     *
     * @param filePath PDF file's absolute path.
     * @return For each page, there is an ARGB bitmap of the same size in the array.
     */
    public Bitmap[] decodePdfPath(String filePath, PageFilter filter) {
        // PdfRenderer requires API 21, so older devices get an exception instead of a result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File file = new File(filePath);
            return decodePdfFile(file, filter);
        } else {
            throw new DcsHigherAPILevelRequiredException(Build.VERSION_CODES.LOLLIPOP);
        }
    }

    /**
     * PdfRenderer reads through a ParcelFileDescriptor, so the bytes are first written to a
     * temporary file. Every failure, including the API-level exception from decodePdfFile, comes
     * out as a DcsFileWriteException.
     */
    @Deprecated
    public Bitmap[] decodePdfBytes(byte[] pdf, PageFilter filter) {
        Logger.info("PDFCoder: decoding pdf data to bitmaps begins");

        File file = null;
        fileCounter++;
        try {
            // createTempFile adds its own unique part to the name; the counter only makes the
            // prefix differ between calls.
            file = File.createTempFile("PDF_TEMP_" + fileCounter, ".pdf");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(pdf);
            }
            Logger.info("PDFCoder: save data to file completely.");
            return decodePdfFile(file, filter);

        } catch (Exception e) {
            Logger.error("decode:caught exception:%s", e.getMessage());
            throw new DcsFileWriteException(e.getMessage(), e.getStackTrace());
        } finally {
            // The temp file is deleted on every path. The returned bitmaps are already in memory
            // and do not depend on it.
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }
    /**
     * Decode a PDF file.
     * Each page is converted to an ARGB bit map.
     *
     * @param file PDF file.
     * @param filter Optional callback to check the page count and each decoded page.
     * @return For each page, there is an ARGB bitmap of the same size in the array,
     * or null if the filter rejects the page count.
     */
    public Bitmap[] decodePdfFile(File file, PageFilter filter) {
        // Renders every page in order and returns them in page order. The renderer and the
        // descriptor are always closed before returning.
        Logger.info("PDFCoder: decoding pdf file to bitmaps begins");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ParcelFileDescriptor mFileDescriptor = null;
            PdfRenderer mPdfRenderer = null;
            try {
                // Opening throws FileNotFoundException when the file is missing or unreadable;
                // that case is sorted below into read-error or not-found.
                mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                // The PdfRenderer constructor throws IOException for data it cannot parse, and
                // that is reported as DcsFileReadException.
                mPdfRenderer = new PdfRenderer(mFileDescriptor);

                int pageCount = mPdfRenderer.getPageCount();

                if (pageCount <= 0) {
                    Logger.error("decode:pageCount=%d", pageCount);
                    // A document with no pages is treated as bad data, not returned as an empty
                    // array.
                    throw new DcsDataFormatInvalidException();
                }

                if (filter != null && !filter.acceptPageCount(pageCount)) {
                    // Returning from inside the try still runs finally, so the renderer and
                    // descriptor are closed.
                    return null;
                }

                // Sized for every page. When the filter stops early the later entries stay null:
                // stopping at index 2 of 5 fills entries 0 to 2 and leaves 3 and 4 null.
                Bitmap[] bitmaps = new Bitmap[pageCount];

                boolean cancelled = false;
                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                    PdfRenderer.Page page = mPdfRenderer.openPage(pageIndex);
                    // Page sizes are in points, so the bitmap has one pixel per point. A 612x792
                    // page gives a 612x792 ARGB_8888 bitmap of 1,938,816 bytes.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmaps[pageIndex] = bitmap;
                    // PdfRenderer allows only one open page at a time, so each page must be closed
                    // before the next openPage.
                    page.close();
                    if (filter != null) {
                        cancelled = !filter.onPageDecoded(pageIndex, bitmap);
                        if (cancelled) {
                            break;
                        }
                    }
                }
                // Both paths return the same array; only the completion log is skipped when the
                // filter stops early.
                if (cancelled) {
                    // Stopped by the filter; return the pages decoded so far.
                    return bitmaps;
                }
                Logger.info("PDFCoder: decoding pdf file to bitmaps ends");
                return bitmaps;
            } catch (FileNotFoundException e) {
                Logger.error("decode:FileNotFoundException is caught, msg=%s", e.getMessage());
                // If the file exists but cannot be read, this is reported as a read error. Every
                // other case is reported as not found.
                if (file.exists() && !file.canRead()) {
                    throw new DcsFileReadException();
                }
                throw new DcsFileNotFoundException(file.getPath());
            } catch (IOException e) {
                Logger.error("decode:IOException is caught, msg=%s", e.getMessage());
                throw new DcsFileReadException();
            }
            finally {
                // The renderer is closed before the descriptor it reads from.
                if (mPdfRenderer != null) {
                    mPdfRenderer.close();
                }
                if (mFileDescriptor != null) {
                    try {
                        mFileDescriptor.close();
                    }
                    catch (Exception e) {
                        Logger.error("decode:parcelFileDescriptor close failed:%s", e.getMessage());
                    }
                }
            }
        } else {
            throw new DcsHigherAPILevelRequiredException(Build.VERSION_CODES.LOLLIPOP);
        }
    }

    /**
     * Quality type 0 and any unknown value return the input unchanged. Type 1 round-trips through
     * JPEG at quality 100 and decodes as RGB_565, which uses two bytes per pixel and has no alpha.
     * Type 2 does the same and also scales the result down.
     */
    private Bitmap compressForPdf(Bitmap bitmap, int compressionType, int size_w, int size_h) {
        if (bitmap == null) {
            return null;
        }
        float ratio = 1.f;
        switch (compressionType) {
            case 0: {
                // Keep the original bitmap.
                return bitmap;
            }
            case 1: {
                // Re-encode as JPEG without resizing.
                break;
            }
            case 2: {
                // Re-encode as JPEG and limit the bitmap to 1.2 times the page size.
                if (((float) bitmap.getWidth()/size_w) > ((float) bitmap.getHeight()/size_h)) {
                    float maxLen = 1.2f * size_w;
                    if (maxLen < bitmap.getWidth()) {
                        ratio = maxLen/(float) bitmap.getWidth();
                    }
                } else {
                    float maxLen = 1.2f * size_h;
                    if (maxLen < bitmap.getHeight()) {
                        ratio = maxLen/(float) bitmap.getHeight();
                    }
                }
                break;
            }
            default: {
                return bitmap;
            }
        }

        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality is fixed at 100 for both types; only type 2 changes the size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] bb = baos.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap compressedBitmap = BitmapFactory.decodeByteArray(bb, 0, bb.length, options);
        // Exact float comparison holds because ratio keeps the literal 1.f unless one of the
        // scaling branches assigns it.
        if (ratio == 1.f)
        {
            return compressedBitmap;
        }
        else
        {
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio); //长和宽放大缩小的比例
            // Only the local variable is reassigned; the caller's bitmap is left unchanged, and
            // the scaled copy is returned.
            bitmap = Bitmap.createBitmap(compressedBitmap, 0, 0, compressedBitmap.getWidth(), compressedBitmap.getHeight(), matrix, true);
            return bitmap;
        }
    }
}
