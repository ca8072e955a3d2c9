/*
 * Logs like Logger and also appends each message to a file in the app's files directory once init
 * has set the path. Before init, only the Android log is written.
 */
package net.branotra.anruflaut;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class LoggerDebug {
    public static String pfad;

    public static void init(Context context) {
        // Later calls keep the first path.
        if (pfad != null) return;

        pfad = context.getFilesDir().getAbsolutePath();
        pfad += "/logfile.txt";
    }

    public static void log(String quelle, String nachricht) {
        Log.i("AnrufLaut", quelle + ": " + nachricht);
        logFile("INFO: " + quelle + " " + nachricht + "\n\n");
    }

    public static void log(String quelle, String nachricht, Throwable t) {
        Log.e("AnrufLaut", quelle + ": " + nachricht, t);
        logFile("ERROR: " + quelle + " " + nachricht + "\n" + t.getMessage() + "\n" + stackTraceString(t) + "\n\n");
    }

    /**
     * Lists one frame per line, without the cause chain.
     */
    private static String stackTraceString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        for (StackTraceElement element : stackTraceElements) {
            sb.append(element.toString()).append("\n");
        }
        return sb.toString();
    }

    private static void logFile(String s) {
        if (pfad == null) return;

        // File errors are swallowed, so logging never throws to its caller.
        try {
            File file = new File(pfad);
            // The file is opened in append mode and closed after each message, so every call adds
            // to it.
            try (FileOutputStream fos = new FileOutputStream(file, true);
                 OutputStreamWriter outputStreamWriter=new OutputStreamWriter(fos)) {
                outputStreamWriter.append(s);
            }
        }
        catch (Throwable t) {}
    }
}
