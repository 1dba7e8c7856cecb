/*
 * Puts the camera preview on a TextureView that is inflated into the parent at construction time,
 * and hands its SurfaceTexture to the BasePreview machinery as the output surface. The
 * SurfaceTexture listener forwards each available, size-changed and destroyed event to the
 * matching base callback, and getOutput reads the texture straight from the view. Resizes from the
 * base class are also pushed into the texture's default buffer size.
 */
package com.talreren.camerasdk.io.dcscamera.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.talreren.camerasdk.R;

class TextureViewPreview extends BasePreview<TextureView, SurfaceTexture> {

    TextureViewPreview(Context context, ViewGroup parent, ViewListener callback) {
        super(context, parent, callback);
    }

    @Override
    Class<SurfaceTexture> getSurfaceClass() {
        return SurfaceTexture.class;
    }

    @Override
    void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        // The texture exists only after the view is attached and the available callback has fired,
        // so earlier resizes change only the base state.
        if (getView().getSurfaceTexture() != null) {
            getView().getSurfaceTexture().setDefaultBufferSize(width, height);
        }
    }

    @Override
    protected TextureView createView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.texture_view, parent, false);
        // Index 0 places the preview beneath any views the parent already holds.
        parent.addView(view, 0);
        TextureView textureView = view.findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                onSurfaceAvailable(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                onSurfaceDestroyed();
                // Returning true lets the TextureView release the SurfaceTexture itself, so
                // getOutput yields null afterwards.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                onSurfaceSizeChanged(width, height);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        return textureView;
    }

    @Override
    SurfaceTexture getOutput() {
        return getView().getSurfaceTexture();
    }

}
