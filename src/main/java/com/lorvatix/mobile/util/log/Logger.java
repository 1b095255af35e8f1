/*
 * Static debug logger, silent until init. It formats only when enabled and tags each line with the
 * class's simple name.
 */
package com.lorvatix.mobile.util.log;

import android.util.Log;

public class Logger {

    private static volatile boolean enabled;

    public static void init(LogConfig config) {
        enabled = config.enabled;
    }

    public static void log(Class<?> source, String format, Object... args) {
        if (enabled) {
            Log.d(source.getSimpleName(), String.format(format, args));
        }
    }
}
