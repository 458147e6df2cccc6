/*
 * Decides whether one ad candidate may be shown in a slot on a device, given the request's
 * exclusions.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.context.AdSelectionRequest;
import com.elvovia.ad.internal.context.DeviceInfo;

public class AdFilter {
    public boolean isEligible(@NonNull final AdCandidate candidate, @NonNull final String slot, @NonNull final DeviceInfo device, @NonNull final AdSelectionRequest.Options options) {
        // All three checks must pass: the slot is listed, the OS version is high enough and the id
        // is not excluded.
        return candidate.slotIds.contains(slot)
                && device.osVersion >= candidate.minOsVersion
                && !options.excludedAdIds.contains(candidate.adId);
    }
}
