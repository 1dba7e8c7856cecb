package com.rensaza.loadboard.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rensaza.loadboard.android.betagoogle";
  public static final String BUILD_TYPE = "beta";
  public static final String BUILDCONFIG = "beta";
  public static final String VERSIONNAMEPREFIX = "b";
  public static final int VERSION_CODE = 1069902;
  public static final String VERSION_NAME = "4.60.0-beta";
}
