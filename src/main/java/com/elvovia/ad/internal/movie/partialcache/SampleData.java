/*
 * One encoded sample, held as a slice of a byte array together with its presentation time.
 */
package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.NonNull;

// one encoded sample of a track
public class SampleData {
    @NonNull public final byte[] bytes;
    public final int offset;
    public final int size;
    /**
     * In microseconds; MediaCodecWrapper passes it to the codec as the input's presentation time.
     */
    public final long timeUs;

    public SampleData(@NonNull final byte[] bytes, final int offset, final int size, final long timeUs) {
        this.bytes = bytes;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
    }
}
