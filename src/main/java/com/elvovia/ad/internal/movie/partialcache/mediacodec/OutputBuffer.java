/*
 * A decoded output slot: its codec index, which is used to release it, and its BufferInfo with
 * offset, size and time.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaCodec;

import androidx.annotation.NonNull;

public class OutputBuffer {
    public final int index;
    @NonNull public final MediaCodec.BufferInfo info;

    public OutputBuffer(final int index, @NonNull final MediaCodec.BufferInfo info) {
        this.index = index;
        this.info = info;
    }
}
