/*
 * Holds the P12 client certificate string that MqttBroker passes to MqttCertUtil to build the
 * socket factory.
 */
package com.rensaza.loadboard.android.models;

import java.io.Serializable;

public class MQCertificate implements Serializable {
    public String certificateP12;
}
