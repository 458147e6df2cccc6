/*
 * An ad that may be chosen, carrying the slots and the lowest OS version that AdFilter checks it
 * against, and a weight.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import java.util.Set;

public class AdCandidate {
    @NonNull public final String adId;
    public final double weight;
    // slots the ad may be shown in
    @NonNull public final Set<String> slotIds;
    /**
     * Compared with DeviceInfo.osVersion using >=, so a device at exactly this version is
     * eligible.
     */
    public final int minOsVersion;

    public AdCandidate(@NonNull final String adId, final double weight, @NonNull final Set<String> slotIds, final int minOsVersion) {
        this.adId = adId;
        this.weight = weight;
        this.slotIds = slotIds;
        this.minOsVersion = minOsVersion;
    }
}
