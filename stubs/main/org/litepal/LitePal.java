package org.litepal;

import android.content.Context;

/**
 * Stand-in for LitePal, the database library the SDK and the app set up (it is not served): only
 * initialize, which keeps the application context its database is opened with.
 */
public class LitePal {
    private static Context context;

    public static void initialize(Context context) {
        LitePal.context = context.getApplicationContext();
    }
}
