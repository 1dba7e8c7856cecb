/*
 * Application entry point that owns the React Native host and, on creation, sets up the local
 * database, app preferences, crash reporting and native library loading in that order. The host
 * serves the autolinked packages plus LoadboardRNModules, loads the JS entry module "index", and
 * turns on developer support only when BuildConfig.DEBUG is true. The font scale is applied at
 * start and again on every configuration change.
 */
package com.rensaza.loadboard.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.bugsnag.BugsnagReactNative;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.rensaza.loadboard.android.nativemodule.AndroidSettingsHelper;
import com.rensaza.loadboard.android.utils.AppPreferences;

import java.util.List;

import org.litepal.LitePal;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Static copy of the application context, set in onCreate and null before then.
     */
    public static Context appContext;

    private final ReactNativeHost mReactNativeHost =
            new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    return BuildConfig.DEBUG;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    packages.add(new LoadboardRNModules());
                    return packages;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return this.mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // LitePal and AppPreferences are set up before crash reporting and the React-related steps
        // below.
        LitePal.initialize(MainApplication.this);
        AppPreferences.initialize(this);
        BugsnagReactNative.start(this);

        // The false argument means no native exopackage is used when loading libraries.
        SoLoader.init(this, /* native exopackage */ false);
        initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
        // The same adjustment runs in MainActivity.onCreate and in onConfigurationChanged below,
        // each time with the base context.
        AndroidSettingsHelper.adjustFontScale(getBaseContext(),getResources().getConfiguration());
    }

    /**
     * Flipper is not loaded in this build, so this does nothing.
     *
     * @param context
     * @param reactInstanceManager
     */
    private static void initializeFlipper(
            Context context, ReactInstanceManager reactInstanceManager) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AndroidSettingsHelper.adjustFontScale(getBaseContext(),getResources().getConfiguration());
    }
}
