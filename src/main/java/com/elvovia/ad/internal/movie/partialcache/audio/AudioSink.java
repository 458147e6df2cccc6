/*
 * A destination for decoded audio, whose listener hears of failures along with the sink and an
 * AdError.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

// where decoded audio goes
public interface AudioSink {
    interface Listener {
        void onError(@NonNull AudioSink sink, @NonNull AdError error);
    }
}
