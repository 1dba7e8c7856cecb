/*
 * Publishes device location fixes to an MQTT broker through one lazily created Paho async client
 * whose settings are JSON stored in AppPreferences. publish builds a LocationMessage into the
 * static mLocationMsg and calls connectAndSendMessage. That method either sends at once or starts
 * a connect whose listener sends on success. After publishing to every topic in pubs, the client
 * is disconnected on the main thread. Failures go to handleException, which counts them in the
 * static mBackoff and retries through retryConnect until the count reaches BACKOFF_INTERVAL_MAX or
 * the network is down.
 */
package com.rensaza.loadboard.android.managers;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.google.gson.Gson;
import com.rensaza.loadboard.android.Constant;
import com.rensaza.loadboard.android.models.LocationMessage;
import com.rensaza.loadboard.android.models.MQTTSettings;
import com.rensaza.loadboard.android.utils.AppPreferences;
import com.rensaza.loadboard.android.utils.CorrelationUtils;
import com.rensaza.loadboard.android.utils.MqttCertUtil;
import com.rensaza.loadboard.android.utils.UtilityFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Class is responsible for connecting and sending message to MQTT broker.
 * The settings for broker connection are stored in AppPreferences.
 */
public class MqttBroker {

    public static final String TAG = MqttBroker.class.getName();

    /**
     * Failure count at which handleException stops retrying: starting from 0, failures one and two
     * each trigger retryConnect, and the third reaches 3 and resets the count without a retry.
     */
    private static final int BACKOFF_INTERVAL_MAX = 3;

    /**
     * Latest message built by publish, shared by the connect callback and retryConnect; each
     * publish call overwrites it, so a connect that finishes later sends only the newest fix.
     */
    private static LocationMessage mLocationMsg;
    private static MqttBroker mInstance;
    /**
     * Consecutive-failure counter; it is reset by disconnect, by a null exception, by lost
     * connectivity and on reaching the cap.
     */
    private static int mBackoff = 0;

    //it is @NonNull
    private MemoryPersistence persistence = new MemoryPersistence();

    private MQTTSettings mMqttSettings;
    private MqttAsyncClient mMqttClient;
    /**
     * Token of the last connect attempt, used to skip starting a new connect while one is still
     * pending.
     */
    private IMqttToken mIMqttToken;

    private MqttBroker() throws MqttInitException {
        initMqtt();
    }

    /**
     * Create a new MqttBroker instance. If there is existing one, disconnect it.
     */
    private static MqttBroker newInstance() throws MqttInitException {
        // Disconnecting first also clears mInstance and the backoff counter before the new client
        // replaces it.
        if (mInstance != null) {
            disconnect();
        }
        mInstance = new MqttBroker();
        return mInstance;
    }

    /**
     * Get current MqttBroker instance.
     */
    private static MqttBroker getInstance() {
        return mInstance;
    }

