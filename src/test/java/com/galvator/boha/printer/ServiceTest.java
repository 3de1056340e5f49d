/*
 * Boots the service once and checks that it runs in the foreground with its notification, answers
 * a system-info request, holds no USB-attach receiver and clears msgHandler when destroyed.
 */
package com.galvator.boha.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Boot start, service lifecycle and system info. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void bootStartsForegroundServiceThatAnswersSystemInfo() {
        ServiceHarness h = ServiceHarness.boot();
        PrinterService svc = h.service();

        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertNotNull("not in the foreground", n);
        assertEquals("BOHA! Print Service", shadowOf(n).getContentTitle());
        assertEquals("transact.boha.printer.service", svc.getString(2130903045));

        // call() waits up to 5 s for the 6912 reply, and SystemInfo.fromMessage reads the versions
        // and mode from it.
        SystemInfo si = SystemInfo.fromMessage(h.call(6912, 0, 0, null));
        assertEquals("1.0.0", si.serviceVersion.toString());
        assertEquals("3.1.0", si.libVersion.toString());
        assertEquals(SystemInfo.OperMode.Wireless, si.operationMode); // no internal USB printer
        // No USB printer is attached in this test, so no receiver for the attach action may remain
        // registered after boot.
        assertTrue("the USB probe was not stopped",
                shadowOf(h.app).getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).isEmpty());
        // Either 40 lowercase hex digits or the word "unknown" is accepted.
        assertTrue("build hash written by the build", si.buildHash.matches("[0-9a-f]{40}|unknown"));

        h.destroy();
        // The field is read straight after destroy, so onDestroy must clear it.
        assertNull(svc.msgHandler);
    }
}
