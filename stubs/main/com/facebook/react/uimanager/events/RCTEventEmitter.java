package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

/**
 * Stand-in for React Native's RCTEventEmitter, the JavaScript module that receives view events;
 * ReactContext.getJSModule gives one that records and prints them (JavaScriptSide).
 */
public interface RCTEventEmitter {
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
