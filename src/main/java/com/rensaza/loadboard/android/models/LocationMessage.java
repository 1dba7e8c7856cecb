/*
 * Carries one location report as the JSON payload MqttBroker publishes; Gson writes the public
 * fields under their names or SerializedName keys. The builder collects raw doubles, and the
 * constructor rounds them through two thread-local US-locale formats into BigDecimal. The payload
 * therefore has fixed precision: coordinates keep up to six decimals, while course, altitude,
 * speed and accuracy keep one.
 */
package com.rensaza.loadboard.android.models;

import com.google.gson.annotations.SerializedName;
import com.rensaza.loadboard.android.Constant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class LocationMessage implements Serializable {

    /**
     * DecimalFormat is not thread-safe, so each thread gets its own. The US locale fixes '.' as
     * the decimal separator, which new BigDecimal needs when parsing the formatted text; a comma
     * separator would make it throw NumberFormatException.
     */
    static ThreadLocal<DecimalFormat> latLongFormat = new ThreadLocal<DecimalFormat>() {
        /* return a US locale format. */
        @Override public DecimalFormat initialValue() {
            //When ThreadLocal initializes = it will set NumberFormat to US Locale values.
            NumberFormat number = NumberFormat.getInstance(Locale.US);
            if(number instanceof DecimalFormat){
                ((DecimalFormat)number).applyPattern("###0.0#####");
                return (DecimalFormat)number;
            }
            return null;
        }
    };

    static ThreadLocal<DecimalFormat> oneDigitFormat = new ThreadLocal<DecimalFormat>() {
        /* return a US locale format. */
        @Override public DecimalFormat initialValue() {
            //When ThreadLocal initializes = it will set NumberFormat to US Locale values.
            NumberFormat number = NumberFormat.getInstance(Locale.US);
            if(number instanceof DecimalFormat){
                ((DecimalFormat)number).applyPattern("#####0.#");
                return (DecimalFormat)number;
            }
            return null;
        }
    };

    public String build;

    //seconds
    public long uts;

    //string iso8601 format with offset
    @SerializedName(value = "dt")
    public String deviceTime;

    /**
     * The constructor sets it to Constant.TYPE_LOCATION.
     */
    public String type;
    public BigDecimal lon;
    public BigDecimal lat;

    /**
     * MqttBroker fills course over ground and altitude with -1 when the fix lacks them.
     */
    public BigDecimal cog;
    public BigDecimal alt;

    //Speed m/s
    public BigDecimal spd;

    @SerializedName(value = "batt")
    public int batteryLevel;

    @SerializedName(value = "acc")
    public BigDecimal accuracy;

    /**
     * The constructor does not set it, so it is serialised as -1 unless assigned elsewhere.
     */
    @SerializedName(value = "vacc")
    public float vAccuracy = -1;// vertical accuracy

    public String os = "android";

    @SerializedName(value = "env")
    public String environment;

    @SerializedName(value = "t")
    public String trigger;

    /**
     * MqttBroker fills d_seq from the device sequence stored in AppPreferences and m_seq from the
     * caller's session counter.
     */
    @SerializedName(value = "d_seq")
    public long deviceSequence;

    @SerializedName(value = "m_seq")
    public int sessionSequence;

    @SerializedName(value = "cor")
    public String correlationId;

    /**
     * Parameters are positional, with lon before lat; build() passes them in the same order, so
     * reordering either list swaps values without a compile error.
     */
    public LocationMessage(String build, long uts, String deviceTime,
                           double longitude, double latitude, double cog, double alt,
                           double speed, int batteryLevel, float accuracy,
                           String environment, String trigger,
                           long deviceSequenceId, int sessionSequenceId, String correlationId) {
        this.build = build;
        this.uts = uts;
        this.deviceTime = deviceTime;
        this.type = Constant.TYPE_LOCATION;
        // E.g. longitude -73.98765432 is formatted to "-73.987654" and parsed into a BigDecimal,
        // which Gson writes as exactly those digits rather than a double's full expansion.
        this.lon = new BigDecimal(latLongFormat.get().format(longitude));
        this.lat = new BigDecimal(latLongFormat.get().format(latitude));
        this.cog = new BigDecimal(oneDigitFormat.get().format(cog));
        this.alt = new BigDecimal(oneDigitFormat.get().format(alt));
        this.spd = new BigDecimal(oneDigitFormat.get().format(speed));

        this.batteryLevel = batteryLevel;
        // accuracy is a float widened to double before formatting; the one-decimal rounding drops
        // the widening noise, e.g. 4.7f still gives "4.7".
        this.accuracy = new BigDecimal(oneDigitFormat.get().format(accuracy));
        this.deviceSequence = deviceSequenceId;
        this.sessionSequence = sessionSequenceId;
        this.trigger = trigger;
        this.environment = environment;
        this.correlationId = correlationId;
    }

    /**
     * Unset fields keep Java defaults (0, 0.0 or null), so a missed setter yields zeros or, since
     * Gson skips nulls by default, absent keys rather than an error.
     */
    public static class LocationMessageBuilder {
        private String build;
        private long uts;
        private String deviceTime;
        private double lon;
        private double lat;
        private double cog;
        private double alt;
        private double spd;
        private int batteryLevel;
        private float accuracy;
        private String environment;
        private String trigger;
        private long deviceSequence;
        private int sessionSequence;
        private String correlationId;

        public LocationMessageBuilder setBuild(String build) {
            this.build = build;
            return this;
        }

        public LocationMessageBuilder uts(long uts) {
            this.uts = uts;
            return this;
        }

        public LocationMessageBuilder deviceTime(String deviceTime) {
            this.deviceTime = deviceTime;
            return this;
        }

        public LocationMessageBuilder lon(double lon) {
            this.lon = lon;
            return this;
        }

        public LocationMessageBuilder lat(double lat) {
            this.lat = lat;
            return this;
        }

        public LocationMessageBuilder cog(double cog) {
            this.cog = cog;
            return this;
        }

        public LocationMessageBuilder alt(double alt) {
            this.alt = alt;
            return this;
        }

        public LocationMessageBuilder spd(double spd) {
            this.spd = spd;
            return this;
        }

        public LocationMessageBuilder batteryLevel(int batteryLevel) {
            this.batteryLevel = batteryLevel;
            return this;
        }

        public LocationMessageBuilder accuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public LocationMessageBuilder environment(String environment) {
            this.environment = environment;
            return this;
        }

        public LocationMessageBuilder trigger(String trigger) {
            this.trigger = trigger;
            return this;
        }

        public LocationMessageBuilder deviceSequence(long deviceSequence) {
            this.deviceSequence = deviceSequence;
            return this;
        }

        public LocationMessageBuilder sessionSequence(int sessionSequence) {
            this.sessionSequence = sessionSequence;
            return this;
        }

        public LocationMessageBuilder correlationId(String correlationId) {
            this.correlationId = correlationId;
            return this;
        }

        public LocationMessage build() {
            return new LocationMessage(build, uts, deviceTime, lon, lat,
                    cog, alt, spd, batteryLevel, accuracy,
                    environment, trigger, deviceSequence,
                    sessionSequence, correlationId);
        }
    }
}
