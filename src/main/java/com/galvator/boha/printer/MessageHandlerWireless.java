/*
 * Turns client Messages into print-manager calls for wireless printing. handleMessage masks off
 * the command id and dispatches on it. Print, status and firmware requests become jobs that
 * scheduleJob hands to a WirelessPrintManager: the client gets the job tag at once, and later
 * change or end messages come from the job's callbacks. Every other command is answered at once
 * through doReply. The wireless settings are stored in the private "Wireless.prefs" preferences,
 * read at construction and on a settings get, and written on a settings set, which also restarts
 * the manager with them. onDestroy stops the manager and status updater, clears the configuration
 * and drops pending messages.
 */
package com.galvator.boha.printer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.debug.ZLog;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.toremove.IPrinterState;
import com.galvator.boha.usbprinterlib.usbprint.TLog;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_FWVer;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;
import com.galvator.boha.usbprinterlib.wireless.job.PrintJobAbstract;
import com.galvator.boha.usbprinterlib.wireless.job.PrintJobBitmap;
import com.galvator.boha.usbprinterlib.wireless.managers.WirelessPrintManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Silences the lint warning for a non-static Handler; the service is reached only through the
 * WeakReference field.
 */
@SuppressLint("HandlerLeak")
class MessageHandlerWireless extends Handler implements IMessageHandler, IStatusWorkerWi {

    /**
     * The constructor, the settings-get reply and setWirelessConfig all open preferences under
     * this one name, so they share a single stored wireless config.
     */
    private static final String WIRELESS_PREFS = "Wireless.prefs";
    private final Context context;
    /**
     * Held weakly so the handler does not keep the service alive; once it is cleared,
     * handleMessage drops messages and doReply skips broken-connection reporting.
     */
    private final WeakReference<PrinterService> weakServiceRef;
    /**
     * Replaced by setConfiguration and reloadConfiguration and nulled by onDestroy;
     * setWirelessConfig updates its wireless part when it is present.
     */
    private IConfiguration configuration;
    private IPrintManager.IPrintManagerWi printManager = null;
    private StatusUpdaterWi statusUpdater;
    /**
     * Above 0 enables log and the unsupported-command log; 5 or more also enables logV, and so the
     * logcat half of tlog. MESSAGE_SET_DEBUG_LEVEL changes it through setDebugLevel.
     */
    private int debugLevel = 1;

    /**
     * Order matters: the configuration is loaded before the manager is built with it, and the
     * status updater exists before setConfiguration or setDebugLevel can use it.
     */
    MessageHandlerWireless(Context cx, PrinterService printService) {
        this.context = cx;

        this.weakServiceRef = new WeakReference<>(printService);
        configuration = Configuration.loadConfiguration(cx);
        statusUpdater = new StatusUpdaterWi(this);
        printManager = new WirelessPrintManager(cx, configuration);
        // The manager starts with the settings last saved by setWirelessConfig, not with the
        // wireless part of the loaded configuration, so a restart resumes with the stored
        // settings.
        WirelessConfig wirelessConfig = WirelessConfig.fromSharedPreferences(cx.getSharedPreferences(WIRELESS_PREFS, Context.MODE_PRIVATE));
        log("start with wirelessConfig: " + wirelessConfig.toString());
        printManager.startManager(wirelessConfig);
    }

    @Override
    public void stopManager() {
        if (statusUpdater != null)
            statusUpdater.stopStatusUpdate();
        if (printManager != null) {
            printManager.onDestroy();
            printManager = null;
        }
    }

    @Override
    public void onDestroy() {
        stopManager();
        if (statusUpdater != null) {
            statusUpdater.onDestroy();
            statusUpdater = null;
        }
        configuration = null;
        // A null token removes every pending message and posted callback on this handler, so none
        // of them runs after teardown.
        removeCallbacksAndMessages(null);
    }

    @Override
    public void setConfiguration(IConfiguration config) {
        configuration = config;
        printManager.setConfiguration(configuration);
        setupTimeProfiler(configuration);

        // This local shadows the field but holds the same object, because getConfiguration returns
        // the field assigned above.
        IConfiguration configuration = getConfiguration();
        if (configuration != null) {
            WirelessConfig wirelessConfig = configuration.getWirelessConfig();
            if (wirelessConfig != null) {
                // The status updater is pointed at a printer id only in SelectedId mode; other
                // modes make no call to it.
                if (wirelessConfig.getMode() == IWirelessConfig.Mode.SelectedId) {
                    int prid = wirelessConfig.getId();
                    statusUpdater.updateStatusPRID(prid);
                }
            }
        }

    }

