/*
 * Captures once whether logging is on, for Logger.init to read through the package-private flag.
 */
package com.lorvatix.mobile.util.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class LogConfig {

    final boolean enabled;

    /**
     * Private: instances come only from fromContext.
     */
    private LogConfig(boolean enabled) {
        this.enabled = enabled;
    }

    // Logging is on when the app is debuggable.
    public static LogConfig fromContext(Context context) {
        return new LogConfig((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
}
