/*
 * Handles client Messages for USB printers and dispatches on the request code with its flag bits
 * masked off. Quick requests are answered at once from the print manager. Printing, control-pipe,
 * bulk, status and debug work is wrapped in an IExecutable job, and scheduleJob first replies with
 * the job id. The job's completion callback then sends start, change and end replies to the same
 * client Messenger. The reloadConfiguration and setConfiguration methods replace the shared
 * configuration and pass it to the manager. Any job built afterwards reads the new one.
 */
package com.galvator.boha.printer;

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
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;
import com.galvator.boha.usbprinterlib.usbprint.JobModels;
import com.galvator.boha.usbprinterlib.usbprint.PpJobs;
import com.galvator.boha.usbprinterlib.usbprint.TLog;
import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

class MessageHandlerUSB extends Handler implements IMessageHandler, IStatusWorkerUSB {
    // logging verbosity; 0 disables logging
    private int debugLevel = 0;
    /**
     * Held weakly so the handler does not keep the service alive. Each use checks for null and
     * falls back: no system info, or a contrast of -1.
     */
    private final WeakReference<PrinterService> weakServiceRef;
    private final Context context;
    /**
     * Each new job is given the configuration current at that moment, so jobs that are already
     * queued keep the object they were built with.
     */
    private IConfiguration configuration;
    private final IPrintManager.IPrintManagerUSB printManager;
    /**
     * Built with this handler; stopManager stops it before the print manager.
     */
    private final StatusUpdater statusUpdater;

    /**
     * The configuration must be loaded before the manager is built, because the manager takes it.
     * The time profiler is only set up later, by a reload or setConfiguration.
     */
    MessageHandlerUSB(Context context, PrinterService service) {
        this.context = context;
        this.weakServiceRef = new WeakReference<>(service);
        // load configuration file
        configuration = Configuration.loadConfiguration(context);
        // initialize manager
        printManager = new USBPrinterManager(context, configuration);
        // initialize status updater
        statusUpdater = new StatusUpdater(this);
    }

    @Override
    public void stopManager() {
        // Status updates stop first, then the manager that serves them.
        statusUpdater.stopStatusUpdate();
        if (printManager != null)
            printManager.stopManager();
    }

    @Override
    public void onDestroy() {
        // close all
        stopManager();
    }

    @Override
    public SystemInfo.OperMode operationMode() {
        return SystemInfo.OperMode.USB;
    }

    @Override
    public void updateDeviceList(String what) {
        log("updateDeviceList: " + what);
    }

    public IPrintManager.IPrintManagerUSB getPrintManager() {
        return printManager;
    }

