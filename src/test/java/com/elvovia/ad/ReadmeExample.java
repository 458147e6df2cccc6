/*
 * Runs the whole path once. A 200,000-byte zero-filled movie is served from a temp folder, and a
 * MovieCacheDownloader, driven on its own handler thread, writes it into a restored CacheStorage
 * until the callback's onFinished fires and the entry reports complete. An AdSelector then picks
 * the ad from a CacheStore for slot "home". The outcome is printed and never asserted.
 */
package com.elvovia.ad;

import android.os.HandlerThread;

import com.elvovia.ad.internal.AdCandidate;
import com.elvovia.ad.internal.AdFilter;
import com.elvovia.ad.internal.CachedAdSource;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.adselector.AdSelector;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdSelectionRequest;
import com.elvovia.ad.internal.context.CacheStore;
import com.elvovia.ad.internal.context.CachedAd;
import com.elvovia.ad.internal.context.DeviceInfo;
import com.elvovia.ad.internal.handler.HandlerProvider;
import com.elvovia.ad.internal.http.Priority;
import com.elvovia.ad.internal.http.connection.ConnectionFactory;
import com.elvovia.ad.internal.http.movcache.DownloadCallback;
import com.elvovia.ad.internal.http.movcache.HandlerWrapper;
import com.elvovia.ad.internal.http.movcache.MovieCacheDownloader;
import com.elvovia.ad.internal.http.movcache.ProgressListener;
import com.elvovia.ad.internal.http.movcache.RequestNextTask;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.stubs.MovieServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The README's example: caches an ad's movie from the stand-in movie server, then selects the ad.
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    @Test
    public void run() throws Exception {
        File movies = Files.createTempDirectory("movies").toFile();
        Files.write(new File(movies, "spring.mp4").toPath(), new byte[200_000]);
        MovieServer server = new MovieServer(movies);

        CacheStorage storage = new CacheStorage(new StorageManager(Files.createTempDirectory("cache").toFile()),
                new HandlerProvider(), new Clock(), new ErrorReporter());
        storage.restore(1);
        Ad ad = new Ad("spring-sale", server.url("spring.mp4"), true);

        HandlerThread thread = new HandlerThread("downloads");
        thread.start();
        // A handler separate from the storage's IO thread; the wrapper's list may only be touched
        // on this handler's thread.
        HandlerWrapper wrapper = new HandlerWrapper(new android.os.Handler(thread.getLooper()));
        // Offset 0 starts the download at the movie's first byte.
        MovieCacheDownloader downloader = new MovieCacheDownloader(ad, storage.getHandle(ad), 0, new ConnectionFactory(), wrapper, 64 * 1024);
        CountDownLatch finished = new CountDownLatch(1);
        DownloadCallback callback = new DownloadCallback() {
            // requiresCompleteFile keeps requests unsplit, needsDataBeyond never lets the download
            // pause, and isActive turns false once onFinished has counted the latch down.
            public boolean requiresCompleteFile() { return true; }
            public boolean isActive() { return finished.getCount() > 0; }
            public boolean needsDataBeyond(int fileOffset) { return true; }
            public void start(int fileOffset, boolean fullyCached, ProgressListener listener, boolean stopping) { }
            public void onData(byte[] data, int offset, int size, int fileOffset) { }
            public void onFinished() { finished.countDown(); }
            public void onStopped() { }
            public Priority getPriority() { return Priority.DEFAULT; }
        };
        // Posted so that the list is changed, and the first RequestNextTask runs, on the download
        // handler's thread.
        wrapper.handler.post(() -> {
            wrapper.downloaders.add(downloader);
            downloader.addCallback(callback);
            new RequestNextTask(wrapper).run();
        });
        // The result of await is ignored; the loop below then polls every 10 ms until the cache's
        // handler has marked the entry complete.
        finished.await(30, TimeUnit.SECONDS);
        while (!storage.getHandle(ad).isComplete()) Thread.sleep(10);
        System.out.println("downloaded " + downloader.fileOffset + " bytes of " + ad.movieUrl);

        CacheStore store = new CacheStore(storage);
        // findCachedAd only answers ads in this map whose entry is complete, so the ad is added
        // after caching.
        store.ads.put(ad.adId, ad);
        // A fresh CachedAdSource holds no last error.
        AdSelector selector = new AdSelector(new AdFilter(), store, new Random(), new CachedAdSource());
        // The candidate's slot matches the context's, and its minimum of 21 is below the device's
        // 35; AdSelectorTest shows these two checks rejecting a candidate.
        Result<CachedAd> selected = selector.selectAd(new AdSelectionRequest(
                new AdContext("home", new DeviceInfo(35)),
                new AdSelectionRequest.Settings(0.0),
                List.of(new AdCandidate(ad.adId, 1.0, Set.of("home"), 21)),
                new AdSelectionRequest.Options(Set.of())));
        // On failure the Result carries an AdError instead of a value.
        System.out.println(selected.isSuccess ? "selected ad " + selected.value.ad.adId : "no ad: " + selected.error.getDescription());
        server.stop();
    }
}
