/*
 * Holds the shared vocabulary for talking to the printer service over Android messaging: command
 * codes, reply codes, Bundle keys, job-ID sentinels and contrast values. A message id packs a
 * command into bits 8–23 and a reply code into the low byte, and the name helpers turn such ids
 * back into readable text for logs. SERVICE_INTENT builds the explicit intent that names the
 * service component to bind to.
 */
package com.galvator.boha.usbprinterlib.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galvator.boha.usbprinterlib.R;

public class Constants {

    public final static String SERVICE_PACKAGE_DEFAULT = "transact.boha.printer.service";
    public final static String SERVICE_CLASS = "com.galvator.boha.printer.PrinterService";

    //region Messages for IPC
    public static final int MESSAGE_RESPONSE_JOBID = 0x0001;
    public static final int MESSAGE_RESPONSE_END = 0x0002; /* Job finished. */
    public static final int MESSAGE_RESPONSE_CHANGE = 0x0003; /* Status changed. */
    public static final int MESSAGE_RESPONSE_START = 0x0004; /* Job was started. */
    public static final int MESSAGE_RESPONSE_MASK = 0x00FF;

    /**
     * Every command code has a zero low byte, so a command and a reply can share one int, e.g.
     * MESSAGE_PRINT | MESSAGE_RESPONSE_END = 0x0102.
     */
    public static final int MESSAGE_PRINT = 0x0100;
    public static final int MESSAGE_CANCEL_PRINT_JOB = 0x0200;
    public static final int MESSAGE_CANCEL_ALL_PRINT_JOBS = 0x0300;
    public static final int MESSAGE_PRINTER_STATUS = 0x0400;
    public static final int MESSAGE_FIRMWARE_VERSION = 0x0500;
    public static final int MESSAGE_SOFT_RESET = 0x0600;
    public static final int MESSAGE_CONTROL_PIPE_REQUEST = 0x0700;
    public static final int MESSAGE_CONTROL_PIPE_REQUEST_NOW = 0x0800;
    
    public static final int MESSAGE_GET_PRINTER_DESCRIPTORS = 0x0A00;
    public static final int MESSAGE_INTERRUPT_PRINTER = 0x0B00;
    public static final int MESSAGE_SEND_PRN_FILE = 0x0C00;
    public static final int MESSAGE_DEBUG_1 = 0x1000;
    public static final int MESSAGE_DEBUG_2 = 0x1100;
    public static final int MESSAGE_PRINT_DBG_CONTINUOUS = 0x1200;
    public static final int MESSAGE_BULK_DATA_REQUEST = 0x1300;
    public static final int MESSAGE_SET_PAPER = 0x1400;
    public static final int MESSAGE_GET_PAPER = 0x1500;
    public static final int MESSAGE_RELOAD_CONFIG = 0x1600;
    public static final int MESSAGE_GET_PRINTER_STATE = 0x1700;
    public static final int MESSAGE_GET_PRINTER_PROPERTIES = 0x1800;
    public static final int MESSAGE_PRINTER_STATUS_ALL = 0x1A00;
    public static final int MESSAGE_SYSTEM_INFO = 0x1B00;
    public static final int MESSAGE_WRONG_COMMAND = 0x1C00;
    public static final int MESSAGE_LIST_ALL_PRINTERS = 0x1D00;
    public static final int MESSAGE_SUBSCRIBE_STAT_UPDATE = 0x1E00;
    public static final int MESSAGE_SET_CONTRAST = 0x1F00;
    public static final int MESSAGE_SET_DEBUG_LEVEL = 0x2000;
    public static final int MESSAGE_WI_SETTINGS_SET = 0x3000;
    public static final int MESSAGE_WI_SETTINGS_GET= 0x3100;
    /**
     * Selects the command part, bits 8–23, of a combined id; it clears the low byte, where the
     * reply code sits.
     */
    public static final int MESSAGE_MASK = 0xFFFF00;
    //endregion
    
    public final static String KEY_STRING_VALUE = "KEY_STRING_VALUE";
    public final static String KEY_STRING_VALUE2 = "KEY_STRING_VALUE2";
    public final static String KEY_SYSTEM_INFO = "KEY_SYSTEM_INFO";
    
    /**
     * NetPrinterStatus uses this key as its PARCEL_KEY, so which parcel type sits under it depends
     * on the message it came with.
     */
    public final static String KEY_PRINT_PARAMETERS = "KEY_PRINT_PARAMETERS";
    public final static String KEY_REQUEST_PARAMETERS = "KEY_REQUEST_PARAMETERS";
    public final static String KEY_PRINTERS_ARRAY = "KEY_PRINTERS_ARRAY";
    public final static String KEY_PRINTER_RESPONSE = "KEY_PRINTER_RESPONSE";
    public final static String KEY_FLOAT_VALUE = "KEY_FLOAT_VALUE";
    public final static String KEY_DATA_SIZE = "KEY_DATA_SIZE";
    public final static String KEY_COPY_NUMBER = "KEY_COPY_NUMBER";

    /**
     * Negative sentinels, so they can never clash with a real job id if real ids are zero or
     * above.
     */
    public static final int JOBID_UNDEFINED = -1;
    public static final int JOBID_OVERFLOW = -2;
    public static final int JOBID_WRONG_PRID = -3;

    /**
     * The two contrast values are kept as fractions; the default lies well above the minimum.
     */
    public static final float MinContrast = 0.05f;
    public static final float DefaultContrast = 0.6f;

