package com.elvovia.ad.internal;

import androidx.annotation.Nullable;

// the source of cached ads; keeps the last error met while caching them.
public class CachedAdSource {
    @Nullable public volatile AdError lastError;

    @Nullable
    public AdError getLastError() {
        return lastError;
    }
}
