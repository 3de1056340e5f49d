package com.galvator.boha.usbprinterlib.usbprint;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Runs USB jobs one after another on one worker thread. Each scheduling gets its own job number
 * (1, 2, ...), so one job object may be queued more than once. A print job that failed but can
 * recover goes back to the head of the queue and is tried again after RescheduleDelay ms; other
 * jobs run meanwhile. The stage callbacks are posted to the main thread, so they reach a client
 * after the scheduled reply its handler sends. A job cancelled while queued gets no callback,
 * unless it was waiting to be tried again: then it ends as cancelled (PRN.STAT_CANCELLED).
 */
class QueueTaskExecutor {

    static final long RescheduleDelay = 1000;   // ms between tries of a recoverable print job
    static final int MaxQueued = 1000;          // more queued jobs than this: JOBID_OVERFLOW

    private static int debugLevel = 0;

    // one scheduling of a job
    private static class Task {
        final IExecutable job;
        final int id;
        long notBefore = 0;
        volatile boolean cancelled = false;

        Task(IExecutable job, int id) {
            this.job = job;
            this.id = id;
        }
    }

    private final Handler callbackHandler;
    private final USBPrinterManager manager;
    private IConfiguration configuration;

    private final LinkedList<Task> queue = new LinkedList<>();
    private Task running = null;
    private int lastJobId = 0;
    private boolean shutdown = false;
    private final Thread worker;

