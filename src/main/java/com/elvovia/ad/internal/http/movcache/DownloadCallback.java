package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.http.Priority;

// a user of a movie download; implemented by the caller.
public interface DownloadCallback {
    // true when the whole file is needed, so that requests are not split
    boolean requiresCompleteFile();

    boolean isActive();

    boolean needsDataBeyond(int fileOffset);

    // called once when added: the data up to fileOffset is already in the cache
    void start(int fileOffset, boolean fullyCached, @NonNull ProgressListener progressListener, boolean stopping);

    void onData(@NonNull byte[] data, int offset, int size, int fileOffset);

    void onFinished();

    // the download paused; ProgressListener resumes it
    void onStopped();

    @NonNull
    Priority getPriority();
}
