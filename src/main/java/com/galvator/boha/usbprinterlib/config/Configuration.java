package com.galvator.boha.usbprinterlib.config;

import android.content.Context;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.usbprint.JobModels;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Service settings, read from the properties file {@link #FILE_NAME} in the app's files folder.
 * Every key is optional; a missing file gives all defaults:
 * <pre>
 * timeProfiler=false          # TLog on/off
 * logPath=                    # TLog file (files folder when empty)
 * dithering=false             # dither bitmaps before printing
 * paperLengthInch=0           # I9000 slip length, 0 = encoder default
 * feedReverseLines=0          # I9000 reverse feed, 0 = encoder default
 * wireless.mode=Auto          # Auto, Predefined or SelectedId
 * wireless.id=0
 * wireless.address=
 * wireless.port=0
 * </pre>
 */
public class Configuration implements IConfiguration {
    public static final String FILE_NAME = "printer.properties";

    private boolean timeProfilerEnabled = false;
    private String logPath = null;
    private final PrintDocumentConfig printDocumentConfig = new PrintDocumentConfig();
    private WirelessConfig wirelessConfig = new WirelessConfig(IWirelessConfig.Mode.Auto, 0, null, 0);

    public static IConfiguration loadConfiguration(Context context) {
        Configuration configuration = new Configuration();
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            log("no " + file + ", defaults");
            return configuration;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (Exception e) {
            log("cannot read " + file + ": " + e);
            return configuration;
        }
        configuration.timeProfilerEnabled = Boolean.parseBoolean(p.getProperty("timeProfiler", "false"));
        String path = p.getProperty("logPath", "").trim();
        configuration.logPath = path.isEmpty() ? null : path;
        PrintDocumentConfig doc = configuration.printDocumentConfig;
        doc.ditheringEnabled = Boolean.parseBoolean(p.getProperty("dithering", "false"));
        doc.paperLengthInch = Integer.parseInt(p.getProperty("paperLengthInch", "0").trim());
        doc.feedReverseLines = Integer.parseInt(p.getProperty("feedReverseLines", "0").trim());
        String address = p.getProperty("wireless.address", "").trim();
        configuration.wirelessConfig = new WirelessConfig(
                IWirelessConfig.Mode.valueOf(p.getProperty("wireless.mode", "Auto").trim()),
                Integer.parseInt(p.getProperty("wireless.id", "0").trim()),
                address.isEmpty() ? null : address,
                Integer.parseInt(p.getProperty("wireless.port", "0").trim()));
        log("loaded " + file);
        return configuration;
    }

    /**
     * Each job gets its own copy of the document settings, marked continuous as the job asks.
     */
    @Override
    public JobModels.Print printJobModelFromParcel(PrintJobParcel printJobParcel) {
        PrintDocumentConfig doc = printDocumentConfig.copy();
        doc.isContinuous = printJobParcel.isContinuous;
        return new JobModels.Print(printJobParcel.PRID, printJobParcel.bitmap, printJobParcel.getCopyNumber(), doc);
    }

    @Override
    public boolean isTimeProfilerEnabled() {
        return timeProfilerEnabled;
    }

    @Override
    public String getLogPath() {
        return logPath;
    }

    @Override
    public WirelessConfig getWirelessConfig() {
        return wirelessConfig;
    }

    @Override
    public void setWirelessConfig(WirelessConfig wirelessConfig) {
        this.wirelessConfig = wirelessConfig;
    }

    private static void log(String text) {
        Log.d("Configuration", text);
    }
}
