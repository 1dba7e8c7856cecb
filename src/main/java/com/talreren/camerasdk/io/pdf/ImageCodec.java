/*
 * Turns raw image bytes into DcsImage or DcsDocument objects and encodes such objects back into a
 * byte stream. loadData sniffs the format from the leading bytes. loadSource then decodes a PDF
 * into one bitmap per page through PdfCoder, or any other accepted format into a single bitmap
 * through ImageCoder, and wraps each bitmap according to the mode. saveToStream goes the other
 * way: it sends all bitmaps to the PDF encoder, or only the first one to the single-image encoder.
 * A ProgressListener, when given, receives percent progress and is polled for cancellation between
 * steps, which can end a load early with null or partial results. The file-path load and save
 * entry points throw a permission exception instead.
 */
package com.talreren.camerasdk.io.pdf;

import android.content.Context;
import android.graphics.Bitmap;

import com.talreren.camerasdk.exception.DcsDataFormatInvalidException;
import com.talreren.camerasdk.exception.DcsFileNotFoundException;
import com.talreren.camerasdk.exception.DcsFileReadException;
import com.talreren.camerasdk.exception.DcsFileWriteException;
import com.talreren.camerasdk.exception.DcsNoPermissionException;
import com.talreren.camerasdk.exception.DcsValueNotValidException;
import com.talreren.camerasdk.io.DcsEncodeParameter;
import com.talreren.camerasdk.io.DcsPDFEncodeParameter;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.view.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ImageCodec {

    /**
     * PDF decoder and encoder, working on every page.
     */
    private PdfCoder multiPageCodec;
    /**
     * Single-image decoder and encoder, used for PNG, JPEG and every other non-PDF, non-zero type.
     */
    private ImageCoder bitmapCodec;

    /**
     * Passed to each DcsImage and DcsDocument created; it stays null with the no-argument
     * constructor.
     */
    private Context context;

    public ImageCodec() {
        multiPageCodec = new PdfCoder();
        bitmapCodec = new ImageCoder();

        context = null;
    }

    public ImageCodec(Context context) {
        this();
        this.context = context;
    }

    /**
     * Detects the format and decodes the bytes. File-level exceptions from decoding come back as
     * DcsDataFormatInvalidException, keeping the original message and stack trace. data must not
     * be null, since detectType reads its length.
     */
    public DcsImage[] loadData(byte[] data, int mode, ProgressListener progressListener) {
        int type = detectType(data);
        Logger.info("loadData: image type is %d", type);

        // PDF bytes are rejected with a permission exception whenever a context is set, so PDF
        // data loads only through a codec built without one.
        if ((type == 4) && (context != null)) {
            throw new DcsNoPermissionException("No storage write/read permission.");
        }
        try {
            return loadSource(data, type, mode, progressListener);

        } catch (DcsFileNotFoundException e) {
            Logger.error("loadData:caught DcsFileNotFoundException: %s", e.getMessage());

            throw new DcsDataFormatInvalidException(e.getMessage(), e.getStackTrace());

        } catch (DcsFileReadException e) {
            Logger.error("loadData:caught DcsFileReadException: %s", e.getMessage());

            throw new DcsDataFormatInvalidException(e.getMessage(), e.getStackTrace());

        } catch (DcsFileWriteException e) {
            Logger.error("loadData:caught DcsFileWriteException: %s", e.getMessage());
            throw new DcsDataFormatInvalidException(e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Always throws, whatever the path, so no file is read.
     */
    public DcsImage[] loadFile(String filePath, int mode, ProgressListener progressListener) {
        throw new DcsNoPermissionException("No storage read permission.");
    }

    // type: 1 = PNG, 2 = JPEG, 4 = PDF, 0 = unknown; mode: 1 = DcsImage, 2 = DcsDocument
    private DcsImage[] loadSource(Object source, int type, int mode, final ProgressListener listener) {
        Logger.info("AllCoder: loadSource begins. source is null:" + (source == null) + " type is " + type + " mode is " + mode);
        Bitmap[] bitmaps = null;

        if (source != null) {
            // loadData passes a byte array, so isFile is false on that path; a source that is
            // neither type leaves every bitmap null.
            boolean isFile = (source instanceof String);
            boolean isArray = (source instanceof byte[]);
            Logger.info("loadSource: isFile is " + isFile + ", isArray is " + isArray);

            // Type 4 goes through PdfCoder and type 0 throws; every other value, including PNG 1
            // and JPEG 2, falls to the default single-bitmap decode.
            switch (type) {
                default:
                    if (listener != null) {
                        if (listener.isCancelled()) {
                            // If cancelled before decoding starts, the method returns null.
                            return null;
                        }
                        listener.onProgress(5);
                    }
                    Bitmap bmp = null;
                    if (isFile) {
                        bmp = bitmapCodec.decodeFile((String) source);
                    } else if (isArray) {
                        bmp = bitmapCodec.decodeBytes((byte[]) source);
                    }
                    // A failed decode still yields a one-slot array holding null, which ends up as
                    // a null image below.
                    bitmaps = new Bitmap[]{bmp};
                    break;


                case 4:
                    // With a listener, each page is wrapped as it is decoded, so progress and
                    // cancellation are checked per page. Without one, all bitmaps are decoded
                    // first and wrapped after the switch.
                    if (listener != null) {
                        final ArrayList<DcsImage> dcsImages = new ArrayList<>();
                        PdfCoder.PageFilter filter = new PdfCoder.PageFilter() {
                            int pageCount = 0;
                            @Override
                            public boolean acceptPageCount(int count) {
                                // pageCount is kept for the per-page percent below.
                                pageCount = count;
                                listener.onProgress(5);
                                // Returns false once the listener reports cancellation.
                                return !listener.isCancelled();
                            }

                            @Override
                            public boolean onPageDecoded(int index, Bitmap bitmap) {
                                // A null page bitmap adds nothing, so the result can hold fewer
                                // images than there are pages.
                                if (bitmap != null) {
                                    if (mode == 1) {
                                        try {
                                            DcsImage dcsImage = new DcsImage(bitmap, context);
                                            dcsImages.add(dcsImage);

                                        } catch (DcsValueNotValidException e) {
                                            Logger.error("loadSource: new DcsImage threw exception:%s", e.getMessage());
                                            e.printStackTrace();
                                        }
                                    } else if (mode == 2) {
                                        try {
                                            DcsDocument dcsImage = new DcsDocument(bitmap, context);
                                            dcsImages.add(dcsImage);

                                        } catch (DcsValueNotValidException e) {
                                            Logger.error("loadSource: new DcsDocument threw exception:%s", e.getMessage());
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Logger.error("loadSource: invalid mode.");
                                    }
                                }
                                // Page progress spans 5 to 95, e.g. with 3 pages the pages report
                                // 35, 65 and 95.
                                listener.onProgress(5 + (index + 1) * 90 / pageCount);
                                return !listener.isCancelled();
                            }
                        };
                        if (isFile) {
                            multiPageCodec.decodePdfPath((String) source, filter);
                        } else if (isArray) {
                            multiPageCodec.decodePdfBytes((byte[]) source, filter);
                        }
                        // Returns whatever pages were wrapped, even when cancellation stopped the
                        // decode early.
                        DcsImage[] images = new DcsImage[dcsImages.size()];
                        for (int i = 0; i < dcsImages.size(); i++) {
                            images[i] = dcsImages.get(i);
                        }
                        Logger.info("AllCoder: loadSource ends.");
                        return images;
                    } else {
                        if (isFile) {
                            bitmaps = multiPageCodec.decodePdfPath((String) source, null);
                        } else if (isArray) {
                            bitmaps = multiPageCodec.decodePdfBytes((byte[]) source, null);
                        }
                    }
                    break;

                case 0:
                    Logger.error("loadSource:invalid type.");
                    // Data of unknown format fails here rather than decoding to nothing.
                    throw new DcsDataFormatInvalidException();

            }
        }

        DcsImage[] images = null;
        // Null or empty bitmaps give a null result.
        if (bitmaps != null && bitmaps.length > 0) {
            Logger.info("loadSource: bmps.length=%d", bitmaps.length);
            if (listener != null) {
                if (listener.isCancelled()) {
                    return null;
                }
                // After decoding, mode 1 reports 65 and mode 2 reports 20, e.g. a JPEG loaded as
                // DcsImage reports 5, 65, 95.
                listener.onProgress(mode == 1 ? 65 : 20);
            }

            // Slots keep page order; a null bitmap, a failed constructor or an unknown mode leaves
            // null in its slot.
            images = new DcsImage[bitmaps.length];
            for (int i = 0; i < bitmaps.length; i++) {
                Bitmap bitmap = bitmaps[i];
                if (bitmap != null) {
                    if (mode == 1) {
                        try {
                            images[i] = new DcsImage(bitmap, context);

                        } catch (DcsValueNotValidException e) {
                            Logger.error("loadSource: new DcsImage threw exception:%s", e.getMessage());
                            e.printStackTrace();
                        }
                    } else if (mode == 2) {
                        try {
                            images[i] = new DcsDocument(bitmap, context);

                        } catch (DcsValueNotValidException e) {
                            Logger.error("loadSource: new DcsDocument threw exception:%s", e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        Logger.error("loadSource: invalid mode.");
                    }
                }
            }
            if (listener != null) {
                if (listener.isCancelled()) {
                    // If cancelled at this point, the images built so far are still returned,
                    // without the 95 report.
                    return images;
                }
                listener.onProgress(95);
            }
        }
        Logger.info("AllCoder: loadSource ends.");
        return images;
    }

    /**
     * Always throws, so no file is written.
     */
    public void saveFile(DcsImage[] images, String outputPath, DcsEncodeParameter parameter, ProgressListener progressListener) {
        throw new DcsNoPermissionException("No storage write permission.");
    }

    /**
     * Returns null when the images are null or empty, when parameter is null, or when cancelled
     * before encoding. Every element must be non-null, since getImage is called on each.
     */
    public ByteArrayOutputStream saveToStream(DcsImage[] dcsImages, DcsEncodeParameter parameter, final ProgressListener progressListener) {
        Logger.info("AllCoder:saving DcsImages to ByteArrayOutputStream begins.");
        ByteArrayOutputStream baos = null;
        if (dcsImages != null && dcsImages.length > 0 && parameter != null) {
            Bitmap[] bitmaps = new Bitmap[dcsImages.length];
            for (int i = 0; i < dcsImages.length; i++) {
                bitmaps[i] = dcsImages[i].getImage();
            }
            Logger.info("save: gets bitmaps finished.");
            if (progressListener != null) {
                if (progressListener.isCancelled()) {
                    return null;
                }
                progressListener.onProgress(5);
            }

            // A PDF parameter encodes every bitmap as a page; any other parameter encodes only
            // bitmaps[0].
            if (parameter instanceof DcsPDFEncodeParameter) {
                baos = multiPageCodec.encodeBitmapsToBytes(bitmaps, (DcsPDFEncodeParameter) parameter, progressListener);
            } else {
                baos = bitmapCodec.encodeToStream(bitmaps[0], parameter, progressListener);
            }
            if (progressListener != null) {
                if (progressListener.isCancelled()) {
                    // If cancelled after encoding, the encoded stream is still returned, skipping
                    // the 95 report.
                    return baos;
                }
                progressListener.onProgress(95);
            }
        }
        Logger.info("AllCoder:saving DcsImages to ByteArrayOutputStream begins.");
        return baos;
    }

    // Returns 1 for PNG, 2 for JPEG, 4 for PDF and 0 for anything else
    private int detectType(byte[] data) {
        // Fewer than 4 bytes give 0, which loadSource rejects.
        if (data.length >= 4) {
            byte c1 = data[0];
            byte c2 = data[1];
            byte c3 = data[2];
            byte c4 = data[3];
            // Only the first four entries of this PNG signature are compared. The (byte) cast
            // makes the first entry -119, matching the signed byte read from data.
            int[] checker = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
            Logger.info("c1:%d, c2:%d, c3:%d, c4:%d", (int) c1, (int) c2, (int) c3, (int) c4);

            if ((c1 == checker[0]) && (c2 == checker[1]) && (c3 == checker[2]) && (c4 == checker[3])) {
                return 1;
            } else if ((c1 == (byte) 0xff) && (c2 == (byte) 0xd8)) {
                return 2;
            } else if ((c1 == 0x25) && (c2 == 0x50 || c2 == 0x70) && (c3 == 0x44 || c3 == 0x64) && (c4 == 0x46 || c4 == 0x66)) {
                return 4;
            }
        }
        return 0;
    }
}
