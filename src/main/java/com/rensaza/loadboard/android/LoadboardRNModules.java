/*
 * Registers the app's own native code with React Native: one view manager for document capture and
 * five native modules, each built with the same React application context. MainApplication appends
 * this package to the autolinked package list, so these modules sit alongside the library ones.
 */
package com.rensaza.loadboard.android;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.rensaza.loadboard.android.nativemodule.AndroidSettingsHelper;
import com.rensaza.loadboard.android.nativemodule.DocumentCaptureManager;
import com.rensaza.loadboard.android.nativemodule.InAppReview;
import com.rensaza.loadboard.android.nativemodule.LoadboardBuildConfig;
import com.rensaza.loadboard.android.nativemodule.LocationListenerBridge;
import com.rensaza.loadboard.android.nativemodule.NativeParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadboardRNModules implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {

        // The only view manager this package exposes; the context argument is not needed for it.
        return Arrays.<ViewManager>asList(
                new DocumentCaptureManager()
        );
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A mutable list is filled one module at a time and returned in the order added.
        List<NativeModule> nativeModules = new ArrayList<>();

        nativeModules.add(new LoadboardBuildConfig(reactContext));
        nativeModules.add(new AndroidSettingsHelper(reactContext));
        nativeModules.add(new LocationListenerBridge(reactContext));
        nativeModules.add(new NativeParameters(reactContext));
        nativeModules.add(new InAppReview(reactContext));

        return nativeModules;
    }
}
