package com.facebook.react;

/**
 * Stand-in for React Native's ReactApplication: an application that hosts a ReactNativeHost.
 */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