    @Override
    public SystemInfo.OperMode operationMode() {
        return SystemInfo.OperMode.Wireless;
    }

    @Override
    public void updateDeviceList(String s) {
        log("updateDeviceList: " + s + "; (not supported in wireless mode)");
    }

    public IPrintManager.IPrintManagerWi getPrintManager() {
        return printManager;
    }

    @Override
    public void handleMessage(Message inMsg) {
        // The service is fetched once per message. If it has been collected, the message is logged
        // and dropped with no reply.
        final PrinterService service = weakServiceRef.get();
        // command id without the low reply/result flag byte
        int idCommand = inMsg.what & Constants.MESSAGE_MASK;
        // Formats arg1 and arg2 as two-digit hex for the log; for example, arg1 3 and arg2 17 give
        // " (0x03:0x11)".
        final String dbgMsgInfo = Constants.MessageName(idCommand) + String.format( " (0x%02X:0x%02X)", inMsg.arg1, inMsg.arg2);
        if (service == null) {
            log("NULL: service! ignore message: " + dbgMsgInfo);
            return;
        }
        log( dbgMsgInfo );
        switch (idCommand) {
            case Constants.MESSAGE_PRINT: {
                PrintJobParcel printParcel = PrintJobParcel.fromMessage(inMsg);
                // Milliseconds since the parcel's timestamp; for example, a timestamp of 1500 read
                // at 1540 gives 40. It is only logged.
                long tm2 = (System.currentTimeMillis() - printParcel.timestamp);
                ZLog.it( "PRINT job.tag:" + printParcel.sTag
                        + "; tm2:[" + printParcel.timestamp + ":" + tm2 + "] " + printParcel.bitmap);
                // The job takes only the printer id, bitmap and copy count from the parcel; the
                // tag is used only in the log line above.
                PrintJobAbstract job = new PrintJobBitmap(printParcel.getPRID(), printParcel.bitmap, printParcel.getCopyNumber());
                scheduleJob(job, inMsg);
                break;
            }
            case Constants.MESSAGE_CANCEL_PRINT_JOB: {
                // The reply's arg2 echoes the id when the manager found the job, or
                // JOBID_UNDEFINED when it did not, so the client can tell the two apart. arg1 is
                // PRID_ALL_PRINTERS because the cancel is not tied to a printer.
                final int jobId = inMsg.arg2;
                final boolean jobFound = printManager.cancelJob(jobId);
                logV( "MESSAGE_CANCEL_PRINT_JOB #" + jobId + "; " + (jobFound ? "cancelled" : "not found"));
                Message backMessage = Message.obtain(null, idCommand);
                backMessage.replyTo = inMsg.replyTo;
                backMessage.arg1 = PRN.Device.PRID_ALL_PRINTERS;
                backMessage.arg2 = jobFound ? jobId : Constants.JOBID_UNDEFINED;
                doReply(backMessage);
                break;
            }
            case Constants.MESSAGE_CANCEL_ALL_PRINT_JOBS: {
                // Cancelling everything yields no per-job result, so the reply always carries
                // JOBID_UNDEFINED.
                printManager.cancelAllJobs();

                Message backMessage = Message.obtain(null, idCommand);
                backMessage.replyTo = inMsg.replyTo;
                backMessage.arg1 = PRN.Device.PRID_ALL_PRINTERS;
                backMessage.arg2 = Constants.JOBID_UNDEFINED;
                doReply(backMessage);
                break;
            }
            case Constants.MESSAGE_PRINTER_STATUS:
            case Constants.MESSAGE_PRINTER_STATUS_ALL: {
                // Unlike the firmware case, the job gets the raw arg1 rather than PRID(inMsg), so
                // bits outside the printer-id mask reach the job as well.
                PrintJobAbstract job = new PDataJob_PSStatus(inMsg.arg1);
                scheduleJob(job, inMsg);
                break;
            }
            case Constants.MESSAGE_FIRMWARE_VERSION: {
                log("it might not implemented on BPS");
                PrintJobAbstract job = new PDataJob_FWVer(PRID(inMsg));
                scheduleJob(job, inMsg);
                break;
            }
            case Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE: {
                // Hands arg1 and the client's messenger to the status updater, which sends its own
                // updates; no reply is sent here.
                statusUpdater.startStopStatusUpdate(inMsg.arg1, inMsg.replyTo);
                break;
            }
            case Constants.MESSAGE_WI_SETTINGS_SET:
                // The new config is saved before falling through, so the GET reply reads it back
                // from preferences and reflects what was stored.
                setWirelessConfig(WirelessConfig.fromMessage(inMsg));
                // falls through: reply with the stored wireless config
            case Constants.MESSAGE_WI_SETTINGS_GET: {
                Message backMessage = Message.obtain(this, idCommand);
                backMessage.replyTo = inMsg.replyTo;
                backMessage.arg1 = PRID(inMsg);
                // Uses the service's Context; private preferences are per application and per
                // name, so this is the same file that setWirelessConfig writes.
                WirelessConfig wc = WirelessConfig.fromSharedPreferences(service.getSharedPreferences(WIRELESS_PREFS, Context.MODE_PRIVATE));
                if (wc != null) {
                    Bundle outBundle = wc.createBundle();
                    backMessage.setData(outBundle);
                }
                doReply(backMessage);
                break;
            }
            case Constants.MESSAGE_SET_CONTRAST: {
                Message backMessage = Message.obtain(this, idCommand);
                Bundle inBundle = inMsg.getData();
                // Stays -1.0f when there is no bundle or the service is gone, so the client gets
                // -1 as a not-applied result. Otherwise it is whatever setContrast returned. A
                // bundle without the key yields 0.0f from getFloat.
                float value = -1.0f;
                if (inBundle != null) {
                    /** apply value-related input from bundle */
                    float inContrast = inBundle.getFloat(Constants.KEY_FLOAT_VALUE);

                    /** compute value-related output into bundle */
                    final PrinterService svc = weakServiceRef.get();
                    if (svc != null)
                        value = svc.setContrast( inContrast );
                }

                Bundle outBundle = new Bundle();
                outBundle.putFloat(Constants.KEY_FLOAT_VALUE, value);
                backMessage.setData( outBundle );

                backMessage.arg1 = 0;
                backMessage.arg2 = 0;

                /** send message to the client and quit */
                backMessage.replyTo = inMsg.replyTo;
                doReply(backMessage);
                break;
            }
            case Constants.MESSAGE_SET_DEBUG_LEVEL: {
                TLog.flush();
                setDebugLevel(inMsg.arg1);
                // Message.obtain(inMsg) copies the incoming message, including its data bundle.
                // Setting what again replaces any flag bits the client's what carried.
                Message outMsg = Message.obtain(inMsg);
                outMsg.what = Constants.MESSAGE_SET_DEBUG_LEVEL;
                outMsg.arg1 = inMsg.arg1;
                outMsg.arg2 = inMsg.arg2;
                outMsg.replyTo = inMsg.replyTo;
                doReply(outMsg);
                break;
            }
            case Constants.MESSAGE_GET_PRINTER_PROPERTIES: {
                int PRID = PRID(inMsg);
                Message backMessage = Message.obtain(this, idCommand);
                backMessage.replyTo = inMsg.replyTo;
                backMessage.arg1 = PRID;
                backMessage.arg2 = 0;
                // When the manager has no properties for this id, the reply goes out without data.
                PrinterProperties pp = printManager.getPrinterProperties(PRID);
                if (pp != null) {
                    Bundle bu = pp.createBundle();
                    backMessage.setData(bu);
                }
                doReply(backMessage);
                break;
            }
            case Constants.MESSAGE_LIST_ALL_PRINTERS: {
                final ArrayList<DeviceInfo> all = printManager.listAllPrinters();

                Message backMessage = Message.obtain(this, idCommand);
                Bundle bu = new Bundle();
                // The manager's list goes in the bundle under KEY_PRINTERS_ARRAY; arg1 and arg2
                // stay 0.
                bu.putParcelableArrayList(Constants.KEY_PRINTERS_ARRAY, all);
                backMessage.setData(bu);
                backMessage.arg1 = 0;
                backMessage.arg2 = 0;
                backMessage.replyTo = inMsg.replyTo;
                doReply(backMessage);
                break;
            }
            case Constants.MESSAGE_GET_PRINTER_DESCRIPTORS: {/* in wireless mode - return empty list: no USB devices */
                // No USB devices in this mode, so arg2, the count, is always 0 and the bundle
                // holds an empty list.
                final ArrayList<UsbDevDescriptor> all = new ArrayList<>();

                Message backMessage = Message.obtain(null, idCommand);
                backMessage.replyTo = inMsg.replyTo;
                backMessage.arg1 = 0;
                backMessage.arg2 = all.size();
                Bundle bu = new Bundle();
                bu.putParcelableArrayList(Constants.KEY_PRINTERS_ARRAY, all);
                backMessage.setData(bu);
                doReply(backMessage);
                break;
            }
            case Constants.MESSAGE_RELOAD_CONFIG: {
                // The reload runs synchronously, so the echoed reply is sent only after the new
                // configuration is applied.
                reloadConfiguration();
                Message backMessage = Message.obtain(this, idCommand);
                backMessage.replyTo = inMsg.replyTo;
                backMessage.arg1 = inMsg.arg1;
                backMessage.arg2 = inMsg.arg2;
                doReply(backMessage);

                break;
            }
            case Constants.MESSAGE_SYSTEM_INFO: {
                final SystemInfo sysInfo = getSystemInfo();
                // Unlike the other replies, this one keeps the unmasked what, including its low
                // flag byte. Once the service is gone the reply goes out without data.
                Message backMessage = Message.obtain(this, inMsg.what);
                if (sysInfo != null)
                    backMessage = sysInfo.writeMessage(backMessage);
                backMessage.replyTo = inMsg.replyTo;
                doReply(backMessage);
                break;
            }
            case Constants.MESSAGE_GET_PRINTER_STATE: {
                Message backMessage = Message.obtain(null, idCommand);
                backMessage.replyTo = inMsg.replyTo;
                int PRID = PRID(inMsg);
                backMessage.arg1 = PRID;
                // A null state is still put in the bundle, so the client finds the key with a null
                // value.
                backMessage.arg2 = 1;
                IPrinterState pd = printManager.getPrinterState(PRID);

                Bundle bu = new Bundle();
                bu.putParcelable(Constants.KEY_PRINT_PARAMETERS, pd);
                backMessage.setData(bu);
                doReply(backMessage);
                break;
            }
            default:
                // Any other command is answered with MESSAGE_WRONG_COMMAND rather than ignored.
                methodNotSupported(inMsg);
                break;
        }
    }

