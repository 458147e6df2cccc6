/*
 * A codec input slot: the index MediaCodec gave it, plus the buffer to fill before that index is
 * queued.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class InputBuffer {
    public final int index;
    @NonNull public final ByteBuffer buffer;

    public InputBuffer(final int index, @NonNull final ByteBuffer buffer) {
        this.index = index;
        this.buffer = buffer;
    }
}
