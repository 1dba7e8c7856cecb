package com.talreren.camerasdk.document;

/**
 * Stand-in for the SDK's licence server, which cannot be reached here: it refuses every key.
 */
class LicenseServer {
    static boolean verify(String key) {
        return false;
    }
}
