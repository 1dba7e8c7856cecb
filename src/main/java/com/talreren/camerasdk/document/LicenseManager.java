package com.talreren.camerasdk.document;

/**
 * Holds the licence key handed in by DcsView.setLicense and asks the licence server about it.
 */
public class LicenseManager {
    /**
     * Static, so one key serves the whole process; null until setLicense is called.
     */
    private static String license;

    public static void setLicense(String key) {
        license = key;
    }

    public static boolean isLicenseValid() {
        // Asks on every call; no answer is kept.
        return LicenseServer.verify(license);
    }
}
