package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.movie.partialcache.SampleData;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class AudioSampleQueue {
    // samples not yet given to the codec
    @NonNull public final Deque<SampleData> pending = new ConcurrentLinkedDeque<>();
    // samples given to the codec
    @NonNull public final Deque<SampleData> submitted = new ConcurrentLinkedDeque<>();
}
