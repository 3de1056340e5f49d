/*
 * Robolectric tests of the library's shared rules. They check that a reply, a device description
 * and a wireless setting keep their fields across a Parcel round trip, and that the contrast
 * setting decides which pixels print as dots and how dithering thins light grey. They also check
 * how a port status byte maps to readiness and mech state, and how configuration defaults give way
 * to a settings file written into the app's files directory. The contrast lives in Utils and is
 * shared by every test, so an @After hook puts it back after each one.
 */
package com.galvator.boha.usbprinterlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceMechInfo;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;
import com.galvator.boha.usbprinterlib.usbprint.JobModels;
import com.galvator.boha.usbprinterlib.usbprint.PortStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** Rules the jobs rest on: IPC round trips, the contrast threshold, port status, settings. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

    /**
     * Runs after every test. contrastDecidesPrintedDots leaves the contrast at 1.0, and JUnit
     * fixes no test order, so without this reset to 0.6 a later test could see that value.
     */
    @After
    public void restoreContrast() {
        Utils.setContrast(0.6f);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T in) {
        // writeParcelable also records the object's class. readParcelable then finds the CREATOR
        // through the test's class loader.
        Parcel p = Parcel.obtain();
        p.writeParcelable(in, 0);
        // Rewinds to the start so the read sees the bytes just written; left at the end, the read
        // would find nothing.
        p.setDataPosition(0);
        T out = (T) p.readParcelable(CommonRulesTest.class.getClassLoader());
        p.recycle();
        return out;
    }

    @Test
    public void repliesSurviveParcelRoundTrip() {
        PrinterResponse r = new PrinterResponse(3);
        r.setError(-5, true, "not ready");
        r.jobId = 7;
        r.printerStatusResponse = new PrinterStatusResponse();
        PrinterMechStatus mech = new PrinterMechStatus(3, DeviceInfo.Kind.USB);
        mech.setPortStatus(PortStatus.success((byte) 0x38));
        r.printerStatusResponse.addStatus(mech);
        PrinterResponse back = roundTrip(r);
        assertEquals(3, back.PRID);
        assertFalse(back.success);
        assertTrue(back.canRecover);
        assertEquals(-5, back.errorCode);
        assertEquals(7, back.jobId);
        assertTrue(back.printerStatusResponse.getMechStatus(3).statusEqual(mech));

        // The status is changed only after copying. If the copy still shared the status object,
        // statusEqual would hold and the assertion would fail.
        PrinterResponse copy = r.deepCopy();
        mech.status = 0x18;
        assertFalse("deep copy shares the status list", copy.printerStatusResponse.getMechStatus(3).statusEqual(mech));

        DeviceInfo di = DeviceInfo.createWireless(new com.galvator.boha.usbprinterlib.common.PrinterProperties(300, 300, 864), "BOHA! one");
        di.allMechInfo = new java.util.ArrayList<>();
        di.allMechInfo.add(new DeviceMechInfo(9, DeviceInfo.MechPosition.Left));
        di.allMechInfo.add(new DeviceMechInfo(8, DeviceInfo.MechPosition.Right));
        DeviceInfo diBack = roundTrip(di);
        // The mech list must survive the trip: getPRID is expected to give 8, the id of the Right
        // mech added second, not 9.
        assertEquals(8, diBack.getPRID());
        assertEquals(864, diBack.tphW);
        assertEquals("BOHA! one", diBack.name);

        WirelessConfig wc = roundTrip(new WirelessConfig(IWirelessConfig.Mode.Predefined, 8, "127.0.0.1", 9100));
        assertEquals(IWirelessConfig.Mode.Predefined, wc.getMode());
        assertEquals("127.0.0.1", wc.getAddress());
        assertEquals(9100, wc.getPort());
    }

    @Test
    public void contrastDecidesPrintedDots() {
        int grey = Color.rgb(128, 128, 128); // luminance 0.5
        // Grey of luminance 0.5 prints at contrast 0.6 but not at 0.4, so a pixel prints as a dot
        // when its luminance is under the contrast.
        Utils.setContrast(0.6f);
        assertTrue(Utils.isDot(grey));
        Utils.setContrast(0.4f);
        assertFalse(Utils.isDot(grey));
        assertFalse("transparent prints nothing", Utils.isDot(Color.TRANSPARENT));

        Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 200, 200)); // luminance 0.78
        // At contrast 1.0 every pixel would pass the plain test, so this part exercises
        // ditherBitmap rather than isDot.
        Utils.setContrast(1.0f);
        int dots = 0;
        Bitmap dithered = Utils.ditherBitmap(bmp);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) {
                int c = dithered.getPixel(x, y);
                // Dithering must yield only pure black or pure white pixels.
                assertTrue(c == Color.BLACK || c == Color.WHITE);
                if (c == Color.BLACK) dots++;
            }
        // 20 to 90 of 256 pixels is about 8% to 35% black. The assertion uses a band, not an exact
        // count, so it does not hang on the dither pattern.
        assertTrue("light grey dithers to a sparse pattern: " + dots, dots > 20 && dots < 90);
    }

    @Test
    public void portStatusReadiness() {
        assertTrue(PortStatus.success((byte) 0x18).isReady());
        // 0x38 is 0x18 with the 0x20 bit added, which the test labels paper empty.
        assertFalse("paper empty", PortStatus.success((byte) 0x38).isReady());
        // 0x10 lacks the 0x08 bit that 0x18 has, and the test labels this case the error bit.
        assertFalse("error bit", PortStatus.success((byte) 0x10).isReady());
        assertFalse(PortStatus.error(-44).isSuccess());

        PrinterMechStatus mech = new PrinterMechStatus(0, DeviceInfo.Kind.USB);
        mech.setPortStatus(PortStatus.success((byte) 0x38));
        // A successful read whose byte is not ready gives NotReady, while a failed read (negative
        // code) gives Offline.
        assertEquals(PrinterMechStatus.State.NotReady, mech.state);
        mech.setPortStatus(PortStatus.error(-50));
        assertEquals(PrinterMechStatus.State.Offline, mech.state);
        assertFalse(mech.isReady());
    }

    @Test
    public void settingsDefaultAndReload() throws Exception {
        Context cx = RuntimeEnvironment.getApplication();
        PrintJobParcel parcel = new PrintJobParcel(1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), true);
        // With no settings file, every value comes back at its default.
        IConfiguration conf = Configuration.loadConfiguration(cx);
        assertFalse(conf.isTimeProfilerEnabled());
        assertNull(conf.getLogPath());
        assertEquals(IWirelessConfig.Mode.Auto, conf.getWirelessConfig().getMode());
        assertFalse(conf.printJobModelFromParcel(parcel).getPrintDocumentConfig().ditheringEnabled);

        // Writes key=value lines. Configuration is then loaded again, because settings are read in
        // loadConfiguration.
        try (FileWriter w = new FileWriter(new File(cx.getFilesDir(), Configuration.FILE_NAME))) {
            w.write("timeProfiler=true\nlogPath=/tmp/t.log\ndithering=true\npaperLengthInch=5\n"
                    + "wireless.mode=SelectedId\nwireless.id=12\n");
        }
        conf = Configuration.loadConfiguration(cx);
        assertTrue(conf.isTimeProfilerEnabled());
        assertEquals("/tmp/t.log", conf.getLogPath());
        assertEquals(IWirelessConfig.Mode.SelectedId, conf.getWirelessConfig().getMode());
        assertEquals(12, conf.getWirelessConfig().getId());
        // The same parcel now yields a job with dithering on and a paper length of 5 inches, both
        // taken from the file.
        JobModels.Print job = conf.printJobModelFromParcel(parcel);
        assertTrue(job.getPrintDocumentConfig().ditheringEnabled);
        assertEquals(5, job.getPrintDocumentConfig().paperLengthInch);
        assertTrue(job.getPrintDocumentConfig().isContinuous);
    }
}
