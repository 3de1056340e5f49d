/*
 * Settings that the print managers and jobs read: building a print job model from a parcel, the
 * time profiler flag, the log path and the wireless config. Of these, only the wireless config can
 * be replaced at run time, through setWirelessConfig.
 */
package com.galvator.boha.usbprinterlib.interfaces_private;

import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.usbprint.JobModels;

/**
 * The service settings that the managers and jobs read.
 */
public interface IConfiguration {
    JobModels.Print printJobModelFromParcel(PrintJobParcel printJobParcel);

    boolean isTimeProfilerEnabled();

    String getLogPath();

    WirelessConfig getWirelessConfig();

    void setWirelessConfig(WirelessConfig wirelessConfig);
}
