package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's generated PackageList (the autolinked packages): no library is
 * autolinked here, so it starts the host's list empty.
 */
public class PackageList {
    /**
     * The host is ignored; React Native's generated class keeps it to reach the application.
     */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
