package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

public class Ad {
    @NonNull public final String adId;
    @NonNull public final String movieUrl;
    // kept in the priority cache rather than the lru cache
    public final boolean isPriorityCache;

    public Ad(@NonNull final String adId, @NonNull final String movieUrl, final boolean isPriorityCache) {
        this.adId = adId;
        this.movieUrl = movieUrl;
        this.isPriorityCache = isPriorityCache;
    }
}
