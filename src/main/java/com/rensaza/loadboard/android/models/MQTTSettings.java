/*
 * Gson target for the broker settings JSON kept in AppPreferences. MqttBroker reads host, port,
 * pubs, qos, retain, clean and clientCertificate, and rejects settings without pubs.
 */
package com.rensaza.loadboard.android.models;

import java.io.Serializable;
import java.util.List;

public class MQTTSettings implements Serializable {
    public String host;
    public int port;
    public List<String> subs;
    public List<String> pubs;
    public boolean retain;
    public int qos;
    public boolean clean;
    public boolean tls;

    public MQCertificate clientCertificate;

    public String hash;
}
