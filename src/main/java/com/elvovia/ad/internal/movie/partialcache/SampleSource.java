package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.movie.partialcache.audio.AudioSampleQueue;

// the samples read from the movie, waiting to be decoded
public class SampleSource {
    /**
     * final, so there is one queue for the life of the source
     */
    @NonNull public final AudioSampleQueue audioSamples = new AudioSampleQueue();
}
