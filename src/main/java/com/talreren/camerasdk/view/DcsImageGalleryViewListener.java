package com.talreren.camerasdk.view;

/**
 * Callback for the user tap action.
 */
public interface DcsImageGalleryViewListener {
    /**
     * When the user clicks and releases the image once, this callback will be invoked.
     * @param imageGalleryView the imageGalleryView
     * @param position the image index
     */
    void onSingleTap(DcsImageGalleryView imageGalleryView, int position);

    /**
     * When the selected images changed, this callback will be invoked.
     * @param imageGalleryView the imageGalleryView
     * @param indices the selected indices
     */
    void onSelectChanged(DcsImageGalleryView imageGalleryView, int[] indices);

    /**
     * When the user long press on an image, this callback will be invoked.
     * @param imageGalleryView the imageGalleryView
     * @param position the image index
     */
    void onLongPress(DcsImageGalleryView imageGalleryView, int position);
}
