/*
 * Writes tagged messages to the Android log: info level for plain messages, error level together
 * with the throwable.
 */
package net.branotra.anruflaut;

import android.util.Log;

public class Logger {
    public static void log(String quelle, String nachricht) {
        Log.i("AnrufLaut", quelle + ": " + nachricht);
    }

    public static void log(String quelle, String nachricht, Throwable t) {
        Log.e("AnrufLaut", quelle + ": " + nachricht, t);
    }
}
