/*
 * Tests AdSelector with a Random whose nextDouble pops scripted values from draws, so every random
 * choice is fixed and a test can check that all of them were used. Candidates get a real
 * CacheStorage in a temp folder, and a cached candidate is marked complete without any movie being
 * downloaded. Each select call uses slot "top", device 30, settings 0.1 and "excluded" in the
 * options.
 */
package com.elvovia.ad.internal.adselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.AdCandidate;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdFilter;
import com.elvovia.ad.internal.CachedAdSource;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdSelectionRequest;
import com.elvovia.ad.internal.context.CacheStore;
import com.elvovia.ad.internal.context.CachedAd;
import com.elvovia.ad.internal.context.DeviceInfo;
import com.elvovia.ad.internal.handler.HandlerProvider;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.Result;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdSelectorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Deque<Double> draws = new ArrayDeque<>();
    private final CachedAdSource source = new CachedAdSource();
    private CacheStore store;
    private AdSelector selector;

    @Before
    public void setUp() {
        CacheStorage storage = new CacheStorage(new StorageManager(folder.getRoot()), new HandlerProvider(), new Clock(), new ErrorReporter());
        assertTrue(storage.restore(1).isSuccess);
        store = new CacheStore(storage);
        Random random = new Random() {
            @Override
            public double nextDouble() {
                // removeFirst throws on an empty deque, so any draw the test did not script makes
                // it fail.
                return draws.removeFirst();
            }
        };
        selector = new AdSelector(new AdFilter(), store, random, source);
    }

    private AdCandidate candidate(String adId, double weight, String slot, int minOsVersion, boolean cached) {
        Ad ad = new Ad(adId, "http://movies/" + adId + ".mp4", false);
        store.ads.put(adId, ad);
        // complete() records the movie file's length, which is 0 for a file that does not exist,
        // and so marks the entry complete with no movie.
        if (cached) assertTrue(store.cacheStorage.getHandle(ad).complete().isSuccess);
        return new AdCandidate(adId, weight, Set.of(slot), minOsVersion);
    }

    private Result<CachedAd> select(List<AdCandidate> candidates, Double... draws) {
        this.draws.addAll(Arrays.asList(draws));
        return selector.selectAd(new AdSelectionRequest(
                new AdContext("top", new DeviceInfo(30)),
                new AdSelectionRequest.Settings(0.1),
                candidates,
                new AdSelectionRequest.Options(Set.of("excluded"))));
    }

    @Test
    public void drawsByWeightAndDropsACandidateWhoseMovieIsNotCached() {
        // Three draws are scripted: 0.5 passes the suppression check against 0.1, and the other
        // two are the weighted picks traced below.
        List<AdCandidate> candidates = Arrays.asList(
                candidate("a", 1, "top", 21, true),
                candidate("b", 1, "top", 21, false),
                candidate("c", 2, "top", 21, true));

        // 0.3 of weight 4 falls on b, which is not cached; 0.5 of weight 3 then falls on c
        Result<CachedAd> result = select(candidates, 0.5, 0.3, 0.5);

        assertTrue(result.isSuccess);
        assertEquals("c", result.value.ad.adId);
        // Every scripted draw was used, and no further draw was asked for.
        assertTrue(draws.isEmpty());
    }

    @Test
    public void suppressionFiltersAndErrors() {
        // Each candidate fails one filter: slot bottom instead of top, a minimum of 31 above
        // device 30, and an id listed in the options.
        List<AdCandidate> candidates = Arrays.asList(
                candidate("other-slot", 1, "bottom", 21, true),
                candidate("new-os", 1, "top", 31, true),
                candidate("excluded", 1, "top", 21, true));

        // 0.05 is under 0.1, so suppression is reported from the single draw.
        assertEquals(ErrorCode.SUPPRESSED, select(candidates, 0.05).error.code);
        // 0.5 passes suppression; all three candidates are filtered out, so no weighted draw is
        // made and NO_CACHED_AD is returned.
        assertEquals(ErrorCode.NO_CACHED_AD, select(candidates, 0.5).error.code);
        AdError cachingError = new AdError(ErrorCode.HTTP_STATUS_ERROR);
        source.lastError = cachingError;
        // With a last caching error set, that very object is returned instead of NO_CACHED_AD.
        assertSame(cachingError, select(candidates, 0.5).error);
    }
}
