/*
 * Reports that a function needs a higher Android API level, quoting the required level and the
 * running device's Build.VERSION.SDK_INT.
 */
package com.talreren.camerasdk.exception;

import android.os.Build;

public class DcsHigherAPILevelRequiredException extends DcsException {
    public DcsHigherAPILevelRequiredException(int level) {
        super("The function requires minimal android API level " + level + "and the current API level is" + Build.VERSION.SDK_INT + ".");
    }
}
