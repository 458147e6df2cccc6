/*
 * Owns a dedicated handler thread and the AudioTrack it feeds. FormatChangeTask replaces the
 * track, WriteTask pushes PCM bytes into it, and SinkReleaseTask releases it. Each of these reads
 * or replaces track, so they rely on being run through handler, and failures reach the listener as
 * AUDIO_TRACK_ERROR.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

// writes 16-bit PCM to an AudioTrack on its own thread
public class AudioTrackSink implements AudioSink {
    @NonNull public final Listener listener;
    @NonNull public final HandlerThread thread;
    @NonNull public final Handler handler;
    // touched only on the sink's thread
    @Nullable public AudioTrack track;

    public AudioTrackSink(@NonNull final Listener listener) {
        this.listener = listener;
        this.thread = new HandlerThread("ElvoviaAdAudio");
        this.thread.start();
        // getLooper blocks until the newly started thread has its looper, so handler is usable
        // when the constructor returns.
        this.handler = new Handler(thread.getLooper());
    }

    // makes and plays a track for the format's rate and channels
    public static class FormatChangeTask implements Runnable {
        @NonNull public final AudioTrackSink sink;
        @NonNull public final MediaFormat format;

        public FormatChangeTask(@NonNull final AudioTrackSink sink, @NonNull final MediaFormat format) {
            this.sink = sink;
            this.format = format;
        }

        @Override
        public void run() {
            // The old track is released first, so a sink holds at most one track.
            if (sink.track != null) sink.track.release();
            try {
                final int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // A count of 1 maps to mono and every other count to stereo; for example, 2 gives
                // CHANNEL_OUT_STEREO.
                final int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                final int bufferSize = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
                // A missing format key, a bad rate or an error size from getMinBufferSize makes
                // these calls throw, and the catch turns that into an error.
                sink.track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                sink.track.play();
            } catch (RuntimeException e) {
                // Clearing track makes every later WriteTask report an error instead of writing.
                sink.track = null;
                sink.listener.onError(sink, new AdError(ErrorCode.AUDIO_TRACK_ERROR, e.getMessage(), e, null));
            }
        }
    }

    public static class WriteTask implements Runnable {
        @NonNull public final AudioTrackSink sink;
        @NonNull public final byte[] data;

        public WriteTask(@NonNull final AudioTrackSink sink, @NonNull final byte[] data) {
            this.sink = sink;
            this.data = data;
        }

        @Override
        public void run() {
            // A null track counts as ERROR_INVALID_OPERATION, a negative code just like the
            // write's own failures.
            final int written = sink.track == null ? AudioTrack.ERROR_INVALID_OPERATION : sink.track.write(data, 0, data.length);
            if (written < 0) {
                sink.listener.onError(sink, new AdError(ErrorCode.AUDIO_TRACK_ERROR, "write failed with " + written, null, null));
            }
        }
    }
}
