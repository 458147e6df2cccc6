/*
 * Bundles what choosing an ad needs: the slot and device, a suppression setting, the candidate ads
 * and per-request exclusions.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdCandidate;

import java.util.List;
import java.util.Set;

public class AdSelectionRequest {
    public static class Settings {
        // share of the requests that are suppressed, from 0 to 1
        public final double suppressionRate;

        public Settings(final double suppressionRate) {
            this.suppressionRate = suppressionRate;
        }
    }

    public static class Options {
        /**
         * Ad ids that AdFilter rejects for this request, whatever their slot or OS version.
         */
        @NonNull public final Set<String> excludedAdIds;

        public Options(@NonNull final Set<String> excludedAdIds) {
            this.excludedAdIds = excludedAdIds;
        }
    }

    @NonNull public final AdContext adContext;
    @NonNull public final Settings settings;
    /**
     * AdFilter checks each candidate against adContext's slot and device and against these
     * options.
     */
    @NonNull public final List<AdCandidate> candidates;
    @NonNull public final Options options;

    public AdSelectionRequest(@NonNull final AdContext adContext, @NonNull final Settings settings, @NonNull final List<AdCandidate> candidates, @NonNull final Options options) {
        this.adContext = adContext;
        this.settings = settings;
        this.candidates = candidates;
        this.options = options;
    }
}
