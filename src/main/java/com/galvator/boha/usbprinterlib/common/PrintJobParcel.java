package com.galvator.boha.usbprinterlib.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.interfaces.IPrintJob;

/**
 * @brief Print job parameters for submitting data to the Printer Service.
 */
public final class PrintJobParcel implements Parcelable, IPrintJob {

	/** @brief Bitmap to be printed. Required. */
	public final Bitmap bitmap;
	/** @brief Number of copies of the label. By default it is equal to 1 copy. */
	private int copyNumber = 1;
	/** @brief Indicates to use a continuous mode for selected mechanics. */
	public boolean isContinuous = false;
	/** @brief Optional tag of this job. */
	public String sTag;
	/** The ID of receiving printer mechanics. This parameter required for any call.
	 * @note There is no default value for the PRID! So, be careful to set it up. */
	public final int PRID;
	/** Timestamp for possible debug. */
	public final long timestamp;
	/** Current version of the parcel format. */
	static final int impVersion = 100;

	/**
	 * @brief When we make a job successfully, the JOB ID response is arrived to the client.
	 */
	@Override
	public int getJobID() { return Constants.JOBID_UNDEFINED; }

	/**
	 * No range check; the value is sent to the service exactly as given.
	 */
	@Override
	public void setCopyNumber(int number) {
		this.copyNumber = number;
	}

	@Override
	public int getCopyNumber() {
		return copyNumber;
	}

	@Override
	public int getPRID() {
		return PRID;
	}

	@Override
	public boolean isContinuous() {
		return isContinuous;
	}

	@Override
	public void setIsContinuous(boolean value) {
		this.isContinuous = value;
	}

	/**
	 * The PRID also goes into arg1, where it can be read without unparcelling the bundle. The
	 * caller owns the returned Message.
	 */
	@Override
	public android.os.Message makeMessage(int cmd) {
		Message msg = Message.obtain(null, cmd);
		Bundle b = new Bundle();
		b.putParcelable(PARCEL_KEY, this);
		msg.setData(b);
		msg.arg1 = PRID;
		return msg;
	}

	/**
	 * @brief Initialize parcelable with default values.
	 * @param bitMap  The bitmap with label.
	 * @param PRID  The PRID of destination printer.
	 */
	public PrintJobParcel(int PRID, final Bitmap bitMap) {
		this(PRID, bitMap, false);
	}

	/**
	 * @brief Initialize parcelable with default values.
	 * @param bitMap  The bitmap with label.
	 * @param PRID  The PRID of destination printer.
	 * @param continuousPrinting  use continuous print or not
	 */
	public PrintJobParcel(int PRID, final Bitmap bitMap, final boolean continuousPrinting) {
		this.bitmap = bitMap;
		this.PRID = PRID;
		this.isContinuous = continuousPrinting;
		// Set once at creation and carried unchanged through parcelling, so it marks when the
		// client built the job.
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Must read in exactly the order writeToParcel writes. The leading version int is consumed and
	 * ignored.
	 */
	protected PrintJobParcel(android.os.Parcel in) {
		// implementation version, not used
		in.readInt();
		this.PRID = in.readInt();
		this.copyNumber = in.readInt();
		this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
		this.isContinuous = (0 != in.readInt());
		this.timestamp = in.readLong();
		this.sTag = in.readString();
	}

	/** A key for reading a PrintJobParcel from the {@link Bundle} of a {@link Message} */
	static final String PARCEL_KEY = Constants.KEY_PRINT_PARAMETERS;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel dest, int flags) {
		// Version comes first. Adding, removing or reordering fields changes the wire layout, and
		// both client and service must be updated together.
		dest.writeInt(impVersion);
		dest.writeInt(PRID);
		dest.writeInt(copyNumber);
		dest.writeParcelable(bitmap, flags);
		dest.writeInt(isContinuous ? 1 : 0);
		dest.writeLong(timestamp);
		dest.writeString(sTag);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<PrintJobParcel> CREATOR = new Parcelable.Creator<PrintJobParcel>() {
		@Override
		public PrintJobParcel createFromParcel(android.os.Parcel in) {
			return new PrintJobParcel(in);
		}

		@Override
		public PrintJobParcel[] newArray(int size) {
			return new PrintJobParcel[size];
		}
	};

	/**
	 * @brief A convenient factory method for getting a PrintJobParcel from the {@link Bundle} of a message.
	 * @param message  The a {@link Message} received from the Printer Service.
	 * @return An {@link PrintJobParcel} object associated with this message.
	 */
	public static PrintJobParcel fromMessage(final Message message) {
		// The class loader must be set so the bundle can rebuild this class and its Bitmap.
		// Returns null when the key is absent. The key matches Constants.KEY_PRINT_PARAMETERS.
		final Bundle bundle = message.getData();
		bundle.setClassLoader(PrintJobParcel.class.getClassLoader());
		return bundle.getParcelable(PrintJobParcel.PARCEL_KEY);
	}

	public String debugDescription() {
		return "PrintJobParcel: " + String.valueOf(PRID) + "; cp:" + String.valueOf(copyNumber) + ";";
	}
}
