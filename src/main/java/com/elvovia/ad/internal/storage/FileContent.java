/*
 * holds a file's bytes exactly as given, without copying them, and decodes them as UTF-8 text when
 * asked.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;

public class FileContent {
    @NonNull public final byte[] bytes;

    public FileContent(@NonNull final byte[] bytes) {
        this.bytes = bytes;
    }

    @NonNull
    public String asString() {
        // builds a new String on each call.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
