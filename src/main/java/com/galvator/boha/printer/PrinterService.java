/*
 * Runs an Android bound service that hands clients a Messenger whose handler serves print requests
 * over either USB or a wireless link. onCreate builds everything in a set order: version info
 * first, then the messenger (which picks the handler and sets msgHandler), then the stored
 * contrast, and on Android 8.0 and later a notification channel and foreground state. Clients bind
 * through onBind and receive the messenger's binder, while operation mode queries go through
 * msgHandler. Contrast is kept in shared preferences and pushed to Utils both when it is set and
 * at each creation.
 */
package com.galvator.boha.printer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.usbprint.TLog;

import java.util.List;

import transact.boha.printer.service.R;

public class PrinterService extends Service {

    /**
     * Channel id, channel name and notificationId are used only by createNotificationChannel when
     * it builds the notification and calls startForeground.
     */
    static final String NOTIFICATION_CHANNEL_ID = "com.boha.prn.svc";
    static final String channelName = "BOHA! Print Service";
    static final int notificationId = 987;

    private static final String PREFS = "Service.prefs";

    /**
     * Created in onCreate, handed out by onBind and set to null in onDestroy.
     */
    private Messenger mMessenger = null;           // получение сообщений
    /**
     * Assigned by the createMessenger helpers and cleared in onDestroy; while it is null,
     * operationMode reports Undefined.
     */
    IMessageHandler msgHandler = null;

    private SystemInfo systemInfo = null;

    /**
     * The mode is copied in on every call because systemInfo is built in onCreate before
     * createMessenger sets msgHandler, so the value stored at construction is Undefined.
     */
    public SystemInfo getSystemInfo() {
        if(systemInfo != null)
            systemInfo.operationMode = operationMode();
        return systemInfo;
    }

    public SystemInfo.OperMode operationMode() {
        return msgHandler == null ? SystemInfo.OperMode.Undefined : msgHandler.operationMode();
    }

    /**
     * Only logs the message; no state changes here.
     */
    public void onBrokenConnection(Message backMsg) {
        log("onBrokenConnection: msg:" + backMsg);
    }


    public PrinterService() {
    }

    // клиенты биндятся через метод IBinder
    @Override
    public IBinder onBind(Intent intent)
    {
        tlog("onBind");
        // Relies on onCreate having built mMessenger, which Android runs before the first onBind.
        return mMessenger.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        tlog("onRebind");
        TLog.flush();
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        tlog("onUnbind");
        TLog.flush();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run first: the log line below reads buildTime and buildHash from systemInfo.
        systemInfo = loadSystemInfo();

        mMessenger = createMessenger();
        restoreContrast();

        log("onCreate() op-mode:" + operationMode()
                + "  buildTime:" + systemInfo.buildTime
                + "; buildHash:" + systemInfo.buildHash
                + "; Android.SDK:" + android.os.Build.VERSION.SDK_INT
        );
        tlog("onCreate-in");

        // NotificationChannel and foreground notifications with a channel need API 26 (Android
        // 8.0); below that the service is never made foreground.
        boolean isForeground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if(isForeground)
            createNotificationChannel();

        tlog("onCreate-out");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shown on every start request, but not on binding.
        Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();
        // Flags print as two hex digits and the start id as at least two decimal digits, e.g.
        // flags 1 and id 3 give "flags:01; id:03;".
        log("onStartCommand: "+String.format("flags:%02X; id:%02d;",flags,startId));
        // START_STICKY asks the system to recreate the service after it is killed, with
        // onStartCommand called again, possibly with a null intent.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        tlog("onDestroy");

        // Lets the handler release its resources before the reference is dropped; a later
        // operationMode call then returns Undefined.
        if(msgHandler != null) {
            msgHandler.onDestroy();
            msgHandler = null;
        }
        if(mMessenger != null)
            mMessenger = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        log("onTaskRemoved");
    }