    /**
     * A null message or a missing replyTo is logged and dropped. A RemoteException from send hands
     * the message to the service's onBrokenConnection, if the service still exists.
     */
    private void doReply(Message backMsg) {
        if (backMsg == null) {
            log("NULL: backMsg");
            return;
        }
        if (backMsg.replyTo == null) {
            log("NULL: backMsg.replyTo");
            return;
        }
        try {
            backMsg.replyTo.send(backMsg);
        } catch (RemoteException e) {
            PrinterService svc = weakServiceRef.get();
            if (svc != null) {
                svc.onBrokenConnection(backMsg);
            }
        }
    }

    /**
     * A client can get up to three kinds of reply per job: the JOBID reply with the tag at the end
     * of this method, a CHANGE reply on each reschedule, and an END reply when the job ends or the
     * printer is offline. The started, connected and not-ready callbacks only log.
     */
    private void scheduleJob(final IJobExecutable job, final Message inMsg) {
        if ( job == null )
            throw new AssertionError();
        if ( inMsg == null )
            throw new AssertionError();

        ZLog.job(job, "prn.svc schedule");
        final int idCommand = inMsg.what & Constants.MESSAGE_MASK;
        // The command id, reply messenger and printer id are kept in locals for the callbacks, which
        // run after this method has returned and inMsg has been recycled.
        final Messenger replyTo = inMsg.replyTo;
        final int prid = PRID(inMsg);

        // The callback is attached before the job reaches the manager, so no event the manager
        // raises for it can arrive without a handler.
        job.setJobResultCallback(new IJobExecutable.IExecutorCompletionWi() {
            @Override
            public void onJobStarted(int tag) {
                ZLog.job( job, "prn.svc onJobStarted");
            }

            @Override
            public void onJobConnected(int tag) {
                ZLog.job( job, "prn.svc onJobConnected");
            }

            @Override
            public void onJobEnded(int tag) {
                final PrinterResponse response = job.createPrinterResponse();
                final Message endMessage = response.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
                // arg1 and arg2 come from the job itself, not from the captured prid, so the end
                // reply names the job's own printer and id.
                endMessage.arg1 = job.getPRID();
                endMessage.arg2 = job.getJobId();
                endMessage.replyTo = replyTo;

                ZLog.job(job, "prn.svc onJobEnded");
                doReply(endMessage);
            }

            @Override
            public void onJobRescheduled(int tag) {
                // Builds a success response marked as paused; arg2 carries the callback's tag, and
                // the command id is ORed with MESSAGE_RESPONSE_CHANGE rather than END.
                final PrinterResponse response = PrinterResponse.makeSuccess(tag);
                response.markJobPaused();
                final Message backMsg = response.makeMessage(Constants.MESSAGE_RESPONSE_CHANGE | idCommand);
                backMsg.replyTo = replyTo;
                backMsg.arg1 = prid;
                backMsg.arg2 = tag;
                ZLog.job(job, "prn.svc onJobRescheduled");
                doReply(backMsg);
            }

            @Override
            public void onJobPrinterOffline(int tag) {
                // Sends the same END reply as onJobEnded, so for the client an offline printer
                // also finishes the request.
                final PrinterResponse response = job.createPrinterResponse();
                final Message endMessage = response.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
                endMessage.arg1 = job.getPRID();
                endMessage.arg2 = job.getJobId();
                endMessage.replyTo = replyTo;

                ZLog.job(job, "prn.svc offline");
                doReply(endMessage);
            }

            @Override
            public void onJobPrinterNotReady(int tag) {
                ZLog.job(job, "prn.svc not ready");
            }

        });
        int tag = printManager.scheduleJob(job);
        tlog( "scheduleJob #" + tag);

        // Sent after the manager accepted the job. PRID(inMsg) can still be read here because this
        // code runs inside handleMessage.
        Message backMsg = Message.obtain(this, Constants.MESSAGE_RESPONSE_JOBID | idCommand);
        backMsg.replyTo = replyTo;
        backMsg.arg1 = PRID(inMsg);
        backMsg.arg2 = tag;
        doReply(backMsg);
    }

