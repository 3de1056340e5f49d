/*
 * Groups the two manager contracts behind the message handlers. IPrintManagerUSB schedules
 * IExecutable jobs on USB printers and also offers direct device operations: listing device
 * descriptors, interrupting, soft reset and control pipe requests. IPrintManagerWi is started with
 * a WirelessConfig, schedules IJobExecutable jobs on a network printer and reports printer state
 * by PRID. Both take an IConfiguration and a debug level, cancel one job or all, and answer
 * printer property and printer list queries.
 */
package com.galvator.boha.usbprinterlib.interfaces_private;

import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.toremove.IPrinterState;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;

import java.util.ArrayList;

/**
 * The print managers behind the message handlers: USB printers run IExecutable jobs, network
 * printers run IJobExecutable jobs.
 */
public interface IPrintManager {

    interface IPrintManagerUSB {
        ArrayList<UsbDevDescriptor> listAllDeviceDescriptors();

        int scheduleJob(IExecutable job);

        void cancelAllJobs();

        boolean cancelJob(int jobId);

        void setConfiguration(IConfiguration configuration);

        void setDebugLevel(int debugLevel);

        void stopManager();

        void onDestroy();

        int interruptPrinter(int PRID);

        PrinterProperties getPrinterProperties(int PRID);

        ArrayList<DeviceInfo> listAllPrinters();

        PrinterResponse softReset(int PRID);

        PrinterResponse sendControlPipeRequest(ControlPipeRequest controlPipeRequest);
    }

    interface IPrintManagerWi {
        void startManager(WirelessConfig wirelessConfig);

        void onDestroy();

        void setConfiguration(IConfiguration configuration);

        boolean cancelJob(int jobId);

        void cancelAllJobs();

        PrinterProperties getPrinterProperties(int PRID);

        ArrayList<DeviceInfo> listAllPrinters();

        IPrinterState getPrinterState(int PRID);

        int scheduleJob(IJobExecutable job);

        void setDebugLevel(int debugLevel);
    }
}
