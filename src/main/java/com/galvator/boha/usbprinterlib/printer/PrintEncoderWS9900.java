/*
 * Encodes print jobs and status inquiries for a 300 dpi printer whose two mechanisms are selected
 * by the low bit of PRID. startDocument emits the mechanism choice, a query marker taken from
 * repeatCount and a header. printLine then sends each raster row as raw data, a repeat command or
 * a short empty-line command. Status works as request then parse: inquirePrinterStatus sends a
 * two-byte inquiry through performBulkRequest, and inquireMechStatuses checks the reply and splits
 * it into one PrinterMechStatus per mechanism.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.BulkDataResponse;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintEncoderWS9900 extends PrintEncoder {
	
	static final int dpiH = 300;
	static final int dpiV = 300;
	static final int MaxWidth = 108; // bytes
	/**
	 * A row is 108 bytes times 8, so 864 dots wide.
	 */
	public static final PrinterProperties PRINTER_PROPERTIES = new PrinterProperties(dpiH, dpiV, MaxWidth * 8);
	static final int MaxHeight = 10240;
	@Override
	public PRN.PrinterType printerType() {return PRN.PrinterType.WS9900;}
	@Override
	public DeviceInfo.Kind deviceKind() {return DeviceInfo.Kind.Wireless;}
	
	public PrintEncoderWS9900(InputStream is, OutputStream os, PrintDocumentConfig printDocumentConfig) {
		super(is, os, printDocumentConfig);
	}
	
	@Override
	protected int getMaxWidth() {
		return MaxWidth;
	}
	@Override
	protected int getMaxHeight() { return MaxHeight;
	}
	
	@Override public int startDocument(boolean shouldRestart) throws IOException {
		// Only bit 0 of PRID is used, so an even ID selects 100 and an odd ID selects 101.
		byte pid = (byte)(100 + (PRID&1)); // 100/101: mech select
		// repeatCount is sent high byte first and keeps only its low 16 bits; for example, 300
		// gives qml 1 and qmr 44.
		byte qml = (byte)((repeatCount >> 8) & 0xff); //queryMarker
		byte qmr = (byte)(repeatCount & 0xff);
		// The same 14 bytes are sent whether or not shouldRestart is set.
		byte[] request = new byte[] { 0x1b, 'R', 's',
				0x1b, 'C', qml, qmr, 5, pid, // 0/1, query-mark
				0x1b, '*', 13, 0x00, 0x00
		};
		outputStream.write(request);
		return request.length;
	}
	@Override public int endDocument() throws IOException {
		// 12 is the ASCII form-feed code.
		byte cmdFF = 12;
		byte[] request = new byte[] { cmdFF };
		outputStream.write(request);
		return request.length;
	}
	
	
	@Override public int printLine(int y) throws IOException {
		byte[] buffer = currentBuffer();
		int len = fillLineBuffer(buffer, y, byteWidth);
		int sent;
		// Each row takes one of three paths. A row equal to the previous one costs only
		// RepeatLineCmd, a blank row costs the 6-byte empty command, and any other row costs len
		// raw bytes. Only the raw-data path calls swapDataBuffer; the blank path trims instead.
		if (areBuffersEqual(len)) { // send repeat cmd
			outputStream.write(RepeatLineCmd);
			sent = RepeatLineCmd.length;
		} else {
			boolean empty = isLineEmpty(buffer, len);
			if (empty) { // send empty line cmd
				byte[] emptyBuffer = new byte[] { 0x1b, 'h', 0x10, 0x02, 0, 0 };
				outputStream.write(emptyBuffer);
				sent = emptyBuffer.length;
				trimDataBuffer();
			} else {
				// send data into printer directly
				outputStream.write(buffer, 0, len);
				sent = len;
				swapDataBuffer(len);
			}
		}
		// This is counted on every path, so linesProcessed counts rows, not data writes.
		linesProcessed++;
		return sent;
	}
	/**
	 * These are the expected first three bytes of a status reply; the third byte also yields the
	 * payload length in parsePrinterStatusData.
	 */
	static final byte[] prefixStatusAck = new byte[] {0x06, 0x14, '/'};
	
	// performs one-shot status inquiry
	@Override
	public BulkDataResponse inquirePrinterStatus() {
		byte[] cmd = new byte[] {0x05, 0x14};
		BulkDataRequest bq = new BulkDataRequest(0, cmd, 32); // expect 3+7 bytes
		return performBulkRequest(bq);
	}
	
	@Override
	public PrinterStatusResponse inquireMechStatuses(int basicPRID)  {
		PrinterStatusResponse status = null;
		BulkDataResponse bqResp = inquirePrinterStatus();
		if (null == bqResp) {
			status = PrinterStatusResponse.error(PRN.STAT_WRONG_RESPONSE, "cannot inquire printer status");
		} else if (!bqResp.isSuccess()){
			status = PrinterStatusResponse.error(bqResp.errorCode, "cannot inquire printer status; " + bqResp.stringValue);
		} else {
			if (bqResp.responseData == null) {
				status = PrinterStatusResponse.error(PRN.STAT_WRONG_RESPONSE, "cannot inquire printer status; <null data>");
			} else if(bqResp.responseData.length < 10) {
				status = PrinterStatusResponse.error(PRN.STAT_WRONG_RESPONSE, "too few income bytes");
			} else if(bqResp.responseData.length > 10) {
				log2("resize result data (" + bqResp.responseData.length + ")");
				// try the trailing 10 bytes first
				byte[] nextData = Utils.resizeBuffer(bqResp.responseData, bqResp.responseData.length - 10, 10);
				status = parsePrinterStatusData(nextData, basicPRID);
				if (!status.isSuccess()) {
					status = parsePrinterStatusData(bqResp.responseData, basicPRID);
				}
			} else {
				status = parsePrinterStatusData(bqResp.responseData, basicPRID);
			}
		}
		return status;
	}
	
	private PrinterStatusResponse parsePrinterStatusData(byte[] incomeData, int basicPRID) {
		PrinterStatusResponse prnStatus = new PrinterStatusResponse(); // could be multi-status result
		// Clearing bit 0 makes the base even, so the right mechanism gets the even ID and the left
		// one the next odd ID; for example, 5 becomes 4 and 5.
		basicPRID &= 0xfe; // ~ mech # forced drop
		int qm = -1;
		String dbgResult = Utils.hexBufferToStringShort(incomeData);
		if (null == incomeData) {
			prnStatus.setError(PRN.STAT_WRONG_RESPONSE, "no income data"); return prnStatus;
		}
		if(3 >= incomeData.length) {
			prnStatus.setError(PRN.STAT_WRONG_RESPONSE, "too few income bytes"); return prnStatus;
		}
		if (!Utils.dataHasPrefix(incomeData, prefixStatusAck)) {
			prnStatus.setError(PRN.STAT_WRONG_RESPONSE, "wrong prefix " + dbgResult); return prnStatus;
		}
		// The prefix check has already fixed byte 2 to '/' (0x2F), so leng is always 7 here and
		// only a 10-byte reply passes the next check.
		int leng = incomeData[2] - 0x28; // status payload length
		if (1 >= leng) {
			prnStatus.setError(PRN.STAT_WRONG_RESPONSE, "wrong leng1 " + leng); return prnStatus;
		}
		if (incomeData.length != (leng + 3)) {
			prnStatus.setError(PRN.STAT_WRONG_RESPONSE, "wrong leng2 " + leng); return prnStatus;
		}
		// With leng 7 and 10 bytes both conditions hold, so the marker comes from the last byte;
		// otherwise it stays -1.
		if ((leng > 6) && (incomeData.length > 9)) {
			qm = incomeData[9] & 0xff;
		}
		PrinterMechStatus mechL = parseStatusBytes(basicPRID + 1, incomeData, qm);
		if (null != mechL) prnStatus.addStatus(mechL);
		PrinterMechStatus mechR = parseStatusBytes(basicPRID + 0, incomeData, qm);
		if (null != mechR) prnStatus.addStatus(mechR);
		// The error is set only when neither mechanism could be parsed.
		if (prnStatus.getMechStatuses().size() == 0) {
			prnStatus.setError(PRN.STAT_WRONG_RESPONSE, "wrong status response {" + dbgResult + "}");
		}
		
		return prnStatus;
	}
	private PrinterMechStatus parseStatusBytes(int PRID, byte[] buffer, int queryMarker) {
		// An even ID reads its three bytes at offset 3 and an odd ID at offset 6. Null is returned
		// when the buffer can't reach shift + 3, so offset 6 needs at least 10 bytes.
		boolean right = ((PRID&01) == 0);
		int shift = right ? 3 : 6;
		if (shift + 3 >= buffer.length) return null;
		PrinterMechStatus printerMechStatus = new PrinterMechStatus(PRID, deviceKind());
		printerMechStatus.status = buffer[shift] & 0xff;
		printerMechStatus.buffer = buffer[shift+1] & 0xff;
		printerMechStatus.topFormStatus = buffer[shift+2] & 0xff;
		printerMechStatus.queryMarker = queryMarker;
		// A status of 0xa0, or status, buffer and top-form bytes all zero, counts as NoPrinter;
		// any other combination is reported Online.
		boolean isNoPrinter = (0xa0 == printerMechStatus.status) ||
				((printerMechStatus.status == 0) && (printerMechStatus.buffer == 0) && (printerMechStatus.topFormStatus == 0));
		printerMechStatus.state = (isNoPrinter) ? PrinterMechStatus.State.NoPrinter : PrinterMechStatus.State.Online;
		return printerMechStatus;
	}
	
	
	/**
	 * Messages are logged only when debugLevel is above 0.
	 */
	protected static void log(String msg) {if (debugLevel >0) Log.d("PE.WS9900", msg);}
}
