package com.rensaza.loadboard.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.JavaScriptSide;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.talreren.camerasdk.device.ShadowDeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app in its host: Robolectric creates the application and the launcher activity the manifest
 * names, as a device starts the app. Then each line of standard input is what the JavaScript side
 * or the device does, and what comes back is printed:
 * <pre>
 * Module.method [json args]      a module call (a Callback parameter takes no JSON argument: its
 *                                calls print as "callback Module.method [args]")
 * constants Module               the module's constants
 * view Manager                   a native view made by that view manager, shown in the root view
 * command tag name [json args]   a view command to the view with that tag
 * tap idName [n]                 the device: tap the n-th shown view with that resource id
 * grant permission               grant a permission
 * setting name value             a global setting, e.g. animator_duration_scale 0
 * playservices on|off            whether the device has Google Play services
 * lowmemory                      the system's low-memory signal
 * provider name on|off           switch a location provider (gps, network) on or off
 * location lat lon [accuracy]    a GPS fix, the device's clock five minutes on from the last
 * battery level                  the battery level (the sticky battery broadcast)
 * camera photo.jpg               the picture the camera returns when it takes one
 * frame photo.jpg                a preview frame of that scene from the open camera
 * screenshot file.png            the window, saved as PNG
 * </pre>
 * Every event sent to JavaScript prints as a line ("event ...", "view tag ..."), and so does each
 * activity the app starts ("started ...").
 */
@RunWith(RobolectricTestRunner.class)
public class Session {
    private final Gson gson = new Gson();
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, ViewManager> viewManagers = new HashMap<>();
    private Application application;
    private Activity activity;
    /**
     * Tags go 2, 4, 6…; "view" prints the tag and "command" takes it back.
     */
    private int nextTag = 2;

