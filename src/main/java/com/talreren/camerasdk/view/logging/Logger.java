/*
 * Wraps android.util.Log so that every call logs under one fixed tag, with printf-style formatting
 * applied only when arguments are passed.
 */
package com.talreren.camerasdk.view.logging;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log; messages take printf-style arguments.
 */
public class Logger {
    private static final String TAG = "DCS";

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void log(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is logged as given, so a stray % is never parsed;
        // String.valueOf turns a null format into "null".
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
