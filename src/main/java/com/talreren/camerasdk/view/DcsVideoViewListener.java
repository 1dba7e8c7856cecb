package com.talreren.camerasdk.view;

import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;

/**
 * Callbacks from DcsVideoView around capture and document detection, and for taps on the toolbar.
 */
public interface DcsVideoViewListener {

    /**
     *  This method is called after the image captured.
     * @param view
     * @param image   The image captured.
     */
    void onPostCapture(DcsVideoView view, DcsImage image);

    /**
     *  This method is called whenever a document is detected.
     * @param view
     * @param document The document detected.
     */
    void onDocumentDetected(DcsVideoView view, DcsDocument document);

    /**
     * This method is called before the image captured
     *
     * @param view
     * @return You may return false to cancel the capture.
     */
    boolean onPreCapture(DcsVideoView view);

    /**
     * This method is called when the capture fails.
     *
     * @param view
     * @param e The failure.
     */
    void onCaptureFailure(DcsVideoView view, DcsException e);

    /**
     * Called when the cancel toolbar item is tapped.
     */
    void onCancelTapped(DcsVideoView view);

    /**
     * Called when the capture toolbar item is tapped, in addition to the capture flow itself.
     */
    void onCaptureTapped(DcsVideoView view);
}
