/*
 * Collects static helpers that query the device and app: network connectivity, app version and
 * build, battery level, heap usage, device model, OS release, and location permission or provider
 * status. Several helpers return false, "" or a fixed fallback instead of throwing when the
 * context is null or the lookup fails. getMqttSettings ties this class to AppPreferences by
 * decoding the current user's stored MQTT settings JSON with Gson.
 */
package com.rensaza.loadboard.android.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.gson.Gson;
import com.rensaza.loadboard.android.MainApplication;
import com.rensaza.loadboard.android.models.MQTTSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilityFunctions {

    public static final Context getApplicationContext() {
        Context context = MainApplication.appContext;
        if (context == null) {
            // A null context is reported to Bugsnag as a warning but is still returned, so callers
            // must handle null.
            Bugsnag.notify(new Exception("Application Context is null"), Severity.WARNING);
        }
        return context;
    }

    public static String getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free bytes, divided by 1048576 bytes per MB with integer
        // truncation: 52,953,088 bytes gives 50, returned as "50MB".
        long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        return usedMemInMB + "MB";
    }

    public static boolean isConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo netInfo = manager.getActiveNetworkInfo();
                // False when there is no active network or it is not connected; a null context or
                // manager also falls through to false.
                return netInfo != null && netInfo.isConnected();
            }
        }
        return false;
    }

    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName;
        } catch (Exception e) {
            // Any lookup failure, including the exception a null context causes, yields an empty
            // string.
            return "";
        }
    }

    public static String formatDateOrEmptyString(Date dateToBeFormatted, String format) {
        SimpleDateFormat sdf;
        try {
            // An invalid pattern makes the constructor throw, which returns ""; the pattern is
            // checked before the date, and Locale.US keeps month and day names in English whatever
            // the device locale.
            sdf = new SimpleDateFormat(format, Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        if (dateToBeFormatted == null) return "";
        return sdf.format(dateToBeFormatted);
    }

    public static int fetchBatteryLevel(Context context) {
        // Registering a null receiver just returns the sticky battery broadcast; EXTRA_LEVEL is
        // the raw level, not scaled by EXTRA_SCALE, and defaults to 0 when absent.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        return level;
    }

    public static String getDeviceName() {
        String deviceName = Build.MODEL;
        return deviceName;
    }

    public static String getAndroidVersion() {
        String androidVersion = Build.VERSION.RELEASE;
        return androidVersion;
    }

    public static String getAppBuild(Context mContext) {
        try {
            // Appends "b" to the integer versionCode, e.g. 42 becomes "42b"; any failure returns
            // "-1".
            return String.format("%s%s", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode, "b");
        } catch (Exception e) {
            return "-1";
        }
    }

    public static boolean isLocationPermissionAndServicesEnabled(Context mContext) {
        if (!hasLocationPermission(mContext)) {
            return false;
        }

        return isLocationServicesEnabled(mContext);
    }

    public static boolean hasLocationPermission(Context mContext) {
        // Either coarse or fine location permission is enough; a null context returns false.
        if (mContext != null && (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isLocationServicesEnabled(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Counts as enabled when either the GPS or the network provider is on.
        return isGpsLocationServicesEnabled(context, locationManager)
                || isNetworkLocationServicesEnabled(context, locationManager);
    }

    public static boolean isGpsLocationServicesEnabled(Context context, LocationManager locationManager) {
        if (context == null) {
            return false;
        }
        // Exceptions will be thrown if provider is not permitted
        boolean gps_enabled = false;
        try {
            // isProviderEnabled may throw, which leaves gps_enabled false and falls through to the
            // checks below.
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {

        }
        if (!gps_enabled) {
            // On API 16 and lower the GPS provider also counts as enabled if the secure
            // LOCATION_PROVIDERS_ALLOWED setting lists it and LocationManager has that provider;
            // on newer versions a false from isProviderEnabled is final.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (provider != null && provider.contains(LocationManager.GPS_PROVIDER)
                        && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean isNetworkLocationServicesEnabled(Context context, LocationManager locationManager) {
        if (context == null) {
            return false;
        }
        // Exceptions will be thrown if provider is not permitted
        boolean network_enabled = false;
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {

        }
        if (!network_enabled) {
            // Same fallback as the GPS check, applied to the network provider.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

                if (provider != null && provider.contains(LocationManager.NETWORK_PROVIDER)
                        && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public static MQTTSettings getMqttSettings() {
        String mqttSettingsString = AppPreferences.getInstance().getMqttSettings();
        MQTTSettings mqttSettings = null;
        // An empty or missing string gives null instead of parsing; malformed JSON makes Gson
        // throw.
        if (!TextUtils.isEmpty(mqttSettingsString)) {
            Gson gson = new Gson();
            mqttSettings = gson.fromJson(mqttSettingsString, MQTTSettings.class);
        }
        return mqttSettings;
    }
}
