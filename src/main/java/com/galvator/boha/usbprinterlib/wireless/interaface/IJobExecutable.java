/*
 * Sets out the contract for one printer job as an executor runs it: streamData writes the request,
 * and readStream consumes the reply when shouldReadResponse is true. Lifecycle callbacks report
 * when the job is scheduled, started, connected, ended, rescheduled or finds the printer offline
 * or not ready. Jobs carry ids, a priority, an age and error state, can split into sub-jobs, and
 * are Comparable so that they can be ordered.
 */
package com.galvator.boha.usbprinterlib.wireless.interaface;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public interface IJobExecutable extends Comparable<IJobExecutable> {

    /**
     * This listener form of the lifecycle callbacks receives the job id in each call.
     */
    public interface IExecutorCompletionWi {
        void onJobStarted(int jobId);
        void onJobConnected(int jobId);
        void onJobEnded(int jobId);
        void onJobPrinterOffline(int jobId);
        void onJobPrinterNotReady(int jobId);
        void onJobRescheduled(int jobId);
    }

    /**
     * The constants are declared from lowest to highest, so ordinal order follows that ranking.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        SERVICE
    }

    /**
     * The status job in this package returns the number of bytes it wrote.
     */
    int streamData(IPrinterDriver printerDriver, OutputStream os) throws IOException;

    int readStream(IPrinterDriver printerDriver, InputStream is) throws Exception;

    boolean shouldReadResponse();

    void onJobScheduled();

    void onJobStarted();

    void onJobConnected();

    void onJobEnded();

    void onJobPrinterOffline();

    void onJobPrinterNotReady();

    void onJobRescheduled();

    boolean shouldRescheduleAfterError();

    boolean shouldCheckStatus();

    int getJobId();

    void setJobId(int jobId);

    int getEndpointId();

    void setEndpointId(int endpoint_Id);

    int getPRID();

    Priority getPriority();

    double getAge();

    void setError(Throwable t);

    void reset();

    Throwable getError();

    void setErrorCode(int errCode);

    int getErrorCode();

    void setJobExitCode(int jobExitCode);

    int getJobExitCode();

    boolean isMultiJob();

    List<IJobExecutable> createSubJobs(ArrayList<Integer> integers);

    boolean isJobEnded();

    int getRepeatCount();

    void done();

    void doneSuccess();


    IExecutorCompletionWi getJobResultCallback();

    void setJobResultCallback(IExecutorCompletionWi jobResultCallback);

    void cancel();

    boolean isCancelled();

    long getTimestamp();

    PrinterResponse createPrinterResponse();

    String debugDescription();
}
