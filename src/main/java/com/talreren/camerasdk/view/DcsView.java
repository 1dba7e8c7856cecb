package com.talreren.camerasdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.talreren.camerasdk.document.LicenseManager;
import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.io.DcsIO;
import com.talreren.camerasdk.io.DcsInnerIO;
import com.talreren.camerasdk.model.DcsBuffer;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;
import com.talreren.camerasdk.model.internal.NextViewEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The SDK's top view: the camera, the gallery, the document editor and the image editor on one
 * buffer, with one IO on that buffer. One of them shows at a time: 4096 the camera, 4097 the
 * gallery, 4098 the editor of the current entry (the document editor for a document, the image
 * editor for an image).
 */
public class DcsView extends FrameLayout {
    /**
     * The values taken by setCurrentView and NextViewEvent and returned by getCurrentView.
     */
    public static final int DVE_VIDEOVIEW = 4096;
    public static final int DVE_IMAGEGALLERYVIEW = 4097;
    public static final int DVE_EDITORVIEW = 4098;

    private final DcsEditBuffer buffer;
    private final DcsInnerIO io;
    private final DcsInnerVideoView videoView;
    private final DcsInnerImageGalleryView imageGalleryView;
    private final DcsInnerDocumentEditorView documentEditorView;
    private final DcsInnerImageEditorView imageEditorView;
    private int currentView = DVE_VIDEOVIEW;

    public DcsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One buffer shared by the IO and all four views, so they all see the same entries and
        // current index.
        buffer = new DcsEditBuffer(context);
        io = new DcsInnerIO(context);
        io.setBuffer(buffer);
        videoView = new DcsInnerVideoView(context, null);
        imageGalleryView = new DcsInnerImageGalleryView(context, null);
        documentEditorView = new DcsInnerDocumentEditorView(context, null);
        imageEditorView = new DcsInnerImageEditorView(context, null);
        // Every child starts GONE; setCurrentView picks the one that shows.
        for (View view : new View[]{videoView, imageGalleryView, documentEditorView, imageEditorView}) {
            view.setVisibility(GONE);
            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        videoView.setBuffer(buffer);
        imageGalleryView.setBuffer(buffer);
        documentEditorView.setBuffer(buffer);
        imageEditorView.setBuffer(buffer);
    }

    /**
     * On the bus while attached, like its views, so a closed screen's view and its views are let go.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hands the licence key to the SDK's licence check.
     */
    public static void setLicense(Context context, String license) {
        LicenseManager.setLicense(license);
    }

    public DcsBuffer getBuffer() {
        return buffer;
    }

    public DcsIO getIO() {
        return io;
    }

    public DcsVideoView getVideoView() {
        return videoView;
    }

    public DcsImageGalleryView getImageGalleryView() {
        return imageGalleryView;
    }

    public DcsDocumentEditorView getDocumentEditorView() {
        return documentEditorView;
    }

    public int getCurrentView() {
        return currentView;
    }

    public void setCurrentView(int view) {
        // Any other value throws before any state changes.
        if (view != DVE_VIDEOVIEW && view != DVE_IMAGEGALLERYVIEW && view != DVE_EDITORVIEW) {
            throw new DcsValueOutOfRangeException("view");
        }
        currentView = view;
        // The editor is chosen only here: a later change of the current entry does not switch
        // editors until this is called again.
        int current = buffer.getCurrentIndex();
        // With no current entry (index below 0), the entry counts as an image and the image editor
        // shows.
        boolean document = current >= 0 && buffer.get(current) instanceof DcsDocument;
        videoView.setVisibility(view == DVE_VIDEOVIEW ? VISIBLE : GONE);
        imageGalleryView.setVisibility(view == DVE_IMAGEGALLERYVIEW ? VISIBLE : GONE);
        documentEditorView.setVisibility(view == DVE_EDITORVIEW && document ? VISIBLE : GONE);
        imageEditorView.setVisibility(view == DVE_EDITORVIEW && !document ? VISIBLE : GONE);
    }

    /**
     * Delivered on the main thread because visibility may only change there; the event may be
     * posted from any thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNextViewEvent(NextViewEvent event) {
        setCurrentView(event.getNextView());
    }
}
