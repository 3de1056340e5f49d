package com.galvator.boha.usbprinterlib.usbprint;

import com.galvator.boha.usbprinterlib.common.PRN;

/**
 * Port status byte of a USB printer-class interface (GET_PORT_STATUS), or the error that kept it
 * from being read.
 */
public class PortStatus {
    // USB printer class port status bits
    static final int NOT_ERROR = 0x08;
    static final int SELECTED = 0x10;
    static final int PAPER_EMPTY = 0x20;

    public int returnCode = PRN.STAT_SUCCESS;
    public int status;
    public int value;
    public String stringValue;

    public static PortStatus error(int returnCode) {
        PortStatus portStatus = new PortStatus();
        portStatus.returnCode = returnCode;
        portStatus.stringValue = PRN.StatusToString(returnCode);
        return portStatus;
    }

    public static PortStatus success(byte status) {
        PortStatus portStatus = new PortStatus();
        portStatus.status = status & 0xFF;
        portStatus.value = portStatus.status;
        portStatus.stringValue = String.format("port status %02x: ", portStatus.status)
                + (isReadyStatus(portStatus.status) ? "ready"
                : (portStatus.status & PAPER_EMPTY) != 0 ? "paper empty"
                : (portStatus.status & NOT_ERROR) == 0 ? "error" : "not selected");
        return portStatus;
    }

    /**
     * Ready = selected, no error and paper present: 0x18 is ready, 0x38 is out of paper.
     */
    public static boolean isReadyStatus(int status) {
        return (status & (NOT_ERROR | SELECTED | PAPER_EMPTY)) == (NOT_ERROR | SELECTED);
    }

    public boolean isSuccess() {
        return returnCode == PRN.STAT_SUCCESS;
    }

    public boolean isReady() {
        return isSuccess() && isReadyStatus(status);
    }

    public String debugDescription() {
        return "PortStatus{" + (isSuccess() ? "" : PRN.StatusToString(returnCode) + "; ") + stringValue + "}";
    }
}
