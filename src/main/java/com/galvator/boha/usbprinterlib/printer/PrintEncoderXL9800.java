/*
 * Encodes document start and end for a 208 dpi, 56-byte-wide printer, leaving rows to the
 * inherited PrintEncoder logic. A restart first sends a clear-and-init sequence and a form feed.
 * Every start then ends with a three-byte command beginning 1b 4e, and endDocument writes nothing.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintEncoderXL9800 extends PrintEncoder {
	
	static final int dpiH = 208;
	static final int dpiV = 208;
	static final int MaxWidth = 56; // bytes
	/**
	 * A row is 56 bytes times 8, so 448 dots wide.
	 */
	static final PrinterProperties PRINTER_PROPERTIES = new PrinterProperties(dpiH, dpiV, MaxWidth * 8);
	@Override
	public PRN.PrinterType printerType() {return PRN.PrinterType.XL9800;}
	
	protected PrintEncoderXL9800(InputStream is, OutputStream os, PrintDocumentConfig printDocumentConfig) {
		super(is, os, printDocumentConfig);
	}
	@Override
	protected int getMaxWidth() {	return MaxWidth; }
	@Override
	protected int getMaxHeight() { return height; }
	@Override
	public DeviceInfo.Kind deviceKind() {
		return DeviceInfo.Kind.USB;
	}
	
	@Override public int startDocument(boolean shouldRestart) throws IOException {
		int result = 0;
		if (shouldRestart) { // clear buffer + init
			byte[] request = new byte[] { 0x18, 0x1b, 0x40, 0x0a, 0x0c };
			outputStream.write(request);
			result += request.length;
			log("startDocument: clear & init : " + result);
		}
		// The array holds three bytes, but only two are set after the optional form feed, so the
		// last byte stays 0. A new document sends 1b 4e 00, 3 bytes in all; a restart sends 5 + 4
		// = 9 bytes.
		int rqSize = (shouldRestart ? 1:0) + 3;
		byte[] request = new byte[rqSize];
		int p = 0;
		if (shouldRestart) request[p++] = 0x0c; // form feed
		request[p++] = 0x1b; request[p++] = 0x4e;  // 1b 4e ...
		
		outputStream.write(request);
		result += request.length;
		return result;
	}
	
	@Override public int endDocument() throws IOException {
		// Returns 0 because nothing is written.
		return 0;
	}
	
	protected static void log(String msg) { Log.d("PE.XL9800", msg); }
}
