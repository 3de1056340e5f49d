package com.galvator.boha.usbprinterlib.usbprint;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;

/**
 * A USB job run by QueueTaskExecutor. The same object may be scheduled again after it ended, so
 * run() must not depend on a previous run.
 */
public interface IExecutable {

    /**
     * Stage callbacks, posted by the executor to the main thread.
     */
    interface IExecutorCompletion {
        void onJobStarted(PrinterResponse response);

        void onJobEnded(PrinterResponse response);

        void onJobRescheduled(PrinterResponse response);
    }

    void setJobResultCallback(IExecutorCompletion completion);

    IExecutorCompletion getJobResultCallback();

    /**
     * The printer the job talks to, or PRN.Device.PRID_ALL_PRINTERS for jobs over many printers.
     */
    int getPRID();

    /**
     * Runs the job once against the manager and returns its result (never null).
     */
    PrinterResponse run(USBPrinterManager manager);

    void cancel();

    boolean isCancelled();

    /**
     * True when a failed result with canRecover set should be tried again later.
     */
    boolean canReschedule();
}
