package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. The host device has no Play services:
 * they are missing until a test or the start says the device has them.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static boolean onDevice;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** Says whether the device has Play services. */
    public static void setOnDevice(boolean present) {
        onDevice = present;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return onDevice ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
