package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.storage.CacheStorage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// the ads known to the sdk, answered from the movie cache.
public class CacheStore {
    @NonNull public final CacheStorage cacheStorage;
    // ads by id, filled by the owner
    @NonNull public final Map<String, Ad> ads = new ConcurrentHashMap<>();

    public CacheStore(@NonNull final CacheStorage cacheStorage) {
        this.cacheStorage = cacheStorage;
    }

    // the ad with its cache, only when its movie is completely cached
    @Nullable
    public CachedAd findCachedAd(@NonNull final String adId) {
        final Ad ad = ads.get(adId);
        if (ad == null) return null;
        final CacheManager cacheManager = cacheStorage.getHandle(ad);
        return cacheManager.isComplete() ? new CachedAd(ad, cacheManager) : null;
    }
}
