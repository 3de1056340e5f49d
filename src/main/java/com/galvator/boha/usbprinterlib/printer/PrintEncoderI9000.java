/*
 * Encodes the document-level control sequences for a 203 dpi, 80-byte-wide printer that feeds slip
 * or continuous paper, writing raw escape bytes to the output stream. setPrintDocumentConfig
 * derives paperLengthInch and feedReverseLines from the config. startDocument, endPage and
 * endDocument then read those fields, so the config must be applied before a document starts. Each
 * command method returns the number of bytes it wrote, so callers can total the output.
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
import java.nio.ByteBuffer;

public class PrintEncoderI9000 extends PrintEncoder {
	
	static final int dpiH = 203;
	static final int dpiV = 203;
	static final int MaxWidth = 80;
	/**
	 * A line is 80 bytes times 8, so 640 dots wide.
	 */
	static final PrinterProperties PRINTER_PROPERTIES = new PrinterProperties(dpiH, dpiV, MaxWidth * 8);
	static final byte PaperLengthInch = 7;
	static final byte FeedReverseLines = 4;
	
	// from config
	protected byte paperLengthInch;
	protected byte feedReverseLines;
	@Override
	public PRN.PrinterType printerType() {return PRN.PrinterType.I9000;}
	@Override
	public DeviceInfo.Kind deviceKind() {return DeviceInfo.Kind.USB;}
	
	protected PrintEncoderI9000(InputStream is, OutputStream os, PrintDocumentConfig printDocumentConfig) {
		super(is, os, printDocumentConfig);
		log("INIT(paperLengthInch:" + paperLengthInch + ", feedReverseLines:" + feedReverseLines + ")");
	}
	
	@Override
	public void setPrintDocumentConfig(PrintDocumentConfig printDocumentConfig) {
		super.setPrintDocumentConfig(printDocumentConfig);
		if (printDocumentConfig != null) {
			// A configured length of 0 or 100 falls back to 7, while 12 is kept as is.
			paperLengthInch = constrain(printDocumentConfig.paperLengthInch, 0, 100, PaperLengthInch); // slip leng
			feedReverseLines = constrain(printDocumentConfig.feedReverseLines, 0, 20, FeedReverseLines); // feed back
		} else {
			paperLengthInch = PaperLengthInch;
			feedReverseLines = FeedReverseLines;
		}
	}
	
	/**
	 * min is first raised to at least 0 and max lowered to at most 255, and both bounds are
	 * exclusive. A value equal to either bound therefore gets defaultVal, so with bounds 0 and
	 * 100, 0 gives the default and 99 gives 99.
	 */
	protected static byte constrain(int value, int min, int max, byte defaultVal) { // (v > min && v < max) ? (byte)v : defaultVal;
		return ((value > (min < 0 ? 0:min)) && (value < (max > 255 ? 255:max))) ? (byte)value : defaultVal;
	}
	
	@Override
	public int getMaxWidth() {return MaxWidth;}
	
	/**
	 * In continuous mode the length is fixed at 1, whatever paperLengthInch holds.
	 */
	private byte paperLength() { // check continuous/slip mode
		return isContinuous ? 1 : paperLengthInch; // expects inch, not mm
	}
	@Override
	public int startDocument(boolean shouldRestart) throws IOException {
		int result = 0;
		final byte lengInch = paperLength();
		log("startDocument:leng=" + lengInch + "; " + (shouldRestart ? "RST":"NEW"));
		// A restart sends the reset, then page length, then endPage, which is 3 + 8 + 3 = 14
		// bytes. A new document sends page length plus feed correction instead, which is 8 + 3 =
		// 11 bytes.
		if (shouldRestart) { // reset
			byte[] request = new byte[] { 0x18, 0x1b, 0x40 }; // CAN + ESC @ (printer reset)
			outputStream.write(request);
			result += request.length;
		}
		byte[] request = new byte[] { 0x1b, 0x43, 0x00, lengInch, 0x1b, 0x58, 0x00, 0x00 }; // page leng
		outputStream.write(request);
		result += request.length;
		if (!shouldRestart) {
			byte[] emulated = new byte[] { 0x1b, 0x65, feedReverseLines }; // feed correction
			outputStream.write(emulated);
			result += emulated.length;
		}
		if (shouldRestart) {
			result += endPage();
		}
		return result;
	}
	
	@Override
	public int endPage() throws IOException { // slip feed
		final byte lengInch = paperLength();
		log("end page leng " + lengInch +" inch (" + height + "px)");
		byte[] request = new byte[] { 0x1b, 0x0b, lengInch };
		outputStream.write(request);
		return request.length;
	}
	
	@Override
	public int endDocument() throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(32);
		byte[] emulated = new byte[] { 0x1b, 0x64, feedReverseLines };
		bb.put(emulated);
		// The whole 32-byte backing array is written, so the three command bytes are followed by
		// 29 zero bytes and 32 is returned.
		byte[] request = bb.array();
		outputStream.write(request);
		return request.length;
	}
	
	@Override
	public int repeatLine() throws IOException {
		byte[] request = new byte[] { 0x1b, 0x68, 0x00, 0x01, (byte)0xff }; // repeat all line
		outputStream.write(request);
		return request.length;
	}
	
	
	protected static void log(String msg) {
		Log.d("PE.I9000", msg);
	}
}