    /**
     * A null location or no network ends the call through handleException(null), which only clears
     * the backoff. Otherwise the singleton is created on first use, and a failed creation goes to
     * handleException for a retry.
     */
    public static void publish(Location location, int messageSequence, String eventType, Context applicationContext) {
        if (location == null) {
            Log.i(TAG, "Location is unavailable");
            handleException(null, applicationContext);
            return;
        }
        if (!UtilityFunctions.isConnected(applicationContext)) {
            Log.i(TAG, "Internet isn't connected");
            handleException(null, applicationContext);
            return;
        }

        MqttBroker broker = getInstance();
        if (broker == null) {
            try {
                broker = MqttBroker.newInstance();
            } catch (MqttInitException e) {
                handleException(e, applicationContext);
                return;
            }
        }
        // The message is stored statically rather than passed along, so the asynchronous connect
        // callback and retries can send it later. A missing bearing, altitude, speed or accuracy
        // is sent as -1, and uts is whole seconds, e.g. 12345678 ms becomes 12345.
        mLocationMsg = new LocationMessage.LocationMessageBuilder()
                .setBuild(UtilityFunctions.getAppBuild(applicationContext))
                .uts(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
                .deviceTime(UtilityFunctions.formatDateOrEmptyString(new Date(), Constant.MQTT_MESSAGE_DATE_FORMAT))
                .lon(location.getLongitude())
                .lat(location.getLatitude())
                .cog(location.hasBearing() ? location.getBearing() : -1)
                .alt(location.hasAltitude() ? location.getAltitude() : -1)
                .spd(location.hasSpeed() ? location.getSpeed() : -1)
                .batteryLevel(UtilityFunctions.fetchBatteryLevel(applicationContext))
                .accuracy(location.hasAccuracy() ? location.getAccuracy() : -1)
                .environment("beta")
                .trigger(eventType)
                .deviceSequence(AppPreferences.getInstance().getDeviceSequenceId())
                .sessionSequence(messageSequence)
                .correlationId(CorrelationUtils.generateMqttCorrelationId())
                .build();

        broker.connectAndSendMessage(applicationContext);
    }

    private void initMqtt() throws MqttInitException {
        mMqttSettings = fetchMqttSettings();
        // Settings without a pubs list are rejected because sendMessage iterates it; the exception
        // message carries the raw preference string.
        if (mMqttSettings == null || mMqttSettings.pubs == null) {
            throw new MqttInitException("Wrong format of mqtt settings: " + AppPreferences.getInstance().getMqttSettings());
        }

        try {
            Log.i(TAG, "Connecting to : " + getMqttUrl());
            // The Android ID is the MQTT client identifier; the URL is built from host and port in
            // the settings.
            mMqttClient = new MqttAsyncClient(getMqttUrl(), AppPreferences.getInstance().getAndroidId(), persistence);
        } catch (MqttException e) {
            e.printStackTrace();
            throw new MqttInitException(e.getMessage(), e);
        }
    }

    private void connectAndSendMessage(Context context) {
        try {
            if (mMqttSettings == null) {
                return; // no mqtt settings, cant handle it during this session
            }
            // An already connected client publishes immediately, for example when publish runs
            // before the disconnect posted by sendMessage has run.
            if (mMqttClient.isConnected()) {
                sendMessage(mLocationMsg, context);
                return;
            }
            // A connect token that is neither complete nor failed means a connect is pending. Its
            // onSuccess will send whatever mLocationMsg holds by then, so another connect is not
            // started.
            if (mIMqttToken != null && !mIMqttToken.isComplete() && mIMqttToken.getException() == null) {
                return;// connection in progress
            }

            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(mMqttSettings.clean);
            // The socket factory is built from the P12 certificate in the settings; any exception
            // here, including a missing certificate, is caught below, retried and reported.
            options.setSocketFactory(MqttCertUtil.getInstance().fetchSocketFactory(mMqttSettings.clientCertificate.certificateP12));
            options.setConnectionTimeout(Constant.MQTT_CONNECTION_TIMEOUT_IN_SECONDS);
            // The ACTION_MQTT_CON user context lets onSuccess recognise this token as the connect
            // and then send the message.
            mIMqttToken = mMqttClient.connect(options, Constant.ACTION_MQTT_CON, mIMqttActionListener);
        } catch (Exception e) {
            handleException(e, context);
            Bugsnag.notify(e);
        }
    }

    private void sendMessage(LocationMessage locationMessage, Context applicationContext) {
        try {
            // Gson serialises the message, so LocationMessage's SerializedName keys and BigDecimal
            // values shape the JSON payload.
            MqttMessage message = new MqttMessage(new Gson().toJson(locationMessage).getBytes());
            message.setQos(mMqttSettings.qos);
            message.setRetained(mMqttSettings.retain);

            for (String topic : mMqttSettings.pubs) {
                // Each topic gets the same message. The formatted coordinates, not
                // ACTION_MQTT_CON, are the user context, which is how onSuccess tells publish
                // completions from the connect.
                mMqttClient.publish(topic, message, getFormattedLatAndLng(locationMessage), mIMqttActionListener);
            }
            // The disconnect is posted once the publish calls return, not once they complete; an
            // exception on any topic skips it and goes to handleException.
            disconnectInUiThread();
        } catch (Exception e) {
            handleException(e, applicationContext);
        }
    }

    /**
     * Retries connecting and sending the pending location message.
     */
    private static void retryConnect(Context applicationContext) {
        // Reuses the current instance or builds one, and resends only if publish has stored a
        // message; a new init failure re-enters handleException and counts toward the cap.
        Log.i(TAG, "retryConnect attempt #" + mBackoff);
        MqttBroker broker = getInstance();
        try {
            if (broker == null) {
                broker = MqttBroker.newInstance();
            }
            if (mLocationMsg != null) {
                broker.connectAndSendMessage(applicationContext);
            }
        } catch (MqttInitException e) {
            handleException(e, applicationContext);
        }
    }

    private static MQTTSettings fetchMqttSettings() {
        String mqttSettingsStr = AppPreferences.getInstance().getMqttSettings();
        // An empty or missing preference yields null, which initMqtt turns into MqttInitException.
        if (!TextUtils.isEmpty(mqttSettingsStr)) {
            return new Gson().fromJson(mqttSettingsStr, MQTTSettings.class);
        }
        return null;
    }

    private IMqttActionListener mIMqttActionListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Object userContext = asyncActionToken.getUserContext();
            // Fires for connect and publish tokens alike; only the connect context triggers
            // sending.
            if (userContext != null && userContext instanceof String && Constant.ACTION_MQTT_CON.equals(userContext.toString())) {
                sendMessage(mLocationMsg, UtilityFunctions.getApplicationContext());
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            if (exception != null && exception instanceof MqttException) {
                MqttException mqttException = (MqttException)exception;
                // Only reason codes in OnlyReportMqttExceptionReasons are sent to Bugsnag, after
                // description, code and message are added to a tab. Every failure, reported or
                // not, then goes to handleException for a retry.
                if (OnlyReportMqttExceptionReasons.contains((short) mqttException.getReasonCode())){
                    Bugsnag.addToTab(Constant.EXCEPTION_TAB, Constant.EXCEPTION_TAB_DESCRIPTION, mqttException.toString());
                    Bugsnag.addToTab(Constant.EXCEPTION_TAB, Constant.EXCEPTION_TAB_REASON_CODE, mqttException.getReasonCode());
                    Bugsnag.addToTab(Constant.EXCEPTION_TAB, Constant.EXCEPTION_TAB_MESSAGE, mqttException.getMessage());
                    Bugsnag.notify(mqttException);
                }
            }

            handleException(new MqttException(exception), UtilityFunctions.getApplicationContext());
        }
    };

