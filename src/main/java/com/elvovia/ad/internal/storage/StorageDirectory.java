/*
 * groups a ContentStorage with a name and a root File; the constructor only stores the three
 * references, and nothing here checks that they agree with each other.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import java.io.File;

// one named file in the content storage
public class StorageDirectory {
    @NonNull public final ContentStorage storage;
    @NonNull public final String name;
    @NonNull public final File root;

    public StorageDirectory(@NonNull final ContentStorage storage, @NonNull final String name, @NonNull final File root) {
        this.storage = storage;
        this.name = name;
        this.root = root;
    }
}
