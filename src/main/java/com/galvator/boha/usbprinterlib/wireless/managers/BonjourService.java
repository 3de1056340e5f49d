package com.galvator.boha.usbprinterlib.wireless.managers;

/**
 * What a browse event tells about a service: its name, type and domain, with the flags and the
 * interface it was seen on.
 */
public class BonjourService {
    public final int flags;
    public final int ifIndex;
    private final String serviceName;
    public final String regType;
    public final String domain;

    private BonjourService(Builder b) {
        flags = b.flags;
        ifIndex = b.ifIndex;
        serviceName = b.serviceName;
        regType = b.regType;
        domain = b.domain;
    }

    public String getServiceName() {
        return serviceName;
    }

    public static class Builder {
        private final int flags, ifIndex;
        private final String serviceName, regType, domain;

        public Builder(int flags, int ifIndex, String serviceName, String regType, String domain) {
            this.flags = flags;
            this.ifIndex = ifIndex;
            this.serviceName = serviceName;
            this.regType = regType;
            this.domain = domain;
        }

        public BonjourService build() {
            return new BonjourService(this);
        }
    }
}
