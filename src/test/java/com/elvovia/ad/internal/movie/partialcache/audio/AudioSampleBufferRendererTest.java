/*
 * Tests the audio path of the partial-cache player under Robolectric. Each test builds an
 * AudioPlayer over a SampleSource filled with raw PCM samples and calls prepare on its renderer.
 * It then runs the main looper, and waits on the sink's handler where needed, before checking
 * state. One test checks that queued samples reach the AudioTrack in queue order and end up in the
 * submitted list. The other checks that reset releases codec and sink, and that a later call
 * carrying the old codec leaves queued samples alone.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.movie.partialcache.SampleData;
import com.elvovia.ad.internal.movie.partialcache.SampleSource;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.InputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioSampleBufferRendererTest {
    private final List<AdError> errors = new ArrayList<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /**
     * Each sample becomes one pending SampleData covering its whole array, with a timestamp of i *
     * 10_000, so three samples get 0, 10_000 and 20_000. The format is raw audio at 44,100 Hz with
     * 2 channels, and any AdError reported is collected in errors.
     */
    private AudioPlayer newPlayer(byte[]... samples) {
        SampleSource source = new SampleSource();
        for (int i = 0; i < samples.length; i++) {
            source.audioSamples.pending.addLast(new SampleData(samples[i], 0, samples[i].length, i * 10_000L));
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44_100, 2);
        return new AudioPlayer(source, errors::add, format, Looper.getMainLooper());
    }

    /**
     * The countdown is queued behind everything already posted to the sink's handler, so when it
     * runs, earlier work on that thread has finished; the wait gives up after 5 seconds.
     */
    private static void drain(AudioTrackSink sink) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        sink.handler.post(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void queuedSamplesReachTheAudioTrackInOrder() throws Exception {
        // Every byte array handed to a shadowed AudioTrack is appended to written, which the final
        // assertion compares with the three samples joined in order.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));
        byte[][] samples = {{1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10, 11, 12}};
        AudioPlayer player = newPlayer(samples);
        AudioSampleBufferRenderer renderer = player.renderer;

        renderer.prepare(10_000L);
        // The main looper is idled and the sink's handler drained after it, so work queued on
        // either before the assertions has run.
        shadowOf(Looper.getMainLooper()).idle();
        drain((AudioTrackSink) renderer.sink);

        assertEquals(AudioSampleBufferRenderer.State.PLAYING, renderer.state);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, written.toByteArray());
        assertEquals(3, player.source.audioSamples.submitted.size());
        assertEquals(List.of(), errors);
    }

    @Test
    public void resetReleasesCodecAndSinkAndIgnoresLateCallbacks() throws Exception {
        AudioPlayer player = newPlayer();
        AudioSampleBufferRenderer renderer = player.renderer;
        renderer.prepare(0L);
        shadowOf(Looper.getMainLooper()).idle();
        // Codec and sink are captured before reset because reset sets both fields to null, as
        // asserted below; the old codec is later passed to fillInputBuffer the way a late callback
        // would pass it.
        MediaCodecWrapper codec = renderer.codec;
        AudioTrackSink sink = (AudioTrackSink) renderer.sink;

        renderer.reset();
        // Joining for up to 5 seconds lets the isAlive check below see the thread's final state
        // instead of racing its shutdown.
        sink.thread.join(5_000);

        assertEquals(AudioSampleBufferRenderer.State.INIT, renderer.state);
        assertNull(renderer.codec);
        assertNull(renderer.sink);
        assertFalse(sink.thread.isAlive());
        // With one sample queued, fillInputBuffer called with the released codec must return false
        // and leave the pending count at 1, so nothing is taken from the queue after reset.
        player.source.audioSamples.pending.addLast(new SampleData(new byte[]{1}, 0, 1, 0L));
        assertFalse(renderer.fillInputBuffer(codec, new InputBuffer(0, ByteBuffer.allocate(8))));
        assertEquals(1, player.source.audioSamples.pending.size());
    }
}
