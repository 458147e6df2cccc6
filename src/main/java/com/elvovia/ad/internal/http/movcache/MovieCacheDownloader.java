/*
 * Downloads an ad's movie into its cache file step by step, starting from the offset already
 * stored, and passes each received chunk to the file writer and to every registered callback. It
 * reacts to events from the download request, the file writer and the cache manager, and moves
 * between WAITING, RUNNING, STOPPING, FINISHED and FAILED. Mutable fields are read and written
 * under lock, while requests, writers and callbacks are called only after the lock is released.
 * Outside work is posted to handlers: state changes go to the handler wrapper, writes to the
 * writer's handler, and completion to the cache manager's handler.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.cache.CacheCallback;
import com.elvovia.ad.internal.http.Priority;
import com.elvovia.ad.internal.http.client.DownloadListener;
import com.elvovia.ad.internal.http.client.DownloadRequest;
import com.elvovia.ad.internal.http.connection.ConnectionFactory;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.WriteTask;

import java.util.ArrayList;
import java.util.List;

public class MovieCacheDownloader implements DownloadListener, FileWriter.StorageListener, CacheManager.CacheListener {

    public final int requestSize;
    @NonNull public final Ad ad;
    @NonNull public final CacheManager cacheManager;
    @NonNull public final ConnectionFactory connectionFactory;
    @NonNull public final HandlerWrapper handlerWrapper;
    @NonNull public final ProgressListener progressListener;

    public MovieCacheDownloader(
            @NonNull final Ad ad,
            @NonNull final CacheManager cacheManager,
            // offset up to which the file is already downloaded
            final int initialOffset,
            @NonNull final ConnectionFactory connectionFactory,
            @NonNull final HandlerWrapper handlerWrapper,
            final int requestSize) {
        this.ad = ad;
        this.cacheManager = cacheManager;
        this.connectionFactory = connectionFactory;
        this.handlerWrapper = handlerWrapper;
        this.requestSize = requestSize;
        this.lock = new Object();
        this.currentRequest = null; // @GuardedBy("lock")
        this.fileWriter = null; // @GuardedBy("lock")
        this.callbacks = new ArrayList<>(); // @GuardedBy("lock")
        this.contentComplete = false; // @GuardedBy("lock")
        this.retryCount = 0; // @GuardedBy("lock")
        this.hasCompleteCallback = false; // @GuardedBy("lock")
        this.fileOffset = initialOffset; // @GuardedBy("lock")
        // When cacheManager.isComplete() reports true, the downloader starts in FINISHED, so
        // startIfWaiting never issues a request for it.
        this.fullyCached = cacheManager.isComplete(); // @GuardedBy("lock")
        this.state = this.fullyCached ? State.FINISHED : State.WAITING; // @GuardedBy("lock")
        progressListener = new MovieCacheProgressListener(this);
    }

    // Downloader's internal state. All access must be guarded by the lock.
    public enum State {
        WAITING,
        RUNNING,
        STOPPING,
        FINISHED,
        FAILED
    }

    @NonNull public final Object lock;
    // the request currently being processed; reset to null when the request ends, fails or
    // the download finishes.
    public DownloadRequest currentRequest;
    // current fileWriter. initially null.
    public FileWriter fileWriter;
    // offset up to which the file has been downloaded
    public int fileOffset;
    // Indicates if a requested file instance has been completely downloaded.
    // Once this variable is set to true, the value won't be changed.
    public boolean fullyCached;
    // The list of callbacks which will be notified of start/progress/finished events of this
    // downloader.
    public List<DownloadCallback> callbacks;
    /**
     * Count of retries so far; only prepareRetry raises it, and getRetryDelay uses it as the
     * number of doublings.
     */
    public int retryCount;
    // This is used, upon resuming paused requests, to determine whether we should set the content
    // size parameter in the range request.
    public boolean hasCompleteCallback;

    // Position of the next byte expected from the current response.
    public int bytesReceived;
    // This variable will be set to true, when all data of the movie is read.
    public boolean contentComplete;
    // Current state of the downloader.
    public State state;

    // Delay before the next retry in milliseconds, doubled per retry (at most 10 times).
    public long getRetryDelay() {
        final List<DownloadCallback> callbacks;
        final int retries;
        synchronized (this.lock) {
            callbacks = this.callbacks;
            retries = this.retryCount;
        }
        // The base delay follows the highest active callback priority: 200 ms for IMMEDIATE, 1000
        // ms for HIGH and 15000 ms otherwise, including when no callback is active.
        int baseDelayMs;
        final Priority maxPriority = highestPriority(callbacks);
        switch (maxPriority) {
            case HIGH:
                baseDelayMs = 1000;
                break;
            case IMMEDIATE:
                baseDelayMs = 200;
                break;
            default:
                baseDelayMs = 15000;
                break;
        }
        final int doublings = Math.min(retries, 10);
        // For example HIGH after 3 retries gives 1000 << 3 = 8000 ms; the cap limits the default
        // case to 15000 << 10 = 15,360,000 ms.
        return ((long) baseDelayMs) << doublings;
    }

    public void addCallback(@NonNull final DownloadCallback callback) {
        final boolean hasCompleteCallback = callback.requiresCompleteFile();
        final boolean stopping;
        final int fw;
        final boolean fc;
        synchronized (lock) {
            // The list is rebuilt rather than changed in place, and inactive callbacks are dropped
            // on the way, so snapshots that other methods take under the lock stay unchanged while
            // they iterate them outside it.
            final List<DownloadCallback> newAll = new ArrayList<>();
            for (final DownloadCallback p : this.callbacks) {
                if (p.isActive()) {
                    newAll.add(p);
                }
            }
            newAll.add(callback);
            this.callbacks = newAll;
            // Once any callback has needed the complete file, the flag stays true for the rest of
            // this downloader's life.
            if ((!this.hasCompleteCallback) && hasCompleteCallback) {
                this.hasCompleteCallback = true;
            }
            stopping = (this.state == State.STOPPING);
            fw = this.fileOffset;
            fc = this.fullyCached;
        }
        // A stopped download restarts only when the new callback needs bytes past the stored
        // offset; otherwise the callback is started with the final flag set and nothing resumes.
        if (stopping) {
            if (callback.needsDataBeyond(fw)) {
                callback.start(fw, fc, this.progressListener, false);
                this.resumeFromStopping();
            } else {
                callback.start(fw, fc, this.progressListener, true);
            }
        } else {
            callback.start(fw, fc, this.progressListener, false);
        }
    }

    @Override
    public void onStorageError(@NonNull final AdError error) {
        final FileWriter fw;
        synchronized (lock) {
            fw = this.fileWriter;
            this.fileWriter = null;
        }
        // The writer is detached under the lock and closed after it, so a later onDataReceived
        // creates a fresh writer instead of reusing the closed one.
        if (fw != null) fw.close();
        this.failAndCancel(error);
        this.handlerWrapper.handler.post(new StateChangeTask(this.handlerWrapper, this));
    }

    @Override
    public void onRequestAborted() {
        final FileWriter fw;
        synchronized (lock) {
            this.currentRequest = null;
            fw = this.fileWriter;
            this.fileWriter = null;
            // An aborted running download goes back to WAITING so startIfWaiting can begin again
            // from fileOffset; other states are kept.
            if (this.state == State.RUNNING) {
                this.state = State.WAITING;
            }
        }
        if (fw != null) fw.close();
        this.handlerWrapper.handler.post(new StateChangeTask(this.handlerWrapper, this));
    }

    @Override
    public void onStatusChanged() {
        this.handlerWrapper.handler.post(new StateChangeTask(this.handlerWrapper, this));
    }

    @Override
    public void onResponseError(@NonNull final AdError error) {
        this.failAndCancel(error);
    }

    @Override
    public void onRequestError(@NonNull final AdError error) {
        final FileWriter fw;
        synchronized (lock) {
            this.currentRequest = null;
            fw = this.fileWriter;
            this.fileWriter = null;
        }
        if (fw != null) fw.close();
        // Request errors end in FAILED, and only prepareRetry returns the downloader from there to
        // WAITING.
        this.markFailed();
        this.handlerWrapper.handler.post(new StateChangeTask(this.handlerWrapper, this));
    }

    @Override
    public void onRequestFinished() {
        final List<DownloadCallback> cb;
        final FileWriter fw;
        final boolean fc, hc;
        final int fo;
        synchronized (lock) {
            // Events that arrive after a stop, failure or finish are ignored.
            if (this.state != State.RUNNING) return;
            fw = this.fileWriter;
            fo = this.fileOffset;
            fc = this.contentComplete;
            hc = this.hasCompleteCallback;
            cb = this.callbacks;
            // When the whole movie has been read, state and references are settled inside the lock
            // before any callback gets onFinished.
            if (this.contentComplete) {
                this.state = State.FINISHED;
                this.fullyCached = true;
                this.currentRequest = null;
                this.fileWriter = null;
            }
        }
        if (fc) {
            if (fw != null) fw.close();
            for (final DownloadCallback p : cb) {
                p.onFinished();
            }
            // The cache manager learns of completion on its own handler, after every callback has
            // received onFinished.
            cacheManager.handler.post(new CacheCallback(cacheManager, this));
        } else {
            boolean shouldResumeDownload = false;
            for (final DownloadCallback p : cb) {
                // The request ended before the end of the content, so another request is needed
                // only if some active callback still wants bytes past fo.
                if (p.isActive() && p.needsDataBeyond(fo)) {
                    // we need to resume download
                    shouldResumeDownload = true;
                    break;
                }
            }
            if (shouldResumeDownload) {
                // Create the new request first, then publish it under the lock.
                final DownloadRequest newRequest = new DownloadRequest(ad, this, connectionFactory);
                synchronized (lock) {
                    this.currentRequest = newRequest;
                }
                // The new request starts at the stored offset while the state stays RUNNING; its
                // length is requestSize, or 0 once a callback has needed the complete file.
                newRequest.start(fo, (!hc) ? this.requestSize : 0);
            } else {
                synchronized (lock) {
                    // When no callback needs more data, the download pauses in STOPPING, and
                    // addCallback can later resume it through resumeFromStopping.
                    this.state = State.STOPPING;
                    this.currentRequest = null;
                    this.fileWriter = null;
                }
                if (fw != null) fw.close();
                for (final DownloadCallback p : cb) {
                    p.onStopped();
                }
                this.handlerWrapper.handler.post(new StateChangeTask(this.handlerWrapper, this));
            }
        }
    }

    @Override
    public void onContentLength(final int contentLength) {
        final int fo;
        synchronized (lock) {
            fo = this.fileOffset;
            // A stored offset at or past the reported length means the file is already whole, for
            // example 5000 stored bytes against a length of 5000; a shorter stored file is a size
            // mismatch and fails the download.
            if (fo >= contentLength) {
                this.contentComplete = true;
                return;
            }
        }
        this.failAndCancel(new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_RANGE_RESPONSE_ERROR_MISMATCH_DOWNLOADED_FILE_SIZE));
    }

    @Override
    public void onRangeResponse(final int requestedBegin, final int sentEnd, final int contentLength) {
        AdError error = null;
        synchronized (lock) {
            // A response that starts past the stored offset would leave a gap in the file, for
            // example 1000 bytes stored but a range that begins at 1200.
            if (this.fileOffset < requestedBegin) {
                error = new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_DISCONTINUOUS_RESPONSE_DATA);
            }
            // Bytes 1000 to 1999 of a 2000-byte movie end at its last byte, so that range
            // completes the content.
            this.contentComplete = (sentEnd + 1 == contentLength);
            // Later chunks are placed from the requested start, which lets onDataReceived skip any
            // part that overlaps bytes already stored.
            this.bytesReceived = requestedBegin;
        }
        if (null != error) this.failAndCancel(error);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDataReceived(@NonNull final byte[] data, final int dataSize) {
        final FileWriter fw;
        final int bytesReceived, fo;
        final List<DownloadCallback> callbacks;
        synchronized (this.lock) {
            // bytesReceived is where this chunk starts in the file, and fo is where the stored
            // data ended before it.
            bytesReceived = this.bytesReceived;
            fo = this.fileOffset;
            this.bytesReceived += dataSize;
            // this callback is late
            if (this.bytesReceived <= this.fileOffset) return;
            fw = this.fileWriter;
            // A chunk ending at or before the old offset was dropped above, and only the part past
            // that offset is new: with 1000 bytes stored and a 300-byte chunk starting at 900, 100
            // bytes are skipped, 200 are written and fileOffset becomes 1200.
            this.fileOffset = this.bytesReceived;
            callbacks = this.callbacks;
        }
        FileWriter newFw = fw;
        if (newFw == null) {
            // The writer is created lazily at the old offset for the first new chunk after a
            // start, or after the previous writer was detached.
            newFw = this.cacheManager.createFileWriter(fo, this);
            synchronized (lock) {
                this.fileWriter = newFw;
            }
        }
        // Writes run on the writer's handler, and callbacks receive the same slice of data
        // together with its file position fo.
        newFw.handler.post(new WriteTask(newFw, data, fo - bytesReceived, dataSize - (fo - bytesReceived)));
        for (final DownloadCallback callback : callbacks) {
            callback.onData(data, fo - bytesReceived, dataSize - (fo - bytesReceived), fo);
        }
    }

    @Override
    public void onFullContentResponse() {
        synchronized (this.lock) {
            // A full response restarts from byte 0, so onDataReceived discards everything up to
            // fileOffset and appends only the rest.
            this.contentComplete = true;
            this.bytesReceived = 0;
        }
    }

    public final void failAndCancel(@NonNull final AdError error) {
        // The state becomes FAILED before the request is cancelled, and the cancel happens outside
        // the lock.
        this.markFailed();
        final DownloadRequest r;
        synchronized (this.lock) {
            r = this.currentRequest;
        }
        if (r != null) r.cancel();
    }

    public void cancelRequest() {
        final DownloadRequest r;
        synchronized (this.lock) {
            // Only a running download has a request to cancel.
            if (this.state != State.RUNNING) return;
            r = this.currentRequest;
        }
        r.cancel();
    }

    public Priority getPriority() {
        final List<DownloadCallback> callbacks;
        synchronized (this.lock) {
            callbacks = this.callbacks;
        }
        return highestPriority(callbacks);
    }

    public boolean hasActiveCallbacks() {
        final List<DownloadCallback> callbacks;
        synchronized (this.lock) {
            // If this is finished, we should ignore the callbacks. If this is not finished, we
            // need to consider the callbacks.
            if (this.state == State.FINISHED) return false;
            callbacks = this.callbacks;
        }
        for (final DownloadCallback l : callbacks) {
            if (l.isActive()) {
                return true;
            }
        }
        return false;
    }

    public boolean isFailed() {
        synchronized (this.lock) {
            return (State.FAILED == this.state);
        }
    }

    public boolean isWaiting() {
        synchronized (this.lock) {
            return (State.WAITING == this.state);
        }
    }

    public final void markFailed() {
        synchronized (this.lock) {
            this.state = State.FAILED;
        }
    }

    /**
     * Each retry moves FAILED back to WAITING and adds one doubling to getRetryDelay; in any other
     * state the call does nothing.
     */
    public void prepareRetry() {
        synchronized (this.lock) {
            if (this.state != State.FAILED) return;
            this.state = State.WAITING;
            this.retryCount += 1;
        }
    }

    public final void resumeFromStopping() {
        synchronized (this.lock) {
            if (this.state != State.STOPPING) return;
            this.state = State.WAITING;
        }
        // The restart is posted to the handler rather than run on the caller's thread.
        this.handlerWrapper.handler.post(new RequestNextTask(this.handlerWrapper));
    }

    /**
     * Returns true only when this call moved the downloader from WAITING to RUNNING; the request
     * is built outside the lock and then published together with the new state.
     */
    public boolean startIfWaiting() {
        final int fo;
        final boolean hc;
        synchronized (this.lock) {
            if (this.state != State.WAITING) return false;
            fo = this.fileOffset;
            hc = this.hasCompleteCallback;
        }
        final DownloadRequest newRequest = new DownloadRequest(ad, this, connectionFactory);
        synchronized (this.lock) {
            this.state = State.RUNNING;
            this.currentRequest = newRequest;
        }
        newRequest.start(fo, (!hc) ? this.requestSize : 0);
        return true;
    }

    /**
     * Starts from DEFAULT, so the result never has a lower value than DEFAULT; inactive callbacks
     * are skipped, and on equal values the earlier one is kept.
     */
    public static Priority highestPriority(@NonNull final List<DownloadCallback> cb){
        Priority p = Priority.DEFAULT;
        for (final DownloadCallback l : cb) {
            if (!l.isActive()) continue;
            final Priority pr = l.getPriority();
            if (pr.value > p.value) {
                p = pr;
            }
        }
        return p;
    }
}
