/*
 * Stand-in for LitePal (org.litepal), the SQLite object-relational library, which the registry
 * does not serve. The app and the SDK call initialize(Context) only; like LitePal it keeps the
 * application context for the database work that would follow.
 */
package org.litepal;

import android.content.Context;

public class LitePal {
    private static Context context;

    public static void initialize(Context context) {
        LitePal.context = context.getApplicationContext();
    }
}
