/*
 * Sends native low-memory warnings to the React Native JavaScript side as device events, attaching
 * the current heap usage as a string. The enum maps each native event to the name JavaScript
 * listens for.
 */
package com.rensaza.loadboard.android.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class NativeEventObserver {

    public enum Events {
        onLowMemory("onMemoryWarning");

        public String eventName;

        Events(String eventName) {
            this.eventName = eventName;
        }
    }

    public static void onLowMemory(ReactContext context) {
        WritableMap params = Arguments.createMap();
        // The map sent is {"memoryUsage": "<n>MB"}, e.g. "50MB", using the figure from
        // UtilityFunctions.getMemoryUsage.
        params.putString("memoryUsage", UtilityFunctions.getMemoryUsage());
        sendEvent(context, Events.onLowMemory, params);
    }

    private static void sendEvent(ReactContext reactContext, Events event, @Nullable WritableMap params) {
        // Emits through RCTDeviceEventEmitter under the enum's eventName, so onLowMemory reaches
        // JavaScript as "onMemoryWarning".
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event.eventName, params);
    }
}
