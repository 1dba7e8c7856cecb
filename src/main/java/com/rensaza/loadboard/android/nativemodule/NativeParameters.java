/*
 * Exposes device and app identity to JavaScript as constants under "NativeParameters": the stored
 * device id and legacy refresh token from AppPreferences, the package name, and a hex digest of
 * the package's first signing certificate. One method clears the stored legacy refresh token. The
 * signature helpers return an empty string whenever the package, its signatures or the digest
 * algorithm cannot be obtained.
 */
package com.rensaza.loadboard.android.nativemodule;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.common.io.BaseEncoding;
import com.rensaza.loadboard.android.utils.AppPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class NativeParameters extends ReactContextBaseJavaModule {

  @ReactMethod
  public void clearLegacyRefreshToken() {
    // Clearing the stored token changes what getConstants reads only on its next call.
    AppPreferences.getInstance().setLegacyRefreshToken(null);
  }

  public NativeParameters(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "NativeParameters";
  }

  private String getPackageName() {
    ReactApplicationContext context = getReactApplicationContext();
    return context.getPackageName();
  }

  private String getPackageSignature() {
    ReactApplicationContext context = getReactApplicationContext();
    PackageManager pm = context.getPackageManager();
    String packageName = this.getPackageName();
    return getSignature(pm, packageName);
  }

  /**
   * Static, so it works with any package manager and package name. For example, an unknown package
   * gives "" through the NameNotFoundException branch.
   */
  public static String getSignature(PackageManager pm, String packageName) {
    try {
      PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      // A missing package info, a null or empty signature array, or a null first entry all give
      // "".
      if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0 || packageInfo.signatures[0] == null) {
        return "";
      }
      // Only the first signature is digested, even if the package has several.
      return signatureDigest(packageInfo.signatures[0]);
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  private static String signatureDigest(Signature sig) {
    byte[] signature = sig.toByteArray();
    try {
      MessageDigest md = MessageDigest.getInstance("SHA1");
      byte[] digest = md.digest(signature);
      // SHA-1 gives 20 bytes, which base16 with lower case turns into 40 characters from 0-9 and
      // a-f.
      return BaseEncoding.base16().lowerCase().encode(digest);
    } catch (NoSuchAlgorithmException e) {
      // If the platform lacks the algorithm, the digest is an empty string, like the other failure
      // paths.
      return "";
    }
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("deviceId", AppPreferences.getInstance().getAndroidId());
    constants.put("legacyRefreshToken", AppPreferences.getInstance().getLegacyRefreshToken());
    constants.put("packageName", this.getPackageName());
    // The signature is looked up and hashed again on every call to getConstants.
    constants.put("packageSignature", this.getPackageSignature());
    return constants;
  }
}
