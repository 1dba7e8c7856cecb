package com.talreren.camerasdk.io.dcscamera.cameraview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The view that shows the lens's preview, and the surface (Output) the lens draws on. It scales
 * its view so that the preview keeps its proportions and covers the parent, overflowing on one
 * side and centred, and tells its ViewListener when the surface comes and goes.
 */
abstract class BasePreview<T extends View, Output> {

    private final ViewListener listener;
    private final T view;
    // the surface, as laid out
    private int surfaceWidth;
    private int surfaceHeight;
    // the preview stream of the lens, turned as the view shows it
    private int streamWidth;
    private int streamHeight;

    /**
     * createView runs inside this constructor, before a subclass's own fields are set, so it must
     * not rely on them.
     */
    BasePreview(Context context, ViewGroup parent, ViewListener callback) {
        listener = callback;
        view = createView(context, parent);
    }

    protected abstract T createView(Context context, ViewGroup parent);

    abstract Class<Output> getSurfaceClass();

    /**
     * The surface to hand to the lens, or null while there is none.
     */
    abstract Output getOutput();

    final T getView() {
        return view;
    }

    /**
     * The size of the preview stream changed (the lens was opened with another preview size).
     */
    void onSizeChanged(int width, int height) {
        streamWidth = width;
        streamHeight = height;
        crop();
    }

    /**
     * The size is stored and the view scaled before the listener hears, so the lens is bound to a
     * surface already cropped.
     */
    protected final void onSurfaceAvailable(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        crop();
        listener.onSurfaceAvailable();
    }

    protected final void onSurfaceSizeChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        crop();
    }

    protected final void onSurfaceDestroyed() {
        // Zero sizes make crop do nothing until a surface comes back.
        surfaceWidth = 0;
        surfaceHeight = 0;
        listener.onSurfaceDestroyed();
    }

    private void crop() {
        // Nothing to scale until both the surface and the stream sizes are known.
        if (surfaceWidth == 0 || surfaceHeight == 0 || streamWidth == 0 || streamHeight == 0) {
            return;
        }
        float viewRatio = (float) surfaceWidth / surfaceHeight;
        float streamRatio = (float) streamWidth / streamHeight;
        // the surface stretches the stream to the view; scaling the view back gives the stream its
        // own proportions, larger than the view on one side
        if (streamRatio > viewRatio) {
            view.setScaleX(streamRatio / viewRatio);
            view.setScaleY(1f);
        } else {
            view.setScaleX(1f);
            view.setScaleY(viewRatio / streamRatio);
        }
    }
}
