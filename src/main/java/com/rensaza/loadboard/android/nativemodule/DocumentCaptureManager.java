/*
 * Registers a native document-capture view with React Native and drives it from JavaScript.
 * JavaScript sends commands by name. getCommandsMap turns each name into an integer id, and
 * receiveCommand dispatches each id to a method on the wrapper view. createViewInstance sets the
 * capture SDK's license before it builds and initialises each view. The exported bubbling events
 * are the names the view can report back to JavaScript props.
 */
package com.rensaza.loadboard.android.nativemodule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.talreren.camerasdk.exception.DcsValueNotValidException;
import com.talreren.camerasdk.view.DcsView;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.rensaza.loadboard.android.views.DCSWrapperView;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DocumentCaptureManager extends ViewGroupManager<DCSWrapperView> {

    // View methods
    private static final int DISPLAY_CAMERA = 1;
    /**
     * Each id here is paired with a JavaScript command name in getCommandsMap and handled in
     * receiveCommand. Ids must stay distinct, or two commands would reach the same case.
     */
    private static final int SELECT_DOCUMENTS = 2;
    private static final int DELETE_SELECTED = 3;
    private static final int GALLERY_MODE = 4;
    private static final int IMAGE_CHOOSEN = 5;
    private static final int SAVE_DOCUMENT = 6;
    private static final int DELETE_ALL = 7;


    /**
     * JavaScript looks up the native component by this name.
     */
    public static final String REACT_CLASS = "DocumentManagerCapture";

    @Nonnull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public void receiveCommand(
            final DCSWrapperView documentCaptureView,
            final int commandId,
            @Nullable final ReadableArray args) {
        // An id with no matching case falls through the switch and does nothing.
        switch (commandId) {
            case DISPLAY_CAMERA:
                documentCaptureView.displayCamera();
                break;
            case SELECT_DOCUMENTS:
                documentCaptureView.enterSelectMode();
                break;
            case DELETE_SELECTED:
                documentCaptureView.deleteSelected();
                break;
            case DELETE_ALL:
                documentCaptureView.deleteAll();
                break;
            case GALLERY_MODE:
                documentCaptureView.displayGallery();
                break;
            case IMAGE_CHOOSEN:
                // The image arrives as a Base64-encoded string
                String stringImage = args.getString(0);
                // Base64.DEFAULT also accepts line breaks in the string. The decoded bytes must be
                // a complete image file for BitmapFactory to read.
                byte[] decodedString = Base64.decode(stringImage, Base64.DEFAULT);
                // decodeByteArray returns null when the bytes are not a supported image format.
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                documentCaptureView.addImage(decodedByte);
                break;
            case SAVE_DOCUMENT:
                documentCaptureView.SavePdf();
                break;
        }
    }




    @Override
    public boolean needsCustomLayoutForChildren() {
        // True tells React Native that this view lays out its own children, so the layout engine
        // does not position them.
        return true;
    }

    @Nullable
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Each entry maps an event name to the same name as its bubbled registration. The view
        // must dispatch events under exactly these names for the matching JavaScript props to
        // fire.
        return MapBuilder.builder()
                .put("onShowUI",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onShowUI")))
                .put("onSelectedChange",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onSelectedChange")))
                .put("onImageAmountChanged",MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onImageAmountChanged")))
                .put("onDocumentSaved", MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onDocumentSaved")))
                .put("onCancelScan", MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onCancelScan")))
                .build();
    }

    @Nonnull
    @Override
    protected DCSWrapperView createViewInstance(@Nonnull final ThemedReactContext reactContext) {

        try {
            // The license is set before the view is built. If it is rejected, the stack trace is
            // printed and the view is still created.
            DcsView.setLicense(reactContext, getLicense());
        } catch (DcsValueNotValidException e) {
            e.printStackTrace();
        }

        // The current activity is passed alongside the themed context, and can be null when no
        // activity is attached.
        final DCSWrapperView view = new DCSWrapperView(reactContext, reactContext.getCurrentActivity());
        // The view is initialised right after construction, before React Native receives it.
        view.init();
        return view;

    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // One name and id pair per command constant. The names are what JavaScript dispatches, and
        // the ids must match the cases in receiveCommand.
        return MapBuilder.of(
                "displayDocumentCamera",
                DISPLAY_CAMERA,
                "selectDocuments",
                SELECT_DOCUMENTS,
                "deleteDocuments",
                DELETE_SELECTED,
                "galleryMode",
                GALLERY_MODE,
                "imageChoosen",
                IMAGE_CHOOSEN,
                "saveDocument",
                SAVE_DOCUMENT,
                "deleteAll",
                DELETE_ALL
        );
    }

    /**
     * Supplies the license string that createViewInstance passes to DcsView.setLicense for every
     * new view.
     */
    static final String getLicense() {
        final String license = "YOUR_TALREREN_LICENSE_KEY";
        return license;
    }
}
