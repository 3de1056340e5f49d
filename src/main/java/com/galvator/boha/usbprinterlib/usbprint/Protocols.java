package com.galvator.boha.usbprinterlib.usbprint;

/**
 * Small protocols shared by the USB jobs and the printer connector.
 */
public class Protocols {

    /**
     * What a page printer needs from its job: somewhere to log, and whether to stop.
     */
    public interface LogCancellable {
        void log(String text);

        boolean isCancelled();
    }
}
