package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import java.io.File;

public class StorageManager {
    @NonNull public final ContentStorage contentStorage;

    /**
     * creates one ContentStorage over the given root directory and exposes it as a final field.
     */
    public StorageManager(@NonNull final File root) {
        this.contentStorage = new ContentStorage(root);
    }
}
