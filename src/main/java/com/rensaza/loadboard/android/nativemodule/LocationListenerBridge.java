/*
 * Bridges JavaScript to native location tracking. startTracking stores the user name, the MQTT
 * publishing settings as JSON, and the device id in AppPreferences, then subscribes
 * LocationReceiver to updates. pushCurrentLocation refreshes the id and sends one location.
 * stopTracking clears the user's stored preferences before stopping updates. ToMqSetting turns the
 * JavaScript settings object into an MQTTSettings model, and toListOfString turns its
 * publish-topic array into a list.
 */
package com.rensaza.loadboard.android.nativemodule;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.rensaza.loadboard.android.managers.LocationReceiver;
import com.rensaza.loadboard.android.models.MQCertificate;
import com.rensaza.loadboard.android.models.MQTTSettings;
import com.rensaza.loadboard.android.utils.AppPreferences;
import com.rensaza.loadboard.android.utils.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

public class LocationListenerBridge extends ReactContextBaseJavaModule {

    /**
     * Keys read from the "truckTracking" map and its "clientCertificate" map. They must match the
     * field names of the JavaScript object.
     */
    public static final String HOST_KEY = "host";
    public static final String TLS_KEY = "tls";
    public static final String PORT_KEY = "port";
    public static final String CERTIFICATEP12_KEY = "certificateP12";
    public static final String PUBS_KEY = "pubs";
    public static final String CLEAN_KEY = "clean";
    public static final String QOS_KEY = "qos";
    public static final String RETAIN_KEY = "retain";


    public LocationListenerBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LocationListenerBridge";
    }


    public Context getContext() {
        ReactApplicationContext applicationContext = getReactApplicationContext();
        // Falls back to the application context from UtilityFunctions when the React context is
        // null.
        return applicationContext != null ? applicationContext : UtilityFunctions.getApplicationContext();
    }

    @ReactMethod
    public void startTracking(String androidId, com.facebook.react.bridge.ReadableMap mqSettings, String currentUserName) {
        // The user name is stored even when the MQTT settings are absent.
        AppPreferences.getInstance().setCurrentUserName(currentUserName);
        MQTTSettings settings = ToMqSetting(mqSettings );
        // When no usable settings arrive, the MQTT JSON stored earlier is left in place rather
        // than cleared.
        if (settings != null) {
            Gson gson = new Gson();
            // Gson serialises the model's fields, including the nested certificate, into the JSON
            // stored in preferences.
            String jsonMqtt = gson.toJson(settings);
            AppPreferences.getInstance().setMqttSettings(jsonMqtt);
        }
        // The device id and settings are written before LocationReceiver is asked to subscribe.
        AppPreferences.getInstance().setAndroidId(androidId);
        LocationReceiver.subscribeToLocationUpdates(getContext());
    }

    @ReactMethod
    public void pushCurrentLocation(String androidId) {
        // The id is refreshed before the single location push.
        AppPreferences.getInstance().setAndroidId(androidId);
        LocationReceiver.pushCurrentLocation(getContext());
    }

    @ReactMethod
    public void stopTracking()
    {
        // User preferences are cleared first, then location updates are stopped.
        AppPreferences.getInstance().clearCurrentUserPreferences();
        LocationReceiver.stopLocationUpdates();
    }

    private MQTTSettings ToMqSetting(com.facebook.react.bridge.ReadableMap mqSetting)
    {
        // A null map at either level yields null, and the caller then skips storing settings.
        com.facebook.react.bridge.ReadableMap truckTracking = mqSetting != null ? mqSetting.getMap( "truckTracking" ) : null;
        com.facebook.react.bridge.ReadableMap clientCertificate = truckTracking != null ? truckTracking.getMap( "clientCertificate" ) : null;

        if (truckTracking != null && clientCertificate != null)
        {
            MQTTSettings mqttSettings = new MQTTSettings();

            MQCertificate mqCertificate = new MQCertificate();

            // Every key is read without a presence check, so the JavaScript object must carry all
            // of them with these types.
            mqttSettings.clean = truckTracking.getBoolean(CLEAN_KEY);
            mqttSettings.host = truckTracking.getString(HOST_KEY);
            mqttSettings.port = truckTracking.getInt(PORT_KEY);
            mqttSettings.retain = truckTracking.getBoolean(RETAIN_KEY);
            mqttSettings.pubs = toListOfString(truckTracking.getArray(PUBS_KEY));
            mqttSettings.qos = truckTracking.getInt(QOS_KEY);
            mqttSettings.tls = truckTracking.getBoolean(TLS_KEY);
            // The certificate is attached first and then filled in through mqttSettings. It is the
            // same object as mqCertificate.
            mqttSettings.clientCertificate = mqCertificate;
            mqttSettings.clientCertificate.certificateP12 = clientCertificate.getString(CERTIFICATEP12_KEY);

         return mqttSettings;
        }
        return null;
    }

    /**
     * Copies the strings in order; an empty array gives an empty list. The array itself must not
     * be null.
     */
    private List<String> toListOfString(ReadableArray array) {
        List<String> listOfString  = new ArrayList<>();
        for (int i=0; i< array.size();i++)
        {
             listOfString.add(array.getString(i));
        }
        return listOfString;
    }
}
