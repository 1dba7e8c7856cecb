package com.talreren.camerasdk.utils;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Loads a photo from its path into an ImageView; ImageLoaderFacade holds the one in use.
 */
public abstract class BGAImageLoader {

    /**
     * Shows def while the photo loads and loadFailed if it cannot be read; the photo is decoded
     * at most at width x height. The callback, if any, hears of the photo once it is shown.
     */
    public abstract void display(ImageView imageView, String path, int width, int height, int loadFailed,
                                 int def, DisplayCallback callback);

    /**
     * Holds the activity's pending loads until resume.
     */
    public abstract void pause(Activity activity);

    public abstract void resume(Activity activity);

    public interface DisplayCallback {
        /**
         * Called with the same view and path that were given to display.
         */
        void onSuccess(ImageView view, String path);
    }
}
