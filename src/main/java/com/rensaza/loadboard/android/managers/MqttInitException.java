/*
 * Signals that MqttBroker could not build its client: settings missing or lacking pubs, or a
 * failed Paho client constructor.
 */
package com.rensaza.loadboard.android.managers;

public class MqttInitException extends Exception {

    public MqttInitException(String message) {
        super(message);
    }

    public MqttInitException(String message, Exception innerException) {
        super(message, innerException);
    }
}
