/*
 * Tests MovieCacheDownloader against a MovieServer folder and a CacheStorage restored in a temp
 * folder, using a 300,000-byte movie of seeded random bytes. Every download posts the same three
 * steps to a dedicated handler thread: add the downloader to the HandlerWrapper, add a Callback,
 * then run a RequestNextTask. assertCached counts a download as successful when onFinished fires,
 * the entry is complete and the cached file equals the movie byte for byte. assertFailedAndEnded
 * checks that a failed download let go of its request and its writer.
 */
package com.elvovia.ad.internal.http.movcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.handler.HandlerProvider;
import com.elvovia.ad.internal.http.Priority;
import com.elvovia.ad.internal.http.connection.ConnectionFactory;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.stubs.MovieServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MovieCacheDownloaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] movie = new byte[300_000];
    private MovieServer server;
    private CacheStorage storage;
    private HandlerWrapper wrapper;
    private Ad ad;
    private CacheManager cacheManager;

    // a player that wants the whole movie once it says so
    static class Callback implements DownloadCallback {
        final CountDownLatch finished = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * Volatile because the test thread flips it while the downloader's thread reads it.
         */
        volatile boolean needsData;
        final Priority priority;
        /**
         * Kept from start so a test can resume a stopped download.
         */
        ProgressListener progressListener;

        Callback(boolean needsData, Priority priority) {
            this.needsData = needsData;
            this.priority = priority;
        }

        /**
         * False, so the downloader may stop early and split its requests.
         */
        public boolean requiresCompleteFile() { return false; }
        public boolean isActive() { return finished.getCount() > 0; }
        public boolean needsDataBeyond(int fileOffset) { return needsData; }
        public void start(int fileOffset, boolean fullyCached, ProgressListener listener, boolean stopping) { progressListener = listener; }
        public void onData(byte[] data, int offset, int size, int fileOffset) { }
        public void onFinished() { finished.countDown(); }
        public void onStopped() { stopped.countDown(); }
        public Priority getPriority() { return priority; }
    }

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same movie bytes on every run.
        new Random(1).nextBytes(movie);
        // The folder stays empty until publish, so a test can start with the movie missing.
        server = new MovieServer(folder.newFolder("movies"));
        HandlerProvider io = new HandlerProvider();
        storage = new CacheStorage(new StorageManager(folder.newFolder("cache")), io, new Clock(), new ErrorReporter());
        assertTrue(storage.restore(1).isSuccess);
        HandlerThread thread = new HandlerThread("downloads");
        thread.start();
        wrapper = new HandlerWrapper(new android.os.Handler(thread.getLooper()));
        ad = new Ad("ad", server.url("ad.mp4"), true);
        // The single handle shared by the downloads and the assertions.
        cacheManager = storage.getHandle(ad);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void publish() throws Exception {
        // Writes into the folder the server serves.
        Files.write(new File(server.folder, "ad.mp4").toPath(), movie);
    }

    private MovieCacheDownloader download(int initialOffset, Callback callback) {
        return download(initialOffset, callback, new ConnectionFactory());
    }

    private MovieCacheDownloader download(int initialOffset, Callback callback, ConnectionFactory connectionFactory) {
        MovieCacheDownloader downloader = new MovieCacheDownloader(ad, cacheManager, initialOffset, connectionFactory, wrapper, 64 * 1024);
        // Posted because the wrapper's list may only be touched on its handler's thread.
        wrapper.handler.post(() -> {
            wrapper.downloaders.add(downloader);
            downloader.addCallback(callback);
            new RequestNextTask(wrapper).run();
        });
        return downloader;
    }

    private void assertCached(Callback callback) throws Exception {
        assertTrue(callback.finished.await(10, TimeUnit.SECONDS));
        // the entry is completed on the cache's handler after the last write
        for (int i = 0; i < 500 && !cacheManager.isComplete(); i++) Thread.sleep(10);
        // Up to 500 polls of 10 ms each, five seconds in all.
        assertTrue(cacheManager.isComplete());
        assertArrayEquals(movie, Files.readAllBytes(new File(storage.fileStore.contentStorage.root, cacheManager.getId()).toPath()));
    }

    // the downloader failed, its request ended and its writer is gone
    private void assertFailedAndEnded(MovieCacheDownloader downloader) throws Exception {
        // Polls up to 1000 times at 5 ms intervals until the downloader has both failed and
        // cleared its request.
        for (int i = 0; i < 1000 && !(downloader.isFailed() && downloader.currentRequest == null); i++) Thread.sleep(5);
        assertTrue(downloader.isFailed());
        // Both fields are read under the downloader's lock so that they are seen together.
        synchronized (downloader.lock) {
            assertNull(downloader.currentRequest);
            assertNull(downloader.fileWriter);
        }
    }

    @Test
    public void downloadsTheMovieIntoTheCacheInRanges() throws Exception {
        publish();
        Callback callback = new Callback(true, Priority.DEFAULT);
        download(0, callback);
        assertCached(callback);
    }

    @Test
    public void stopsWhenNoMoreDataIsNeededAndResumesOnRequest() throws Exception {
        publish();
        Callback callback = new Callback(false, Priority.DEFAULT);
        download(0, callback);
        // needsData starts false, so the test waits for onStopped.
        assertTrue(callback.stopped.await(10, TimeUnit.SECONDS));
        // Set before onMoreDataNeeded so the downloader sees true when it asks again.
        callback.needsData = true;
        callback.progressListener.onMoreDataNeeded();
        assertCached(callback);
    }

    @Test
    public void retriesAMissingMovieUntilItExists() throws Exception {
        // IMMEDIATE is the largest Priority value, which its enum says is retried soonest.
        Callback callback = new Callback(true, Priority.IMMEDIATE);
        MovieCacheDownloader downloader = download(0, callback);
        // The movie is not published yet, so the first request fails; the test waits for isFailed
        // before publishing.
        for (int i = 0; i < 1000 && !downloader.isFailed(); i++) Thread.sleep(5);
        publish();
        // the retry waits on the handler's clock, which only the test moves on
        for (int i = 0; i < 500 && !callback.finished.await(10, TimeUnit.MILLISECONDS); i++) {
            // Each round waits 10 ms of real time for onFinished and then moves the clock 200 ms,
            // allowing up to 100 s of handler time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        }
        assertCached(callback);
    }

    @Test
    public void anEntryAlreadyWholeFinishesThroughRangeNotSatisfiable() throws Exception {
        publish();
        // The whole movie is written into the entry directly, bypassing the downloader.
        storage.fileStore.contentStorage.write(cacheManager.getId(), movie);
        Callback callback = new Callback(true, Priority.DEFAULT);
        // Starting at 300,000, the movie's end, asks for a range past the content, which the
        // test's name expects to be answered with 416; the downloader must still finish and
        // complete the entry.
        download(movie.length, callback);
        assertCached(callback);
    }

    @Test
    public void aStorageErrorCancelsTheRequest() throws Exception {
        publish();
        // a folder in the movie file's place fails every write
        assertTrue(new File(storage.fileStore.contentStorage.root, cacheManager.getId()).mkdirs());
        // The download is expected to fail and to drop both its request and its writer.
        assertFailedAndEnded(download(0, new Callback(true, Priority.DEFAULT)));
    }

    @Test
    public void aRangeResponseWithoutTheMovieLengthFailsTheRequest() throws Exception {
        ConnectionFactory lengthUnknown = new ConnectionFactory() {
            @Override
            public HttpURLConnection open(String url) throws java.io.IOException {
                return new HttpURLConnection(new URL(url)) {
                    @Override public int getResponseCode() { return HTTP_PARTIAL; }
                    @Override public String getHeaderField(String name) { return "Content-Range".equals(name) ? "bytes 0-65535/*" : null; }
                    // Offers the movie's first 65,536 bytes, matching the claimed range.
                    @Override public InputStream getInputStream() { return new ByteArrayInputStream(movie, 0, 65536); }
                    // Connect and disconnect do nothing, so no network is touched.
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public boolean usingProxy() { return false; }
                };
            }
        };
        assertFailedAndEnded(download(0, new Callback(true, Priority.DEFAULT), lengthUnknown));
    }
}
