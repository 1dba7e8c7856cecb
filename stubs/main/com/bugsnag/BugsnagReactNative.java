package com.bugsnag;

import android.content.Context;

import com.bugsnag.android.Bugsnag;

/**
 * Stand-in for Bugsnag's React Native client: starts the Android client (Bugsnag), which records
 * what is reported; there are no JavaScript errors to catch here.
 */
public class BugsnagReactNative {
    public static void start(Context context) {
        Bugsnag.start(context);
    }
}
