/*
 * Maps a printer type to the static properties of its encoder and to its number of mechanisms. A
 * vendor/product ID pair is first resolved to a type through PRN.PrinterType.fromVidPid. A null or
 * unlisted type yields null properties and 0 mechanisms.
 */
package com.galvator.boha.usbprinterlib.printer;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;

public class PrinterInfo {
	public static PrinterProperties getPrinterProperties(int vid, int pid) {
		PRN.PrinterType printerType = PRN.PrinterType.fromVidPid(vid, pid);
		return getPrinterProperties(printerType);
	}
	public static PrinterProperties getPrinterProperties(PRN.PrinterType printerType) {
		if (printerType != null) {
			switch (printerType) {
				case I9000:
					return PrintEncoderI9000.PRINTER_PROPERTIES;
				case XL9800:
					return PrintEncoderXL9800.PRINTER_PROPERTIES;
				case WS9900:
					return PrintEncoderWS9900.PRINTER_PROPERTIES;
				default:
					return null;
			}
		} else {
			return null;
		}
	}
	public static int getMechNumber(PRN.PrinterType printerType) {
		if (printerType != null) {
			switch (printerType) {
				// I9000 reports 1, while XL9800 and WS9900 each report 2.
				case I9000:
					return 1;
				case XL9800:
					return 2;
				case WS9900:
					return 2;
				default:
					return 0;
			}
		} else {
			return 0;
		}
	}
	public static int getMechNumber(int vid, int pid) {
		PRN.PrinterType printerType = PRN.PrinterType.fromVidPid(vid, pid);
		return getMechNumber(printerType);
	}
}
