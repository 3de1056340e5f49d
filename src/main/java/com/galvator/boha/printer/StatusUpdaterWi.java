/*
 * Uses the same change-only status polling as StatusUpdater, but for one wireless printer chosen
 * by PRID and with a 2500 ms interval. The worker is held weakly, and the timer reads
 * currStatusJob on every tick, so updateStatusPRID can switch printers without restarting the
 * timer. Each status job carries its own completion; ended, offline and not-ready results all
 * build a response from that job and go through updateStatusIfNeeded. Sending with no subscriber,
 * or failing to send, stops polling, and onDestroy stops it and releases the worker reference.
 */
package com.galvator.boha.printer;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatusUpdaterWi {

    /**
     * Weak, so this object does not keep the worker alive; once the worker is collected or the
     * reference is cleared, ticks only log and schedule nothing.
     */
    private final WeakReference<IStatusWorkerWi> statusWorker;
    /**
     * Per instance, unlike the static level in StatusUpdater.
     */
    public int debugLevel = 0;


    public StatusUpdaterWi(IStatusWorkerWi statusWorker) {
        this.statusWorker = new WeakReference<>(statusWorker);
    }

    private Messenger statusUpdateMessenger = null;
    private Timer statusUpdateTimer = null;
    private final long UpdateInterval = 2500;

    /**
     * A null messenger stops polling. A start while running is ignored along with its PRID;
     * updateStatusPRID changes the printer instead.
     */
    public void startStopStatusUpdate(int PRID, Messenger messenger) {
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
        // Reset so the first response after a start is always sent.
        statusUpdateCounter = 0;

        currStatusJob = createStatusJob(PRID);

        log("startStatUpd --> start timer ("+UpdateInterval+"ms)");
        statusUpdateTimer = new Timer();

        statusUpdateTimer.scheduleAtFixedRate(new TimerTask()
        {
            public void run() {
                // Copied to locals so that a concurrent stop, a PRID change or the worker being
                // collected cannot change them between the null check and scheduleJob.
                final PDataJob_PSStatus job = currStatusJob;
                final IStatusWorkerWi worker = statusWorker.get();
                if(job != null && worker != null) {
                    int jobId = worker.scheduleJob(job);
                    if (debugLevel > 0) {
                        log("startStatUpd scheduleJob #" + jobId);
                    }
                } else {
                    log("timer skip status upd");
                }
            }
        }, UpdateInterval, UpdateInterval);

    }
    /**
     * Takes effect only while polling. A new job is built only when the PRID differs, so calling
     * with the current PRID keeps the existing job and its callback. The next tick schedules
     * whichever job is current.
     */
    public void updateStatusPRID(final int PRID) {
        if(currStatusJob == null || statusUpdateTimer == null) {
            log("updateStatusPRID: not running, ignore");
            return;
        }

        if(currStatusJob.getPRID() != PRID) {
            currStatusJob = createStatusJob(PRID);
        }
    }

    public void stopStatusUpdate() {
        lastPrinterStatusResponse = null;
        statusUpdateMessenger = null;
        // With the job also nulled, any tick that reads it after this point finds none and skips.
        currStatusJob = null;

        if(statusUpdateTimer != null) {
            statusUpdateTimer.cancel();
            statusUpdateTimer = null;
        }
    }

    private PrinterResponse lastPrinterStatusResponse = null;
    private int statusUpdateCounter = 0;
    private PDataJob_PSStatus currStatusJob = null;

    public void onDestroy() {
        stopStatusUpdate();
        // Clearing the weak reference makes the ticks of any later start skip scheduling.
        statusWorker.clear();
    }

    public void setDebugLevel(int level) {
        this.debugLevel = level;
    }

    /**
     * The completion closes over this statJob, so createPrinterResponse reads the result of the
     * job that actually ran, even if currStatusJob has since been replaced.
     */
    private final PDataJob_PSStatus createStatusJob(int PRID) {
        final PDataJob_PSStatus statJob = new PDataJob_PSStatus(PRID);
        IJobExecutable.IExecutorCompletionWi statCompletion = new IJobExecutable.IExecutorCompletionWi() {
            @Override
            public void onJobStarted(int jobId) {
                log("--Started "+jobId);
            }
            @Override
            public void onJobConnected(int jobId) {
            }

            @Override
            public void onJobRescheduled(int jobId) {
                log("--Rescheduled "+jobId);
            }

            @Override
            public void onJobEnded(int jobId) {
                log("--Ended "+jobId);
                // The offline and not-ready outcomes below take the same path, so they also reach
                // the subscriber whenever the statuses differ.
                PrinterResponse statusResponse = statJob.createPrinterResponse();
                updateStatusIfNeeded(statusResponse);
            }

            @Override
            public void onJobPrinterOffline(int jobId) {
                log("--PrinterOffline "+jobId);
                PrinterResponse statusResponse = statJob.createPrinterResponse();
                updateStatusIfNeeded(statusResponse);
            }

            @Override
            public void onJobPrinterNotReady(int jobId) {
                log("--PrinterNotReady "+jobId);
                PrinterResponse statusResponse = statJob.createPrinterResponse();
                updateStatusIfNeeded(statusResponse);
            }
        };
        statJob.setJobResultCallback(statCompletion);
        return statJob;
    }

    private void updateStatusIfNeeded(PrinterResponse statusResponse) {
        boolean isFirstLoop = statusUpdateCounter == 0;
        // If the increment wraps past Integer.MAX_VALUE the counter resets to 0, and the following
        // call is then treated as the first and sent unconditionally.
        if( ++statusUpdateCounter < 0)
            statusUpdateCounter = 0;

        if(!isFirstLoop) {
            boolean equal = areStatusesEqual(statusResponse, lastPrinterStatusResponse);
            if(equal) {
                log("statuses equal, skip");
                return;
            }
        }
        // Baseline for the next comparison; stopStatusUpdate clears it.
        lastPrinterStatusResponse = statusResponse.deepCopy();

        Message updateMsg = statusResponse.makeMessage(Constants.MESSAGE_SUBSCRIBE_STAT_UPDATE | Constants.MESSAGE_RESPONSE_END);
        sendStatusUpdateMessage(updateMsg);
    }

    private List<PrinterMechStatus> getStatuses(PrinterResponse printerResponse) {
        if(printerResponse == null || printerResponse.printerStatusResponse == null)
            return null;
        return printerResponse.printerStatusResponse.getMechStatuses();
    }

    /**
     * Sorts both lists in place by masked PRID, then compares them pairwise with statusEqual.
     * Nulls on both sides count as equal, and a null on one side counts as different.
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
                // Masking to 0..0x7FFFFFFF keeps the subtraction from overflowing; e.g. -1 sorts
                // as 0x7FFFFFFF.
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

    /**
     * Unlike StatusUpdater, a missing subscriber also stops polling. Both a null messenger and a
     * RemoteException fall through to stopStatusUpdate, while a successful send returns early.
     */
    private void sendStatusUpdateMessage(Message updateMsg) {
        try {
            if(statusUpdateMessenger != null) {
                statusUpdateMessenger.send(updateMsg);
                return;
            }
        } catch (RemoteException e) {
        }
        log("Status update: cannot send, stop status update");
        stopStatusUpdate();
    }

    /**
     * Silent unless debugLevel is above 0, set through setDebugLevel or the public field.
     */
    private void log(String text) {
        if(debugLevel > 0)
            Log.d("StatusUpdaterWi", text);
    }
}