    @Test
    public void run() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // frames come as the clock moves on, one a frame interval, as on a device
        ShadowChoreographer.setPaused(true);
        installSettingsApp();
        // the app is installed signed, as on a device: with the certificate start.sh made
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signatures =
                new Signature[]{new Signature(Files.readAllBytes(Paths.get("target/signing.der")))};
        // With no launcher activity, activity stays null and commands that need it (view, tap,
        // screenshot) print an error instead.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        if (launch == null) {
            System.out.println("error no launcher activity in the manifest");
        } else {
            // Built with the launch intent, so the activity's getIntent() returns it; setup()
            // takes it through create, start and resume.
            activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            System.out.println("launched " + launch.getComponent().getClassName());
        }
        // Start-up work runs, and activities it starts print, before the first command is read.
        idle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A failing command prints one "error" line and the session goes on; a reflected
            // call's own exception is printed, not its wrapper.
            try {
                execute(line);
            } catch (InvocationTargetException e) {
                System.out.println("error " + e.getCause());
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            idle();
        }
    }

    private void execute(String line) throws Exception {
        // At most four words, so the last keeps the rest of the line: "command 2 zoom [1, 2]"
        // gives "command", "2", "zoom", "[1, 2]".
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "constants":
                NativeModule module = module(words[1]);
                // A module that is not a ReactContextBaseJavaModule fails here with a
                // ClassCastException, printed as an error.
                System.out.println("constants " + words[1] + " " + JavaScriptSide.toJson(((ReactContextBaseJavaModule) module).getConstants()));
                break;
            case "view":
                ViewManager manager = instanceManager().getViewManager(words[1]);
                if (manager == null) {
                    throw new IllegalArgumentException("no view manager " + words[1]);
                }
                ThemedReactContext context = new ThemedReactContext((ReactApplicationContext) instanceManager().getCurrentReactContext(), activity);
                View view = manager.createView(nextTag, context);
                ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                        .addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                views.put(nextTag, view);
                viewManagers.put(nextTag, manager);
                System.out.println("view " + nextTag + " " + words[1]);
                nextTag += 2;
                break;
            case "command":
                int tag = Integer.parseInt(words[1]);
                // An unknown tag has no manager and fails with a NullPointerException.
                Map<String, Integer> commands = viewManagers.get(tag).getCommandsMap();
                Integer commandId = commands.get(words[2]);
                if (commandId == null) {
                    throw new IllegalArgumentException("no command " + words[2]);
                }
                viewManagers.get(tag).receiveCommand(views.get(tag), commandId, jsonArgs(words.length > 3 ? words[3] : null));
                break;
            case "tap":
                // n counts from 0 among shown views in tree order.
                tap(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                break;
            case "grant":
                shadowOf(application).grantPermissions(words[1]);
                break;
            case "setting":
                Settings.Global.putFloat(application.getContentResolver(), words[1], Float.parseFloat(words[2]));
                break;
            case "playservices":
                GoogleApiAvailability.setOnDevice(words[1].equals("on"));
                break;
            case "lowmemory":
                application.onLowMemory();
                if (activity != null) {
                    activity.onLowMemory();
                }
                break;
            case "provider":
                shadowOf(locationManager()).setProviderEnabled(words[1], words[2].equals("on"));
                // Receivers registered for PROVIDERS_CHANGED_ACTION learn of the switch.
                application.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
                break;
            case "location":
                // The clock moves five minutes first, running what falls due on the main looper,
                // so each fix is later than the last.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(words[1]));
                location.setLongitude(Double.parseDouble(words[2]));
                if (words.length > 3) {
                    location.setAccuracy(Float.parseFloat(words[3]));
                }
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager()).simulateLocation(location);
                break;
            case "battery":
                // With a scale of 100 the level is a percentage: "battery 15" is 15/100.
                application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words[1])).putExtra(BatteryManager.EXTRA_SCALE, 100));
                break;
            case "camera":
                ShadowDeviceCamera.setPicture(Files.readAllBytes(Paths.get(words[1])));
                break;
            case "frame":
                ShadowDeviceCamera.sendPreviewFrame(BitmapFactory.decodeFile(words[1]));
                // Frames are handled on the "CameraView-frames" looper, not the main one, so it is
                // idled here to process the frame before the main looper runs.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper.getThread().getName().equals("CameraView-frames")) {
                        shadowOf(looper).idle();
                    }
                }
                break;
            case "screenshot":
                View window = activity.getWindow().getDecorView();
                // A window not laid out yet has width 0, and createBitmap then throws, printed as
                // an error.
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(words[1])) {
                    // PNG is lossless, so the quality of 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot " + words[1] + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
                break;
            default:
                // Anything else is Module.method, split at the first dot: "Camera.take [1]" calls
                // take on Camera with [1].
                int dot = words[0].indexOf('.');
                if (dot < 0) {
                    throw new IllegalArgumentException("unknown command " + words[0]);
                }
                // Arguments are the whole rest of the line, so JSON with spaces stays intact.
                String rest = line.substring(words[0].length()).trim();
                JavaModuleWrapper.invoke(module(words[0].substring(0, dot)), words[0].substring(dot + 1), jsonArgs(rest.isEmpty() ? null : rest));
        }
    }

    /** The device's Settings app, which shows an app's details page. */
    private void installSettingsApp() {
        // Registers an activity for the app-details intent with a package: URI, so resolving that
        // intent finds one.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(details, filter);
    }

    private ReactInstanceManager instanceManager() {
        // Without React Native every module, constants and view line fails with this error.
        if (!(application instanceof ReactApplication)) {
            throw new IllegalStateException("the application hosts no React Native");
        }
        return ((ReactApplication) application).getReactNativeHost().getReactInstanceManager();
    }

    private LocationManager locationManager() {
        return (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    private NativeModule module(String name) {
        NativeModule module = instanceManager().getNativeModule(name);
        if (module == null) {
            throw new IllegalArgumentException("no module " + name);
        }
        return module;
    }

    private ReadableArray jsonArgs(String json) {
        // No JSON means no arguments. Gson reads numbers as Double, so 3 arrives as 3.0; JSON that
        // is not an array fails.
        List<?> list = json == null ? Collections.emptyList() : gson.fromJson(json, List.class);
        return Arguments.makeNativeArray(list);
    }

    private void tap(String idName, int n) {
        int id = application.getResources().getIdentifier(idName, "id", application.getPackageName());
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        // An unknown name gives id 0; n past the last shown match fails too.
        if (id == 0 || found.size() <= n) {
            throw new IllegalArgumentException("no shown view " + idName + (n > 0 ? " " + n : ""));
        }
        found.get(n).performClick();
        System.out.println("tapped " + idName + (n > 0 ? " " + n : ""));
    }

    private static void collect(View view, int id, List<View> found) {
        // isShown() needs the view and all its ancestors visible, so hidden views are not counted;
        // parents come before their children.
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /**
     * Lets half a second pass on the main thread (animations end), then runs what background
     * work (a picture being processed) posts to it until it has been quiet for 300 ms, at most
     * 5 s; then prints the activities the app started.
     */
    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Polls every 50 ms of real time: idle polls add 50 ms of quiet, busy ones reset it; 6
        // quiet polls in a row (300 ms) or 100 polls (5 s) end it.
        for (int quiet = 0, waited = 0; quiet < 300 && waited < 5000; waited += 50) {
            Thread.sleep(50);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 50 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started;
        while ((started = shadowOf(application).getNextStartedActivity()) != null) {
            System.out.println("started " + started.getAction() + " " + started.getData());
        }
    }
}