    /**
     * Runs on the handler's looper thread, one message at a time, so a synchronous manager call in
     * any case delays every later request. Replies reuse the masked code, except for system info,
     * debug level and unsupported requests.
     */
    @Override
    public void handleMessage(Message inMsg) {
        int what = (inMsg.what & Constants.MESSAGE_MASK);
        logV(Constants.MessageName(what)
                + String.format(" [0x%02X:0x%02X]", inMsg.arg1, inMsg.arg2));

        Message backMsg;
        switch (what) {
            case Constants.MESSAGE_LIST_ALL_PRINTERS: { // list all printers
                ArrayList<DeviceInfo> result = printManager.listAllPrinters();
                // The reply carries the printer list in its bundle, with both args set to zero.
                backMsg = Message.obtain(this, what);
                Bundle data = new Bundle();
                data.putParcelableArrayList(Constants.KEY_PRINTERS_ARRAY, result);
                backMsg.setData(data);
                backMsg.arg1 = 0;
                backMsg.arg2 = 0;
                backMsg.replyTo = inMsg.replyTo;
                doReply(backMsg);
                break;
            }
            case Constants.MESSAGE_GET_PRINTER_DESCRIPTORS: { // list USB device descriptors
                ArrayList<UsbDevDescriptor> result = printManager.listAllDeviceDescriptors();
                backMsg = Message.obtain(null, what);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = 0;
                // The second argument gives the descriptor count, so the client knows the size
                // without unbundling the list.
                backMsg.arg2 = result.size();
                Bundle data = new Bundle();
                data.putParcelableArrayList(Constants.KEY_PRINTERS_ARRAY, result);
                backMsg.setData(data);
                doReply(backMsg);
                break;
            }
            case Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE: { // start/stop status notifications
                Messenger replyTo = inMsg.replyTo;
                // No reply is sent here. The updater receives the client's Messenger to start or
                // stop status notifications.
                statusUpdater.startStopStatusUpdate(replyTo);
                break;
            }
            case Constants.MESSAGE_RELOAD_CONFIG: { // reload configuration
                logV("MESSAGE_RELOAD_CONFIG");

                reloadConfiguration();

                backMsg = Message.obtain(this, what);
                backMsg.replyTo = inMsg.replyTo;
                // Both arguments from the request are echoed back so the client can match the
                // reply.
                backMsg.arg1 = inMsg.arg1;
                backMsg.arg2 = inMsg.arg2;
                doReply(backMsg);
                break;
            }
            case Constants.MESSAGE_SET_DEBUG_LEVEL: { // set debug level
                // Pending trace output is flushed before the level changes.
                TLog.flush();
                logm(what, ":" + Integer.toHexString(inMsg.arg1));

                // remember local debug level
                setDebugLevel(inMsg.arg1);

                // Message.obtain(inMsg) copies the request's fields, including its bundle. The
                // what field is then reset to the plain constant, which drops any flag bits.
                backMsg = Message.obtain(inMsg);
                backMsg.what = Constants.MESSAGE_SET_DEBUG_LEVEL;
                backMsg.arg1 = inMsg.arg1;
                backMsg.arg2 = inMsg.arg2;
                backMsg.replyTo = inMsg.replyTo;
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_PRINT: { // print raster
                final PrintJobParcel job = PrintJobParcel.fromMessage(inMsg);
                tlog("MESSAGE_PRINT job.tag:" + job.sTag);
                tlog("MESSAGE_PRINT job.tm2:" + job.timestamp);


                // The parcel becomes a job model through the configuration current at this moment.
                JobModels.Print printJobModel = configuration.printJobModelFromParcel(job);
                IExecutable prnJob = new PpJobs.PrintRasterJob(printJobModel, configuration);
                scheduleJob(prnJob, inMsg);
                break;
            }

            case Constants.MESSAGE_SEND_PRN_FILE: { // print printer file
                JobModels.PrnFile prnFile = JobModels.PrnFile.fromMessage(inMsg);
                IExecutable prnJob = new PpJobs.PrintPrnFileJob(configuration, prnFile);
                scheduleJob(prnJob, inMsg);
                break;
            }

            case Constants.MESSAGE_FIRMWARE_VERSION: { // vendor control pipe request
                // A vendor request with fixed request arguments, aimed at the printer id taken
                // from arg1, then queued like any other control-pipe job.
                ControlPipeRequest pr = ControlPipeRequest.vendorRequest(PRID(inMsg)
                        , 6, 0x4300);
                IExecutable j = new PpJobs.ControlPipeJob(configuration, pr);
                scheduleJob(j, inMsg);
                break;
            }
            case Constants.MESSAGE_CONTROL_PIPE_REQUEST: { // scheduled control pipe request
                // Queued control-pipe request. Unlike MESSAGE_CONTROL_PIPE_REQUEST_NOW, it is
                // answered through job-id, start and end replies.
                ControlPipeRequest pr = ControlPipeRequest.fromMessage(inMsg);
                IExecutable j = new PpJobs.ControlPipeJob(configuration, pr);
                scheduleJob(j, inMsg);
                break;
            }

            case Constants.MESSAGE_CANCEL_PRINT_JOB: { // cancel job
                // The second argument holds the job id. The reply returns that id only when the
                // manager found and cancelled it, and JOBID_UNDEFINED otherwise.
                int job2cancel = inMsg.arg2;
                boolean cancelled = printManager.cancelJob(job2cancel);

                logm(what, ":" + job2cancel + "; " + (cancelled ? "cancelled" : "not found"));

                backMsg = Message.obtain(null, what);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = PRN.Device.PRID_ALL_PRINTERS;
                backMsg.arg2 = cancelled ? job2cancel : Constants.JOBID_UNDEFINED;
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_BULK_DATA_REQUEST: { // bulk data
                BulkDataRequest req = BulkDataRequest.fromMessage(inMsg);
                IExecutable prnJob = new PpJobs.BulkDataJob(configuration, req);
                scheduleJob(prnJob, inMsg);
                break;
            }

            case Constants.MESSAGE_CANCEL_ALL_PRINT_JOBS: { // cancel all jobs
                printManager.cancelAllJobs();

                // The reply is the same whether or not any jobs were queued.
                backMsg = Message.obtain(null, what);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = PRN.Device.PRID_ALL_PRINTERS;
                backMsg.arg2 = Constants.JOBID_UNDEFINED;
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_CONTROL_PIPE_REQUEST_NOW: { // immediate control pipe request
                ControlPipeRequest cpr = ControlPipeRequest.fromMessage(inMsg);
                // Runs synchronously on this thread and sends a single reply built from the
                // manager's response.
                PrinterResponse cpResult = printManager.sendControlPipeRequest(cpr);

                backMsg = cpResult.makeMessage(Constants.MESSAGE_CONTROL_PIPE_REQUEST_NOW);
                backMsg.replyTo = inMsg.replyTo;
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_GET_PRINTER_PROPERTIES: { // printer properties
                // The reply echoes the masked printer id. When the manager has no properties for
                // it, the reply goes out without a bundle.
                int printerId = PRID(inMsg);
                backMsg = Message.obtain(this, what);
                backMsg.replyTo = inMsg.replyTo;
                backMsg.arg1 = printerId;
                backMsg.arg2 = 0;
                PrinterProperties props = printManager.getPrinterProperties(printerId);
                if (props != null) {
                    Bundle data = props.createBundle();
                    backMsg.setData(data);
                }
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_SYSTEM_INFO: { // system info
                SystemInfo si = getSystemInfo();
                // Uses the unmasked what, so any stage bits of the request are echoed, unlike the
                // other replies. Once the service is gone the reply goes out without data.
                backMsg = Message.obtain(this, inMsg.what);
                if (si != null)
                    backMsg = si.writeMessage(backMsg);
                backMsg.replyTo = inMsg.replyTo;
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_PRINT_DBG_CONTINUOUS: { // always answers with an error response
                backMsg = new PrinterResponse(PRID(inMsg), false
                        , PRN.PRN_ERR_NOT_IMPLEMENTED).makeMessage(what | Constants.MESSAGE_RESPONSE_END);
                backMsg.replyTo = inMsg.replyTo;
                doReply(backMsg);
                break;
            }

            case Constants.MESSAGE_PRINTER_STATUS: { // port status
                IExecutable j = new PpJobs.GetPortStatusJob(PRID(inMsg), configuration);
                scheduleJob(j, inMsg);
                break;
            }
            case Constants.MESSAGE_PRINTER_STATUS_ALL: { // port status of all printers
                // The raw arg1 is passed on unmasked here, unlike the single-printer status
                // request, which uses PRID.
                IExecutable j = new PpJobs.GetPortStatusAllJob(inMsg.arg1, configuration);
                scheduleJob(j, inMsg);
                break;
            }
            case Constants.MESSAGE_SOFT_RESET: { // soft reset
                // A synchronous reset, answered by one reply flagged as the end, with no job-id or
                // start replies.
                PrinterResponse resetResult = printManager.softReset(PRID(inMsg));
                backMsg = resetResult.makeMessage(what | Constants.MESSAGE_RESPONSE_END);
                backMsg.replyTo = inMsg.replyTo;
                doReply(backMsg);
                break;
            }
            case Constants.MESSAGE_DEBUG_1: { // debug job on one printer
                // The second argument is passed to the debug job as its delay.
                int delay = inMsg.arg2;
                IExecutable j = new PpJobs.DebugJob1(PRID(inMsg), configuration, delay);
                scheduleJob(j, inMsg);
                break;
            }
            case Constants.MESSAGE_DEBUG_2: { // debug job on all printers
                int delay = inMsg.arg2;
                IExecutable j = new PpJobs.DebugJob2(inMsg.arg1, configuration, delay);
                scheduleJob(j, inMsg);
                break;
            }
            case Constants.MESSAGE_SET_CONTRAST: { // set contrast
                Bundle data = inMsg.getData();
                // -1 is returned when the request has no bundle or the service is gone. For
                // example, a value of 0.5 sent after the service was collected is answered with
                // -1.
                float newContrast = -1;
                backMsg = Message.obtain(this, what);
                if (data != null) {
                    float value = data.getFloat(Constants.KEY_FLOAT_VALUE);

                    PrinterService service = weakServiceRef.get();
                    if (service != null)
                        newContrast = service.setContrast(value);
                }
                data = new Bundle();
                data.putFloat(Constants.KEY_FLOAT_VALUE, newContrast);
                backMsg.setData(data);
                backMsg.arg1 = 0;
                backMsg.arg2 = 0;
                backMsg.replyTo = inMsg.replyTo;
                doReply(backMsg);
                break;
            }
            case Constants.MESSAGE_INTERRUPT_PRINTER: { // interrupt printer
                int id = PRID(inMsg);
                // Only logs the number returned by the manager; this request gets no reply.
                int interrupted =
                        printManager.interruptPrinter(id);

                if (interrupted > 0)
                    log("interrupted #" + interrupted);
                else
                    log("not interrupted");
                break;
            }
            default:
                // Unknown codes get a MESSAGE_WRONG_COMMAND reply rather than being ignored.
                methodNotSupported(inMsg);
                break;
        }
    }


    /**
     * Drops the reply, logging why, when there is no message or no client Messenger. A
     * RemoteException, for example when the client process has died, is handed to the service
     * together with the undelivered message.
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
        } catch (RemoteException e1) {
            PrinterService svc = weakServiceRef.get();
            if (svc != null)
                svc.onBrokenConnection(backMsg);
        }
    }

    /**
     * Captures the masked command and the client Messenger up front, because the Looper recycles
     * inMsg after handleMessage returns and the callbacks may run later. Each callback reply
     * combines the command with a stage flag: start, change or end. The callback is attached
     * before scheduling so that the job already has it when the manager runs it. The job-id reply
     * carries the masked printer id and the value that the manager returned.
     */
    private void scheduleJob(IExecutable j, Message inMsg) {
        if (j == null)
            throw new AssertionError();
        if (inMsg == null)
            throw new AssertionError();

        tlog("scheduleJob-in");
        final int idCommand = inMsg.what & Constants.MESSAGE_MASK;
        final Messenger replyTo = inMsg.replyTo;
        IExecutable.IExecutorCompletion completion = new IExecutable.IExecutorCompletion() {
            @Override
            public void onJobStarted(PrinterResponse response) {
                Message backMsg = response.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_START);
                backMsg.replyTo = replyTo;
                doReply(backMsg);
            }

            @Override
            public void onJobEnded(PrinterResponse response) {
                Message backMsg = response.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_END);
                backMsg.replyTo = replyTo;
                doReply(backMsg);
            }

            @Override
            public void onJobRescheduled(PrinterResponse response) {
                Message backMsg = response.makeMessage(idCommand | Constants.MESSAGE_RESPONSE_CHANGE);
                backMsg.replyTo = replyTo;
                doReply(backMsg);
            }
        };

        j.setJobResultCallback(completion);

        int job = printManager.scheduleJob(j);

        tlog("scheduleJob #" + job);
        Message backMsg = Message.obtain(null, idCommand | Constants.MESSAGE_RESPONSE_JOBID);
        backMsg.replyTo = replyTo;
        backMsg.arg1 = PRID(inMsg);
        backMsg.arg2 = job;
        doReply(backMsg);
    }

    private void reloadConfiguration() {
        // Reads the configuration from storage again and applies it to the profiler and then,
        // through setConfiguration, to the manager.
        configuration = Configuration.loadConfiguration(context);
        setupTimeProfiler(configuration);

        // reconfigure drivers
        setConfiguration(configuration);
    }

    private void setupTimeProfiler(IConfiguration conf) {
        // Profiling is turned on only when a configuration exists and enables it. A null log path
        // gives a null file. Otherwise both arguments are null, which turns it off.
        boolean tm2 = conf == null ? false : conf.isTimeProfilerEnabled();
        Context c = null;
        if (tm2) {
            String path = conf.getLogPath();
            File f = path == null ? null : new File(path);
            TLog.setEnabled(tm2 ? context : c, f);
        } else {
            TLog.setEnabled(null, null);
        }
    }

    private SystemInfo getSystemInfo() {
        // Null once the service has been collected.
        PrinterService service = weakServiceRef.get();
        return service == null ? null : service.getSystemInfo();
    }

    public void setDebugLevel(int level) {
        debugLevel = level;
        // The level is also passed to the manager, so one request sets the verbosity of both.
        printManager.setDebugLevel(level);
    }

    /**
     * Replaces the shared configuration and passes it to the manager and the profiler. Jobs that
     * are already queued keep their old configuration.
     */
    @Override
    public void setConfiguration(IConfiguration conf) {
        configuration = conf;
        printManager.setConfiguration(conf);

        setupTimeProfiler(conf);
    }

    /**
     * Keeps only the printer-id bits of arg1 and drops any other bits packed into it.
     */
    private static int PRID(Message inMsg) {
        return (inMsg.arg1 & PRN.Device.PRID_MASK);
    }

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Unlike the private overload, this one sets no completion callback and sends no replies, so
     * the caller must wire results itself.
     */
    @Override
    public int scheduleJob(IExecutable job) {
        return printManager.scheduleJob(job);
    }

    /**
     * Thresholds: any level above 0 enables log and logm, and level 5 or more also enables logV.
     * For example, at level 3 only log and logm print.
     */
    private void log(String text) {
        if (debugLevel > 0)
            Log.d("MessageHandlerUSB", text);
    }

    private void logV(String text) {
        if (debugLevel >= 5)
            Log.d("MessageHandlerUSB", text);
    }

    private void logm(int message_id, String msg) {
        if (debugLevel > 0)
            Log.d("MessageHandlerUSB", Constants.MessageName(message_id) + " : " + msg);
    }

    /**
     * Goes to TLog whatever the debug level is. The logcat copy still depends on the level.
     */
    private void tlog(String text) {
        logV(text);
        TLog.t("MessageHandlerUSB", text);
    }

    /**
     * Reports the unmasked code both in the text and in the value field, and echoes arg1 without
     * masking it.
     */
    private void methodNotSupported(Message inMsg) {
        int what = inMsg.what;
        String msg = "Method not supported " + Constants.MessageName(what);
        if (debugLevel > 0)
            Log.d("MessageHandlerUSB", msg);
        PrinterResponse unsupp = new PrinterResponse(inMsg.arg1, false, PRN.STAT_WRONG_ARGUMENT);
        unsupp.errorString = msg;
        unsupp.value = what;
        Message backMsg = unsupp.makeMessage(Constants.MESSAGE_WRONG_COMMAND);
        backMsg.replyTo = inMsg.replyTo;
        doReply(backMsg);
    }
}
