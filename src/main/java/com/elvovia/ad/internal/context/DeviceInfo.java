/*
 * Holds the device facts that ad filtering needs, here only the OS version.
 */
package com.elvovia.ad.internal.context;

public class DeviceInfo {
    public final int osVersion;

    public DeviceInfo(final int osVersion) {
        this.osVersion = osVersion;
    }
}
