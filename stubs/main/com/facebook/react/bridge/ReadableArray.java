package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Stand-in for React Native's ReadableArray: an array that came from JavaScript.
 */
public interface ReadableArray {
    int size();

    String getString(int index);

    ArrayList<Object> toArrayList();
}
