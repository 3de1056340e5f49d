package com.galvator.boha.usbprinterlib.usbprint;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Time profiler: while enabled, each t() line is kept with the milliseconds since the previous
 * one, and flush() appends the kept lines to the log file.
 */
public class TLog {
    static final String DEFAULT_FILE = "tlog.txt";

    private static File logFile = null;
    private static final List<String> lines = new ArrayList<>();
    private static long lastTime = 0;

    /**
     * A null context disables the profiler. A null file logs into the app's files folder.
     */
    public static synchronized void setEnabled(Context context, File file) {
        flush();
        if (context == null) {
            logFile = null;
        } else {
            logFile = file != null ? file : new File(context.getFilesDir(), DEFAULT_FILE);
            lastTime = SystemClock.elapsedRealtime();
        }
    }

    public static synchronized void t(String tag, String text) {
        if (logFile == null)
            return;
        long now = SystemClock.elapsedRealtime();
        lines.add(String.format("%d +%dms %s: %s", now, now - lastTime, tag, text));
        lastTime = now;
    }

    public static synchronized void flush() {
        if (logFile == null || lines.isEmpty())
            return;
        try (Writer w = new FileWriter(logFile, true)) {
            for (String line : lines)
                w.write(line + "\n");
        } catch (Exception e) {
            Log.d("TLog", "cannot write " + logFile + ": " + e);
        }
        lines.clear();
    }
}
