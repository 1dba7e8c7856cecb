/*
 * Robolectric tests of LocationListenerBridge against a real mosquitto broker. A test starts a
 * broker on a free port, passes its settings to startTracking, simulates GPS fixes through the
 * shadow LocationManager, and reads what a subscriber receives. setUp grants location permission,
 * enables GPS only and posts a battery level of 77. tearDown disconnects the app's static MQTT
 * client and stops location updates so neither carries into the next test, then closes every
 * broker. published() waits for the app's disconnect after each message, before the next fix.
 */
package com.rensaza.loadboard.android.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensaza.loadboard.android.Mosquitto;
import com.rensaza.loadboard.android.managers.LocationReceiver;
import com.rensaza.loadboard.android.managers.MqttBroker;
import com.rensaza.loadboard.android.utils.AppPreferences;
import com.rensaza.loadboard.android.utils.UtilityFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Location tracking published over MQTT to a real mosquitto (TLS, client certificate). */
@RunWith(RobolectricTestRunner.class)
public class LocationListenerBridgeTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    private final LocationListenerBridge bridge = new LocationListenerBridge(new ReactApplicationContext(application));
    private final List<Mosquitto> brokers = new ArrayList<>();
    /**
     * This starts at the wall clock and moves six minutes per fix, so each fix's time is later
     * than the one before.
     */
    private long fixTime = System.currentTimeMillis();
    /**
     * The number of android1 disconnects expected so far in this test; published() raises it by
     * one per message.
     */
    private int disconnects;

    @Before
    public void setUp() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Because the broadcast is sticky, any later registration for battery changes receives
        // this level at once, and it shows up as batt 77.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 77));
    }

    @After
    public void tearDown() {
        MqttBroker.disconnect(); // the app's MQTT client lives as long as the process
        LocationReceiver.stopLocationUpdates(); // and so does the last published fix
        brokers.forEach(Mosquitto::close);
    }

    /** A broker on this port, and what a subscriber to the app's topics receives from it. */
    private BlockingQueue<String> broker(int port) throws Exception {
        Mosquitto broker = new Mosquitto(port);
        brokers.add(broker);
        // The subscription exists before the app connects, so no publish is missed.
        return broker.subscribe(Mosquitto.TOPICS);
    }

    @SuppressWarnings("unchecked")
    private void startTracking(String settings) {
        // Gson turns the JSON into a Map, with numbers as doubles, and makeNativeMap turns that
        // into the map the bridge reads.
        bridge.startTracking("android1", Arguments.makeNativeMap(new Gson().fromJson(settings, Map.class)), "driver1");
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The device gets a fix, six minutes after the last one (the app asks for one every five). */
    private void fix(Location location) {
        // The looper clock and the fix time both move six minutes, so the fix comes after the
        // interval the app asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        fixTime += TimeUnit.MINUTES.toMillis(6);
        location.setTime(fixTime);
        // Robolectric's idleFor above has already advanced this clock, so the fix carries the
        // current elapsed time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // This runs the listener callbacks that the simulated fix posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one message published to each topic (the same message on both). */
    private JsonObject published(BlockingQueue<String> received) throws Exception {
        Map<String, String> byTopic = new HashMap<>();
        for (int i = 0; i < Mosquitto.TOPICS.length; i++) {
            // There is one poll per topic, each waiting up to 30 s; a timeout fails the assertion
            // below.
            String message = received.poll(30, TimeUnit.SECONDS);
            assertNotNull("a message within 30 s", message);
            // The topic is the text before the first space, and the payload is everything after
            // it.
            byTopic.put(message.split(" ")[0], message.substring(message.indexOf(' ') + 1));
        }
        assertEquals(new HashSet<>(Arrays.asList(Mosquitto.TOPICS)), byTopic.keySet());
        // A set of payloads with a single member shows that both topics received the same message.
        assertEquals(1, new HashSet<>(byTopic.values()).size());
        shadowOf(Looper.getMainLooper()).idle(); // the app disconnects on the main thread
        // and the disconnect ends on the client's threads, as it does long before the next fix
        brokers.get(brokers.size() - 1).awaitDisconnects("android1", ++disconnects);
        return JsonParser.parseString(byTopic.values().iterator().next()).getAsJsonObject();
    }

    @Test
    public void startTrackingPublishesEachFixToEveryTopic() throws Exception {
        int port = Mosquitto.freePort();
        BlockingQueue<String> received = broker(port);
        startTracking(Mosquitto.settings(port));
        Location location = at(48.12345678, 11.98765432);
        location.setBearing(90.5f);
        location.setAltitude(520);
        location.setSpeed(12.5f);
        long before = System.currentTimeMillis() / 1000;
        fix(location);

        JsonObject first = published(received);
        // Coordinates are rounded to six decimals: 48.12345678 becomes 48.123457, and 11.98765432
        // becomes 11.987654.
        assertEquals(new BigDecimal("48.123457"), first.get("lat").getAsBigDecimal());
        assertEquals(new BigDecimal("11.987654"), first.get("lon").getAsBigDecimal());
        assertEquals(new BigDecimal("90.5"), first.get("cog").getAsBigDecimal());
        assertEquals(new BigDecimal("520"), first.get("alt").getAsBigDecimal());
        assertEquals(new BigDecimal("12.5"), first.get("spd").getAsBigDecimal());
        // This location was given no accuracy, and acc comes out as -1.
        assertEquals(new BigDecimal("-1"), first.get("acc").getAsBigDecimal());
        assertEquals(77, first.get("batt").getAsInt());
        // Four fixed fields are checked in one string: env beta, os android, type location, and t
        // s for a tracked fix.
        assertEquals("beta android location s", first.get("env").getAsString() + " " + first.get("os").getAsString()
                + " " + first.get("type").getAsString() + " " + first.get("t").getAsString());
        assertFalse(first.get("cor").getAsString().isEmpty());
        // dt is an ISO 8601 time to the second, ending in Z or a numeric offset written with or
        // without a colon.
        assertTrue(first.get("dt").getAsString(), first.get("dt").getAsString()
                .matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(Z|[+-]\\d\\d:?\\d\\d)"));
        long uts = first.get("uts").getAsLong();
        // uts is in Unix seconds and must lie between the moment just before the fix and now.
        assertTrue(uts >= before && uts <= System.currentTimeMillis() / 1000);
        int versionCode = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        // build is the app's version code followed by b.
        assertEquals(versionCode + "b", first.get("build").getAsString());

        fix(at(48.2, 12.1));
        JsonObject second = published(received);
        assertEquals(new BigDecimal("48.2"), second.get("lat").getAsBigDecimal());
        // d_seq and m_seq each rise by one from one published fix to the next.
        assertEquals(first.get("d_seq").getAsLong() + 1, second.get("d_seq").getAsLong());
        assertEquals(first.get("m_seq").getAsInt() + 1, second.get("m_seq").getAsInt());
    }

    @Test
    public void pushCurrentLocationPublishesTheCurrentFixOnceAsU() throws Exception {
        int port = Mosquitto.freePort();
        BlockingQueue<String> received = broker(port);
        startTracking(Mosquitto.settings(port));
        fix(at(48.1, 11.9));
        assertEquals("s", published(received).get("t").getAsString());

        // The stored place is set to zero before the push, so the assertions at the end show that
        // the pushed fix was written back.
        AppPreferences.getInstance().setLatitude(0.0);
        AppPreferences.getInstance().setLongitude(0.0);
        bridge.pushCurrentLocation("android1");
        fix(at(48.1, 11.9)); // the truck stands: a new fix of the same place
        JsonObject pushed = published(received);
        // After pushCurrentLocation, the next fix is published with t u in place of s, and the
        // empty poll confirms no further message arrives within 2 s.
        assertEquals("u", pushed.get("t").getAsString());
        assertEquals(new BigDecimal("48.1"), pushed.get("lat").getAsBigDecimal());
        assertNull(received.poll(2, TimeUnit.SECONDS));
        // the pushed fix is stored as the device's last place
        assertEquals(48.1, AppPreferences.getInstance().getLatitude(), 0);
        assertEquals(11.9, AppPreferences.getInstance().getLongitude(), 0);
    }

    @Test
    public void stopTrackingClearsTheSettingsAndStopsTheUpdates() throws Exception {
        int port = Mosquitto.freePort();
        BlockingQueue<String> received = broker(port);
        startTracking(Mosquitto.settings(port));
        fix(at(48.1, 11.9));
        published(received);

        // stopTracking clears the stored MQTT settings, and a later fix then reaches no subscriber
        // within 3 s.
        bridge.stopTracking();
        assertNull(UtilityFunctions.getMqttSettings());
        fix(at(48.3, 12.2));
        assertNull(received.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void settingsWithoutTruckTrackingKeepTheStoredOnes() throws Exception {
        startTracking("{}");
        // With nothing stored yet, settings without truckTracking register no location updates.
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());

        int port = Mosquitto.freePort();
        BlockingQueue<String> received = broker(port);
        startTracking(Mosquitto.settings(port));
        // A later call without truckTracking keeps the stored settings, and tracking goes on
        // publishing to that port.
        startTracking("{}");
        assertEquals(port, UtilityFunctions.getMqttSettings().port);
        fix(at(48.1, 11.9));
        assertEquals(new BigDecimal("48.1"), published(received).get("lat").getAsBigDecimal());
    }

    @Test
    public void aBrokerNotListeningEndsTheRetriesAndALaterFixIsPublished() throws Exception {
        int port = Mosquitto.freePort(); // nothing listens there yet
        startTracking(Mosquitto.settings(port));
        // The fix starts a connect to the empty port; each retry logs a line starting with
        // retryConnect under MqttBroker.TAG.
        fix(at(48.1, 11.9));
        long end = System.currentTimeMillis() + 20000;
        // The loop waits up to 20 s for two retries, then 2 s more so a third retry, if one came,
        // would be counted.
        while (retries() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Thread.sleep(2000);
        assertEquals("the first attempt and two retries", 2, retries());

        // Once a broker listens on the same port, the next fix connects and is published.
        BlockingQueue<String> received = broker(port);
        fix(at(48.2, 12.0));
        assertEquals(new BigDecimal("48.2"), published(received).get("lat").getAsBigDecimal());
    }

    private static long retries() {
        // Counts the retryConnect lines that ShadowLog captured for the MqttBroker tag during this
        // test.
        return ShadowLog.getLogsForTag(MqttBroker.TAG).stream().filter(log -> log.msg.startsWith("retryConnect")).count();
    }
}
