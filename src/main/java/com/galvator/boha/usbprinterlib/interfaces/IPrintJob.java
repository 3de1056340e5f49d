package com.galvator.boha.usbprinterlib.interfaces;

import android.os.Message;

/**
 * What a client sets up for one print job before it is sent to the service.
 */
public interface IPrintJob {
    int getJobID();

    void setCopyNumber(int number);

    int getCopyNumber();

    int getPRID();

    boolean isContinuous();

    void setIsContinuous(boolean value);

    Message makeMessage(int cmd);
}
