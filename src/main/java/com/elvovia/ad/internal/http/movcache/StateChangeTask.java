/*
 * Runs on the handler's thread because it edits HandlerWrapper's downloader list, and it always
 * ends by letting RequestNextTask start the next download.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

// after a downloader's state changed: retries it when it failed, drops it when it is done with.
public class StateChangeTask implements Runnable {
    @NonNull public final HandlerWrapper handlerWrapper;
    @NonNull public final MovieCacheDownloader downloader;

    public StateChangeTask(@NonNull final HandlerWrapper handlerWrapper, @NonNull final MovieCacheDownloader downloader) {
        this.handlerWrapper = handlerWrapper;
        this.downloader = downloader;
    }

    @Override
    public void run() {
        final boolean running;
        synchronized (downloader.lock) {
            // Read under the lock, so a downloader that is still running is never removed, even
            // when it has no active callbacks.
            running = downloader.state == MovieCacheDownloader.State.RUNNING;
        }
        final boolean active = downloader.hasActiveCallbacks();
        if (downloader.isFailed() && active) {
            // The retry waits getRetryDelay milliseconds, then resets the downloader and schedules
            // again; RequestNextTask also runs at once below, so other downloads may start
            // meanwhile.
            handlerWrapper.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloader.prepareRetry();
                    new RequestNextTask(handlerWrapper).run();
                }
            }, downloader.getRetryDelay());
        } else if (!active && !running) {
            // finished, or no callback wants it any more
            handlerWrapper.downloaders.remove(downloader);
        }
        new RequestNextTask(handlerWrapper).run();
    }
}
