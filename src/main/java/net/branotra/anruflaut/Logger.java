package net.branotra.anruflaut;

import android.util.Log;

/**
 * Logs to logcat only; errors with level error, others with info.
 */
public class Logger {
    public static void log(String s1, String s2) {
        Log.i("AnrufLaut", s1 + ": " + s2);
    }

    public static void log(String s1, String s2, Throwable t) {
        Log.e("AnrufLaut", s1 + ": " + s2, t);
    }
}
