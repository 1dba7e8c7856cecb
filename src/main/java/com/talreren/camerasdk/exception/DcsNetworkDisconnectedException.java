/*
 * Unchecked DcsException with a fixed message that the network is down.
 */
package com.talreren.camerasdk.exception;

public class DcsNetworkDisconnectedException extends DcsException {
    public DcsNetworkDisconnectedException() {
        super("The network is disconnected.");
    }
}
