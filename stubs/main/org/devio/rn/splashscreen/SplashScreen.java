package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for react-native-splash-screen: shows a dialog over the activity until JavaScript hides
 * it. The app's launch screen art is not in the repository, so the dialog shows a plain colour.
 */
public class SplashScreen {
    private static Dialog splashDialog;

    public static void show(final Activity activity, final boolean fullScreen) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                splashDialog = new Dialog(activity, fullScreen
                        ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                        : android.R.style.Theme_Black_NoTitleBar);
                View launchScreen = new View(activity);
                launchScreen.setBackgroundColor(Color.rgb(0, 90, 160));
                splashDialog.setContentView(launchScreen);
                splashDialog.setCancelable(false);
                if (!splashDialog.isShowing() && !activity.isFinishing()) {
                    splashDialog.show();
                }
            }
        });
    }
}