    /**
     * Matches only exact command codes, so pass a value already masked with MESSAGE_MASK; a
     * combined id like 0x0102 falls through to the fallback text.
     */
    public static String MessageName(final int msgId) {
        switch (msgId) {
            case MESSAGE_PRINT: return "MESSAGE_PRINT";
            case MESSAGE_CANCEL_PRINT_JOB: return "MESSAGE_CANCEL_PRINT_JOB";
            case MESSAGE_CANCEL_ALL_PRINT_JOBS: return "MESSAGE_CANCEL_ALL_PRINT_JOBS";
            case MESSAGE_PRINTER_STATUS: return "MESSAGE_PRINTER_STATUS";
            case MESSAGE_FIRMWARE_VERSION: return "MESSAGE_FIRMWARE_VERSION";
            case MESSAGE_SOFT_RESET: return "MESSAGE_SOFT_RESET";
            case MESSAGE_CONTROL_PIPE_REQUEST: return "MESSAGE_CONTROL_PIPE_REQUEST";
            case MESSAGE_CONTROL_PIPE_REQUEST_NOW: return "MESSAGE_CONTROL_PIPE_REQUEST_NOW";
            case MESSAGE_GET_PRINTER_DESCRIPTORS: return "MESSAGE_GET_PRINTER_DESCRIPTORS";
            case MESSAGE_INTERRUPT_PRINTER: return "MESSAGE_INTERRUPT_PRINTER";
            case MESSAGE_SEND_PRN_FILE: return "MESSAGE_SEND_PRN_FILE";
            case MESSAGE_DEBUG_1: return "MESSAGE_DEBUG_1";
            case MESSAGE_DEBUG_2: return "MESSAGE_DEBUG_2";
            case MESSAGE_PRINT_DBG_CONTINUOUS: return "MESSAGE_PRINT_DBG_CONTINUOUS";
            case MESSAGE_BULK_DATA_REQUEST: return "MESSAGE_BULK_DATA_REQUEST";
            case MESSAGE_SET_PAPER: return "MESSAGE_SET_PAPER";
            case MESSAGE_GET_PAPER: return "MESSAGE_GET_PAPER";
            case MESSAGE_RELOAD_CONFIG: return "MESSAGE_RELOAD_CONFIG";
            case MESSAGE_GET_PRINTER_STATE: return "MESSAGE_GET_PRINTER_STATE";
            case MESSAGE_GET_PRINTER_PROPERTIES: return "MESSAGE_GET_PRINTER_PROPERTIES";
            case MESSAGE_PRINTER_STATUS_ALL: return "MESSAGE_PRINTER_STATUS_ALL";
            case MESSAGE_SYSTEM_INFO: return "MESSAGE_SYSTEM_INFO";
            case MESSAGE_WRONG_COMMAND: return "MESSAGE_WRONG_COMMAND";
            case MESSAGE_LIST_ALL_PRINTERS: return "MESSAGE_LIST_ALL_PRINTERS";
            case MESSAGE_SUBSCRIBE_STAT_UPDATE: return "MESSAGE_SUBSCRIBE_STAT_UPDATE";
            case MESSAGE_SET_CONTRAST: return "MESSAGE_SET_CONTRAST";
            case MESSAGE_SET_DEBUG_LEVEL: return "MESSAGE_SET_DEBUG_LEVEL";
            case MESSAGE_WI_SETTINGS_SET: return "MESSAGE_WI_SETTINGS_SET";
            case MESSAGE_WI_SETTINGS_GET: return "MESSAGE_WI_SETTINGS_GET";
            case MESSAGE_MASK: return "MESSAGE_MASK";
        }
        // Unknown ids are shown in hex with at least four digits, e.g. 0x2100 becomes
        // "<msg-no-name>#0x2100".
        return String.format("<msg-no-name>#0x%04X", msgId);
    }

    public static String ResponseName(int msg) {
        switch (msg) {
            case MESSAGE_RESPONSE_JOBID: return "MESSAGE_RESPONSE_JOBID";
            case MESSAGE_RESPONSE_END: return "MESSAGE_RESPONSE_END";
            case MESSAGE_RESPONSE_CHANGE: return "MESSAGE_RESPONSE_CHANGE";
            case MESSAGE_RESPONSE_START: return "MESSAGE_RESPONSE_START";
        }
        // Two hex digits fit the one-byte reply range, e.g. 0 becomes "<msg-undefined>#0x00".
        return String.format("<msg-undefined>#0x%02X", msg);
    }

    /**
     * Splits a combined id and names both halves. Example: 0x0402 gives the command 0x0400 and the
     * reply 0x02, so the result is "MESSAGE_PRINTER_STATUS+MESSAGE_RESPONSE_END". A bare reply
     * 0x01 gives "<msg-no-name>#0x0000+MESSAGE_RESPONSE_JOBID".
     */
    public static String MessageAndStatusName(int msg_id) {
        int idResponse = msg_id & MESSAGE_RESPONSE_MASK;
        int idCommand = msg_id & MESSAGE_MASK;
        return MessageName(idCommand) + "+" + ResponseName(idResponse);
    }

    /**
     * Builds an explicit intent: the package comes from the app's boha_service_id string resource,
     * or from SERVICE_PACKAGE_DEFAULT when no context is given. The class is always SERVICE_CLASS.
     */
    public static Intent SERVICE_INTENT(Context context) {
        Intent svcIntent = new Intent();
        String serviceId = (context == null) ? Constants.SERVICE_PACKAGE_DEFAULT : context.getString(R.string.boha_service_id);
        svcIntent.setComponent(new ComponentName( serviceId, Constants.SERVICE_CLASS));
        return svcIntent;
    }
}
