/*
 * Decodes audio samples through a MediaCodecWrapper and feeds the decoded PCM to an
 * AudioTrackSink, acting as the callback for both. prepare creates the sink and the codec. The
 * codec then pulls input through fillInputBuffer, which moves samples from the player's pending
 * queue to its submitted queue, and reports decoded buffers and format changes back. Outputs
 * earlier than startTimeUs are written at once when nothing is queued; later ones wait in
 * pendingOutputs until play drains them, and after that each new output is drained as it arrives.
 * The listener must be an AudioPlayer, because every path casts it to reach the sample source, the
 * error callback and onRendererReady.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.SampleData;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.InputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapper;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.OutputBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

@TargetApi(16)
public class AudioSampleBufferRenderer implements MediaCodecWrapper.Callback, AudioSink.Listener {

    /**
     * The type decides whether play posts a write task or a format change task for a queued event.
     */
    public enum OutputType {
        OUTPUT_BUFFER,
        OUTPUT_FORMAT_CHANGE
    }

    /**
     * One queued decoder output. bufferInfo is set only for OUTPUT_BUFFER events and format only
     * for OUTPUT_FORMAT_CHANGE events, as the two places that build events show.
     */
    public class OutputEvent {
        // type of this event
        public OutputType type;
        // output buffer info
        @Nullable
        public OutputBuffer bufferInfo;
        // format (for format change event)
        @Nullable
        public MediaFormat format;

        public OutputEvent(@Nullable OutputType type, @Nullable OutputBuffer bufferInfo, MediaFormat format) {
            this.type = type;
            this.bufferInfo = bufferInfo;
            this.format = format;
        }
    }

    public interface Listener {
    }

    /**
     * prepare moves INIT to PREPARING, the first non-empty output moves it to READY, play sets
     * PLAYING and any error sets ERROR. reset returns to INIT, or from ERROR to ERROR_RELEASED, so
     * the error is still known after release.
     */
    public enum State {
        INIT,
        PREPARING,
        READY,
        PLAYING,
        ERROR,
        ERROR_RELEASED,
    }

    @NonNull
    public final Listener listener;
    @NonNull
    public final Looper looper;

    @Nullable
    public MediaCodecWrapper codec;
    @Nullable
    public AudioSink sink;

    // output buffers and format changes waiting to be handed to the sink
    @NonNull
    public final Deque<OutputEvent> pendingOutputs;
    @NonNull
    public MediaFormat format;
    /**
     * Presentation time in microseconds, set by prepare and compared against each decoded buffer's
     * presentationTimeUs.
     */
    public long startTimeUs;
    public @NonNull
    State state;

    public AudioSampleBufferRenderer(@NonNull MediaFormat format, @NonNull Looper looper, @NonNull Listener listener) {
        this.format = format;
        this.state = State.INIT;
        this.looper = looper;
        this.listener = listener;
        this.pendingOutputs = new ArrayDeque<>();
    }

    @Override
    public void onError(@NonNull AudioSink audioSink, @NonNull final AdError adError) {
        // Only the first error is reported; later errors from either the sink or the codec are
        // dropped once the state is ERROR or ERROR_RELEASED.
        if (this.state == State.ERROR || this.state == State.ERROR_RELEASED) {
            return;
        }
        this.state = State.ERROR;
        ((AudioPlayer) this.listener).callback.onError(adError);
    }

    @Override
    public void onError(@NonNull MediaCodecWrapper mediaCodecWrapper, @NonNull final AdError adError) {
        if (this.state == State.ERROR || this.state == State.ERROR_RELEASED) {
            return;
        }
        // Codec errors are wrapped in an AUDIO_SAMPLE_BUFFER_RENDERER_ON_ERROR error, with the
        // codec's error passed as the last argument, while sink errors are passed on unchanged.
        this.state = State.ERROR;
        ((AudioPlayer) this.listener).callback.onError(
                new AdError(ErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ON_ERROR, null, null, adError));
    }

    @Override
    public boolean fillInputBuffer(@NonNull MediaCodecWrapper codec, @NonNull InputBuffer inputBuffer) {
        // A callback from a codec other than the current one, such as one released by reset, is
        // ignored, as are callbacks before prepare or after an error.
        if (this.state == State.INIT || this.state == State.ERROR || this.state == State.ERROR_RELEASED || this.codec != codec) {
            // this means codec released or error
            return false;
        }
        AudioSampleQueue samples = ((AudioPlayer) listener).source.audioSamples;
        // Samples are taken from the head of the player's pending queue, in arrival order.
        SampleData data = samples.pending.pollFirst();
        if (data != null) {
            // keep the sample until the codec is done with it
            samples.submitted.addLast(data);
            ((Buffer) inputBuffer.buffer).rewind();
            // Rewinding before the put writes the sample from position 0, and rewinding after it
            // leaves position 0 for the codec to read. For example, a 512-byte sample at offset 16
            // fills buffer bytes 0..511 from data.bytes[16..527].
            inputBuffer.buffer.put(data.bytes, data.offset, data.size);
            ((Buffer) inputBuffer.buffer).rewind();
            codec.queueInputBuffer(inputBuffer, data, data.size);
            return true;
        }
        // false is returned both when no sample is waiting and for stale or errored calls.
        return false;
    }

    @Override
    public void onOutputBufferAvailable(@NonNull MediaCodecWrapper codec, @NonNull final OutputBuffer bufferInfo) {
        if (this.state == State.INIT || this.state == State.ERROR || this.state == State.ERROR_RELEASED || this.codec != codec) {
            return;
        }

        // Empty outputs carry no audio, so they are handed straight back to the codec and neither
        // change the state nor reach the sink.
        if (bufferInfo.info.size == 0) {
            this.codec.releaseOutputBuffer(bufferInfo, false);
            return;
        }

        boolean firstBuffer = false;
        // The first non-empty output marks the renderer READY. onRendererReady is called only
        // after this buffer has been queued or written.
        if (this.state == State.PREPARING) {
            this.state = State.READY;
            firstBuffer = true;
        }


        // Once anything is queued, every later buffer is queued too, even pre-start ones, so the
        // sink gets outputs in decode order. Example: with startTimeUs 1000000 and buffers at
        // 900000, 1000000 and 950000, the first is written directly, the second is queued and the
        // third goes in behind it.
        if (!this.pendingOutputs.isEmpty() || bufferInfo.info.presentationTimeUs >= this.startTimeUs) {
            this.pendingOutputs.addLast(new OutputEvent(OutputType.OUTPUT_BUFFER, bufferInfo, null));
        } else {
            // buffers before the start time are written to the sink right away when nothing is pending
            AudioTrackSink audioTrackSink = (AudioTrackSink) this.sink;
            byte[] bytes = this.copyOutputBuffer(bufferInfo);
            audioTrackSink.handler.post(new AudioTrackSink.WriteTask(audioTrackSink, bytes));
        }

        // While playing, this drains the buffer just queued at once, so pendingOutputs does not
        // grow during playback.
        if (this.state == State.PLAYING) this.play();

        if (firstBuffer) {
            ((AudioPlayer) this.listener).onRendererReady();
        }
    }

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodecWrapper codec, @NonNull MediaFormat format) {
        if (this.state == State.INIT || this.state == State.ERROR || this.state == State.ERROR_RELEASED || this.codec != codec) {
            return;
        }

        // A format change goes straight to the sink only when no buffer is waiting. Otherwise it
        // is queued behind those buffers, so they are written in the old format first.
        if (this.pendingOutputs.isEmpty()) {
            AudioTrackSink audioTrackSink = (AudioTrackSink) this.sink;
            audioTrackSink.handler.post(new AudioTrackSink.FormatChangeTask(audioTrackSink, format));
        } else {
            this.pendingOutputs.addLast(new OutputEvent(OutputType.OUTPUT_FORMAT_CHANGE, null, format));
        }
    }

    // makes the sink and the decoder; outputs before startTimeUs go to the sink at once. Runs on the looper's thread.
    public void prepare(long startTimeUs) {
        this.startTimeUs = startTimeUs;
        this.state = State.PREPARING;
        this.sink = new AudioTrackSink(this);
        this.codec = new MediaCodecWrapper(this.format, this.looper, this);
    }

    // hands the pending outputs to the sink in order; later ones go straight on.
    public void play() {
        this.state = State.PLAYING;
        AudioTrackSink audioTrackSink = (AudioTrackSink) this.sink;
        // Each buffer is copied and released to the codec on this thread before its write task is
        // posted to the sink's handler.
        for (OutputEvent event; (event = this.pendingOutputs.pollFirst()) != null; ) {
            if (event.type == OutputType.OUTPUT_BUFFER) {
                audioTrackSink.handler.post(new AudioTrackSink.WriteTask(audioTrackSink, this.copyOutputBuffer(event.bufferInfo)));
            } else {
                audioTrackSink.handler.post(new AudioTrackSink.FormatChangeTask(audioTrackSink, event.format));
            }
        }
    }

    public void reset() {
        // Nothing to release before prepare, or after an errored renderer was already released.
        if (this.state == State.INIT || this.state == State.ERROR_RELEASED) {
            return;
        }
        // An errored renderer becomes ERROR_RELEASED, so its callbacks stay ignored and a second
        // reset returns early.
        this.state = this.state == State.ERROR ? State.ERROR_RELEASED : State.INIT;
        if (this.codec != null) {
            this.codec.release();
            this.codec = null;
        }
        if (this.sink != null) {
            AudioTrackSink audioTrackSink = (AudioTrackSink) this.sink;
            Handler handler = audioTrackSink.handler;
            if (handler != null) {
                // Posting at the front of the queue makes the release run before any write or
                // format change tasks still waiting on the sink's handler.
                handler.postAtFrontOfQueue(new SinkReleaseTask(audioTrackSink));
            }
            this.sink = null;
        }
        // Queued events refer to buffers of the released codec, so they are dropped rather than
        // carried over.
        this.pendingOutputs.clear();
    }

    /**
     * Copies the valid region of a decoded buffer into a new array and returns the buffer to the
     * codec, so the bytes stay usable after release. For example, offset 8 and size 4096 copy
     * bytes 8..4103 into a 4096-byte array. codec must be non-null here.
     */
    public final byte[] copyOutputBuffer(@NonNull OutputBuffer bufferInfo) {
        int outputBufferIndex = bufferInfo.index;
        MediaCodec.BufferInfo mediaCodecBufferInfo = bufferInfo.info;
        ByteBuffer outputBuffer = this.codec.getOutputBuffer(outputBufferIndex);
        ((Buffer) outputBuffer).position(mediaCodecBufferInfo.offset);
        byte[] data = new byte[mediaCodecBufferInfo.size];
        outputBuffer.get(data, 0, data.length);
        // give the buffer back to the codec without rendering it
        this.codec.releaseOutputBuffer(bufferInfo, false);
        return data;
    }
}