    /**
     * Besides creating the channel, this builds a low-importance notification on it and calls
     * startForeground with notificationId, so calling it is what makes the service foreground.
     * Below API 26 it returns false and does nothing.
     */
    private boolean createNotificationChannel() {
        boolean isForeground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (isForeground) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager aborts onCreate with an AssertionError rather than
            // continuing without foreground state.
            if (manager == null) {
                throw new AssertionError();
            }
            manager.createNotificationChannel(notificationChannel);
            Notification.Builder notificationBuilder_26 = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.notif_title))
                    .setContentText(getString(R.string.notif_text))
                    .setSmallIcon(R.mipmap.ic_note)
                    .setTicker("kTicker");
            Notification notification_26 = notificationBuilder_26.build();
            startForeground(notificationId, notification_26);
            return true;
        }
        return false;
    }

    /**
     * If the package lookup fails, versionName stays null and versionCode stays -1, and both are
     * stored as they are. Build time and hash come from string resources, and the library version
     * is fixed at 3.1.0. operationMode is Undefined here because msgHandler is not set yet.
     */
    private SystemInfo loadSystemInfo() {
        String versionName = null;
        int versionCode = -1;
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String build_time = getString(R.string.build_time);
        String build_hash = getString(R.string.build_hash);
        SystemInfo.Version serviceVersion = SystemInfo.Version.fromString(versionName);
        SystemInfo.Version libVersion = new SystemInfo.Version(3, 1, 0);
        return new SystemInfo(
                serviceVersion, libVersion,
                build_hash, build_time, versionName, versionCode,
                operationMode()
        );
    }

    /**
     * Builds a USB handler first only to list devices; if any descriptor reports an internal
     * device, that handler serves clients. Otherwise its manager is stopped and a wireless handler
     * takes over, so an empty list or one holding only non-internal printers leads to wireless
     * mode.
     */
    private Messenger createMessenger() {
        MessageHandlerUSB handlerUSB = new MessageHandlerUSB(getApplicationContext(), this);
        boolean hasInternalPrinter = false;
        List<UsbDevDescriptor> printersUSB = handlerUSB.getPrintManager().listAllDeviceDescriptors();
        for(UsbDevDescriptor prn : printersUSB) {
            if(prn.isInternalDevice()) {
                hasInternalPrinter = true;
                break;
            }
        }
        if(hasInternalPrinter) {
            msgHandler = handlerUSB;
            return new Messenger(handlerUSB);
        }
        else {
            handlerUSB.stopManager();
            return createMessengerWiOnly();
        }
    }

    private Messenger createMessengerUsbOnly() {
        MessageHandlerUSB handlerUSB = new MessageHandlerUSB(getApplicationContext(), this);
        msgHandler = handlerUSB;
        return new Messenger(handlerUSB);
    }


    private Messenger createMessengerWiOnly() {
        MessageHandlerWireless handlerWireless = new MessageHandlerWireless(getApplicationContext(), this);
        msgHandler = handlerWireless;
        return new Messenger(handlerWireless);
    }

    /**
     * Clamps the value to the range MinContrast..1.0, so 1.5 becomes 1.0. It then stores the
     * result with a synchronous commit, applies it through Utils and returns the clamped value. A
     * null argument throws NullPointerException on unboxing.
     */
    public float setContrast(Float inContrast) {
        final String kContrast = "Contrast";
        float contrast = Math.min(Math.max(inContrast, Constants.MinContrast), 1.0f);
        SharedPreferences preferences = getSharedPreferences(PREFS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(kContrast, contrast);
        editor.commit();
        Utils.setContrast(contrast);
        return contrast;
    }

    /**
     * Returns DefaultContrast when nothing has been stored under "Contrast", the same key that
     * setContrast writes.
     */
    public float getContrast() {
        final String kContrast = "Contrast";
        return getSharedPreferences(PREFS, 0).getFloat(kContrast, Constants.DefaultContrast);
    }

    /**
     * Reapplies the stored value at each onCreate, so a recreated service prints with the last
     * contrast that was set.
     */
    private void restoreContrast() {
        float contrast = getContrast();
        Utils.setContrast(contrast);
    }

    //nice logging
    private static void log(String text) {
        Log.d("PrinterService", text);
    }
    /**
     * Writes to logcat and also to TLog under the same tag.
     */
    private static void tlog(String text) {
        log(text);
        TLog.t("PrinterService", text);
    }
}
