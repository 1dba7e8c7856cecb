/*
 * Routes image display and Activity lifecycle calls to one BGAImageLoader kept in a static field
 * and shared by every caller. On first use the loader is built lazily: a BGAGlideImageLoader when
 * the Glide class can be loaded, otherwise a RuntimeException, unless setLoader already supplied
 * one. Every display overload funnels into the width/height variant, which logs and drops any
 * exception, while resume and pause call the loader unguarded.
 */
package com.talreren.camerasdk.view.internal;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import com.talreren.camerasdk.utils.BGAGlideImageLoader;
import com.talreren.camerasdk.utils.BGAImageLoader;

public class ImageLoaderFacade {
    private static final String TAG = "a";

    /**
     * Null until getLoader builds it or setLoader assigns it.
     */
    private static BGAImageLoader loader;

    private ImageLoaderFacade() {

    }

    /**
     * The outer null test skips the lock once a loader exists; the inner test stops two threads
     * that both passed the outer test from each building a loader.
     */
    private final static BGAImageLoader getLoader() {
        if (loader == null) {
            synchronized (ImageLoaderFacade.class) {
                if (loader == null) {
                    if (isClassPresent("com.bumptech.glide.Glide")) {
                        loader = new BGAGlideImageLoader();
                    } else {
                        throw new RuntimeException("not configure");
                    }
                }
            }
        }
        return loader;
    }


    public static void resume(Activity context) {

        getLoader().resume(context);
    }


    /**
     * Takes effect for all later calls; passing null makes the next getLoader run Glide detection
     * again.
     */
    public static void setLoader(BGAImageLoader loader) {
        ImageLoaderFacade.loader = loader;
    }

    /**
     * Class.forName also initializes the class when found; only ClassNotFoundException maps to
     * false.
     */
    private final static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Any Exception, including the "not configure" RuntimeException from getLoader, is logged at
     * debug level and swallowed, so the ImageView keeps whatever it showed before.
     */
    public static void display(final ImageView view, int width, int height, final String path,
                               final int loadFailed, final int def, BGAImageLoader.DisplayCallback callback) {
        try {

            getLoader().display(view, path, width, height, loadFailed, def, callback);
        } catch (Exception e) {
            Log.d(TAG, "Display failure:" + e.getMessage());
        }
    }

    /**
     * Square target: size is used as both width and height.
     */
    public static void display(final ImageView view, final int size, final String path,
                               final int loadFailed, final int def, BGAImageLoader.DisplayCallback callback) {
        display(view, size, size, path, loadFailed, def, callback);
    }
    public static void display(final ImageView view, final int size, final String path,
                               final int loadFailed, final int def) {
        display(view, size, path, loadFailed, def, null);

    }
    /**
     * defImg serves as both the failure image and the default image, with no callback.
     */
    public static void display(final ImageView view, final int size, final String path,
                               final int defImg) {
        display(view, size, path, defImg, defImg);

    }

    public static void pause(Activity context) {
        getLoader().pause(context);
    }
}
