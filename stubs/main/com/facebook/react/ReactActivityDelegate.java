package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for React Native's ReactActivityDelegate: on create it makes the root view, starts the
 * React application in it and shows it; it tells the instance manager when the activity resumes,
 * goes away.
 */
public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;
    private ReactRootView reactRootView;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(getContext());
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    protected Context getContext() {
        return activity;
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mainComponentName != null) {
            reactRootView = createRootView();
            reactRootView.startReactApplication(getReactNativeHost().getReactInstanceManager(), mainComponentName, null);
            activity.setContentView(reactRootView);
        }
    }

    protected void onResume() {
        getReactNativeHost().getReactInstanceManager().onHostResume(activity);
    }

    /**
     * Unlike React Native, the root view is left mounted; only the instance manager is told.
     */
    protected void onDestroy() {
        getReactNativeHost().getReactInstanceManager().onHostDestroy(activity);
    }
}
