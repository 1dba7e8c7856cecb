/*
 * Wraps one private SharedPreferences file as a process-wide singleton holding location, a
 * first-launch flag, a device id, a refresh token, a per-user MQTT settings string and a running
 * sequence counter. initialize must run before getInstance, which otherwise returns null. Setters
 * write through the single shared Editor and commit synchronously, while getters read the
 * SharedPreferences directly with fixed defaults. MQTT settings are keyed by the stored current
 * user name, so setCurrentUserName decides which user's copy getMqttSettings, setMqttSettings and
 * clearCurrentUserPreferences touch.
 */
package com.rensaza.loadboard.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

public class AppPreferences {
    public static final String LOADBOARD_PREF = "loadboad.preference";
    public static final String FIRST_LAUNCH_AFTER_LOGIN = "first.launch.after.login";
    public static final String ANDROID_ID = "app.android_id";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String CURRENT_USER_NAME = "CurrentUserName";
    public static final String DEVICE_SEQUENCE_ID = "device.sequence.id";

    private Context mContext;
    private SharedPreferences preference;
    private SharedPreferences.Editor editor;
    public static AppPreferences instance;
    public static final String MQTT_SETTINGS = ".TruckTrackingSettings";
    public static final String REFRESH_TOKEN = "refresh.token";

    public static void initialize(Context applicationContext) {
        // Keeps the application context derived from the argument, not the argument itself, so an
        // Activity passed here is not held by the singleton.
        instance = new AppPreferences(applicationContext.getApplicationContext());
    }

    private AppPreferences(Context context) {
        this.mContext = context;
        this.preference = mContext.getSharedPreferences(LOADBOARD_PREF, Context.MODE_PRIVATE);
        // One Editor is created here and reused by every setter; each commit flushes whatever that
        // editor has queued.
        editor = preference.edit();
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    public synchronized void setLatitude(Double latitude) {
        editor.putString(LATITUDE, "" + latitude);
        editor.commit();
    }

    public Double getLatitude() {
        // Falls back to "0", so a latitude that was never set reads as 0.0; longitude below works
        // the same way.
        return Double.parseDouble(preference.getString(LATITUDE, "0"));
    }

    public synchronized void setLongitude(Double longitude) {
        editor.putString(LONGITUDE, "" + longitude);
        editor.commit();
    }

    public Double getLongitude() {
        return Double.parseDouble(preference.getString(LONGITUDE, "0"));
    }

    public void setFirstLaunchAfterLogin(boolean isFirstLaunch){
        editor.putBoolean(FIRST_LAUNCH_AFTER_LOGIN, isFirstLaunch);
        editor.commit();
    }

    public boolean getFirstLaunchAfterLogin(){
        // Defaults to true, so a fresh install or a cleared file counts as a first launch until
        // false is written.
        return preference.getBoolean(FIRST_LAUNCH_AFTER_LOGIN, true);
    }

    public void setAndroidId(String id){
        editor.putString(ANDROID_ID, id);
        editor.commit();
    }

    public String getAndroidId(){
        // Returns null until setAndroidId has been called.
        return preference.getString(ANDROID_ID, null);
    }

    // An id is valid when it contains at least one character other than '0'
    public static boolean isValidID(String deviceId) {
        if (deviceId == null || deviceId.length() == 0) return false;

        for (char c : deviceId.toCharArray()) {
            // Only c != '0' decides the outcome, since a non-digit is also not '0': "000" returns
            // false after the loop, while "0a0" returns true at the 'a'.
            if (!Character.isDigit(c) || c != '0')
                return true;
        }

        return false;
    }

    public static String generateAndroidID() {
        SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[16];
        random.nextBytes(bytes);
        // Signum 1 reads the 16 random bytes as a non-negative 128-bit number, so the hex text has
        // no minus sign; leading zero digits are dropped, so the result is "GEN" plus up to 32 hex
        // digits.
        BigInteger bi = new BigInteger(1, bytes);
        return "GEN" + bi.toString(16);
    }

    private String userKey(String key) {
        // Prefixes the key with the stored user name, e.g. user "driver7" and MQTT_SETTINGS give
        // "driver7.TruckTrackingSettings"; with no user stored the prefix is empty.
        return getCurrentUserName() + key;
    }

    public String getCurrentUserName() {
        return preference.getString(AppPreferences.CURRENT_USER_NAME, "");
    }

    public void setCurrentUserName(String userName) {
        editor.putString(CURRENT_USER_NAME, userName);
        editor.commit();
    }

    public String getMqttSettings() {
        return getPreferenceUserString(MQTT_SETTINGS, "");
    }

    private String getPreferenceUserString(String key, String defaultValue) {
        return preference.getString(userKey(key), defaultValue);
    }

    public void setMqttSettings(String mqttSettings) {
        editor.putString(userKey(MQTT_SETTINGS), mqttSettings);
        editor.commit();
    }

    public long getDeviceSequenceId() {
        // Returns the stored value and persists value + 1: the first call returns 1 and leaves 2,
        // the next returns 2 and leaves 3.
        long id = preference.getLong(DEVICE_SEQUENCE_ID, 1L);
        editor.putLong(DEVICE_SEQUENCE_ID, (id + 1L)).commit();
        return id;
    }

    public void clearCurrentUserPreferences() {
        // The user-scoped key is built from the name still stored, because the removal of
        // CURRENT_USER_NAME queued next only takes effect at commit.
        editor.remove(userKey(MQTT_SETTINGS));
        editor.remove(CURRENT_USER_NAME);
        editor.commit();
    }

    public String getLegacyRefreshToken() {
        return preference.getString(REFRESH_TOKEN, "");
    }

    public void setLegacyRefreshToken(String refreshToken) {
        editor.putString(REFRESH_TOKEN, refreshToken);
        editor.commit();
    }

    public void clearPreferences() {
        // Wipes every key in the file, including the sequence counter, so getDeviceSequenceId
        // starts again at 1.
        editor.clear();
        editor.commit();
    }
}
