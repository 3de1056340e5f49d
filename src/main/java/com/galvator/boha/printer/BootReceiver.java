/*
 * Starts the printer service for every broadcast this receiver gets, without checking the action,
 * and logs both the action and what the start call returned.
 */
package com.galvator.boha.printer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive:action: " + intent.getAction());
        startService(context);
    }

    private void startService(Context context) {
        Intent iService = Constants.SERVICE_INTENT(context);
        ComponentName cn;
        // From Android 8.0 (API 26) a start from the background has to go through
        // startForegroundService, and the service must then call startForeground promptly. Older
        // versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cn = context.startForegroundService(iService);
        } else {
            cn = context.startService(iService);
        }
        // The component name is null when no matching service exists.
        log("startService: " + cn);
    }

    private void stopService(Context context) {
        Intent iService = Constants.SERVICE_INTENT(context);
        context.stopService(iService);
    }

    private static void log(String text) {
        Log.d("BootReceiver", text);
    }
}
