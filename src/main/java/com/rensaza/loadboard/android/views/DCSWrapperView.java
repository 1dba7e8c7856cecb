/*
 * Wraps the camera SDK's combined camera, gallery and editor view in a LinearLayout for React
 * Native, and forwards gallery, editor, camera and save callbacks to the JS side as view events.
 * Images reach one shared buffer either from the camera or from addImage. Captured images have
 * their buffer index recorded in indexesToResize, which every deletion keeps in step. SavePdf
 * appends a copy of each buffered image, recompressing the tracked ones, and writes only the
 * copies to a PDF asynchronously; onDocumentSaved then deletes the copies and reports the path.
 * init must run before any other method, since it inflates the layout and sets dcsView.
 */
package com.rensaza.loadboard.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Choreographer;
import android.view.View;
import android.widget.LinearLayout;

import com.talreren.camerasdk.exception.DcsException;
import com.talreren.camerasdk.io.DcsPDFEncodeParameter;
import com.talreren.camerasdk.io.ISave;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;
import com.talreren.camerasdk.view.DcsDocumentEditorView;
import com.talreren.camerasdk.view.DcsDocumentEditorViewListener;
import com.talreren.camerasdk.view.DcsImageGalleryView;
import com.talreren.camerasdk.view.DcsImageGalleryViewListener;
import com.talreren.camerasdk.view.DcsVideoView;
import com.talreren.camerasdk.view.DcsVideoViewListener;
import com.talreren.camerasdk.view.DcsView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.rensaza.loadboard.android.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class DCSWrapperView extends LinearLayout {
    /**
     * Event names passed to receiveEvent together with this view's id; each one belongs to one of
     * the notify methods below.
     */
    public static final String DOCUMENT_SAVED_CALLBACK_NAME = "onDocumentSaved";
    public static final String TOGGLE_UI_CALLBACK_NAME = "onShowUI";
    public static final String SCAN_CANCEL_CALLBACK_NAME = "onCancelScan";
    public static final String IMG_ADDED_CALLBACK_NAME = "onImageAmountChanged";
    public static final String SELECT_CHANGE_CALLBACK_NAME = "onSelectedChange";
    private DcsView dcsView;
    private Context context;
    private Activity currentActivity;
    /**
     * True while the gallery is in select mode, where single taps must not open the editor;
     * displayCamera, displayGallery and deleteSelected clear it.
     */
    private Boolean isSelecting = false;
    /** Whether the editor shows a fresh capture, which a Cancel drops, rather than a gallery tap. */
    private boolean isEditingCapture = false;
    /**
     * Buffer indices of captured images that are recompressed before saving; kept in step with
     * deletions in deleteSelected, hasCancelledEdit and deleteAll.
     */
    private ArrayList<Integer> indexesToResize = new ArrayList<>();
    /**
     * Buffer count just before the last SavePdf appended its copies; onDocumentSaved deletes
     * entries from this index onward. It stays -1 until the first save.
     */
    private int initialAdjustedImagesSize = -1;

    /**
     * Only stores the contexts; the SDK view does not exist until init runs.
     */
    public DCSWrapperView(Context context, Activity currentActivity) {
        super(context);
        this.context = context;
        this.currentActivity = currentActivity;
    }

    // View ids: 4096 camera, 4097 gallery, 4098 editor
    public void init() {
        // Inflating attaches the layout to this view, so dcsView can be found among its children.
        // Clearing the buffer makes each new wrapper start with no images, matching the empty
        // indexesToResize.
        inflate(this.context, R.layout.dcs_view_wrapper, this);
        this.dcsView = this.findViewById(R.id.dcsview_id);
        this.dcsView.getBuffer().deleteAll();
        this.dcsView.setCurrentView(DcsView.DVE_IMAGEGALLERYVIEW);
        this.dcsView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // A capture leads into the editor, and every cancel or OK returns to the gallery. The
        // listeners below rely on this flow; for example, hasCancelledEdit assumes the edited
        // capture is the last buffer entry.
        this.dcsView.getVideoView().setNextViewAfterCapture(DcsView.DVE_EDITORVIEW);
        this.dcsView.getVideoView().setNextViewAfterCancel(DcsView.DVE_IMAGEGALLERYVIEW);
        this.dcsView.getDocumentEditorView().setNextViewAfterOK(DcsView.DVE_IMAGEGALLERYVIEW);
        this.dcsView.getDocumentEditorView().setNextViewAfterCancel(DcsView.DVE_IMAGEGALLERYVIEW);
        this.dcsView.getVideoView().setListener(new CameraViewListener(this));
        this.dcsView.getImageGalleryView().setListener(new ImageGalleryViewListener(this));
        this.dcsView.getDocumentEditorView().setListener(new DocumentEditorViewListener(this));
        this.setupLayoutHack();
    }

    //LAYOUT HACK

    // Re-posts itself every frame so children are laid out and global-layout listeners fire on
    // each frame, not only when the parent requests layout; removed while the view is detached.
    private final Choreographer.FrameCallback layoutHack = new android.view.Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            manuallyLayoutChildren();
            getViewTreeObserver().dispatchOnGlobalLayout();
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    void setupLayoutHack() {
        // Removing first keeps the callback queued at most once, since both init and
        // onAttachedToWindow call this.
        Choreographer.getInstance().removeFrameCallback(layoutHack);
        Choreographer.getInstance().postFrameCallback(layoutHack);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupLayoutHack();
    }

    @Override
    protected void onDetachedFromWindow() {
        Choreographer.getInstance().removeFrameCallback(layoutHack);
        super.onDetachedFromWindow();
    }

    /**
     * Measures and lays out all children manually so that they fill this view.
     */
    void manuallyLayoutChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Example: a wrapper measured at 1080 by 1920 forces each child to exactly 1080 by
            // 1920 and places it at the top-left corner.
            child.measure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), View.MeasureSpec.EXACTLY));
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    //METHODS TO INTERACT WITH THE DCS SDK

    public void displayCamera() {
        this.isSelecting = false;
        this.dcsView.setCurrentView(DcsView.DVE_VIDEOVIEW);
        // Hides the React Native UI by sending onShowUI with false while the camera is shown.
        displayRNUI(false);
    }

    public void enterSelectMode() {
        this.isSelecting = true;
        this.dcsView.getImageGalleryView().enterSelectMode();
    }

    public void deleteSelected() {
        // Selected indices are read again after each deletion, so each pass deletes the first
        // selected entry until none remain.
        while (this.dcsView.getImageGalleryView().getSelectedIndices().length > 0) {
            Integer first = this.dcsView.getImageGalleryView().getSelectedIndices()[0];
            this.dcsView.getBuffer().delete(first);

            // remove with an Integer removes that value, not a position. Tracked indices above the
            // deleted one then shift down by one to match the buffer. Example: tracked [1, 3],
            // deleting 2 leaves [1, 2].
            this.indexesToResize.remove(first);

            for (int i = 0; i < this.indexesToResize.size(); i++) {
                Integer trackedIndex = this.indexesToResize.get(i);

                if (trackedIndex > first) {
                    indexesToResize.set(i, trackedIndex - 1);
                }
            }
        }

        this.isSelecting = false;
        // Sends the new image count once, after all deletions.
        onImageAmountChanged();
    }

    public void displayGallery() {
        this.isSelecting = false;
        this.dcsView.setCurrentView(DcsView.DVE_IMAGEGALLERYVIEW);
        this.dcsView.getImageGalleryView().enterNormalMode();
        this.displayRNUI(true);
    }

    public void addImage(Bitmap image) {
        // Added images are not tracked in indexesToResize, so they are copied without
        // recompression when saving.
        DcsDocument document = new DcsDocument(image, this.context);
        this.dcsView.getBuffer().appendDocument(document);
        displayGallery();
        onImageAmountChanged();
    }

    //NOTIFY REACT NATIVE

    private void hasCancelledScan(boolean scanWasCancelled) {
        // Each notify method assumes the view's context is a ReactContext; the cast throws
        // ClassCastException otherwise.
        WritableMap event = Arguments.createMap();
        event.putBoolean("cancelScan", scanWasCancelled);
        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), SCAN_CANCEL_CALLBACK_NAME, event);
    }

    private void hasCancelledEdit() {
        // Assumes the fresh capture is the last buffer entry, so no tracked index lies above it
        // and none need shifting; remove takes the Integer as a value.
        Integer currentEdited = this.dcsView.getBuffer().getCount() - 1;
        this.dcsView.getBuffer().delete(currentEdited);
        this.indexesToResize.remove(currentEdited);
    }

    private void displayRNUI(boolean shouldDisplay) {
        WritableMap event = Arguments.createMap();
        event.putBoolean("shouldDisplay", shouldDisplay);
        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), TOGGLE_UI_CALLBACK_NAME, event);
    }

    private void onSelectionChange(int amount) {
        WritableMap event = Arguments.createMap();
        event.putInt("amountSelected", amount);
        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), SELECT_CHANGE_CALLBACK_NAME, event);
    }

    private void onImageAmountChanged() {
        WritableMap event = Arguments.createMap();
        // Reports the total buffer count, not the size of the change.
        event.putInt("amount", this.dcsView.getBuffer().getCount());
        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), IMG_ADDED_CALLBACK_NAME, event);
    }

    private void onDocumentSaved(String url, boolean savedSuccesful) {
        // Number of copies that SavePdf appended. Example: 3 originals become 6 entries, so 3
        // deletions at index 3 each remove whichever copy has slid into that slot, leaving the
        // originals.
        int amount = this.dcsView.getBuffer().getCount() - this.initialAdjustedImagesSize;

        while(amount > 0) {
            this.dcsView.getBuffer().delete(this.initialAdjustedImagesSize);
            --amount;
        }

        WritableMap event = Arguments.createMap();
        // On failure the path is an empty string and success is false.
        event.putString("document", url);
        event.putBoolean("success", savedSuccesful);
        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), DOCUMENT_SAVED_CALLBACK_NAME, event);
    }

    //DELETE ALL BUFFERED IMAGES

    public void deleteAll() {
        this.dcsView.getBuffer().deleteAll();
        // Clearing the tracking as well keeps stale indices from marking later images for
        // recompression.
        this.indexesToResize.clear();
    }

    //SAVE PDF
    
    public void SavePdf(){
        // The copies are appended after the originals, so the save covers indices
        // adjustedImagesSize through count - 1. Example: 3 images give copies at 3, 4 and 5, and
        // documentIndexes [3, 4, 5].
        int adjustedImagesSize = adjustDocumentsSize();
        // Every save writes to this same path in the app's internal files directory.
        String filePath = this.context.getFilesDir().getAbsolutePath() + "/123lbdoc.pdf";
        DcsPDFEncodeParameter encodeParameter = new DcsPDFEncodeParameter();
        int[] documentIndexes = new int[this.dcsView.getBuffer().getCount() - adjustedImagesSize];
        // Stored for onDocumentSaved, which runs later from the asynchronous save listener.
        this.initialAdjustedImagesSize = adjustedImagesSize;

        for (int i = adjustedImagesSize; i < this.dcsView.getBuffer().getCount(); i++) {
            documentIndexes[i-adjustedImagesSize] = i;
        }

        this.dcsView.getIO().saveAsync(documentIndexes, filePath, encodeParameter, new SaveListener(this, filePath));
    }

    private int adjustDocumentsSize() {
        // Read before the loop so that only the originals are copied, not the copies the loop
        // appends.
        int size = this.dcsView.getBuffer().getCount();

        for (int i = 0; i < size; i++) {
            Bitmap image;
            DcsDocument doc = (DcsDocument) this.dcsView.getBuffer().get(i);

            // Tracked captures are encoded as JPEG at quality 40 and decoded back; other images
            // are copied as they are.
            if (this.indexesToResize.contains(i)) {
                Bitmap auxImage = doc.getImage();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                auxImage.compress(Bitmap.CompressFormat.JPEG, 40, stream);
                byte[] byteArray = stream.toByteArray();
                image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            } else {
                image = doc.getImage();
            }

            this.dcsView.getBuffer().appendImage(new com.talreren.camerasdk.model.DcsImage(image, this.context));
        }

        // The originals keep their indices (the copies are dropped after the save), so the list
        // stays for the next save.
        return size;
    }

    //VIEW LISTENERS THAT THE DCS SDK USES

    private class ImageGalleryViewListener implements DcsImageGalleryViewListener {

        private DCSWrapperView viewInstance;

        public ImageGalleryViewListener(DCSWrapperView viewInstance) {
            this.viewInstance = viewInstance;
        }

        @Override
        public void onSelectChanged(DcsImageGalleryView dcsImageGalleryView, int[] ints) {
            // Sends the gallery's current selected count rather than using the callback's array.
            this.viewInstance.onSelectionChange(dcsImageGalleryView.getSelectedIndices().length);
        }

        @Override
        public void onSingleTap(DcsImageGalleryView dcsImageGalleryView, int i) {
            // Taps open the editor only in normal gallery mode, and only for an index inside the
            // buffer.
            if (!this.viewInstance.isSelecting && this.viewInstance.dcsView.getCurrentView() == DcsView.DVE_IMAGEGALLERYVIEW) {
                if (i >= 0 && i < this.viewInstance.dcsView.getBuffer().getCount()) {
                    // A tapped image is an existing one, so a Cancel in the editor must not delete
                    // it.
                    this.viewInstance.isEditingCapture = false;
                    // The editor shows the buffer's current index, so it is set before switching
                    // views.
                    this.viewInstance.dcsView.getBuffer().setCurrentIndex(i);
                    this.viewInstance.dcsView.setCurrentView(DcsView.DVE_EDITORVIEW);
                    this.viewInstance.displayRNUI(false);
                }
            }
        }

        @Override
        public void onLongPress(DcsImageGalleryView dcsImageGalleryView, int i) {

        }
    }

    private class DocumentEditorViewListener implements DcsDocumentEditorViewListener {
        private DCSWrapperView viewInstance;

        public DocumentEditorViewListener(DCSWrapperView viewInstance) {
            this.viewInstance = viewInstance;
        }

        @Override
        public void onOkTapped(DcsDocumentEditorView dcsDocumentEditorView, com.talreren.camerasdk.exception.DcsException e) {
            // Both editor outcomes put the gallery back in multiple mode, show the React Native UI
            // and report the count, which after a cancelled capture is one lower.
            this.viewInstance.dcsView.getImageGalleryView().setImageGalleryViewmode(DcsImageGalleryView.DIVME_MULTIPLE);
            this.viewInstance.displayRNUI(true);
            this.viewInstance.onImageAmountChanged();
        }

        @Override
        public void onCancelTapped(DcsDocumentEditorView dcsDocumentEditorView) {
            // Drops the last buffer entry only when the edited image is a fresh capture.
            if (this.viewInstance.isEditingCapture) {
                this.viewInstance.hasCancelledEdit();
            }
            this.viewInstance.dcsView.getImageGalleryView().setImageGalleryViewmode(DcsImageGalleryView.DIVME_MULTIPLE);
            this.viewInstance.displayRNUI(true);
            this.viewInstance.onImageAmountChanged();
        }
    }

    private class CameraViewListener implements DcsVideoViewListener {
        private DCSWrapperView viewInstance;

        public CameraViewListener(DCSWrapperView viewInstance) {
            this.viewInstance = viewInstance;
        }

        @Override
        public void onCancelTapped(DcsVideoView dcsVideoView) {
            this.viewInstance.displayRNUI(true);
            // Shows the React Native UI again and reports the cancellation; the SDK itself returns
            // to the gallery, as set in init.
            this.viewInstance.hasCancelledScan(true);
        }

        @Override
        public void onPostCapture(DcsVideoView dcsVideoView, com.talreren.camerasdk.model.DcsImage dcsImage) {
            // Records the last buffer index as the new capture's slot for recompression at save
            // time, and marks the editor session as a capture so that Cancel removes it.
            this.viewInstance.indexesToResize.add(this.viewInstance.dcsView.getBuffer().getCount() - 1);
            this.viewInstance.isEditingCapture = true;
        }

        @Override
        public void onCaptureFailure(DcsVideoView dcsVideoView, com.talreren.camerasdk.exception.DcsException e) {

        }

        @Override
        public boolean onPreCapture(DcsVideoView dcsVideoView) {
            return true;
        }

        @Override
        public void onCaptureTapped(DcsVideoView dcsVideoView) {

        }

        @Override
        public void onDocumentDetected(DcsVideoView dcsVideoView, DcsDocument dcsDocument) {

        }
    }

    private class SaveListener implements ISave {
        private DCSWrapperView viewInstance;
        private String savePath;

        public SaveListener(DCSWrapperView viewInstance, String savePath) {
            this.viewInstance = viewInstance;
            this.savePath = savePath;
        }

        @Override
        public void onSaveSuccess(Object o) {
            // Reports the path fixed when the save started.
            this.viewInstance.onDocumentSaved(savePath, true);
        }

        @Override
        public void onSaveFailure(Object o, com.talreren.camerasdk.exception.DcsException e) {
            this.viewInstance.onDocumentSaved("", false);
        }

        @Override
        public boolean onSaveProgress(int i) {
            return true;
        }
    }
}
