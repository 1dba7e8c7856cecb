package com.talreren.camerasdk.io;

import android.util.Size;

/**
 * Encodes to PDF, one image per page, fitted and centred on a page of the given size.
 */
public class DcsPDFEncodeParameter extends DcsEncodeParameter {
    // US Letter, in PDF points (1/72 inch)
    private Size pageSize = new Size(612, 792);
    // 0 keeps each image as it is, 1 re-encodes it as JPEG, 2 also caps it at 1.2 times the page
    private int pdfQuality = 2;

    /**
     * The page width and height in PDF points.
     */
    public Size getPageSize() {
        // 612 by 792 points is 8.5 by 11 inches.
        return pageSize;
    }

    /**
     * 0, 1 or 2, as told at the field; 2 by default.
     */
    public int getPdfQuality() {
        return pdfQuality;
    }
}
