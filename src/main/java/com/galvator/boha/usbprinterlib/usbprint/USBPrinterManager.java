/*
 * Manages access to USB printers on Android by keeping a map of open PrinterConnector objects,
 * opening devices through UsbHub and the platform UsbManager, and closing them again. Most printer
 * operations go through doOpenPerformClose, which opens or retains a connector, runs a
 * PerformOperation callback on it and then closes it; when opening fails, the callback's onError
 * may build a substitute response. Jobs are handed to a QueueTaskExecutor created in the
 * constructor. stopManager shuts that executor down and drops it, hard-closes every open connector
 * and destroys the hub, so later scheduling calls return an undefined job id. A disable counter,
 * changed by setDisabled and setEnabled, blocks new opens and stops multi-copy PRN printing.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printer.PrinterInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.BulkDataResponse;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * openPrinter, closePrinter and isOpen touch the connector map under the instance lock, and so
 * does the loop in stopManager; the PerformOperation callbacks run on a connector that
 * doOpenPerformClose obtained through openPrinter.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class USBPrinterManager implements IPrintManager.IPrintManagerUSB {
    private final Context context;
    // Set to null by stopManager; scheduleJob, cancelAllJobs, cancelJob and interruptPrinter check
    // for null and fall back to a neutral result.
    private QueueTaskExecutor queueTaskExecutor;

    private IConfiguration configuration;
    private static final int InitialCapacity = 8;
    // Every lookup, insert and removal passes the PRID through UsbHub.fixPRID first, so the map is
    // keyed by the fixed value and not by the raw PRID a caller supplies.
    private HashMap<Integer, PrinterConnector> openConnectors = new HashMap<>(InitialCapacity);
    private final UsbHub usbHub;
    // Static, so the level is shared by every manager instance; log prints at level 1 or higher
    // and log2 only at level 2 or higher.
    private static int debugLevel = 0;
    // Nesting counter: each setDisabled is meant to be paired with a setEnabled. It is volatile
    // because isDisabled reads it without taking the lock.
    private volatile int disabledCount;

    @Override

    public synchronized ArrayList<UsbDevDescriptor> listAllDeviceDescriptors() {
        // Gives null instead of an empty list when there is no hub.
        return usbHub == null ? null : usbHub.listAllDeviceDescriptors();
    }

    @Override
    public int scheduleJob(IExecutable job) {
        // After stopManager there is no executor, so the job is refused with JOBID_UNDEFINED
        // rather than throwing.
        if (null == queueTaskExecutor) {
            log("null == queueTaskExecutor, wont schedule");
            return Constants.JOBID_UNDEFINED;
        }
        return queueTaskExecutor.scheduleTask(job);
    }

    @Override
    public void cancelAllJobs() {
        // After stopManager there is no executor and nothing left to cancel.
        if (null != queueTaskExecutor)
            queueTaskExecutor.cancelAllJobs();
    }

    @Override
    public boolean cancelJob(int job_id) {
        // False both when there is no executor and when the executor could not cancel the job.
        return null != queueTaskExecutor && queueTaskExecutor.cancelJob(job_id);
    }

    @Override
    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
        // The stored value is what openPrinter hands to each new PrinterConnector; the executor
        // gets its own copy of the reference.
        queueTaskExecutor.setConfiguration(configuration);
    }

    @Override
    public void setDebugLevel(int debugLevel) {
        // Written to the static field, so the new level applies to all managers; it is also pushed
        // class-wide to PrinterConnector and UsbHub.
        USBPrinterManager.debugLevel = debugLevel;
        PrinterConnector.setDebugLevel(debugLevel);
        queueTaskExecutor.setDebugLevel(USBPrinterManager.debugLevel);
        UsbHub.setDebugLevel(debugLevel);
    }

    public synchronized void setDisabled() {
        // A negative count is only logged, not reset. After two unmatched setEnabled calls from 0
        // the count is -2, and one setDisabled leaves it at -1, so the manager is still enabled.
        if(disabledCount < 0) {
            log("setDisabled: was unbalanced call " + disabledCount);
        }
        disabledCount++;
    }

    public synchronized void setEnabled() {
        disabledCount--;
        if(disabledCount < 0) {
            log("setEnabled: unbalanced call " + disabledCount);
        }
    }

    public boolean isDisabled() {
        // Only a positive count means disabled; zero and negative counts both read as enabled.
        return disabledCount > 0;
    }

    public USBPrinterManager(Context context, IConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
        // The executor receives this manager, which it can use to run jobs through the methods
        // below.
        queueTaskExecutor = new QueueTaskExecutor(context, this, configuration);
        usbHub = new UsbHub(context);
    }

    private PRN.PrinterType getPrinterType(UsbDevice usbPrinter) {
        if (usbPrinter == null) {
            // A null device fails here, so a null result from this method can only come from
            // fromVidPid.
            throw new AssertionError();
        }
        return usbPrinter == null ? null : PRN.PrinterType.fromVidPid(usbPrinter.getVendorId(), usbPrinter.getProductId());
    }

    // Returns a PRN status code, with the connector left in the map on success. A second open of
    // an already open printer does not create a new connection: it retains the existing connector,
    // so every successful open must later be matched by closePrinter.
    public synchronized int openPrinter(int PRID) {
        // Opening is refused while disabled; closing is not, so connectors opened earlier can
        // still be released.
        if (isDisabled() || null == usbHub) {
            log("Err:openPrinter: DISABLED (won't open)");
            return PRN.STAT_DISABLED;
        }
        // The PRID must be one the hub currently knows; otherwise STAT_WRONG_ARGUMENT is returned
        // before any USB access.
        if (!usbHub.isValid(PRID)) {
            return PRN.STAT_WRONG_ARGUMENT;
        }
        PrinterConnector printerConn = getOpenConnector(PRID);
        if (null != printerConn) {
            if (printerConn.isOpen()) {
                printerConn.retain();
                return printerConn.getStatus();
            } else {
                // A mapped connector that is no longer open, for example after interruptPrinter
                // hard-closed it, is torn down and removed here, and a fresh connection is made
                // below.
                printerConn.hardClose();
                removeOpenConnector(PRID);
            }
        }

        UsbDevice usbPrinter = usbHub.getDeviceWithPRID(PRID);
        if (null == usbPrinter) {
            log(String.format("openPrinter.1: no printer: #%04x", PRID));
            return PRN.STAT_CANNOT_RESOLVE_DEVICE;
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // The permission is only checked here, not requested; without it the caller gets
        // STAT_NO_USB_PERMISSION.
        boolean isGranted = usbManager.hasPermission(usbPrinter);
        if (!isGranted) {
            log(String.format("openPrinter.2: permission not granted: #%04x", PRID));
            return PRN.STAT_NO_USB_PERMISSION;
        }
        UsbDeviceConnection connection = null;
        try {
            // An exception from openDevice is only logged; the connection stays null and the
            // caller gets STAT_CANNOT_OPEN_DEVICE.
            connection = usbManager.openDevice(usbPrinter);
        } catch (Exception ex) {
            log("usb.openDevice: ");
            ex.printStackTrace();
        }

        if (null == connection) {
            log(String.format("openPrinter.3: cannot open device: #%04x", PRID));
            return PRN.STAT_CANNOT_OPEN_DEVICE;
        }

        PRN.PrinterType printerType = getPrinterType(usbPrinter);
        if (null == printerType) {
            log(String.format("openPrinter.4: no printer: #%04x", PRID));
            // No connector owns the raw connection yet, so it has to be closed here or it would
            // stay open.
            connection.close();
            return PRN.STAT_CANNOT_RESOLVE_DEVICE;
        }

        // From here the connector owns the connection, so a failed open is cleaned up through the
        // connector's close and not by closing the connection directly.
        PrinterConnector newPrinterConn = new PrinterConnector(context, connection, configuration, printerType, PRID);
        int openStatus = newPrinterConn.open(usbPrinter);

        if (!newPrinterConn.isOpen()) {
            log(String.format("openPrinter.5: cannot open conn: #%04x", PRID));
            newPrinterConn.close();
        } else {
            addOpenConnector(PRID, newPrinterConn);
        }
        // The connector's own status is returned even when it failed to open, so callers see the
        // specific reason; on failure nothing is added to the map.
        return openStatus;
    }

    /**
     * Closes access to the printer.
     *
     * @return 0 on success or a negative error code
     */
    public synchronized int closePrinter(int PRID) {
        if (null == usbHub) {
            log("Err: null hub");
            return PRN.STAT_DISABLED;
        }
        if (!usbHub.isValid(PRID)) {
            return PRN.STAT_WRONG_ARGUMENT;
        }

        // A PRID with no mapped connector yields STAT_CANNOT_RESOLVE_DEVICE, even when the device
        // itself exists.
        PrinterConnector printerConn = getOpenConnector(PRID);
        if (null == printerConn) {
            return PRN.STAT_CANNOT_RESOLVE_DEVICE;
        }
        printerConn.close();
        // The entry is removed only once the connector reports closed, so a connector retained by
        // several opens stays mapped until the last matching close.
        if (!printerConn.isOpen()) {
            removeOpenConnector(PRID);
        }
        return PRN.STAT_SUCCESS;
    }

    @Override
    public void stopManager() {
        log("stopManager()");
        // Dropping the executor makes later scheduleJob, cancelJob and cancelAllJobs calls no-ops
        // instead of using a shut-down executor.
        if (null != queueTaskExecutor) {
            queueTaskExecutor.shutdownNow();
            queueTaskExecutor = null;
        }

        synchronized (this) {
            // Every connector is hard-closed whatever its retain count. The map is cleared after
            // the loop, because removing entries while iterating keySet would throw
            // ConcurrentModificationException.
            for (Integer key : openConnectors.keySet()) {
                PrinterConnector printerConn = getOpenConnector(key);
                printerConn.hardClose();
            }
            openConnectors.clear();
        }

        if (usbHub != null) {
            usbHub.onDestroy();
        }
    }

    @Override
    public void onDestroy() {
        stopManager();
    }

    @Override
    public int interruptPrinter(int PRID) {
        // The returned number comes from the executor, or is 0 when the manager is stopped. The
        // connector is then hard-closed but left in the map; the next openPrinter finds it not
        // open, hard-closes it and removes it, then opens a new one.
        int jct = null == queueTaskExecutor ? 0 : queueTaskExecutor.interruptPrinter(PRID);
        PrinterConnector pc = getOpenConnector(PRID);
        if(null != pc) {
            log("do kill #" + PRID);
            pc.hardClose();
        }
        return jct;
    }

    @Override
    public PrinterProperties getPrinterProperties(int prid) {
        // Properties are looked up from the vid and pid in the hub's descriptor; an unknown PRID
        // gives null.
        UsbDevDescriptor descriptor = usbHub.getDescriptorWithPRID(prid);
        return descriptor == null ? null : PrinterInfo.getPrinterProperties(descriptor.vid, descriptor.pid);
    }

    @Override
    public ArrayList<DeviceInfo> listAllPrinters() {
        return usbHub == null ? null : usbHub.listAllPrinters();
    }


    // True only when a connector is mapped for the fixed PRID and that connector still reports
    // open.
    public synchronized boolean isOpen(int PRID) {
        PrinterConnector printerConn = getOpenConnector(PRID);
        if (null == printerConn) {
            return false;
        }
        return printerConn.isOpen();
    }


    public PrinterResponse requestDeviceId(final int PRID) {
        // Uses the default onError, so a failed open produces the generic failure response built
        // in doOpenPerformClose.
        return doOpenPerformClose(PRID, new PerformOperation() {
                                                  @Override
                                                  PrinterResponse perform(PrinterConnector printerConn) {
                                                      log2("requestDeviceId");
                                                      return printerConn.requestDeviceId(PRID);
                                                  }
                                              }
        );
    }


    public PrinterResponse getPortStatus(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
                                                  @Override
                                                  PrinterResponse perform(PrinterConnector printerConn) {
                                                      log2("getPortStatus");
                                                      PortStatus portStatus = printerConn.getPortStatus(PRID);
                                                      // When the connector gives no port status, the
                                                      // callback returns null and that null is passed back
                                                      // to the caller.
                                                      return printerResponseFromPortStatus(PRID, portStatus);
                                                  }
                                              }
        );
    }

    // The argument is ignored. Each printer from listAllPrinters is opened, queried and closed in
    // turn; statuses from all of them are merged into one response tagged with PRID_ALL_PRINTERS,
    // and printers that yield no status add nothing.
    public PrinterResponse getMechStatusAll(int PRID_mask_nouse) {
        List<DeviceInfo> devInfoList = listAllPrinters();
        PrinterStatusResponse psrAll = new PrinterStatusResponse();
        for(DeviceInfo prn : devInfoList) {
            PrinterStatusResponse psr = getMechStatuses(prn.getPRID());
            if(psr != null) {
                psrAll.addStatuses(psr.getMechStatuses());
            }
        }
        PrinterResponse prnResponse = new PrinterResponse(PRN.Device.PRID_ALL_PRINTERS, true, 0);
        prnResponse.printerStatusResponse = psrAll;
        log2("getMechStatusAll result:" + psrAll.debugDescription());

        return prnResponse;
    }

    private PrinterStatusResponse getMechStatuses(int PRID) {
        // A negative PRID is skipped without trying to open anything, and null tells
        // getMechStatusAll to leave it out.
        if (PRID < 0) {
            log(String.format("getMechStatuses: wrong PRID %02x, skip", PRID));
            return null;
        }

        PrinterResponse respIntern = doOpenPerformClose(PRID, new PerformOperation() {

                                                            @Override
                                                            PrinterResponse perform(PrinterConnector printerConn) {
                                                                log2("getMechStatuses");
                                                                PrinterResponse respWrap = new PrinterResponse(PRID);
                                                                respWrap.printerStatusResponse = printerConn.getMechStatuses();
                                                                return respWrap;
                                                            }

                                                            @Override
                                                            PrinterResponse onError(final int errorCode) {
                                                                // When the open fails, one status entry is made for
                                                                // each mechanism in the hub descriptor, numbered
                                                                // from PRID upward; with mechCount 2 and PRID p, the
                                                                // entries are p and p+1. Missing permission gives
                                                                // NoPermission and any other error gives Offline.
                                                                // Without a descriptor the wrapper carries no
                                                                // status, so null is returned.
                                                                UsbDevDescriptor desc = usbHub.getDescriptorWithPRID(PRID);
                                                                PrinterResponse respWrap = new PrinterResponse(PRID);
                                                                if(null != desc) {
                                                                    int mCount = desc.mechCount;

                                                                    String errorString = PRN.StatusToString(errorCode);
                                                                    PrinterStatusResponse printerStatusResponse = PrinterStatusResponse.error(errorCode, errorString);
                                                                    // one offline entry per mechanism of the device
                                                                    for(int cc = 0; cc < mCount; cc++) {
                                                                        PrinterMechStatus printerMechStatus = new PrinterMechStatus(PRID + cc, DeviceInfo.Kind.USB, 0, errorCode, errorString);
                                                                        if (errorCode == PRN.STAT_NO_USB_PERMISSION) {
                                                                            printerMechStatus.state = PrinterMechStatus.State.NoPermission;
                                                                        } else {
                                                                            printerMechStatus.state = PrinterMechStatus.State.Offline;
                                                                        }
                                                                        printerStatusResponse.addStatus(printerMechStatus);
                                                                    }
                                                                    respWrap.printerStatusResponse = printerStatusResponse;
                                                                }
                                                                return respWrap;
                                                            }
                                                        }
        );

        return respIntern.printerStatusResponse;
    }

    private PrinterMechStatus.State stateFromErrorCode(final int errorCode) {
        PrinterMechStatus.State state;
        switch(errorCode) {
            case PRN.STAT_SUCCESS:
                state = PrinterMechStatus.State.Online;
                break;
            case PRN.STAT_CANNOT_RESOLVE_DEVICE:
                state = PrinterMechStatus.State.NoPrinter;
                break;
            case PRN.STAT_CANNOT_CLAIM_INTERFACE:
            case PRN.STAT_NO_USB_PERMISSION:
                state = PrinterMechStatus.State.NoPermission;
                break;
            case PRN.STAT_CANNOT_OPEN_DEVICE:
                state = PrinterMechStatus.State.NotReady;
                break;
            case PRN.STAT_DISABLED:
                state = PrinterMechStatus.State.Disabled;
                break;
            default:
                state = PrinterMechStatus.State.Undefined;
                break;
        }
        return state;
    }

    private void addErrorString(StringBuilder sb, PrinterResponse pr) {
        if(pr == null) {
            return;
        }
        if(pr.errorString == null) {
            return;
        }
        sb.append(pr.errorString);
        sb.append("\n");
    }

    @Override
    public PrinterResponse softReset(final int PRID) {
        // Opened, reset and closed like the other single-printer operations; the default onError
        // applies.
        return doOpenPerformClose(PRID, new PerformOperation() {
                                                  @Override
                                                  PrinterResponse perform(PrinterConnector printerConn) {
                                                      log2("softReset");
                                                      return printerConn.softReset(PRID);
                                                  }
                                              }
        );
    }

    public PrinterResponse print(final JobModels.Print printerJobPrnModel) {
        // A null model fails at once with AssertionError, before any printer is opened.
        if(printerJobPrnModel == null) { throw new AssertionError(); }
        return doOpenPerformClose(printerJobPrnModel.PRID, new PerformOperation() {
                                                        @Override
                                                        PrinterResponse perform(PrinterConnector printerConn) {
                                                            log2("print");
                                                            return printerConn.printDocument(printerJobPrnModel);
                                                        }
                                                    }
        );
    }

    public PrinterResponse printPrnFileBuffer(final JobModels.PrnFile prnFile) {
        if(prnFile == null) { throw new AssertionError(); }
        return doOpenPerformClose(prnFile.PRID, new PerformOperation() {
                                        @Override
                                        PrinterResponse perform(PrinterConnector printerConn) {
                                            log2("printPrnFileBuffer");
                                            // The response starts as success, so a copyNumber of
                                            // zero or less returns success without sending
                                            // anything. Cancelling before a copy keeps the last
                                            // response. Disabling sets STAT_DISABLED. The loop
                                            // stops at the first failed copy: with copyNumber 3
                                            // and a failure on the second copy, that failure is
                                            // returned and the third copy is never sent.
                                            PrinterResponse response = PrinterResponse.makeSuccess(prnFile.PRID);
                                            int copyNum = prnFile.copyNumber;

                                            for (int n = 0; n < copyNum; n++) {
                                                if(prnFile.isCancelled()) {
                                                    log(String.format("cancelled on copy [%d:%d]", n, copyNum));
                                                    break;
                                                }
                                                if(isDisabled()) {
                                                    log(String.format("disabled on copy [%d:%d]", n, copyNum));
                                                    response.setError(PRN.STAT_DISABLED, false, null);
                                                    break;
                                                }
                                                response = printerConn.sendPrnFile(prnFile);
                                                if(!response.success) { break; }
                                            }
                                            return response;
                                        }
                                    }
        );
    }

    @Override
    public PrinterResponse sendControlPipeRequest(final ControlPipeRequest controlPipeRequest) {
        // A null request fails with AssertionError before the printer is opened.
        if(controlPipeRequest == null) { throw new AssertionError();}
        return doOpenPerformClose(controlPipeRequest.PRID, new PerformOperation() {
                                                  @Override
                                                  PrinterResponse perform(PrinterConnector printerConn) {
                                                      log2("sendControlPipeRequest");
                                                      return printerConn.sendControlPipeRequest(controlPipeRequest);
                                                  }
                                              }
        );
    }

    public PrinterResponse sendBulkDataRequest(final BulkDataRequest bulkDataRequest) {
        if(bulkDataRequest == null) { throw new AssertionError(); }
        return doOpenPerformClose(bulkDataRequest.PRID, new PerformOperation() {
                                                  @Override
                                                  PrinterResponse perform(PrinterConnector printerConn) {
                                                      log2("sendBulkDataRequest");
                                                      // The bulk result is turned into the common
                                                      // PrinterResponse form before doOpenPerformClose
                                                      // closes the printer.
                                                      BulkDataResponse bulkResponse = printerConn.performBulkRequest(bulkDataRequest);
                                                      return bulkResponse.makePrinterResponse();
                                                  }
                                              }
        );
    }

    // Like the other inquiry methods below, this runs one connector call between an open and a
    // close and relies on the default onError.
    public PrinterResponse inquireAllPrinterStatus(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
                                                  @Override
                                                  PrinterResponse perform(PrinterConnector printerConn) {
                                                      log2("inquireAllPrinterStatus");
                                                      return printerConn.inquireAllPrinterStatus(PRID);
                                                  }
                                              }
        );
    }

    public PrinterResponse inquirePrinterStatus(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
                                                  @Override
                                                  PrinterResponse perform(PrinterConnector printerConn) {
                                                      log2("inquirePrinterStatus");
                                                      return printerConn.inquirePrinterStatus(PRID);
                                                  }
                                              }
        );
    }

    public PrinterResponse inquirePrinterId(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
                                                  @Override
                                                  PrinterResponse perform(PrinterConnector printerConn) {
                                                      log2("inquirePrinterId");
                                                      return printerConn.inquirePrinterId(PRID);
                                                  }
                                              }
        );
    }

    public PrinterResponse inquireFWID(final int PRID) {
        return doOpenPerformClose(PRID, new PerformOperation() {
                                                  @Override
                                                  PrinterResponse perform(PrinterConnector printerConn) {
                                                      log2("inquireFWID");
                                                      return printerConn.inquireFWID(PRID);
                                                  }
                                              }
        );
    }

    private PrinterMechStatus.State determinePrinterState(int PRID) {
        if (null == usbHub || !usbHub.isValid(PRID)) {  // Printer must exist on usb bus
            return PrinterMechStatus.State.NoPrinter;
        }
        if (isOpen(PRID)) {  //printer is already open
            return PrinterMechStatus.State.Online;
        }
        UsbDevice usbPrinter = usbHub.getDeviceWithPRID(PRID);
        if (null == usbPrinter) {
            return PrinterMechStatus.State.NoPrinter;
        }
        if(isDisabled()) {
            return PrinterMechStatus.State.NotReady;
        }

        return PrinterMechStatus.State.Online;
    }

    // Pairs each successful openPrinter with one closePrinter around the operation. When no usable
    // connector results, the operation is never run; its onError answer is used instead, or a
    // generic failure response.
    private PrinterResponse doOpenPerformClose(final int PRID, PerformOperation operation) {
        tlog("doOpenPerformClose-in");
        PrinterConnector printerConn = null;
        int rc;
        try {
            // Any exception thrown while opening is reported as STAT_NO_USB_PERMISSION.
            rc = openPrinter(PRID);
            // we proceed on status 1 as well
            if (PRN.STAT_CONN_ALREADY_OPEN == rc || rc == PRN.STAT_SUCCESS) {
                printerConn = getOpenConnector(PRID);
            }
        } catch(Exception ex) {
            rc = PRN.STAT_NO_USB_PERMISSION;
            log2("no usb permission");
        }

        // Even a status that is not an error leads to the error path when no connector was found,
        // so perform always gets a non-null connector.
        if (null == printerConn || PrinterConnector.isErrorStatus(rc)) {
            tlog("doOpenPerformClose-err");
            final PrinterResponse response = operation.onError(rc);
            if (null != response) {
                return response;
            } else {
                // The message combines the PRID and the status text; for PRID 5 it reads "cannot
                // open printer #5; " followed by PRN.StatusToString(rc).
                PrinterResponse printerResponse = new PrinterResponse(PRID, false, rc);
                printerResponse.errorString = "cannot open printer #" + PRID + "; " + PRN.StatusToString(rc);
                return printerResponse;
            }
        }
        tlog("doOpenPerformClose-perform");
        PrinterResponse printerResponse = operation.perform(printerConn);
        tlog("doOpenPerformClose-done");
        // This close balances the open or retain done above; its status code is ignored, and the
        // operation's response is returned.
        closePrinter(PRID);
        tlog("doOpenPerformClose-out");
        return printerResponse;
    }

    private static PrinterResponse printerResponseFromPortStatus(int PRID, PortStatus portStatus) {
        // With no port status there is nothing to copy, so no response object is built.
        if (portStatus == null) {
            return null;
        }
        PrinterResponse response = new PrinterResponse(PRID, true, 0);
        response.value = portStatus.value;
        response.stringValue = portStatus.stringValue;
        return response;
    }

    private PrinterConnector getOpenConnector(int PRID) {
        // Shared by the add and remove helpers below, so all three agree on the same key for a
        // given PRID.
        return openConnectors.get(UsbHub.fixPRID(PRID));
    }

    private void addOpenConnector(int PRID, PrinterConnector conn) {
        openConnectors.put(UsbHub.fixPRID(PRID), conn);
    }

    private void removeOpenConnector(int PRID) {
        openConnectors.remove(UsbHub.fixPRID(PRID));
    }

    private static void log(String msg) {
        // Silent at the default level 0.
        if (debugLevel > 0) {
            Log.d("PrinterMgr", msg);
        }
    }

    private static void log2(String msg) {
        // Only for the per-operation trace lines, which need level 2 or higher.
        if (debugLevel >= 2) {
            Log.d("PrinterMgr", msg);
        }
    }

    private static void tlog(String text) {
        log(text);
        // The TLog line is written whatever the debug level; only the Log.d copy depends on it.
        TLog.t("PrinterMgr", text);
    }

    // Work run on an opened connector; onError may supply a response when opening fails
    private static abstract class PerformOperation {
        /**
         * Receives the connector that doOpenPerformClose opened; the manager closes it afterwards,
         * so implementations must not close it.
         */
        abstract PrinterResponse perform(final PrinterConnector conn);
        PrinterResponse onError(final int errorCode) {
            // A null here makes doOpenPerformClose build its generic failure response with the
            // status code and error text.
            return null;
        }
    }
}
