/*
 * Gives a worker the current configuration and a way to schedule wireless jobs, returning an int.
 */
package com.galvator.boha.printer;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;

public interface IStatusWorkerWi {
    IConfiguration getConfiguration();

    int scheduleJob(IJobExecutable job);
}
