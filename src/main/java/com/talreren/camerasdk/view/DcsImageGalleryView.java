package com.talreren.camerasdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talreren.camerasdk.model.DcsBuffer;

/**
 * A preset View Widget (Based on Android widget "FrameLayout") that displays a collection of captured images. You can browse the captured images by using this view.
 * <p></p>
 * <strong>Bind to a {@link DcsBuffer}.</strong>
 * <p></p>
 * The view mode can be one of:
 * <ul>
 *     <li>{@link #DIVME_MULTIPLE}</li>
 *     <li>{@link #DIVME_SINGLE}</li>
 * </ul>
 *
 */
public abstract class DcsImageGalleryView extends FrameLayout {
    /**
     * {@link #getImageGalleryViewmode()}
     */
    public static final int DIVME_SINGLE = 0x3002;
    /**
     * {@link #getImageGalleryViewmode()}
     */
    public static final int DIVME_MULTIPLE = 0x3001;

    /**
     * The AttributeSet constructor lets the view be inflated from a layout XML.
     */
    public DcsImageGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the buffer whose images are shown. Indices from getSelectedIndices and listener
     * callbacks refer to positions in this buffer.
     */
    protected abstract void setBuffer(DcsBuffer buffer);

    /**
     * <p>Returns the selected indices of the host buffer</p>
     */
    public abstract int[] getSelectedIndices();

    /**
     * <p>Sets the selected images in the host buffer with the given indices</p>
     */
    public abstract void setSelectedIndices(int[] indices);

    /**
     * <p>enter selection mode</p>
     */
    public abstract void enterSelectMode();

    /**
     * <p>enter normal mode</p>
     */
    public abstract void enterNormalMode();

    /**
     * <p>drag sort mode</p>
     */
    public abstract void enterManualSortMode();

    /**
     * <p>set image gallery view mode, can be DIVME_SINGLE / DIVME_MULTIPLE</p>
     */
    public abstract void setImageGalleryViewmode(int mode);

    /**
     * Returns DIVME_SINGLE or DIVME_MULTIPLE as set through setImageGalleryViewmode. These are
     * plain ints, and nothing in this class rejects other values.
     */
    public abstract int getImageGalleryViewmode();

    /**
     * @param listener The callback function when the user tap the images.
     */
    public abstract void setListener(DcsImageGalleryViewListener listener);
}
