/*
 * Sets up the LitePal database and the SDK initializer once, when the application process starts.
 */
package com.talreren.camerasdk.model;

import android.app.Application;

import sdk.app.init.SdkInitializer;

import org.litepal.LitePal;

public class DCSApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
        SdkInitializer.getInstance().init(this);
    }
}