    /**
     * The disconnect runs later on the main looper; a client that is no longer connected by then
     * is skipped.
     */
    private void disconnectInUiThread() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mMqttClient.isConnected()) {
                        mMqttClient.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Even if the disconnect throws, finally drops the singleton and clears the backoff, so the
     * next publish builds a new client.
     */
    public static void disconnect() {
        Log.i(TAG, "Disconnected");
        try {
            MqttBroker broker = getInstance();
            if (broker != null && broker.mMqttClient.isConnected()) {
                broker.mMqttClient.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mInstance = null;
            resetBackoff();
        }
    }

    private String getMqttUrl() {
        // Fills the host and port placeholders of the URL template from the settings.
        return Constant.MQTT_URL_TMPL
                .replace(Constant.MQTT_HOST, mMqttSettings.host)
                .replace(Constant.MQTT_PORT, String.valueOf(mMqttSettings.port));
    }

    private static void handleException(Exception e, Context applicationContext) {
        // The counter rises before the check, so a null exception still ends in a reset. A
        // non-null one retries only while the count is below 3 and the network is up.
        mBackoff++;
        if ((e == null) || (mBackoff >= BACKOFF_INTERVAL_MAX)) {
            resetBackoff();
        } else {
            e.printStackTrace();
            //check if the phone has any connection issues
            if(!UtilityFunctions.isConnected(applicationContext)){
                Log.i(TAG, "Internet isn't connected");
                resetBackoff();
            } else {
                // retryConnect can fail synchronously and call back here; each pass raises the
                // counter, so this recursion stops at the cap.
                retryConnect(applicationContext);
            }
        }
    }

    private static void resetBackoff() {
        mBackoff = 0;
    }

    private String getFormattedLatAndLng(LocationMessage locationMessage) {
        // Used only as the publish token's user context; e.g. lat 12.5 and lon 3.25 give
        // "12.5,3.25".
        return locationMessage.lat + "," + locationMessage.lon;
    }

    // Reason codes of failures that are reported to Bugsnag
    private final ArrayList<Short> OnlyReportMqttExceptionReasons = new ArrayList<Short>() {{
        // onFailure casts the int reason code to short before the lookup, and contains compares
        // these boxed Short entries by value.
        add((short) 0);
        add((short) 1);
        add((short) 2);
        add((short) 4);
        add((short) 5);
        add((short) 6);
        add((short) 32106);
    }};
}
