/*
 * Runs network jobs on one daemon worker thread that all callers meet through a single lock.
 * scheduleJob numbers a job and adds it to the priority queue. workLoop moves paused jobs back
 * once their wake time passes and takes the head. runJob looks up the endpoint, connects, may
 * check mech readiness, streams the data and reads the reply. Every end path sets the job's error
 * code, calls done or doneSuccess and posts the job's callbacks to the main looper. cancelJob,
 * cancelAllJobs and onDestroy reach the running job through currentJob and currentSocket, and
 * getPrinterState blocks its caller on a latch that the worker releases.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.NetPrinterStatus;
import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;
import com.galvator.boha.usbprinterlib.printer.PrintEncoderWS9900;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceMechInfo;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.toremove.IPrinterState;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Network print manager: finds printers through NetServiceManager and runs the network jobs one at
 * a time on its worker thread, highest priority first, then oldest first. Each job gets the
 * endpoint of its printer, a socket connection, writes its data and reads the reply if it wants
 * one. Its lifecycle hooks, which tell the job's callback, run on the main thread, after the reply
 * that acknowledges the request. A print job first asks the printer's status and, while its mech
 * is not ready, goes back into the queue after a pause.
 */
public class WirelessPrintManager implements IPrintManager.IPrintManagerWi {

    /**
     * The connect timeout goes to socket.connect; the read timeout becomes SO_TIMEOUT, so a silent
     * printer makes a read throw after 3 s, and runJob reports that as STAT_CANNOT_READ.
     */
    static final int CONNECT_TIMEOUT_MS = 2000;
    static final int READ_TIMEOUT_MS = 3000;
    /** Pause before a print job whose printer was not ready is tried again. */
    static final int RESCHEDULE_DELAY_MS = 1000;
    /** How long getPrinterState waits for its status exchange. */
    static final int STATE_TIMEOUT_MS = 8000;

    private IConfiguration configuration;
    private final INetServiceManager netServiceManager;
    /**
     * One driver is handed to every job's streamData and readStream and to the status exchange in
     * checkStatus; onDestroy releases it.
     */
    private final IPrinterDriver printerDriver = new PrinterDriver();
    /**
     * Every job callback is posted here, so callbacks run on the main thread in the order the
     * worker posted them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because startManager writes it and listAllPrinters reads it, possibly on other
     * threads.
     */
    private volatile WirelessConfig wirelessConfig = null;
    /**
     * At 1, log() writes and logV() stays silent; logV needs 5 or more.
     */
    private volatile int debugLevel = 1;

    /**
     * Guards queue, paused, currentJob, currentSocket, lastJobId and running, and is the monitor
     * the worker waits on.
     */
    private final Object lock = new Object();
    /**
     * Ordered by IJobExecutable's own compareTo; contains and remove go by equals, unlike the
     * identity lookup in paused.
     */
    private final PriorityQueue<IJobExecutable> queue = new PriorityQueue<>();
    /** Rescheduled jobs and when (System.nanoTime) they go back into the queue. */
    private final Map<IJobExecutable, Long> paused = new IdentityHashMap<>();
    /**
     * Set by the worker when it polls a job and cleared in its finally, so scheduleJob refuses to
     * queue the running object again and cancelJob can find it.
     */
    private IJobExecutable currentJob = null;
    /**
     * Published before connect so onDestroy can close it and so end a blocking connect or read on
     * the worker.
     */
    private Socket currentSocket = null;
    private int lastJobId = 0;
    /**
     * Once false, scheduleJob refuses jobs, notReady stops re-pausing and the worker returns.
     */
    private boolean running = true;
    private final Thread worker;

