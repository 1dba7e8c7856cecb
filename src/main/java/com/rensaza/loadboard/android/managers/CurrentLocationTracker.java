/*
 * Delivers a one-shot current location to callbacks. A request reuses the cached fix while it is
 * younger than LOCATION_UPDATE_MIN_TIME; otherwise it queues the callback, registers GPS and
 * network listeners and starts a 20-second timer. The first live fix cancels the timer, removes
 * both listeners and delivers to every queued callback; if none arrives, the timer task picks the
 * newest last-known fix, or null, and delivers it on the main thread. The callback queue and
 * cached fix are shared by these paths, and new fixes are written to preferences as latitude and
 * longitude.
 */
package com.rensaza.loadboard.android.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.rensaza.loadboard.android.Constant;
import com.rensaza.loadboard.android.utils.AppPreferences;
import com.rensaza.loadboard.android.utils.UtilityFunctions;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CurrentLocationTracker {

    /**
     * Lazily created single instance returned by getInstance.
     */
    private static CurrentLocationTracker mInstance;
    private LocationManager mLocationManager;
    private Timer mTimer;
    /**
     * Both flags are set on each fresh request and read later by the timer task to choose which
     * last-known fixes to query.
     */
    private boolean isGpsEnabled = false;
    private boolean isNetworkEnabled = false;

    /**
     * Callbacks waiting for the next delivery; postLocation empties it, so each queued callback is
     * called once per delivery.
     */
    private ConcurrentLinkedQueue<LocationResultCallback> mLocationListeners;
    /**
     * Last delivered fix; it is null after a timer delivery that found no fix, which forces the
     * next request to ask the providers.
     */
    private Location mPreviousLocation;

    public static CurrentLocationTracker getInstance() {
        if (mInstance == null) {
            mInstance = new CurrentLocationTracker();
        }
        return mInstance;
    }

    private CurrentLocationTracker() {
        mLocationListeners = new ConcurrentLinkedQueue<>();
    }

    /**
     * Returns false without permission or when both providers are off, true otherwise. With both
     * providers off the callback is already queued and is called on the next delivery. Example: a
     * cached fix 180000 ms old is below 300000 and is reused; one 360000 ms old triggers a fresh
     * request.
     */
    public boolean getLocation(Context context, LocationResultCallback callback) {
        //reuse
        if (mPreviousLocation != null && (System.currentTimeMillis() - mPreviousLocation.getTime() < Constant.LOCATION_UPDATE_MIN_TIME)) {
            // Queued before postLocation so the drain includes it; any callbacks still waiting
            // also receive the cached fix.
            mLocationListeners.offer(callback);
            postLocation(mPreviousLocation);
            return true;
        }

        //get fresh location from location services
        if (context != null && mLocationManager == null) {
            // The manager is looked up once and kept for later requests; a null context leaves it
            // unset.
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // Checked before queuing, so a refused request leaves no callback behind.
        if (!getLocationPermission(context))
            return false;

        // put the listener in listeners queue to notify it later
        mLocationListeners.offer(callback);

        isGpsEnabled = UtilityFunctions.isGpsLocationServicesEnabled(context, mLocationManager);
        isNetworkEnabled = UtilityFunctions.isNetworkLocationServicesEnabled(context, mLocationManager);

        if (!isGpsEnabled && !isNetworkEnabled) {
            return false;
        } else {
            try {
                if (isGpsEnabled) {
                    // The listeners are removed after the first fix, so each registration serves a
                    // single request.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            Constant.LOCATION_UPDATE_MIN_TIME, Constant.LOCATION_UPDATE_MIN_DISTANCE,
                            locationListenerGps);
                }

                if (isNetworkEnabled) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            Constant.LOCATION_UPDATE_MIN_TIME, Constant.LOCATION_UPDATE_MIN_DISTANCE,
                            locationListenerNetwork);
                }
            }catch (Exception e){
                // A failure here is only logged; the timer below still starts, so the fallback
                // path delivers.
                e.printStackTrace();
            }

            // A timer still waiting for an earlier request is replaced, so only the newest one falls
            // back to the last known fixes.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            // After 20000 ms the fallback runs on the Timer's own background thread.
            mTimer.schedule(new GetLastLocation(), 20000);
            return true;
        }
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    };


    /**
     * Called for whichever provider reports first: it stops the fallback timer, delivers, caches
     * the fix, then unregisters both listeners so the other provider sends nothing more.
     */
    private void onNewLocation(Location location){
        mTimer.cancel();
        postLocation(location);
        mPreviousLocation = location;
        mLocationManager.removeUpdates(locationListenerNetwork);
        mLocationManager.removeUpdates(locationListenerGps);
    }

    private void postLocation(Location location) {

        // Reused fixes are not written to preferences again; only new locations update the stored
        // coordinates. The callers store a new fix as mPreviousLocation only after this.
        if(location!=null && location!=mPreviousLocation) {
            getAppPreferences().setLatitude(location.getLatitude());
            getAppPreferences().setLongitude(location.getLongitude());
        }

        LocationResultCallback listener;
        // Polls until the queue is empty, so callbacks added while draining are called as well.
        while ((listener = mLocationListeners.poll()) != null) {
            listener.gotLocation(location);
        }
    }

    private AppPreferences getAppPreferences() {
        return AppPreferences.getInstance();
    }

    public interface LocationResultCallback {
        void gotLocation(Location location);
    }

    /**
     * Timeout fallback: it stops both live requests and uses the providers' last known fixes
     * instead.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            mLocationManager.removeUpdates(locationListenerGps);
            mLocationManager.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            try {
                if (isGpsEnabled)
                    gps_loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (isNetworkEnabled)
                    net_loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            }catch (Exception e){
                e.printStackTrace();
            }


            // With both fixes present the larger getTime wins and ties go to network; e.g. GPS at
            // 1000 and network at 2000 delivers the network fix.
            if (gps_loc != null && net_loc != null) {
                if (gps_loc.getTime() > net_loc.getTime())
                    gotLocation(gps_loc);
                else
                    gotLocation(net_loc);
                return;
            }

            if (gps_loc != null) {
                gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                gotLocation(net_loc);
                return;
            }
            // No usable last-known fix, so every queued callback receives null.
            gotLocation(null);
        }

        private void gotLocation(final Location location) {
            // Handed to the main thread, where live fixes arrive too, so the two never interleave
            // and the callbacks run there. Storing null means the next request will not reuse a
            // cached fix.
            new Handler(Looper.getMainLooper()).post(() -> {
                postLocation(location);
                mPreviousLocation = location;
            });
        }
    }

    /**
     * The result is exactly that of UtilityFunctions.hasLocationPermission.
     */
    public boolean getLocationPermission(Context context) {

        if (UtilityFunctions.hasLocationPermission(context)) {
            return true;
        }
        return false;
    }

}
