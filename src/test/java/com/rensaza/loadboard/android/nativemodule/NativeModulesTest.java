/*
 * Checks the app's React Native native modules from the Java side under Robolectric. Each module
 * is taken out of the running ReactInstanceManager by its registered name and its methods are
 * called directly. setUp sets up MainActivity before the instance manager is read, and each test
 * then drives one piece: font scaling, build constants, the settings shortcut, native parameters
 * with the package signature, and the in-app review request. Two static switches, Play services
 * presence and the review request error, live for the whole JVM, so tearDown puts both back after
 * every test.
 */
package com.rensaza.loadboard.android.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.review.ReviewManager;
import com.rensaza.loadboard.android.MainActivity;
import com.rensaza.loadboard.android.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * The app's native modules as JavaScript calls them, made from MainApplication's packages.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    private Application app;
    private ReactInstanceManager instanceManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The activity is taken through its lifecycle before the instance manager is read; the
        // tests then look modules up on that manager by name.
        Robolectric.buildActivity(MainActivity.class).setup();
        instanceManager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
    }

    @After
    public void tearDown() {
        // Both switches are static, so without this reset a test that marks Play services present
        // or sets a request error would change the answers seen by tests that run after it.
        GoogleApiAvailability.setOnDevice(false);
        ReviewManager.setRequestError(null);
    }

    @Test
    public void adjustFontScaleForcesScaleOne() {
        // scaledDensity is density times fontScale, so at 1.5 it would be 1.5 times density; the
        // helper must force fontScale back to 1.0, after which the two are equal, e.g. 2.0 and 2.0
        // rather than 2.0 and 3.0.
        RuntimeEnvironment.setFontScale(1.5f);
        AndroidSettingsHelper.adjustFontScale(app, app.getResources().getConfiguration());
        assertEquals(1.0f, app.getResources().getConfiguration().fontScale, 0f);
        assertEquals(app.getResources().getDisplayMetrics().density, app.getResources().getDisplayMetrics().scaledDensity, 0f);
    }

    @Test
    public void buildConfigConstants() {
        // The suffix is a fixed build constant, and the animation flag starts true while the
        // emulated settings are untouched.
        Map<String, Object> constants = ((LoadboardBuildConfig) instanceManager.getNativeModule("BuildConfig")).getConstants();
        assertEquals(".beta", constants.get("buildSuffix"));
        assertEquals(true, constants.get("isSystemAnimationEnabled"));

        // Setting the global transition scale to 0 and calling getConstants again must turn the
        // flag false, so the module reads the setting on each call instead of keeping its first
        // answer.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 0f);
        assertEquals(false, ((LoadboardBuildConfig) instanceManager.getNativeModule("BuildConfig")).getConstants().get("isSystemAnimationEnabled"));
    }

    @Test
    public void openSettingsStartsThisAppsDetailsWhenTheDeviceHasThem() {
        AndroidSettingsHelper helper = (AndroidSettingsHelper) instanceManager.getNativeModule("AndroidSettingsHelper");
        // No activity on the emulated device handles the details action yet, so openSettings must
        // start nothing at all.
        helper.openSettings();
        assertNull(shadowOf(app).getNextStartedActivity());

        // A settings activity is registered whose filter matches the intent the helper builds: the
        // details action, the DEFAULT category that implicit activity starts need, and the package
        // scheme of its data URI.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        helper.openSettings();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + app.getPackageName(), started.getDataString());
        // Flags are compared whole, so the intent must carry exactly NEW_TASK and NO_HISTORY and
        // nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY, started.getFlags());
    }

    @Test
    public void nativeParametersConstantsAndClearingTheLegacyToken() throws Exception {
        // The preferences singleton holds the device id and the legacy token that the module then
        // reports as constants.
        AppPreferences.getInstance().setAndroidId("GEN1234");
        AppPreferences.getInstance().setLegacyRefreshToken("token-1");
        byte[] certificate = installSigned();
        NativeParameters parameters = (NativeParameters) instanceManager.getNativeModule("NativeParameters");
        Map<String, Object> constants = parameters.getConstants();
        assertEquals("GEN1234", constants.get("deviceId"));
        assertEquals("token-1", constants.get("legacyRefreshToken"));
        assertEquals(app.getPackageName(), constants.get("packageName"));
        // packageSignature is the lowercase hex SHA-1 of the DER certificate that installSigned
        // put on the package: the 20-byte digest gives 40 hex digits.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate)), constants.get("packageSignature"));

        // After clearing, the constant is an empty string, not null and not missing.
        parameters.clearLegacyRefreshToken();
        assertEquals("", parameters.getConstants().get("legacyRefreshToken"));
    }

    /** The app installed signed, as on a device, with a new certificate made by the JDK's keytool. */
    private byte[] installSigned() throws Exception {
        // keytool writes a PKCS12 store holding one EC key pair under alias app, with a
        // self-signed certificate; the same store password is given to keytool and to KeyStore so
        // the file can be read back.
        File store = new File(Files.createTempDirectory("signing").toFile(), "app.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "android", "-alias", "app", "-keyalg", "EC", "-dname", "CN=Loadboard")
                .inheritIO().start();
        // A non-zero exit means no store was written, so the test stops here rather than failing
        // later on the read.
        assertEquals(0, keytool.waitFor());
        byte[] certificate = KeyStore.getInstance(store, "android".toCharArray()).getCertificate("app").getEncoded();
        // The file goes before its folder, since a folder is only deleted when empty.
        store.delete();
        store.getParentFile().delete();
        // The module reads the signing certificate from the package info, so replacing its
        // signatures in the shadow package manager sets what it sees; the raw bytes go back to the
        // test to build the expected digest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
        return certificate;
    }

    @Test
    public void inAppReviewAnswersByPlayServicesAndTheRequest() {
        InAppReview review = (InAppReview) instanceManager.getNativeModule("NativeInAppReview");
        // Each callback call adds its arguments as one list, so the final assertion checks both
        // the order and the arguments of all three answers.
        List<List<Object>> answers = new ArrayList<>();

        // Play services are not yet marked present, so this first request is answered with the
        // availability error pair.
        review.requestAppReview(args -> answers.add(Arrays.asList(args)));
        GoogleApiAvailability.setOnDevice(true);
        review.requestAppReview(args -> answers.add(Arrays.asList(args)));
        // Idling the main looper runs whatever the request queued there, so its answer, true, is
        // recorded before the error switch is set.
        shadowOf(Looper.getMainLooper()).idle();
        // With a request error set, the third answer carries the exception's message as its second
        // argument.
        ReviewManager.setRequestError(new IllegalStateException("Play Store not signed in"));
        review.requestAppReview(args -> answers.add(Arrays.asList(args)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(
                Arrays.asList("Google Play services availability error", "Google Play services are not available on your device"),
                Arrays.asList(true),
                Arrays.asList("App review request error", "Play Store not signed in")), answers);
    }
}
