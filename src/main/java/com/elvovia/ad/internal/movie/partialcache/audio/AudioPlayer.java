/*
 * Connects a sample source and a movie callback to an audio renderer built on the given looper,
 * and starts playback once the renderer reports it is ready.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaFormat;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.movie.MoviePlayerCallback;
import com.elvovia.ad.internal.movie.partialcache.SampleSource;

// plays the audio track of a movie from its samples
public class AudioPlayer implements AudioSampleBufferRenderer.Listener {
    @NonNull public final SampleSource source;
    @NonNull public final MoviePlayerCallback callback;
    @NonNull public final AudioSampleBufferRenderer renderer;

    public AudioPlayer(@NonNull final SampleSource source, @NonNull final MoviePlayerCallback callback, @NonNull final MediaFormat format, @NonNull final Looper looper) {
        this.source = source;
        this.callback = callback;
        // The player passes itself in as the renderer's listener, which is how onRendererReady
        // reaches it.
        this.renderer = new AudioSampleBufferRenderer(format, looper, this);
    }

    // the first output is decoded
    public void onRendererReady() {
        renderer.play();
    }
}
