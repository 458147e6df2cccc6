/*
 * Creates, configures and starts a decoder for the format's MIME type in asynchronous mode, and
 * forwards its events to Callback on the looper's thread. Input is pulled: each free input buffer
 * is offered to fillInputBuffer, which either queues a sample through queueInputBuffer or
 * declines. Output buffers must come back through releaseOutputBuffer.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.SampleData;

import java.io.IOException;
import java.nio.ByteBuffer;

// an asynchronous decoder for a format; its callbacks run on the given looper.
public class MediaCodecWrapper {
    public interface Callback {
        void onError(@NonNull MediaCodecWrapper codec, @NonNull AdError error);

        // fills the input buffer and queues it; false when there is nothing to give yet
        boolean fillInputBuffer(@NonNull MediaCodecWrapper codec, @NonNull InputBuffer inputBuffer);

        void onOutputBufferAvailable(@NonNull MediaCodecWrapper codec, @NonNull OutputBuffer bufferInfo);

        void onOutputFormatChanged(@NonNull MediaCodecWrapper codec, @NonNull MediaFormat format);
    }

    // delay before an input buffer left empty is offered again
    public static final long INPUT_RETRY_DELAY_MS = 10;

    @NonNull public final Handler handler;
    @NonNull public final Callback callback;
    public MediaCodec codec;
    // touched only on the looper's thread
    public boolean released;

    public MediaCodecWrapper(@NonNull final MediaFormat format, @NonNull final Looper looper, @NonNull final Callback callback) {
        this.handler = new Handler(looper);
        this.callback = callback;
        try {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // Setting the callback before configure puts the codec in asynchronous mode, with
            // events delivered on the looper's thread, the same thread that reads released.
            codec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, final int index) {
                    offerInputBuffer(index);
                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, final int index, @NonNull MediaCodec.BufferInfo info) {
                    // The released guard drops codec events that still arrive after release.
                    if (!released) callback.onOutputBufferAvailable(MediaCodecWrapper.this, new OutputBuffer(index, info));
                }

                @Override
                public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
                    if (!released) callback.onError(MediaCodecWrapper.this, new AdError(ErrorCode.MEDIA_CODEC_ERROR, e.getMessage(), e, null));
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat outputFormat) {
                    if (!released) callback.onOutputFormatChanged(MediaCodecWrapper.this, outputFormat);
                }
            }, handler);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (final IOException | RuntimeException e) {
            // Posting the error delays it until the constructor has returned, so the caller hears
            // of the failure on the looper's thread like other codec events.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(MediaCodecWrapper.this, new AdError(ErrorCode.MEDIA_CODEC_ERROR, e.getMessage(), e, null));
                }
            });
        }
    }

    public final void offerInputBuffer(final int index) {
        if (released) return;
        if (!callback.fillInputBuffer(this, new InputBuffer(index, codec.getInputBuffer(index)))) {
            // A declined index is offered again every 10 ms until it is accepted or release
            // cancels the retry; a source that is empty for 25 ms sees declined offers at 0, 10
            // and 20 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    offerInputBuffer(index);
                }
            }, INPUT_RETRY_DELAY_MS);
        }
    }

    public void queueInputBuffer(@NonNull final InputBuffer inputBuffer, @NonNull final SampleData data, final int size) {
        // Offset and flags are 0, so the sample must start at the buffer's beginning; size bytes
        // are queued, stamped with data.timeUs.
        codec.queueInputBuffer(inputBuffer.index, 0, size, data.timeUs, 0);
    }

    public ByteBuffer getOutputBuffer(final int index) {
        return codec.getOutputBuffer(index);
    }

    public void releaseOutputBuffer(@NonNull final OutputBuffer bufferInfo, final boolean render) {
        // Each buffer from onOutputBufferAvailable has to come back here, or the codec runs out of
        // output slots.
        codec.releaseOutputBuffer(bufferInfo.index, render);
    }

    public void release() {
        // Set first so that offerInputBuffer and the guards stop calling back;
        // removeCallbacksAndMessages(null) drops pending input retries and any pending constructor
        // error.
        released = true;
        handler.removeCallbacksAndMessages(null);
        if (codec != null) codec.release();
    }
}
