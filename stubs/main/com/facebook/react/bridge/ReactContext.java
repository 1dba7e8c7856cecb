package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.ref.WeakReference;

/**
 * Stand-in for React Native's ReactContext: the context modules and views run in, which knows the
 * activity in front and hands out the JavaScript modules native code calls. Those are the two
 * event emitters, whose calls go to JavaScriptSide (recorded and printed).
 */
public class ReactContext extends ContextWrapper {
    private WeakReference<Activity> currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Only the two event emitters exist here and others throw; React Native gives any JavaScript
     * module interface.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                    (eventName, data) -> JavaScriptSide.send("event", -1, eventName, data);
            return jsInterface.cast(emitter);
        }
        if (jsInterface == RCTEventEmitter.class) {
            RCTEventEmitter emitter =
                    (targetTag, eventName, event) -> JavaScriptSide.send("view", targetTag, eventName, event);
            return jsInterface.cast(emitter);
        }
        throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy() {
        currentActivity = null;
    }
}
