/*
 * Adapts the two-mechanism encoder to a USB link. It reports the USB device kind and replaces the
 * document start with a mechanism-selection exchange followed by the header. Line encoding and
 * status parsing are inherited unchanged.
 */
package com.galvator.boha.usbprinterlib.printer;

import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintEncoderWS9900usb extends PrintEncoderWS9900 {
	@Override
	public DeviceInfo.Kind deviceKind() {return DeviceInfo.Kind.USB;}
	protected PrintEncoderWS9900usb (InputStream is, OutputStream os, PrintDocumentConfig printDocumentConfig) {
		super(is, os, printDocumentConfig);
	}

	
	@Override public int startDocument(boolean shouldRestart) throws IOException {
		int mechNumber = PRID & 01;
		log("startDocument(usb, rst:" + shouldRestart + ", mech:" + mechNumber + ")");
		byte pid = (byte)(100 + mechNumber); // 100/101: mech select
		byte[] rq0 = new byte[] {0x05, pid}; // mech choice
		outputStream.write(rq0);
		// response check ...
		if (inputStream != null) {
			// The reply is read after a 100 ms pause only so it can be logged; its content is not
			// checked, and with no input stream the read is skipped.
			try {Thread.sleep(100);} catch (Exception e) {}
			byte[] inBuf = new byte[32];
			int  read = inputStream.read(inBuf);
			log2("sel.prn " + mechNumber + " response:(" + read + "):" + Utils.hexBufferToStringShort(inBuf, 0, read));
		}
		byte[] rq1 = new byte[] {0x1b, '*', 13, 0x00, 0x00};
		outputStream.write(rq1);
		// Only the 5 header bytes are counted, not the 2 selection bytes written earlier.
		return rq1.length;
		
	}
	
	/**
	 * This is the same value as the pause in startDocument.
	 */
	@Override protected long getReadDelay() {return 100;}
}