    QueueTaskExecutor(Context context, USBPrinterManager manager, IConfiguration configuration) {
        this.callbackHandler = new Handler(context.getMainLooper());
        this.manager = manager;
        this.configuration = configuration;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                workLoop();
            }
        }, "QueueTaskExecutor");
        worker.setDaemon(true);
        worker.start();
    }

    synchronized int scheduleTask(IExecutable job) {
        if (job == null || shutdown) return Constants.JOBID_UNDEFINED;
        int PRID = job.getPRID();
        if (PRID != PRN.Device.PRID_ALL_PRINTERS && (PRID < 0 || PRID > PRN.Device.PRID_MASK)) {
            return Constants.JOBID_WRONG_PRID;
        }
        if (queue.size() >= MaxQueued) return Constants.JOBID_OVERFLOW;
        lastJobId = lastJobId == Integer.MAX_VALUE ? 1 : lastJobId + 1;
        queue.addLast(new Task(job, lastJobId));
        log("scheduled #" + lastJobId + " (" + job.getClass().getSimpleName() + ")");
        notifyAll();
        return lastJobId;
    }

    // a queued job is dropped (one waiting to be tried again ends as cancelled); a running one
    // is told to stop
    boolean cancelJob(int jobId) {
        ArrayList<Task> dropped = new ArrayList<>();
        boolean found = false;
        synchronized (this) {
            if (running != null && running.id == jobId) {
                cancelTask(running);
                found = true;
            }
            for (Iterator<Task> it = queue.iterator(); !found && it.hasNext(); ) {
                Task t = it.next();
                if (t.id == jobId) {
                    it.remove();
                    dropped.add(t);
                    found = true;
                }
            }
        }
        endDropped(dropped);
        return found;
    }

    void cancelAllJobs() {
        ArrayList<Task> dropped;
        synchronized (this) {
            dropped = new ArrayList<>(queue);
            queue.clear();
            if (running != null) cancelTask(running);
        }
        endDropped(dropped);
    }

    // cancels the queued and running jobs of one printer; returns how many it hit
    int interruptPrinter(int PRID) {
        final int key = UsbHub.fixPRID(PRID);
        ArrayList<Task> dropped = new ArrayList<>();
        int count;
        synchronized (this) {
            for (Iterator<Task> it = queue.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (UsbHub.fixPRID(t.job.getPRID()) == key) {
                    it.remove();
                    dropped.add(t);
                }
            }
            count = dropped.size();
            if (running != null && UsbHub.fixPRID(running.job.getPRID()) == key) {
                cancelTask(running);
                count++;
            }
        }
        endDropped(dropped);
        return count;
    }

    synchronized void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    void setDebugLevel(int level) {
        debugLevel = level;
    }

    void shutdownNow() {
        synchronized (this) {
            shutdown = true;
            for (Task t : queue) t.cancelled = true;
            queue.clear();
            if (running != null) cancelTask(running);
            notifyAll();
        }
        worker.interrupt();
    }

    private void cancelTask(Task t) {
        t.cancelled = true;
        t.job.cancel();
    }

    // called outside the lock: jobs that already ran once (waiting to be tried again) end now
    private void endDropped(ArrayList<Task> dropped) {
        for (Task t : dropped) {
            t.cancelled = true;
            IExecutable.IExecutorCompletion completion = t.job.getJobResultCallback();
            if (t.notBefore == 0 || completion == null) continue;
            PrinterResponse response = new PrinterResponse(t.job.getPRID());
            response.setError(PRN.STAT_CANCELLED, "cancelled");
            response.jobId = t.id;
            post(completion, Constants.MESSAGE_RESPONSE_END, response);
        }
    }

    // the first task whose pause is over; waits while there is none
    private synchronized Task nextTask() throws InterruptedException {
        while (!shutdown) {
            long now = System.currentTimeMillis();
            long wait = 0;
            for (Iterator<Task> it = queue.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (t.notBefore <= now) {
                    it.remove();
                    running = t;
                    return t;
                }
                long left = t.notBefore - now;
                if (wait == 0 || left < wait) wait = left;
            }
            wait(wait);
        }
        return null;
    }

    private void workLoop() {
        while (true) {
            Task task;
            try {
                task = nextTask();
            } catch (InterruptedException e) {
                return;
            }
            if (task == null) return;
            runTask(task);
        }
    }

    private void runTask(Task task) {
        final IExecutable job = task.job;
        final IExecutable.IExecutorCompletion completion = job.getJobResultCallback();

        PrinterResponse started = new PrinterResponse(job.getPRID());
        started.jobId = task.id;
        post(completion, Constants.MESSAGE_RESPONSE_START, started);

        PrinterResponse result;
        try {
            result = job.run(manager);
        } catch (Throwable ex) {    // a failing job must not stop the queue
            log("job #" + task.id + " failed: " + ex);
            result = new PrinterResponse(job.getPRID());
            result.setError(PRN.STAT_INTERNAL_ERROR, "job failed: " + ex);
        }
        if (result == null) {
            result = new PrinterResponse(job.getPRID());
            result.setError(PRN.STAT_INTERNAL_ERROR, "no result");
        }
        result.jobId = task.id;

        boolean reschedule;
        synchronized (this) {
            running = null;
            reschedule = !shutdown && !task.cancelled && job.canReschedule()
                    && !result.success && result.canRecover;
            if (reschedule) {
                task.notBefore = System.currentTimeMillis() + RescheduleDelay;
                queue.addFirst(task);
                notifyAll();
            }
        }
        log("job #" + task.id + (reschedule ? " rescheduled: " : " ended: ") + result.errorCode);
        post(completion, reschedule ? Constants.MESSAGE_RESPONSE_CHANGE : Constants.MESSAGE_RESPONSE_END, result);
    }

    // stage MESSAGE_RESPONSE_START, MESSAGE_RESPONSE_CHANGE (rescheduled) or MESSAGE_RESPONSE_END
    private void post(final IExecutable.IExecutorCompletion completion, final int stage, final PrinterResponse response) {
        if (completion == null) return;
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (stage == Constants.MESSAGE_RESPONSE_START) completion.onJobStarted(response);
                else if (stage == Constants.MESSAGE_RESPONSE_CHANGE) completion.onJobRescheduled(response);
                else completion.onJobEnded(response);
            }
        });
    }

    private static void log(String msg) {
        if (debugLevel > 0) Log.d("QueueExec", msg);
    }
}
