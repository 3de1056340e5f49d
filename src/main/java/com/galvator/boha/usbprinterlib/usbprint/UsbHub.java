/*
 * Keeps a map from small even printer ids to descriptors for attached USB printers whose vendor
 * and product ids match the supported list. The constructor registers this receiver for attach,
 * detach and permission broadcasts, builds the permission PendingIntent and scans the devices
 * already connected. In onReceive, an attach adds a descriptor and then requests permission, and a
 * detach removes the matching entry. Callers look printers up by id; the id is first masked with
 * fixPRID, and getDeviceWithPRID then finds the live UsbDevice again through UsbManager. onDestroy
 * ends all broadcast delivery.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbHub extends BroadcastReceiver {

    /**
     * onReceive compares incoming actions with this string, and the permission PendingIntent
     * carries it, so permission replies come back to this receiver.
     */
    private static final String ACTION_USB_PERMISSION = "transact.boha.printer.USB_PERMISSION";
    /**
     * isDeviceSupported accepts a device only if its product id is in this list and its vendor id
     * equals PRN.Device.DEVICE_VID.
     */
    private static final List<Integer> DEVICE_PIDs = Arrays.asList(PRN.Device.DEVICE_PID_ITHACA9000, PRN.Device.DEVICE_PID_XL9800, PRN.Device.DEVICE_PID_WS9900);
    private final Context context;

    /**
     * fixPRID ANDs ids with this value, which keeps bits 1 to 7 and clears bit 0 and every bit
     * above bit 7.
     */
    private static int MASK = 0x00FE; //0xxxFE

    /**
     * Static, so setDebugLevel affects every instance; log2 writes only when this is 2 or higher.
     */
    protected static int debugLevel = 0;

    /**
     * Maps printer id to descriptor; addDevice and removeDevice change it only while holding its
     * own lock.
     */
    final HashMap<Integer, UsbDevDescriptor> usbDeviceMap = new HashMap<>(8);

    /**
     * Built once in the constructor and passed to every requestPermission call, so each reply
     * arrives at onReceive as ACTION_USB_PERMISSION.
     */
    final PendingIntent pendingPermissionIntent;

    public UsbHub(Context context) {
        this.context = context;
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Attach and detach broadcasts are received from here on. registerUsbPermissionReceiver
        // registers this same receiver again for the permission action alone.
        context.registerReceiver(this, intentFilter);
        pendingPermissionIntent = registerUsbPermissionReceiver();
        // The scan adds printers that are already connected, but unlike the attach path it
        // requests no permission for them.
        scan();
    }

    public void onDestroy() {
        // One call removes both registrations made in the constructor, because unregisterReceiver
        // drops every filter registered for this receiver.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // This can be null; each handler passes it through isDeviceSupported or a null check
        // before using it.
        final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            onUsbDevDetached(usbDevice);

        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            onUsbDevAttached(usbDevice);

        } else if (ACTION_USB_PERMISSION.equals(action)) {
            boolean isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            onUsbPermissionGranted(usbDevice, isGranted);
        } else {
            log("onReceive: Warning: undefined action: " + action);
        }
    }

    public UsbDevDescriptor getDescriptorWithPRID(int PRID) {
        // The id is masked before the map lookup, so 0x05 and 0x105 both read key 0x04.
        UsbDevDescriptor usbDevice = usbDeviceMap.get(fixPRID(PRID));
        log("getDeviceWithPRID: #" + String.format("%02x --> ", PRID) +
                ((usbDevice == null) ? "<null>" : usbDevice.toString() ));
        return usbDevice;
    }

    public UsbDevice getDeviceWithPRID(int PRID) {
        UsbDevDescriptor desc = getDescriptorWithPRID(PRID);
        if (desc == null) {
            log(String.format("getDeviceWithPRID(%02x)", PRID) + " no such descriptor");
            return null;
        }
        // The map holds only descriptors, so each device that UsbManager lists now is compared
        // with the descriptor; the method returns null once the printer is gone.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice d;
        while (deviceIterator.hasNext()) {
            d = deviceIterator.next();
            if (desc.equalsToDevice(d)) {
                return d;
            }
        }

        log(String.format("getDeviceWithPRID(%02x)", PRID) + " no such device");
        return null;
    }

    public boolean isValid(int PRID) {
        return usbDeviceMap.containsKey(fixPRID(PRID));
    }

    public ArrayList<UsbDevDescriptor> listAllDeviceDescriptors() {
        return new ArrayList<>(usbDeviceMap.values());
    }

    /**
     * The result follows HashMap iteration order, not id order.
     */
    public ArrayList<DeviceInfo> listAllPrinters() {
        final ArrayList<DeviceInfo> allDevInfo = new ArrayList<>();
        for (Integer prid: usbDeviceMap.keySet()) {
            UsbDevDescriptor desc = usbDeviceMap.get(prid);
            final DeviceInfo deviceInfo = DeviceInfo.createUsb(prid, desc);
            allDevInfo.add(deviceInfo);
        }
        return allDevInfo;
    }

    /**
     * Example: 0x07 & 0xFE = 0x06, and 0x1FF & 0xFE = 0xFE.
     */
    public static int fixPRID(final int PRID) {
        return (PRID & MASK);
    }
    private void onUsbDevAttached(UsbDevice usbDevice) {
        if (!isDeviceSupported(usbDevice)) {
            log("onUsbDevAttached: dev not supported, ignore");
            return;
        }

        addDevice(usbDevice);

        log("onUsbDevAttached " + usbDevice.getDeviceName() + "; " + usbDevice.getDeviceId());

        // The request is asynchronous; the answer arrives later through onReceive.
        getUsbPermission(usbDevice);
    }

    private void onUsbDevDetached(UsbDevice usbDevice) {
        if (!isDeviceSupported(usbDevice)) {
            log("onUsbDevDetached: dev not supported, ignore");
            return;
        }

        log("onUsbDevDetached: " + usbDevice.getDeviceId());

        removeDevice(usbDevice);
        return;
    }

    public void scan() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice d;
        while (deviceIterator.hasNext()) {
            d = deviceIterator.next();
            if (isDeviceSupported(d))
                addDevice(d);
        }
    }


    /**
     * A null device counts as unsupported, so handlers can pass the intent's extra without
     * checking it first.
     */
    protected boolean isDeviceSupported(UsbDevice device) {
        if (device == null)
            return false;
        return ((device.getVendorId() == PRN.Device.DEVICE_VID) && (DEVICE_PIDs.contains(device.getProductId())));
    }

    protected void addDevice(UsbDevice device) {
        if (device == null) {
            return;
        }

        PRN.PrinterType printerType = PRN.PrinterType.fromVidPid(device.getVendorId(), device.getProductId());
        int overrideMechNum = 0;
        // WS9900 printers pass a mechanism override of 2 to UsbDevDescriptor.fromUsbDevice; all
        // other types pass 0.
        if (PRN.PrinterType.WS9900 == printerType) {
            overrideMechNum = 2;
        }
        UsbDevDescriptor newDesc = UsbDevDescriptor.fromUsbDevice(device, overrideMechNum);
        if (newDesc == null) {
            log("addDevice: no descriptor for " + device);
            return;
        }


        synchronized (usbDeviceMap) {
            // Duplicates are found with descriptor equals, so a rescan or a repeated attach leaves
            // the map unchanged.
            if (collectionContainsDescriptor(usbDeviceMap.values(), newDesc)) {
                return; // already present
            }
            // An internal device takes PRID_INTERNAL_RIGHT only while that key is free; a second
            // internal device falls through to the general branch.
            if ((newDesc.isInternalDevice()) && (!usbDeviceMap.containsKey(PRN.Device.PRID_INTERNAL_RIGHT))) {
                usbDeviceMap.put(PRN.Device.PRID_INTERNAL_RIGHT, newDesc);
            } else {
                int nextPRID;
                // The loop picks the lowest free even id from 0x02; with 0x02 and 0x04 taken it
                // stops at 0x06. When 7 or more entries exist, the device is dropped and nothing
                // is logged.
                if (usbDeviceMap.keySet().size() < 7) {
                    for (nextPRID = 0x02; usbDeviceMap.keySet().contains(nextPRID); nextPRID += 0x02) {
                    }
                    usbDeviceMap.put(nextPRID, newDesc);
                }
            }
        }
    }

    protected void removeDevice(UsbDevice device) {
        if (device == null) {
            return;
        }

        synchronized (usbDeviceMap) {
            UsbDevDescriptor desc;
            for(Integer prid: usbDeviceMap.keySet()) {
                desc = usbDeviceMap.get(prid);
                if (desc.equalsToDevice(device)) {
                    // Removing from a HashMap while iterating its key set would throw
                    // ConcurrentModificationException on the next step, so only the first match is
                    // removed.
                    usbDeviceMap.remove(prid);
                    break; // must stop enumeration
                }
            }
        }
    }

    /**
     * This is a linear search using UsbDevDescriptor.equals; a null collection or a null
     * descriptor gives false.
     */
    private static boolean collectionContainsDescriptor(final Collection<UsbDevDescriptor> collection, UsbDevDescriptor desc) {
        if (collection == null || desc == null) {
            return false;
        }
        for (UsbDevDescriptor d : collection) {
            if (d.equals(desc)) {
                return true;
            }
        }
        return false;
    }

    private void onUsbPermissionGranted(UsbDevice usbDevice, boolean isGranted) {
        // A grant is only logged; a refusal is logged and also shown to the user through
        // showPermissionWarningDialog.
        if (isGranted) {
            if (isDeviceSupported(usbDevice)) {
                String devInfo = String.format("[%04x:%04x] '%s'", usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getProductName());
                log("onUsbPermGranted: *granted*: " + devInfo + "; sn:" + usbDevice.getSerialNumber());
            } else {
                log("onUsbPermGranted: " + isGranted +
                        " (dev not supported)");
            }
        } else {
            if (usbDevice == null) {
                log("prn usb perm *denied*: <null>");
            } else {
                String devInfo = String.format("[%04x:%04x] '%s'", usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getProductName());
                log("prn usb perm *denied*: " + devInfo);
            }
            showPermissionWarningDialog(usbDevice);
        }
    }

    private PendingIntent registerUsbPermissionReceiver() {
        // Explicit to this package, as a mutable PendingIntent must be.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // Request code 0 and a fixed action give one PendingIntent shared by all devices;
        // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED when it
        // fires.
        final PendingIntent pendingPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(this, filter);
        return pendingPermissionIntent;
    }

    private void getUsbPermission(UsbDevice usbDevice) {
        log("start to apply for USB permission");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbManager.requestPermission(usbDevice, pendingPermissionIntent);
    }

    private void showPermissionWarningDialog(UsbDevice device) {
        // A service shows no dialog: a Toast names the refused device.
        String devInfo = device == null ? "<unknown device>"
                : String.format("[%04x:%04x] '%s'", device.getVendorId(), device.getProductId(), device.getProductName());
        android.widget.Toast.makeText(context, "USB permission refused: " + devInfo, android.widget.Toast.LENGTH_LONG).show();
    }

    private static void log(String s) {
        Log.d("UsbHub", s);
    }

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }
    /**
     * Unlike log, which always writes, this writes only when debugLevel is at least 2.
     */
    private static void log2(String s) {
        if (debugLevel >= 2) {
            Log.d("UsbHub", s);
        }
    }

}
