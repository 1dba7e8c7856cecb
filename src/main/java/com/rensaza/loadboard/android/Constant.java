/*
 * Shared constants for build configuration names, version-name suffixes, MQTT messaging keys and
 * location update tuning, held as implicitly public static final fields of an interface. The MQTT
 * URL template is assembled from placeholder tokens rather than a real host and port.
 */
package com.rensaza.loadboard.android;

public interface Constant {
    String BUILDCONFIG_RELEASE = "Release";
    String BUILDCONFIG_DEV = "dev";
    String BUILDCONFIG_PREVIEW = "preview";
    String BUILDCONFIG_BETA = "beta";
    String BUILDCONFIG_STORYBOARD = "storyboard";
    String BUILDCONFIG_DEBUG = "debug";

    String VERSION_NAME_PREFIX_RELEASE = "";
    String VERSION_NAME_PREFIX_DEV = "-dev";
    String VERSION_NAME_PREFIX_PREVIEW = "-prv";
    String VERSION_NAME_PREFIX_BETA = "b";
    String VERSION_NAME_PREFIX_STORYBOARD = "-sb";
    String VERSION_NAME_PREFIX_DEBUG = "-dev";

    String MQTT = "mqtt";
    String TLS = "tls";

    String ACTION_MQTT_OK = "OK";
    String ACTION_MQTT_FAIL = "FAIL";
    String ACTION_MQTT_PUB = "MQTTPUB";
    String ACTION_MQTT_CON = "MQTTCON";

    String EXCEPTION_TAB = "Exception";
    String EXCEPTION_TAB_MESSAGE = "message";
    String EXCEPTION_TAB_DESCRIPTION = "description";
    String EXCEPTION_TAB_REASON_CODE = "reasonCode";

    int MQTT_CONNECTION_TIMEOUT_IN_SECONDS = 60;

    String MQTT_TRIGGER_VALUE_L = "l";
    String MQTT_TRIGGER_VALUE_T = "t";
    String MQTT_TRIGGER_VALUE_U = "u";
    String MQTT_TRIGGER_VALUE_S = "s";
    String MQTT_HOST = "{HOST}";
    String MQTT_PORT = "{PORT}";
    String MQTT_IS_SECURE = "{IS_SECURE}";
    String MQTT_MESSAGE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    String MQTT_URL_TMPL = "ssl://" + MQTT_HOST + ":" + MQTT_PORT;

    String TYPE_LOCATION = "location";

    /**
     * Minimum movement in meters between provider updates, passed as the minDistance argument to
     * requestLocationUpdates.
     */
    int LOCATION_UPDATE_MIN_DISTANCE = 500;
    /**
     * 1000 * 60 * 5 = 300000 ms; it is also the age below which CurrentLocationTracker reuses a
     * cached fix instead of asking the providers again.
     */
    int LOCATION_UPDATE_MIN_TIME = 1000 * 60 * 5 ; //update location every 5 min
}
