/*
 * Picks one cached ad for a selection request. A random draw may suppress the request first;
 * otherwise the candidates that pass the filter are drawn by weight, without replacement, until
 * one of them has a cached ad in the store. On failure it returns the cached ad source's last
 * error, or a no-cached-ad error when that source reports none. The same Random drives the
 * suppression check and every draw.
 */
package com.elvovia.ad.internal.adselector;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdCandidate;
import com.elvovia.ad.internal.CachedAdSource;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.AdFilter;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.CachedAd;
import com.elvovia.ad.internal.context.CacheStore;
import com.elvovia.ad.internal.context.AdSelectionRequest;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdSelector {
    @NonNull public final AdFilter filter;
    @NonNull public final CacheStore contextStore;
    @NonNull public final Random random;
    @NonNull public final CachedAdSource cachedAdSource;

    public AdSelector(
            @NonNull final AdFilter filter,
            @NonNull final CacheStore contextStore,
            @NonNull final Random random,
            @NonNull final CachedAdSource cachedAdSource) {
        this.filter = filter;
        this.contextStore = contextStore;
        this.random = random;
        this.cachedAdSource = cachedAdSource;
    }

    /**
     * With suppressionRate 0 the check never fires and with 1 it always does, because nextDouble
     * returns values in [0, 1).
     */
    public Result<CachedAd> selectAd(@NonNull final AdSelectionRequest adSelectionRequest) {
        final AdContext adContext = adSelectionRequest.adContext;
        // Randomly suppress the request
        if (random.nextDouble() < adSelectionRequest.settings.suppressionRate) return Result.error(ErrorCode.SUPPRESSED);
        // Apply filters
        final List<AdCandidate> candidates = new ArrayList<>();
        for (final AdCandidate candidate : adSelectionRequest.candidates) {
            if (filter.isEligible(candidate, adContext.slot, adContext.device, adSelectionRequest.options)) {
                candidates.add(candidate);
            }
        }
        // Select ad candidates by weight; a candidate without a cached ad is dropped and the next one is drawn
        while (!candidates.isEmpty()) {
            // Create cumulative weight mapping (probability break points).
            final double[] cumulativeWeights = new double[candidates.size()];
            // Each slot holds the sum of the weights before its candidate, so weights 2, 3, 5 give
            // [0, 2, 5] and a total of 10.
            double weightSum = 0.0;
            int i = 0;
            for (final AdCandidate candidate : candidates) {
                cumulativeWeights[i] = weightSum;
                weightSum += candidate.weight;
                i++;
            }
            // Select ad candidate by weight
            final double selectedWeight = random.nextDouble() * weightSum;
            int j = -1;
            // Candidate k owns [cumulativeWeights[k], cumulativeWeights[k + 1]), and the last
            // candidate has no upper break point, so the loop stops one short; a draw of 3.0 lands
            // on index 1, while 6.0 matches nothing.
            for (int k = 0; k < cumulativeWeights.length - 1; k++) {
                if (cumulativeWeights[k] <= selectedWeight && selectedWeight < cumulativeWeights[k + 1]) {
                    j = k;
                    break;
                }
            }
            // Draws past the last break point go to the last candidate, which also covers a single
            // candidate and all-zero weights.
            if (j == -1) {
                j = cumulativeWeights.length - 1;
            }
            // Removing the drawn candidate shrinks the list on every pass, so the loop ends once
            // each eligible candidate has been tried.
            final AdCandidate selectedCandidate = candidates.remove(j);
            final CachedAd cachedAd = contextStore.findCachedAd(selectedCandidate.adId);
            if (cachedAd != null) {
                return Result.success(cachedAd);
            }
        }
        final AdError cachedAdError = cachedAdSource.getLastError();
        return Result.failure((null == cachedAdError) ? new AdError(ErrorCode.NO_CACHED_AD) : cachedAdError);
    }
}