    /**
     * The worker starts at once and waits on an empty queue; discovery only begins with
     * startManager, and the discovery callbacks only log.
     */
    public WirelessPrintManager(Context context, IConfiguration configuration) {
        this.configuration = configuration;
        netServiceManager = new NetServiceManager(context, new IConnectionCallback() {
            @Override
            public void didFindService(NetServiceDescriptor sd) {
                log(String.format("printer found: #%02x %s %s:%d", sd.id, sd.getServiceName(), sd.getHostAddress(), sd.getPort()));
            }

            @Override
            public void didLoseService(NetServiceDescriptor sd) {
                log(String.format("printer lost: #%02x %s", sd.id, sd.getServiceName()));
            }
        });
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                workLoop();
            }
        }, "WirelessPrintManager");
        // A daemon thread does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    // ----- IPrintManagerWi

    /** (Re)starts discovery with this config; a null config keeps the previous one. */
    @Override
    public void startManager(WirelessConfig config) {
        if (config != null)
            wirelessConfig = config;
        log("startManager: " + wirelessConfig);
        // Stopping first lets a second call restart browsing with the new config instead of adding
        // a second browse.
        netServiceManager.stopBrowse();
        netServiceManager.startBrowse(wirelessConfig);
    }

    @Override
    public void onDestroy() {
        // Under the lock: cancelling the running job makes its next write throw, closing its
        // socket unblocks a connect or read, and notifyAll wakes a waiting worker so it sees
        // running is false.
        synchronized (lock) {
            running = false;
            queue.clear();
            paused.clear();
            if (currentJob != null)
                currentJob.cancel();
            closeQuietly(currentSocket);
            lock.notifyAll();
        }
        // The interrupt also breaks a worker that is in lock.wait.
        worker.interrupt();
        // A null token removes every pending post on this handler, so job callbacks already queued
        // are not delivered.
        mainHandler.removeCallbacksAndMessages(null);
        netServiceManager.onDestroy();
        printerDriver.release();
    }

    @Override
    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
        NetServiceManager.setDebugLevel(debugLevel);
    }

    /**
     * Queues the job under a new job number. A job already waiting or running (the status updater
     * schedules the same job on every tick) is not queued twice and keeps its number.
     */
    @Override
    public int scheduleJob(IJobExecutable job) {
        int jobId;
        synchronized (lock) {
            if (!running)
                return Constants.JOBID_UNDEFINED;
            // The running job is matched by reference and paused jobs by identity, while
            // queue.contains uses equals; a match returns the number the job already has without
            // calling reset.
            if (job == currentJob || paused.containsKey(job) || queue.contains(job))
                return job.getJobId();
            // Keeps numbers positive: after Integer.MAX_VALUE the next number is 1.
            if (lastJobId == Integer.MAX_VALUE)
                lastJobId = 0;
            jobId = ++lastJobId;
            // The same object may be scheduled again after it ends, so its previous result is
            // cleared before it gets a new number.
            job.reset();
            job.setJobId(jobId);
            queue.add(job);
            lock.notifyAll();
        }
        // Called on the caller's thread outside the lock, not through mainHandler.
        job.onJobScheduled();
        return jobId;
    }

    /** A waiting job ends cancelled at once; the running one stops at its next write. */
    @Override
    public boolean cancelJob(int jobId) {
        IJobExecutable found = null;
        boolean waiting = false;
        synchronized (lock) {
            // Searches both the queue and paused; a waiting job is removed and ended here on the
            // caller's thread, and the running job is only flagged.
            for (IJobExecutable job : queue)
                if (job.getJobId() == jobId)
                    found = job;
            for (IJobExecutable job : paused.keySet())
                if (job.getJobId() == jobId)
                    found = job;
            if (found != null) {
                waiting = true;
                queue.remove(found);
                paused.remove(found);
            } else if (currentJob != null && currentJob.getJobId() == jobId) {
                found = currentJob;
            }
        }
        if (found == null)
            return false;
        found.cancel();
        // The running job is not ended here: its next write throws, and runJob then ends it as
        // cancelled, so it does not end twice.
        if (waiting)
            endCancelled(found);
        return true;
    }

    @Override
    public void cancelAllJobs() {
        // Waiting jobs are collected under the lock and ended outside it; the running job is only
        // flagged, as in cancelJob.
        List<IJobExecutable> waiting = new ArrayList<>();
        synchronized (lock) {
            waiting.addAll(queue);
            waiting.addAll(paused.keySet());
            queue.clear();
            paused.clear();
            if (currentJob != null)
                currentJob.cancel();
        }
        for (IJobExecutable job : waiting) {
            job.cancel();
            endCancelled(job);
        }
    }

    /** WS9900 properties for a printer id that leads to a printer, else null. */
    @Override
    public PrinterProperties getPrinterProperties(int PRID) {
        // The endpoint lookup only decides whether the id leads to a printer; every such printer
        // gets the same WS9900 properties.
        return netServiceManager.getEndpoint(PRID, 0).isValid() ? PrintEncoderWS9900.PRINTER_PROPERTIES : null;
    }

    /**
     * One device per resolved printer, with its right mech at the printer's id and its left one at
     * id + 1; in Predefined mode also the configured printer (ids 0 and 1).
     */
    @Override
    public ArrayList<DeviceInfo> listAllPrinters() {
        ArrayList<DeviceInfo> all = new ArrayList<>();
        // Read once so the mode, address and port checked below come from the same config object.
        IWirelessConfig config = wirelessConfig;
        if (config != null && config.getMode() == IWirelessConfig.Mode.Predefined
                && IEndpointProvider.Endpoint.fromConfig(config, 0).isValid()) {
            all.add(makeDeviceInfo(config.getAddress() + ":" + config.getPort(), config.getAddress(), 0));
        }
        for (NetServiceDescriptor sd : netServiceManager.getResolvedServices())
            all.add(makeDeviceInfo(sd.getServiceName(), sd.getHostAddress(), sd.id));
        return all;
    }

    /**
     * A 05 14 status exchange with the printer, run on the worker and waited for: the six status
     * bytes, or STAT_OFFLINE when the printer cannot be reached.
     */
    @Override
    public IPrinterState getPrinterState(int PRID) {
        // waited for on the calling (main) thread: the job's end is seen in done(), on the worker
        final StateJob job = new StateJob(PRID);
        int jobId = scheduleJob(job);
        // A negative number means the job was not queued, for example after onDestroy.
        if (jobId < 0)
            return new NetPrinterStatus(PRN.STAT_OFFLINE, null);
        try {
            // On timeout the job is cancelled; if it is running, it is only flagged and ends later
            // on the worker.
            if (!job.finished.await(STATE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                log("getPrinterState: no answer in time");
                cancelJob(jobId);
                return new NetPrinterStatus(PRN.STAT_UNDEFINED, null);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new NetPrinterStatus(PRN.STAT_UNDEFINED, null);
        }
        // The bytes are taken only on success; a success without both mech statuses becomes
        // STAT_WRONG_RESPONSE, and any other code passes through with no bytes.
        byte[] raw = job.getErrorCode() == PRN.STAT_SUCCESS ? job.rawStatus() : null;
        int err = job.getErrorCode() == PRN.STAT_SUCCESS && raw == null ? PRN.STAT_WRONG_RESPONSE : job.getErrorCode();
        return new NetPrinterStatus(err, raw);
    }

    // ----- worker

    private void workLoop() {
        while (true) {
            IJobExecutable job = null;
            synchronized (lock) {
                while (running) {
                    // Each pass moves due paused jobs into the queue after reset() and keeps the
                    // earliest future wake time to bound the wait.
                    long now = System.nanoTime();
                    long nextDue = Long.MAX_VALUE;
                    for (Iterator<Map.Entry<IJobExecutable, Long>> it = paused.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<IJobExecutable, Long> e = it.next();
                        // Comparing by subtraction stays correct when System.nanoTime wraps
                        // around.
                        if (e.getValue() - now <= 0) {
                            e.getKey().reset();
                            queue.add(e.getKey());
                            it.remove();
                        } else {
                            nextDue = Math.min(nextDue, e.getValue());
                        }
                    }
                    if (!queue.isEmpty()) {
                        job = queue.poll();
                        currentJob = job;
                        break;
                    }
                    try {
                        // With nothing paused it waits for a notify; otherwise it waits until the
                        // earliest wake time, at least 1 ms, because wait(0) would mean forever.
                        // For example, 300 µs left gives toMillis 0, so it waits 1 ms.
                        if (nextDue == Long.MAX_VALUE)
                            lock.wait();
                        else
                            lock.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(nextDue - now)));
                    } catch (InterruptedException e) {
                        // running says whether to go on
                    }
                }
                // job stays null only when running turned false, so the thread ends.
                if (job == null)
                    return;
            }
            try {
                runJob(job);
            } catch (Throwable t) {
                log("job failed: " + job.debugDescription() + ": " + t);
            } finally {
                synchronized (lock) {
                    // Clearing both lets scheduleJob queue the same object again and keeps
                    // onDestroy from closing a finished job's socket.
                    currentJob = null;
                    currentSocket = null;
                }
            }
        }
    }

    private void runJob(IJobExecutable job) {
        // A job cancelled while queued ends without onJobStarted and without a connection.
        if (job.isCancelled()) {
            endCancelled(job);
            return;
        }
        logV("run " + job.debugDescription());
        // Posted before the endpoint lookup, so a job that ends offline has also had onJobStarted.
        mainHandler.post(job::onJobStarted);

        IEndpointProvider.Endpoint endpoint = netServiceManager.getEndpoint(job.getEndpointId(), 0);
        if (!endpoint.isValid() || endpoint.isOffline()) {
            log("no printer for " + job.debugDescription() + ": " + endpoint);
            endOffline(job);
            return;
        }

        Socket socket = new Socket();
        try {
            synchronized (lock) {
                // If onDestroy ran meanwhile, the job stops here without an end callback.
                if (!running)
                    return;
                currentSocket = socket;
            }
            socket.connect(new InetSocketAddress(endpoint.host, endpoint.port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
        } catch (IOException e) {
            log("cannot connect " + endpoint + ": " + e);
            closeQuietly(socket);
            // A failed connect counts against the endpoint and is reported to the service manager
            // before the job ends offline.
            endpoint.incErrorCounter();
            netServiceManager.endpointFailed(endpoint);
            endOffline(job);
            return;
        }

        // failCode follows the phase, so the catch below reports STAT_CANNOT_READ for a failure
        // while reading and STAT_CANNOT_WRITE for one while writing.
        int failCode = PRN.STAT_CANNOT_WRITE;
        try {
            mainHandler.post(job::onJobConnected);
            // The cancellation check sits outside the 8192-byte buffer, so each write call is
            // checked; flush is then needed to send what is buffered.
            OutputStream os = new CancellableOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192), job);
            InputStream is = socket.getInputStream();

            if (job.shouldCheckStatus()) {
                failCode = PRN.STAT_CANNOT_READ;
                PrinterMechStatus mech = checkStatus(job, os, is);
                failCode = PRN.STAT_CANNOT_WRITE;
                if (mech == null || !mech.isReady()) {
                    log("not ready: " + (mech == null ? "no status" : mech.shortDescription()));
                    // The printer answered, so the endpoint counts as working even though its mech
                    // is not ready.
                    netServiceManager.markEndpointSuccess(endpoint);
                    closeQuietly(socket);
                    notReady(job);
                    return;
                }
            }

            int written = job.streamData(printerDriver, os);
            os.flush();
            // A negative count from a cancelled job ends as cancelled; without a cancel it ends
            // through done() below.
            if (written < 0 && job.isCancelled()) {
                endCancelled(job);
                return;
            }
            // The reply is read only when writing succeeded and the job asks for one.
            if (written >= 0 && job.shouldReadResponse()) {
                failCode = PRN.STAT_CANNOT_READ;
                job.readStream(printerDriver, is);
            }
            netServiceManager.markEndpointSuccess(endpoint);
            // Either a negative written count or a negative error code set by the job while
            // reading ends it through done(); otherwise it ends through doneSuccess().
            if (written < 0 || job.getErrorCode() < 0)
                job.done();
            else
                job.doneSuccess();
            logV("ended " + job.debugDescription());
            mainHandler.post(job::onJobEnded);
        } catch (Exception e) {
            closeQuietly(socket);
            // The InterruptedIOException from CancellableOutputStream lands here, so a cancel ends
            // as STAT_CANCELLED and not as a write error.
            if (job.isCancelled()) {
                endCancelled(job);
                return;
            }
            log("job error " + job.debugDescription() + ": " + e);
            job.setError(e);
            job.setErrorCode(failCode);
            job.done();
            mainHandler.post(job::onJobEnded);
        } finally {
            closeQuietly(socket);
        }
    }

    /** Asks the printer's status on the job's connection; the status of the job's mech, or null. */
    private PrinterMechStatus checkStatus(IJobExecutable job, OutputStream os, InputStream is) throws Exception {
        // The status exchange runs on the job's own connection, before its data.
        int PRID = job.getPRID();
        PDataJob_PSStatus statusJob = new PDataJob_PSStatus(PRID);
        statusJob.streamData(printerDriver, os);
        os.flush();
        statusJob.readStream(printerDriver, is);
        if (!statusJob.isSuccess())
            return null;
        // the status job names the mechs base (right) and base + 1 (left) of the printer's id
        return statusJob.getMechStatus(PRID < 0 ? PRID : (PRID & 0x7FFFFFFC) | (PRID & 1));
    }

    private void notReady(IJobExecutable job) {
        job.setErrorCode(PRN.STAT_NOT_READY);
        mainHandler.post(job::onJobPrinterNotReady);
        // A job that wants to retry is parked with a wake time 1 s ahead and keeps its job number;
        // otherwise it ends as cancelled or ends with STAT_NOT_READY.
        if (job.shouldRescheduleAfterError() && !job.isCancelled()) {
            synchronized (lock) {
                if (!running)
                    return;
                paused.put(job, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(RESCHEDULE_DELAY_MS));
                // posted before the job can run again
                mainHandler.post(job::onJobRescheduled);
                // Wakes the worker so it recomputes its wait deadline with this new wake time.
                lock.notifyAll();
            }
        } else if (job.isCancelled()) {
            endCancelled(job);
        } else {
            job.done();
            mainHandler.post(job::onJobEnded);
        }
    }

    private void endOffline(IJobExecutable job) {
        // Ends with onJobPrinterOffline and not onJobEnded.
        job.setErrorCode(PRN.STAT_OFFLINE);
        job.done();
        mainHandler.post(job::onJobPrinterOffline);
    }

    /**
     * Called from the worker and from cancelJob and cancelAllJobs on the caller's thread.
     */
    private void endCancelled(IJobExecutable job) {
        logV("cancelled " + job.debugDescription());
        job.setErrorCode(PRN.STAT_CANCELLED);
        job.done();
        mainHandler.post(job::onJobEnded);
    }

    // ----- helpers

    private static DeviceInfo makeDeviceInfo(String name, String host, int id) {
        DeviceInfo info = DeviceInfo.createWireless(PrintEncoderWS9900.PRINTER_PROPERTIES, name);
        info.host = host;
        info.isResolved = true;
        info.allMechInfo = new ArrayList<>();
        // The right mech takes the printer's id and the left one id + 1, for example 8 and 9.
        info.allMechInfo.add(new DeviceMechInfo(id, DeviceInfo.MechPosition.Right));
        info.allMechInfo.add(new DeviceMechInfo(id + 1, DeviceInfo.MechPosition.Left));
        return info;
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null)
            return;
        // Close errors are ignored; closing a socket that is already closed has no effect.
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void log(String s) {
        if (debugLevel > 0)
            Log.d("WirelessPrintManager", s);
    }

    private void logV(String s) {
        if (debugLevel >= 5)
            Log.d("WirelessPrintManager", s);
    }

    /** Stops a job's output once the job is cancelled. */
    private static class CancellableOutputStream extends FilterOutputStream {
        /**
         * write(byte[]) in FilterOutputStream delegates to write(b, off, len), so both write paths
         * below check the flag; flush is not checked.
         */
        private final IJobExecutable job;

        CancellableOutputStream(OutputStream out, IJobExecutable job) {
            super(out);
            this.job = job;
        }

        @Override
        public void write(int b) throws IOException {
            checkCancelled();
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            checkCancelled();
            // The array goes to the underlying stream in one call, not byte by byte as in
            // FilterOutputStream's default.
            out.write(b, off, len);
        }

        private void checkCancelled() throws InterruptedIOException {
            if (job.isCancelled())
                throw new InterruptedIOException("job cancelled");
        }
    }

    /** The 05 14 exchange of getPrinterState, at service priority; tells when it is done. */
    private static class StateJob extends PDataJob_PSStatus {
        /**
         * Counted down in done and doneSuccess, so every end path that calls one of them releases
         * getPrinterState.
         */
        final CountDownLatch finished = new CountDownLatch(1);

        StateJob(int PRID) {
            super(PRID);
        }

        @Override
        public Priority getPriority() {
            return Priority.SERVICE;
        }

        @Override
        public void done() {
            super.done();
            finished.countDown();
        }

        @Override
        public void doneSuccess() {
            super.doneSuccess();
            finished.countDown();
        }

        /** Right mech (status, buffer, top of form), then left; null unless both were read. */
        byte[] rawStatus() {
            // Clearing the low two bits gives the printer's base id: for example, PRID 9 gives
            // base 8, right mech 8 and left mech 9.
            int base = getPRID() & 0x7FFFFFFC;
            PrinterMechStatus right = getMechStatus(base);
            PrinterMechStatus left = getMechStatus(base | 1);
            if (right == null || left == null)
                return null;
            // Each field is cast to a byte, so only its low 8 bits are kept.
            return new byte[] {(byte) right.status, (byte) right.buffer, (byte) right.topFormStatus,
                    (byte) left.status, (byte) left.buffer, (byte) left.topFormStatus};
        }
    }
}
