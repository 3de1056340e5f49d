/*
 * Writes debug lines under one tag; job() appends the job's debugDescription, or "<null job>" when
 * the job is null, so a missing job can still be logged.
 */
package com.galvator.boha.usbprinterlib.debug;

import android.util.Log;

import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;

/**
 * Log lines about network jobs.
 */
public class ZLog {
    private static final String TAG = "ZLog";

    public static void it(String text) {
        Log.d(TAG, text);
    }

    public static void job(IJobExecutable job, String text) {
        Log.d(TAG, text + ": " + (job == null ? "<null job>" : job.debugDescription()));
    }
}
