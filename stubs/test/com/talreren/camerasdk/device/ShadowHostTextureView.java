package com.talreren.camerasdk.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the renderer's part in android.view.TextureView, which the host never gives a
 * SurfaceTexture (its window is laid out but never drawn) and draws on a software canvas as an
 * empty, see-through layer: as on a device, a shown TextureView gets a SurfaceTexture of its size
 * and its listener's onSurfaceTextureAvailable when its window is next drawn, and drawn on a
 * canvas it shows its stream, dark, as the host's lens draws no picture into it. Registered in
 * robolectric.properties (shadows=).
 */
@Implements(TextureView.class)
public class ShadowHostTextureView extends ShadowTextureView implements ViewTreeObserver.OnPreDrawListener {

    @RealObject
    private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        view.getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Implementation
    protected void onDetachedFromWindowInternal() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        reflector(TextureViewReflector.class, view).onDetachedFromWindowInternal();
    }

    /** the window is drawn next: a shown view without a surface gets one, as the renderer draws it */
    @Override
    public boolean onPreDraw() {
        if (view.isShown() && !view.isAvailable()) {
            SurfaceTexture surface = new SurfaceTexture(false);
            surface.setDefaultBufferSize(view.getWidth(), view.getHeight());
            // Only mSurface is set; the framework also makes a hardware layer for the surface,
            // which this stub never creates.
            reflector(TextureViewReflector.class, view).setSurface(surface);
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
            }
        }
        return true;
    }

    @Override
    @Implementation
    protected void draw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onDetachedFromWindowInternal();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);
    }
}
