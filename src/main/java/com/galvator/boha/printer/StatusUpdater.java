/*
 * Polls a USB print worker once per second for the mechanical status of all printers and messages
 * a single subscriber only when that status changes. startStopStatusUpdate starts a Timer that
 * schedules one reused job on each tick. The job's completion feeds updateStatusIfNeeded, which
 * compares the result with the last sent response and passes changes to sendStatusUpdateMessage. A
 * failed send, or a call with a null messenger, stops the timer and clears both the subscriber and
 * the baseline.
 */
package com.galvator.boha.printer;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;
import com.galvator.boha.usbprinterlib.usbprint.PpJobs;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatusUpdater {

    private final IStatusWorkerUSB statusWorker;
    /**
     * Static, so one level governs logging for every instance.
     */
    public static int debugLevel = 0;


    public StatusUpdater(IStatusWorkerUSB statusWorker) {
        this.statusWorker = statusWorker;
    }

    private Messenger statusUpdateMessenger = null;
    private Timer statusUpdateTimer = null;
    private final long UpdateInterval = 1000;

    /**
     * A null messenger means stop. A start while the timer is running is ignored, so a second
     * subscriber does not replace the first.
     */
    public void startStopStatusUpdate(Messenger messenger) {
        if(messenger == null) {
            log("startStatUpd: stop");
            stopStatusUpdate();
            return;
        }
        if(statusUpdateTimer != null) {
            log("startStatUpd: already started, skip");
            return;
        }

        statusUpdateMessenger = messenger;
        // Zeroing the counter makes the first response after each start be sent unconditionally.
        statusUpdateCounter = 0;

        // Built once per start and scheduled again on every tick; its completion callback is the
        // shared completion field.
        final PpJobs.GetPortStatusAllJob statJob = createStatusJob();

        log("startStatUpd --> start timer ("+UpdateInterval+"ms)");
        statusUpdateTimer = new Timer();

        // The first tick comes one interval (1000 ms) after the start, then every 1000 ms on the
        // Timer's own thread.
        statusUpdateTimer.scheduleAtFixedRate(new TimerTask()
        {
            public void run() {
                int jobId = statusWorker.scheduleJob(statJob);
                if (debugLevel > 0) {
                    log("startStatUpd scheduleJob #"+jobId);
                }
            }
        }, UpdateInterval, UpdateInterval);

    }

    public void stopStatusUpdate() {
        // Clearing the baseline and subscriber here means a later start begins again with a full
        // first update.
        lastPrinterStatusResponse = null;
        statusUpdateMessenger = null;

        if(statusUpdateTimer != null) {
            statusUpdateTimer.cancel();
            statusUpdateTimer = null;
        }
    }

    private PrinterResponse lastPrinterStatusResponse = null;
    private int statusUpdateCounter = 0;

    private final IExecutable.IExecutorCompletion completion = new IExecutable.IExecutorCompletion() {
        @Override
        public void onJobStarted(PrinterResponse statusResponse) {
        }

        @Override
        public void onJobRescheduled(PrinterResponse statusResponse) {
        }

        @Override
        public void onJobEnded(PrinterResponse statusResponse) {
            updateStatusIfNeeded(statusResponse);
        }
    };

    private final PpJobs.GetPortStatusAllJob createStatusJob() {
        final PpJobs.GetPortStatusAllJob statJob = new PpJobs.GetPortStatusAllJob(0, statusWorker.getConfiguration());
        statJob.setJobResultCallback(completion);
        return statJob;
    }

    /**
     * The counter only marks the first call. If incrementing wraps it past Integer.MAX_VALUE it
     * resets to 0, so the next call counts as first and is sent even when nothing changed.
     */
    private void updateStatusIfNeeded(PrinterResponse statusResponse) {
        boolean isFirstLoop = statusUpdateCounter == 0;
        if( ++statusUpdateCounter < 0)
            statusUpdateCounter = 0;

        if(!isFirstLoop) {
            boolean equal = areStatusesEqual(statusResponse, lastPrinterStatusResponse);
            if(equal) {
                log("statuses equal, skip");
                return;
            }
        }
        // Kept as the baseline for the next comparison.
        lastPrinterStatusResponse = statusResponse.deepCopy();

        // The message code combines the subscription flag with the end-of-response flag.
        Message updateMsg = statusResponse.makeMessage(Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE | Constants.MESSAGE_RESPONSE_END);
        sendStatusUpdateMessage(updateMsg);
    }

    /**
     * Returns null for a null response or one without printerStatusResponse; areStatusesEqual
     * treats two nulls as equal.
     */
    private List<PrinterMechStatus> getStatuses(PrinterResponse printerResponse) {
        if(printerResponse == null || printerResponse.printerStatusResponse == null)
            return null;
        return printerResponse.printerStatusResponse.getMechStatuses();
    }

    /**
     * Sorts both lists in place by PRID, then compares them element by element with statusEqual. A
     * size mismatch or a null on one side means changed, while two responses listing the same
     * printers in a different order count as equal.
     */
    private boolean areStatusesEqual(PrinterResponse statusResponseL, PrinterResponse statusResponseR) {
        List<PrinterMechStatus> statusesL = getStatuses(statusResponseL);
        List<PrinterMechStatus> statusesR = getStatuses(statusResponseR);
        if(statusesL == null && statusesR == null)
            return true;
        if(statusesL == null || statusesR == null)
            return false;
        if(statusesL.size() != statusesR.size())
            return false;

        Comparator<PrinterMechStatus> comparator = new Comparator<PrinterMechStatus>() {
            @Override
            public int compare(PrinterMechStatus ps1, PrinterMechStatus ps2) {
                // Masking drops the sign bit, so both operands lie in 0..0x7FFFFFFF and the
                // difference cannot overflow; a negative PRID such as -1 sorts as 0x7FFFFFFF.
                return (ps1.PRID & 0x7FFFFFFF) - (0x7FFFFFFF & ps2.PRID);
            }
        };

        Collections.sort(statusesL, comparator);
        Collections.sort(statusesR, comparator);

        for (int i = 0; i < statusesL.size(); i++) {
            PrinterMechStatus ps1 = statusesL.get(i);
            PrinterMechStatus ps2 = statusesR.get(i);
            if ( !ps1.statusEqual(ps2) )
                return false;
        }
        return true;
    }

    // A job that ends after the updates were stopped has no messenger, and its update is dropped.
    private void sendStatusUpdateMessage(Message updateMsg) {
        // Read into a local once, so a concurrent stop cannot null it between the check and the
        // send.
        Messenger messenger = statusUpdateMessenger;
        if (messenger == null)
            return;
        try {
            messenger.send(updateMsg);
        } catch (RemoteException e) {
            // A RemoteException, e.g. when the client's process has died, ends polling.
            log("Status update: cannot send, stop status update");
            stopStatusUpdate();
        }
    }

    private void log(String text) {
        if(debugLevel > 0)
            Log.d("StatusUpdater", text);
    }
}
