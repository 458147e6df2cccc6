/*
 * Scans the shared downloader list, taking each downloader's lock only to read its state, and
 * hands the chosen one to startIfWaiting, scanning again when that start does not take.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

// while no downloader runs, starts the waiting one with active callbacks and the highest priority.
public class RequestNextTask implements Runnable {
    @NonNull public final HandlerWrapper handlerWrapper;

    public RequestNextTask(@NonNull final HandlerWrapper handlerWrapper) {
        this.handlerWrapper = handlerWrapper;
    }

    @Override
    public void run() {
        MovieCacheDownloader next;
        do {
            next = null;
            for (final MovieCacheDownloader d : handlerWrapper.downloaders) {
                synchronized (d.lock) {
                    // A single running downloader anywhere in the list ends the whole scan, so two
                    // never run together.
                    if (d.state == MovieCacheDownloader.State.RUNNING) return;
                }
                if (d.isWaiting() && d.hasActiveCallbacks()
                        && (next == null || d.getPriority().value > next.getPriority().value)) {
                    next = d;
                }
            }
        } while (next != null && !next.startIfWaiting());
    }
}
