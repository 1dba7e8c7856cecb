/*
 * Robolectric tests that start MainActivity and check what its start-up leaves behind: the device
 * id stored in AppPreferences, a shown dialog, the font scale, and the React root view placed in
 * the content. A second test calls onLowMemory and reads the last message sent to JavaScript.
 */
package com.rensaza.loadboard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaScriptSide;
import com.facebook.react.bridge.ReadableMap;
import com.rensaza.loadboard.android.utils.AppPreferences;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launch() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0000000000000000");
        // The scale is raised to 1.5 before setup, and the check below expects 1.0 afterwards, so
        // the activity's configuration must carry a font scale of 1.0 whatever the system sets.
        RuntimeEnvironment.setFontScale(1.5f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String deviceId = AppPreferences.getInstance().getAndroidId();
        assertTrue(deviceId, deviceId.startsWith("GEN"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1.0f, activity.getResources().getConfiguration().fontScale, 0f);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof RNGestureHandlerEnabledRootView);

        // A second launch with a different ANDROID_ID must leave the stored id unchanged, so the
        // id is kept once it has been stored.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(deviceId, AppPreferences.getInstance().getAndroidId());
    }

    @Test
    public void lowMemorySendsMemoryWarning() {
        Robolectric.buildActivity(MainActivity.class).setup().get().onLowMemory();
        List<JavaScriptSide.Message> sent = JavaScriptSide.sent();
        // sent() can hold earlier messages as well, so only the last one, sent by onLowMemory, is
        // checked.
        JavaScriptSide.Message last = sent.get(sent.size() - 1);
        assertEquals("onMemoryWarning", last.name);
        // memoryUsage must be digits followed by MB, for example 128MB.
        assertTrue(((ReadableMap) last.data).getString("memoryUsage").matches("\\d+MB"));
    }
}
