/*
 * Runs on the sink's own thread, so the track is released on the thread where it was used.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

// releases the sink's track and ends its thread
public class SinkReleaseTask implements Runnable {
    @NonNull public final AudioTrackSink sink;

    public SinkReleaseTask(@NonNull final AudioTrackSink sink) {
        this.sink = sink;
    }

    @Override
    public void run() {
        if (sink.track != null) {
            sink.track.release();
            sink.track = null;
        }
        // After quit, messages still queued, such as pending writes, are dropped, and later posts
        // fail.
        sink.thread.quit();
    }
}