    private void reloadConfiguration() {
        // Reads a fresh configuration from the handler's context, then goes through
        // setConfiguration, which also passes it to the manager and the status updater.
        configuration = Configuration.loadConfiguration(context);
        setupTimeProfiler(configuration);
        setConfiguration(configuration);
    }

    private void setupTimeProfiler( IConfiguration config ) {
        // A null config returns early and leaves TLog's current setting unchanged.
        if ( config == null )
            return;

        final boolean enableProfiler = (config == null) || config.isTimeProfilerEnabled();
        // When enabled, TLog gets the context and the log path as a File, or null when no path is
        // set; when disabled, it gets null for both.
        if (enableProfiler) {
            final String logPath = config.getLogPath();
            TLog.setEnabled( this.context, logPath == null ? null : new File(logPath));
        } else {
            TLog.setEnabled( null, null );
        }
    }

    private void setWirelessConfig( WirelessConfig wirelessConfig ) {
        log("setWirelessConfig: " + wirelessConfig );
        // A null config is not saved, but it is still passed to the configuration and to
        // startManager.
        if (wirelessConfig != null)
            wirelessConfig.saveToSharedPreferences(context.getSharedPreferences(WIRELESS_PREFS, Context.MODE_PRIVATE));
        if (configuration != null)
            configuration.setWirelessConfig( wirelessConfig );
        if ( printManager != null ) {
            printManager.startManager( wirelessConfig );
        }
    }

