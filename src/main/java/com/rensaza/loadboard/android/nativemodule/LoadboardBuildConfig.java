/*
 * Exposes build and device facts to JavaScript as module constants under the name "BuildConfig".
 * The map holds a fixed ".beta" build suffix and a flag for whether system animations are on. The
 * flag is computed from the animator-duration and transition-animation scales.
 */
package com.rensaza.loadboard.android.nativemodule;

import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class LoadboardBuildConfig extends ReactContextBaseJavaModule {
    public LoadboardBuildConfig(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "BuildConfig";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("buildSuffix", ".beta");
        // The flag is read from settings when getConstants runs. A later change in the device
        // settings does not update this map.
        constants.put("isSystemAnimationEnabled", areSystemAnimationsEnabled(getReactApplicationContext()));
        return constants;
    }

    private boolean areSystemAnimationsEnabled(ReactApplicationContext context) {
        float durationScale;
        float transitionScale;
        // Settings.Global holds these scales from API 17. Older versions read the deprecated
        // Settings.System keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A default of 1f means a missing setting counts as animations enabled.
            durationScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            transitionScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 1f);
        } else {
            //noinspection deprecation
            durationScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.ANIMATOR_DURATION_SCALE, 1f);
            //noinspection deprecation
            transitionScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, 1f);
        }
        // Either scale at zero disables animations. For example, a duration of 0.5 with a
        // transition of 1 gives true, and a duration of 0 gives false. The window animation scale
        // is not checked.
        return durationScale != 0 && transitionScale != 0;
    }
}
