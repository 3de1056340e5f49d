package com.galvator.boha.usbprinterlib.wireless.managers;

/**
 * Told by NetServiceManager when a printer service becomes usable (resolved) or goes away.
 */
public interface IConnectionCallback {
    void didFindService(NetServiceDescriptor serviceDescriptor);

    void didLoseService(NetServiceDescriptor serviceDescriptor);
}
