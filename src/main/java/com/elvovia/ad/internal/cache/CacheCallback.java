package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

// runs on the cache's handler after the last write: completes the entry, then tells the listener.
public class CacheCallback implements Runnable {
    @NonNull public final CacheManager cacheManager;
    @NonNull public final CacheManager.CacheListener listener;

    public CacheCallback(@NonNull final CacheManager cacheManager, @NonNull final CacheManager.CacheListener listener) {
        this.cacheManager = cacheManager;
        this.listener = listener;
    }

    @Override
    public void run() {
        cacheManager.complete();
        listener.onStatusChanged();
    }
}
