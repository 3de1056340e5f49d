package com.galvator.boha.usbprinterlib.config;

/**
 * Settings of one printed document. Zero lengths let the encoder use its own defaults.
 */
public class PrintDocumentConfig {
    public boolean ditheringEnabled = false;
    public int paperLengthInch = 0;
    public int feedReverseLines = 0;
    public boolean isContinuous = false;

    public PrintDocumentConfig() {
    }

    PrintDocumentConfig copy() {
        PrintDocumentConfig c = new PrintDocumentConfig();
        c.ditheringEnabled = ditheringEnabled;
        c.paperLengthInch = paperLengthInch;
        c.feedReverseLines = feedReverseLines;
        c.isContinuous = isContinuous;
        return c;
    }
}
