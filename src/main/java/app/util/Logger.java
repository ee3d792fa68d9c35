package app.util;

import android.util.Log;

/**
 * Debug log of the app; writes to the Android log only while enabled.
 */
public class Logger {

    public static boolean enabled = false;

    public static void log(String tag, String message) {
        if (enabled) {
            Log.v(tag, String.valueOf(message));
        }
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(tag, String.valueOf(message));
        }
    }
}
