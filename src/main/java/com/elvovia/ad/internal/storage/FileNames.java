/*
 * Builds and classifies the names of files in the content storage. A cache entry's name is a
 * priority or lru prefix plus a name-based UUID of the movie URL, and its derived file adds ".d"
 * to that name. typeOf reads any name back into a FileType by exact name, prefix and suffix, and
 * baseName undoes derivedName.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

// names of the files in the content storage, and their types.
public final class FileNames {
    // the types of the stored files
    public enum FileType {
        OTHER,
        VERSION,
        PRIORITY_CACHE,
        LRU_CACHE,
        DERIVED,
        USER_SETTING,
        USER_DATA,
        METADATA
    }

    public static final String VERSION = "sdk.version";
    public static final String PRIORITY_CACHE_PREFIX = "c-";
    public static final String LRU_CACHE_PREFIX = "l-";
    public static final String DERIVED_SUFFIX = ".d";
    public static final String USER_SETTING_PREFIX = "us-";
    public static final String USER_DATA_PREFIX = "udt-";
    public static final String METADATA_PREFIX = "md-";

    private FileNames() {
    }

    @NonNull
    public static String cacheName(@NonNull final Ad ad) {
        final String prefix = ad.isPriorityCache ? PRIORITY_CACHE_PREFIX : LRU_CACHE_PREFIX;
        // nameUUIDFromBytes is deterministic, so one URL always maps to one name for each cache
        // kind, and ads that share a URL and a kind share the entry.
        return prefix + UUID.nameUUIDFromBytes(ad.movieUrl.getBytes(StandardCharsets.UTF_8));
    }

    @NonNull
    public static String derivedName(@NonNull final String cacheName) {
        return cacheName + DERIVED_SUFFIX;
    }

    // the cache entry that owns a derived file
    @NonNull
    public static String baseName(@NonNull final String derivedName) {
        // Drops the last two characters without checking the suffix: c-x.d gives c-x, and a name
        // shorter than the suffix throws.
        return derivedName.substring(0, derivedName.length() - DERIVED_SUFFIX.length());
    }

    @NonNull
    public static String userSettingName(final long time) {
        // The time in decimal: 42 gives us-42.
        return USER_SETTING_PREFIX + time;
    }

    @NonNull
    public static String userDataName(final long time) {
        return USER_DATA_PREFIX + time;
    }

    @NonNull
    public static String metadataName(@NonNull final String key) {
        return METADATA_PREFIX + key;
    }

    @NonNull
    public static FileType typeOf(@NonNull final String name) {
        // Checked first, since it is the one exact name.
        if (name.equals(VERSION)) return FileType.VERSION;
        final boolean priority = name.startsWith(PRIORITY_CACHE_PREFIX);
        if (priority || name.startsWith(LRU_CACHE_PREFIX)) {
            // Only a cache-prefixed name counts as DERIVED: l-x.d is DERIVED, while md-x.d is
            // METADATA.
            if (name.endsWith(DERIVED_SUFFIX)) return FileType.DERIVED;
            return priority ? FileType.PRIORITY_CACHE : FileType.LRU_CACHE;
        }
        if (name.startsWith(USER_SETTING_PREFIX)) return FileType.USER_SETTING;
        if (name.startsWith(USER_DATA_PREFIX)) return FileType.USER_DATA;
        if (name.startsWith(METADATA_PREFIX)) return FileType.METADATA;
        return FileType.OTHER;
    }

    public static boolean isUserSettingName(@NonNull final String name) {
        // Goes through typeOf, so the name is tested by the same rules used everywhere else.
        return typeOf(name) == FileType.USER_SETTING;
    }

    public static boolean isUserDataName(@NonNull final String name) {
        return typeOf(name) == FileType.USER_DATA;
    }
}
