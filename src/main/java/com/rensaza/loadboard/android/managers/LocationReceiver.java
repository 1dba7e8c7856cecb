/*
 * Background location tracking through a broadcast receiver. subscribeToLocationUpdates registers
 * a PendingIntent aimed at this receiver with the network and/or GPS provider, and each delivered
 * fix that passes isLocationBetter is published through MqttBroker with a rising sequence number
 * and saved to preferences. A providers-changed broadcast reruns the subscription,
 * pushCurrentLocation publishes a one-shot fix from CurrentLocationTracker under another trigger
 * value, and stopLocationUpdates removes the registration and clears the last fix. State is static
 * so it carries across receiver instances.
 */
package com.rensaza.loadboard.android.managers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.rensaza.loadboard.android.Constant;
import com.rensaza.loadboard.android.utils.AppPreferences;
import com.rensaza.loadboard.android.utils.UtilityFunctions;

public class LocationReceiver extends BroadcastReceiver {

    public static final String TAG = LocationReceiver.class.getName();

    /**
     * Kept from the last subscription so stopLocationUpdates can remove the same registration.
     */
    static PendingIntent locationPendingIntent;
    static LocationManager locationManager;
    /**
     * Shared by session publishes and pushCurrentLocation, incremented after each use; it starts
     * at 1 and nothing here resets it.
     */
    private static int mSessionSequenceId = 1;

    /**
     * The last published fix. Static, because the system creates a new receiver per broadcast;
     * cleared when the updates stop, so a new tracking session publishes its first fix.
     */
    private static Location mPreviousLocation = null;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            // Provider on/off changes rerun the subscription, which checks permission and services
            // again.
            subscribeToLocationUpdates(context);
        } else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
            Log.i(TAG, location.getLatitude() + "," + location.getLongitude());
            onLocationChanged(location, context);
        }

    }


    public void onLocationChanged(Location location, Context context) {
        if (isLocationBetter(location, mPreviousLocation)) {
            // Trigger "s" marks fixes from the subscription; pushCurrentLocation uses "u".
            MqttBroker.publish(location, mSessionSequenceId++, Constant.MQTT_TRIGGER_VALUE_S, context);
            mPreviousLocation = location;
            AppPreferences.getInstance().setLatitude(location.getLatitude());
            AppPreferences.getInstance().setFirstLaunchAfterLogin(false);
            AppPreferences.getInstance().setLongitude(location.getLongitude());
        }
    }

    /**
     * Null previous gives true; identical latitude and longitude give false; otherwise true if the
     * new fix is later or has a smaller accuracy radius. Example: previous at time 1000 with
     * accuracy 20, new at 900 with accuracy 10 is more accurate and returns true; new at 900 with
     * accuracy 30 returns false.
     */
    protected boolean isLocationBetter(Location location, Location previousLocation) {
        if (previousLocation == null) return true;

        // Reads the static field, which is the same object onLocationChanged passes as
        // previousLocation.
        if ((location.getLatitude() == mPreviousLocation.getLatitude()) && (location.getLongitude() == mPreviousLocation.getLongitude())) {
            return false;
        }

        // Any positive difference counts, even a single millisecond.
        boolean isSignificantlyNewer = location.getTime() - previousLocation.getTime() > 0;
        // Accuracy is an estimated radius in meters, so a lower value means a more precise fix.
        boolean isMoreAccurate = location.getAccuracy() - previousLocation.getAccuracy() < 0f;

        if (isMoreAccurate || isSignificantlyNewer) {
            return true;
        }

        return false;
    }



    public static void pushCurrentLocation(final Context context) {
        CurrentLocationTracker.getInstance().getLocation(context, new CurrentLocationTracker.LocationResultCallback() {
            @Override
            public void gotLocation(Location location) {
                // Publishes whatever the tracker delivers, including null when no fix was found,
                // and leaves mPreviousLocation unchanged.
                MqttBroker.publish(location, mSessionSequenceId++, Constant.MQTT_TRIGGER_VALUE_U, context);
            }
        });
    }

    public static void stopLocationUpdates() {
        if (!(locationManager == null || locationPendingIntent == null)) {
            locationManager.removeUpdates(locationPendingIntent);
        }
        // Cleared even when nothing was registered, so the first fix after a new subscription is
        // published.
        mPreviousLocation = null;
    }


    public static void subscribeToLocationUpdates(@Nullable Context context) {
        // Returns without changes when the context is null or permission or location services are
        // off.
        if (!(context != null && UtilityFunctions.isLocationPermissionAndServicesEnabled(context))){
            return;
        }

        // The manager and PendingIntent are stored before the MQTT check below, so
        // stopLocationUpdates can act on them even if registration is skipped.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Intent intent = new Intent(context, LocationReceiver.class);
        locationPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Do not register without mqqt settings
        if (UtilityFunctions.getMqttSettings() == null) {
            return;
        }

        try {
            boolean isGpsEnabled = UtilityFunctions.isGpsLocationServicesEnabled(context, locationManager);
            boolean isNetworkEnabled = UtilityFunctions.isNetworkLocationServicesEnabled(context, locationManager);

            if (!isGpsEnabled && !isNetworkEnabled) {
                return;
            }

            if (isNetworkEnabled) {
                // Either fine or coarse permission is enough; with neither, the method returns
                // before the GPS registration too.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    return;
                }

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Constant.LOCATION_UPDATE_MIN_TIME, Constant.LOCATION_UPDATE_MIN_DISTANCE, locationPendingIntent);
            }

            if (isGpsEnabled) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    return;
                }
                // Both providers deliver to the same PendingIntent, so fixes from either reach
                // onReceive.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Constant.LOCATION_UPDATE_MIN_TIME, Constant.LOCATION_UPDATE_MIN_DISTANCE, locationPendingIntent);
            }

        }catch (Exception e){
            // Exceptions are only logged, and registrations made before the failure stay in place.
            e.printStackTrace();
        }
    }
}
