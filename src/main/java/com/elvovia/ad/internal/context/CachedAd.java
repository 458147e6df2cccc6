/*
 * Pairs an ad with the cache entry of its movie; CacheStore.findCachedAd makes one only when that
 * entry is complete.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.CacheManager;

// an ad whose movie is in the cache
public class CachedAd {
    @NonNull public final Ad ad;
    @NonNull public final CacheManager cacheManager;

    public CachedAd(@NonNull final Ad ad, @NonNull final CacheManager cacheManager) {
        this.ad = ad;
        this.cacheManager = cacheManager;
    }
}
