/*
 * Hands a download callback's request for more data to its downloader, which then resumes from the
 * stopping state.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

public class MovieCacheProgressListener implements ProgressListener {
    @NonNull public final MovieCacheDownloader downloader;

    public MovieCacheProgressListener(@NonNull final MovieCacheDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void onMoreDataNeeded() {
        downloader.resumeFromStopping();
    }
}
