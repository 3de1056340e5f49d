/*
 * Gives a worker the current USB configuration and a way to schedule executable jobs, returning an
 * int.
 */
package com.galvator.boha.printer;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;

public interface IStatusWorkerUSB {
        IConfiguration getConfiguration();

        int scheduleJob(IExecutable job);
    }
