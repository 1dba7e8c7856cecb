package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for SoLoader, which loads React Native's native libraries: those have no JVM build and
 * the React Native stand-in needs none, so init has nothing to load.
 */
public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
        // No native library to load.
    }
}
