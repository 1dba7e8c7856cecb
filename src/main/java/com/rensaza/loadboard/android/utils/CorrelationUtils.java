package com.rensaza.loadboard.android.utils;

import java.util.UUID;

/**
 * Ids that tie a published MQTT message to the records made about it.
 */
public class CorrelationUtils {

    /**
     * A new random UUID for each message, so no two messages share one.
     */
    public static String generateMqttCorrelationId() {
        // A random UUID in its hyphenated 36-character text form.
        return UUID.randomUUID().toString();
    }
}
