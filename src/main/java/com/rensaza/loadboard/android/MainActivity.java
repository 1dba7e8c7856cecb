/*
 * Hosts the React Native root component "Loadboard" in a gesture-handler-enabled root view. Before
 * the React activity starts, it makes sure a device identifier is stored in preferences, then
 * shows the splash screen and applies the font scale adjustment. It also discards saved instance
 * state and forwards low-memory notices to the current React context.
 */
package com.rensaza.loadboard.android;

import android.os.Bundle;
import android.provider.Settings;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.rensaza.loadboard.android.nativemodule.AndroidSettingsHelper;
import com.rensaza.loadboard.android.utils.AppPreferences;
import com.rensaza.loadboard.android.utils.NativeEventObserver;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, ahead of the splash screen and the React setup done in super.onCreate.
        initAndroidId();
        SplashScreen.show(this, true);
        super.onCreate(savedInstanceState);
        AndroidSettingsHelper.adjustFontScale(getBaseContext(),getResources().getConfiguration());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the bundle after the superclass has written to it means nothing is restored
        // when the activity is recreated.
        outState.clear();
    }


    /**
     * Keeps an already valid stored identifier; otherwise reads the platform ANDROID_ID, swaps in
     * a generated value when that is not valid, and stores the result. Any exception on the way
     * stores "not_available" instead.
     */
    private void initAndroidId(){
        if(AppPreferences.isValidID(AppPreferences.getInstance().getAndroidId()))
            return;

        String androidId = null;

        try {
            androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            if (!AppPreferences.isValidID(androidId)) {
                androidId = AppPreferences.generateAndroidID();
            }

            AppPreferences.getInstance().setAndroidId(androidId);

        } catch (Exception e) {
            AppPreferences.getInstance().setAndroidId("not_available");
        }
    }

    @Override
    protected String getMainComponentName() {
        return "Loadboard";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                // The root view is replaced so gesture handling works across the whole React tree.
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The current React context is passed on as it is, whether or not the React instance has
        // finished loading.
        NativeEventObserver.onLowMemory(getReactNativeHost().getReactInstanceManager().getCurrentReactContext());
    }
}
