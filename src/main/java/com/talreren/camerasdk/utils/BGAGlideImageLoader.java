/*
 * Loads gallery photos through Glide. display decodes a path at the given size into the ImageView,
 * with placeholder and error drawables, and then tells the optional callback. pause and resume
 * stop and restart the Glide requests tied to an activity.
 */
package com.talreren.camerasdk.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * The Glide-backed loader the gallery installs in ImageLoaderFacade.
 */
public class BGAGlideImageLoader extends BGAImageLoader {

    @Override
    public void display(final ImageView imageView, final String path, int width, int height, int loadFailed,
                        int def, final DisplayCallback callback) {
        // dontAnimate makes the photo replace the placeholder at once, with no cross-fade.
        RequestOptions options = new RequestOptions()
                .override(width, height)
                .placeholder(def)
                .error(loadFailed)
                .dontAnimate();
        Glide.with(imageView.getContext()).load(path).apply(options).into(new DrawableImageViewTarget(imageView) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // super sets the drawable first, so the callback sees the photo already shown; a
                // failed load never reaches onResourceReady, so the callback is not called then.
                super.onResourceReady(resource, transition);
                if (callback != null) {
                    callback.onSuccess(imageView, path);
                }
            }
        });
    }

    @Override
    public void pause(Activity activity) {
        Glide.with(activity).pauseRequests();
    }

    @Override
    public void resume(Activity activity) {
        Glide.with(activity).resumeRequests();
    }
}
