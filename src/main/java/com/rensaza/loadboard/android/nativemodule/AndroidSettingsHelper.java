/*
 * Gives JavaScript one call that opens this app's page in the system settings, and gives native
 * code a static helper that makes text ignore the user's font-size setting. openSettings uses the
 * React context stored at construction to build and start the settings intent. adjustFontScale
 * forces a font scale of 1.0 on a copy of a configuration, makes scaled density equal plain
 * density, and writes both back into the context's resources.
 */
package com.rensaza.loadboard.android.nativemodule;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AndroidSettingsHelper extends ReactContextBaseJavaModule {

    /**
     * Bridge context kept for the package name, the package manager and starting the settings
     * activity.
     */
    private ReactContext context;

    public AndroidSettingsHelper(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "AndroidSettingsHelper";
    }

    @ReactMethod
    public void openSettings() {
        // The "package:" URI tells the details-settings action which app's page to show, here this
        // app's own.
        final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        // The context is not an activity, so the intent needs a new task to be started from it.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no history, the settings screen is not kept on the back stack once the user leaves
        // it.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // resolveActivity gives null when nothing on the device handles the intent; the call then
        // does nothing instead of letting startActivity fail.
        if (settingsIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(settingsIntent);
        }
    }

    public static void adjustFontScale( Context context, Configuration configuration) {
        if (context != null) {
            if(configuration == null){
                // Both branches work on a copy, so neither the caller's object nor the live
                // resources configuration is changed before updateConfiguration.
                configuration = new Configuration(context.getResources().getConfiguration());
            }else{
                configuration = new Configuration(configuration);
            }
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // Setting sp equal to dp removes the user's text scaling: at density 2.0 and a font
            // scale of 1.3, scaledDensity drops from 2.6 to 2.0.
            metrics.scaledDensity = metrics.density;

            //noinspection deprecation
            context.getResources().updateConfiguration(configuration, metrics);
        }
    }

}
