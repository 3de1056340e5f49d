package com.galvator.boha.usbprinterlib.wireless.job;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the network jobs: the job number and the endpoint (printer id) it goes to, its error and
 * exit codes, cancellation, and the lifecycle hooks that pass the job number to the completion
 * callback. Jobs order by priority (highest first), then by age (oldest first).
 */
public abstract class PrintJobAbstract implements IJobExecutable {

    public enum Kind { FWVersion, GetPSStatus }

    protected int endpointId = -1;
    protected volatile int jobId = Constants.JOBID_UNDEFINED;
    protected int jobExitCode = PRN.STAT_UNDEFINED;
    protected int errorCode = PRN.STAT_SUCCESS;
    protected volatile boolean cancelled = false;

    private Throwable error = null;
    private volatile boolean jobEnded = false;
    private final long timestamp = System.currentTimeMillis();
    private IExecutorCompletionWi jobResultCallback = null;

    @Override
    public int compareTo(IJobExecutable other) {
        int c = other.getPriority().compareTo(getPriority());
        if (c != 0)
            return c;
        c = Long.compare(getTimestamp(), other.getTimestamp());
        if (c != 0)
            return c;
        return Integer.compare(getJobId(), other.getJobId());
    }

    // ----- lifecycle hooks: each tells the callback, if any, with the job number

    @Override
    public void onJobScheduled() {
        log("scheduled $" + jobId);
    }

    @Override
    public void onJobStarted() {
        if (jobResultCallback != null)
            jobResultCallback.onJobStarted(jobId);
    }

    @Override
    public void onJobConnected() {
        if (jobResultCallback != null)
            jobResultCallback.onJobConnected(jobId);
    }

    @Override
    public void onJobEnded() {
        jobEnded = true;
        if (jobResultCallback != null)
            jobResultCallback.onJobEnded(jobId);
    }

    @Override
    public void onJobPrinterOffline() {
        jobEnded = true;
        if (jobResultCallback != null)
            jobResultCallback.onJobPrinterOffline(jobId);
    }

    @Override
    public void onJobPrinterNotReady() {
        if (jobResultCallback != null)
            jobResultCallback.onJobPrinterNotReady(jobId);
    }

    @Override
    public void onJobRescheduled() {
        if (jobResultCallback != null)
            jobResultCallback.onJobRescheduled(jobId);
    }

    /** Only print jobs go back into the queue when the printer is not ready. */
    @Override
    public boolean shouldRescheduleAfterError() {
        return false;
    }

    /** Only print jobs ask the printer's status before they send. */
    @Override
    public boolean shouldCheckStatus() {
        return false;
    }

    @Override
    public int getJobId() {
        return jobId;
    }

    @Override
    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    @Override
    public int getEndpointId() {
        return endpointId;
    }

    @Override
    public void setEndpointId(int endpoint_Id) {
        endpointId = endpoint_Id;
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /** Seconds since the job was made. */
    @Override
    public double getAge() {
        return (System.currentTimeMillis() - timestamp) / 1000.0;
    }

    @Override
    public void setError(Throwable t) {
        error = t;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    /** Ready to run (again): no error, not ended. A cancel stays. */
    @Override
    public void reset() {
        errorCode = PRN.STAT_SUCCESS;
        jobExitCode = PRN.STAT_UNDEFINED;
        error = null;
        jobEnded = false;
    }

    @Override
    public void setErrorCode(int errCode) {
        errorCode = errCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void setJobExitCode(int jobExitCode) {
        this.jobExitCode = jobExitCode;
    }

    @Override
    public int getJobExitCode() {
        return jobExitCode;
    }

    @Override
    public boolean isMultiJob() {
        return false;
    }

    @Override
    public List<IJobExecutable> createSubJobs(ArrayList<Integer> integers) {
        return new ArrayList<>();
    }

    @Override
    public boolean isJobEnded() {
        return jobEnded;
    }

    @Override
    public int getRepeatCount() {
        return 1;
    }

    /** Finished without success: the exit code is the error code. */
    @Override
    public void done() {
        jobExitCode = errorCode;
    }

    @Override
    public void doneSuccess() {
        jobExitCode = PRN.STAT_SUCCESS;
    }

    @Override
    public IExecutorCompletionWi getJobResultCallback() {
        return jobResultCallback;
    }

    @Override
    public void setJobResultCallback(IExecutorCompletionWi jobResultCallback) {
        this.jobResultCallback = jobResultCallback;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    protected void log(String s) {
        Log.d(getClass().getSimpleName(), s);
    }
}
