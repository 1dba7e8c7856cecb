package com.facebook.react.bridge;

/**
 * Stand-in for React Native's WritableMap: an object that native code fills for JavaScript.
 */
public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putString(String key, String value);
}
