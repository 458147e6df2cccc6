package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

public class AdContext {
    // the slot the ad is requested for
    @NonNull public final String slot;
    @NonNull public final DeviceInfo device;

    public AdContext(@NonNull final String slot, @NonNull final DeviceInfo device) {
        this.slot = slot;
        this.device = device;
    }
}
