package com.galvator.boha.usbprinterlib.wireless.managers;

import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;

import java.util.Collection;

/**
 * Discovery of network printers: browsing follows a wireless config, and the resolved printers
 * give the endpoints jobs connect to.
 */
public interface INetServiceManager extends IEndpointProvider {
    void startBrowse(IWirelessConfig wirelessConfig);

    void stopBrowse();

    void onDestroy();

    /** Resolved printers, sorted by name. */
    Collection<NetServiceDescriptor> getResolvedServices();
}
