package com.facebook.react.modules.core;

/**
 * Stand-in for React Native's DeviceEventManagerModule, of which the app uses the JavaScript
 * module that receives device events; ReactContext.getJSModule gives one that records and prints
 * them (JavaScriptSide).
 */
public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
