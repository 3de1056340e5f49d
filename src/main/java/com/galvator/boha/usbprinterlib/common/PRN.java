package com.galvator.boha.usbprinterlib.common;

/** Printer related data. */
public class PRN {
    /** Success operation status. */
    public static final int STAT_SUCCESS = 0;
    /** Connection already opened. */
    public static final int STAT_CONN_ALREADY_OPEN = 1;
    /** Some unknown status. */
    public static final int STAT_UNDEFINED = 2;
    /** Printing operation was cancelled. */
    public static final int STAT_CANCELLED = 10;
    public static final int STAT_NO_USB_PERMISSION = -20;
    /* Error codes */
    public static final int PRN_ERR_GRAPHICS = -1;
    public static final int PRN_ERR_LINE = -2;
    public static final int PRN_ERR_PAGE = -3;
    public static final int PRN_ERR_NO_STATUS = -4;
    public static final int PRN_ERR_NOT_READY = -5;
    public static final int PRN_ERR_CONF = -6;
    public static final int PRN_ERR_NOT_IMPLEMENTED = -7;
    /** The device cannot be opened due to some problems. */
    public static final int STAT_CANNOT_OPEN_DEVICE = -10;
    /** The device interface cannot be claimed for some reason. */
    public static final int STAT_CANNOT_CLAIM_INTERFACE = -11;
    /** We can't get the endpoints from system. */
    public static final int STAT_CANNOT_GET_ENDPOINTS = -12;
    /** We could not resolve the specific interface number from the list of endpoints. */
    public static final int STAT_WRONG_INTERFACE_NUMBER = -13;
    /** Cannot release previously allocated buffer. */
    public static final int STAT_CANNOT_CLEANUP_ENDPOINT = -14;
    /** We could not write certain byte(s) to the printer device. */
    public static final int STAT_CANNOT_WRITE = -15;
    /** We could not read bytes from USB device. */
    public static final int STAT_CANNOT_READ = -16;
    /** We received some wrong response from the printer device. Probably this indicates some internal error in the system.*/
    public static final int STAT_WRONG_RESPONSE_LENG = -19;

    /** We cannot resolve any USB suitable device to claim the interface. */
    public static final int STAT_CANNOT_RESOLVE_DEVICE = -40;

    /** The device you call or try to use is disabled for some reason. */
    public static final int STAT_DISABLED = -43;
    /** We received some response from controller that we cannot recognize properly. It indicates some internal error .*/
    public static final int STAT_WRONG_RESPONSE = -44;
    /** Some wrong arguments passed to the function. */
    public static final int STAT_WRONG_ARGUMENT = -46;
    /** Some internal USB error occurred. */
    public static final int STAT_INTERNAL_ERROR = -48;
    /** Cannot connect to remote controller. The connection might never be established before. */
    public static final int STAT_CANNOT_CONNECT = -51;
    /** The printer device is not opened in the system. */
    public static final int STAT_PRINTER_NOT_OPEN = -50;
    /** Some offline state of printer detected. */
    public static final int STAT_OFFLINE = -52;
    /** Printer is in some blocked state. */
    public static final int STAT_NOT_READY = -53;

    /* Cut modes. */
    public enum Cut { Disabled, EveryLabel, LastLabel;
        /**
         * Null or empty gives DefaultCutMode. Any other name must match a constant exactly,
         * because valueOf throws IllegalArgumentException for unknown names instead of returning
         * the default.
         */
        public static Cut fromString(final String name) {
            if (name != null && name.length() != 0) {
                Cut r = Cut.valueOf(name);
                return (r == null) ? DefaultCutMode : r;
            }
            return DefaultCutMode;
        }
    }

    /**
     * Fallback mode used by Cut.fromString.
     */
    public final static Cut DefaultCutMode = Cut.Disabled;
    /* --------------------------------------------------- */

    public static class BreakPage {
        public static final int DEFAULT = 0;
        public static final int LINE = 10;
        public static final int FORM = 11;
        public static final int LINE_AND_FORM = 12;
        public static final int NONE = 13;
        public static final int BLACK_DOT = 14;
    }

    /** Packs the printer number and the mechanics number into a PRID. */
    public static int PRIDfromPrintMechNumbers(int printerNumber, int mechNumber) {
        // Puts the printer number in bits 2 to 15 and the mechanics number in bits 0 and 1. For
        // example, printer 3 with mech 1 gives (3 << 2) | 1 = 13 (0x0D). Bits beyond those widths
        // are dropped, so mech 5 acts as 1.
        return (0xFFFC & (printerNumber << 2)) | (0x0003 & mechNumber);
    }

    /** Device identification constants. */
    public static class Device
    {
        /** Thermal printer identificator - Vendor ID. */
        public static final int DEVICE_VID = 0x0613;
        /** Thermal printer identificator - Product ID. Ithaca 9000. */
        public static final int DEVICE_PID_ITHACA9000 = 0x9000;
        /** Thermal printer identificator - Product ID. Ithaca XL9800. */
        public static final int DEVICE_PID_XL9800 = 0x9800;
        /** Thermal printer identificator - Product ID. Ithaca WS9900. */
        public static final int DEVICE_PID_WS9900 = 0x9900;

