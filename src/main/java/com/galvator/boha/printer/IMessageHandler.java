/*
 * Contract for a service message handler: manager shutdown, operation mode, device-list notices
 * and live configuration replacement.
 */
package com.galvator.boha.printer;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;

public interface IMessageHandler {
    void stopManager();

    void onDestroy();

    SystemInfo.OperMode operationMode();

    void updateDeviceList(String what);

    void setConfiguration(IConfiguration configuration);
}