    private SystemInfo getSystemInfo() {
        final PrinterService svc = weakServiceRef.get();
        return svc == null ? null : svc.getSystemInfo();
    }

    /**
     * Requires printManager and statusUpdater to be non-null; both receive the same level as this
     * handler.
     */
    public void setDebugLevel(int level) {
        debugLevel = level;
        printManager.setDebugLevel(level);
        statusUpdater.setDebugLevel(level);
    }

    // printer id is kept in the low 4 bits of arg1
    private static int PRID(Message inMsg) {
        return inMsg.arg1 & PRN.Device.PRID_MASK;
    }

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public int scheduleJob(IJobExecutable job) {
        return printManager.scheduleJob(job);
    }

    private void log( String s ) {
        if (debugLevel > 0)
            Log.d("MessageHandlerWireless", s);
    }

    private void logV( String s ) {
        // Verbose output needs level 5 or more, so default level 1 hides cancel results and job
        // tags.
        if (debugLevel >= 5)
            Log.d("MessageHandlerWireless", s);
    }

    private void tlog( String s ) {
        // TLog.t is called whatever debugLevel is; only the logcat copy depends on the level.
        logV(s);
        TLog.t("MessageHandlerWireless", s);
    }

    private void methodNotSupported(Message inMsg) {
        final int messageId = inMsg.what;
        final String msg = "Method not supported " + Constants.MessageName(messageId);
        if (debugLevel > 0) {
            Log.d("MessageHandlerUSB", msg);
        }
        // The response uses the raw arg1 and carries the unmasked what as its value, so the client
        // can see exactly which message was refused.
        PrinterResponse resp = new PrinterResponse(inMsg.arg1, false, PRN.STAT_WRONG_ARGUMENT);
        resp.errorString = msg;
        resp.value = messageId;
        Message backMsg = resp.makeMessage(Constants.MESSAGE_WRONG_COMMAND);
        backMsg.replyTo = inMsg.replyTo;
        doReply(backMsg);
    }
}