        /** Minimal allowed identifier of printer. */
        private static final int PRID_MIN = 0x00;

        /** Maximal allowed identifier of printer. */
        private static final int PRID_MAX = 0x0F;

        /** Right-hand printing mechanics identifier. */
        public static final int PRID_INTERNAL_RIGHT = 0x00;

        /** Left-hand printing mechanics identifier. */
        public static final int PRID_INTERNAL_LEFT = 0x01;

        /** Some wrong printer identifier. Can be a returning value of some method. */
        public static final int PRID_WRONG = -1;

        /**
         * Printer identifier mask. It can be used to evaluate printing mechanics i.e.
         * the LEFT printer or RIGHT printer is target for command.
         * The right-hand printer should be identified as even identifier,
         * i.e. has 0 in the last bit: 0, 2, 4, ...
         * The left-hand printer should be identified as odd identifier,
         * i.e. has 1 in the last bit: 1, 3, 5, ...
         */
        public static final int PRID_MASK = 0x0F;
        /**
         * PRID for all printers.
         * This might be used to reflect state of all printers in the system.
         */
        public final static int PRID_ALL_PRINTERS = -4;

        /** @return True if the given PRID is right-hand (has 0 in the last bit). */
        public static boolean isRightMech(final int PRID) {
            // Tests only the lowest bit, so sentinels are classified too: PRID_WRONG (-1) counts
            // as left, and PRID_ALL_PRINTERS (-4) counts as right.
            return (PRID & 1) == 0;
        }

    }

    /**
     * Codes not listed here, such as STAT_CANCELLED, STAT_UNDEFINED or STAT_NOT_READY, come out as
     * "undef-errorCode<n>", e.g. "undef-errorCode<10>".
     */
    public static String StatusToString(final int stat) {
        switch (stat)
        {
            case PRN.STAT_OFFLINE: return "STAT_OFFLINE";
            case PRN.STAT_CANNOT_CONNECT: return "STAT_CANNOT_CONNECT";
            case PRN.STAT_PRINTER_NOT_OPEN: return "STAT_PRINTER_NOT_OPEN";
            case PRN.STAT_INTERNAL_ERROR: return "STAT_INTERNAL_ERROR";
            case PRN.STAT_WRONG_ARGUMENT: return "STAT_WRONG_ARGUMENT";
            case PRN.STAT_WRONG_RESPONSE: return "STAT_WRONG_RESPONSE";
            case PRN.STAT_DISABLED: return "STAT_DISABLED";
            case PRN.STAT_CANNOT_RESOLVE_DEVICE: return "STAT_CANNOT_RESOLVE_DEVICE";
            case PRN.STAT_WRONG_RESPONSE_LENG: return "STAT_WRONG_RESPONSE_LENG";
            case PRN.STAT_CANNOT_WRITE: return "STAT_CANNOT_WRITE";
            case PRN.STAT_CANNOT_READ: return "STAT_CANNOT_READ";
            case PRN.STAT_CANNOT_CLEANUP_ENDPOINT: return "STAT_CANNOT_CLEANUP_ENDPOINT";
            case PRN.STAT_WRONG_INTERFACE_NUMBER: return "STAT_WRONG_INTERFACE_NUMBER";
            case PRN.STAT_CANNOT_GET_ENDPOINTS: return "STAT_CANNOT_GET_ENDPOINTS";
            case PRN.STAT_CANNOT_CLAIM_INTERFACE: return "STAT_CANNOT_CLAIM_INTERFACE";
            case PRN.STAT_CANNOT_OPEN_DEVICE: return "STAT_CANNOT_OPEN_DEVICE";
            case PRN.STAT_NO_USB_PERMISSION: return "STAT_NO_USB_PERMISSION";
            case PRN.STAT_SUCCESS: return "STAT_SUCCESS";
            case PRN.PRN_ERR_GRAPHICS: return "PRN_ERR_GRAPHICS";
            case PRN.PRN_ERR_LINE: return "PRN_ERR_LINE";
            case PRN.PRN_ERR_PAGE: return "PRN_ERR_PAGE";
            case PRN.PRN_ERR_NO_STATUS: return "PRN_ERR_NO_STATUS";
            case PRN.PRN_ERR_NOT_READY: return "PRN_ERR_NOT_READY";
            case PRN.PRN_ERR_CONF: return "PRN_ERR_CONF";
            case PRN.PRN_ERR_NOT_IMPLEMENTED: return "PRN_ERR_NOT_IMPLEMENTED";
        }
        return String.format("undef-errorCode<%d>", stat);
    }
    /**
     * Printer types and VID/PID unites here.
     */
    public enum PrinterType {
        I9000, XL9800, WS9900, WIRELESS;

        /**
         * Returns null for another vendor id or an unknown product id. WIRELESS is never produced
         * here.
         */
        public static PrinterType fromVidPid(final int vid, final int pid) {
            if (Device.DEVICE_VID == vid)
                switch (pid) {
                    case Device.DEVICE_PID_ITHACA9000: return I9000;
                    case Device.DEVICE_PID_XL9800: return XL9800;
                    case Device.DEVICE_PID_WS9900: return WS9900;
                }
            return null;
        }
    }

}
