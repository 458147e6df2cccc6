package com.elvovia.ad.internal.cache;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.StorageDirectory;
import com.elvovia.ad.internal.util.OperationResult;

import java.io.File;
import java.nio.charset.StandardCharsets;

// one cache entry: the ad's movie file and its derived file, which marks the movie complete.
public class CacheManager {
    public interface CacheListener {
        void onStatusChanged();
    }

    @NonNull public final Object lock = new Object();
    // handler on which the entry's files are written
    @NonNull public final Handler handler;
    @NonNull public final StorageDirectory ad;
    @NonNull public final StorageDirectory metadata;
    public boolean complete; // @GuardedBy("lock")

    public CacheManager(@NonNull final Handler handler, @NonNull final StorageDirectory ad, @NonNull final StorageDirectory metadata, final boolean hasPrefetch) {
        this.handler = handler;
        this.ad = ad;
        this.metadata = metadata;
        this.complete = hasPrefetch;
    }

    @NonNull
    public String getId() {
        return ad.name;
    }

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    // marks the movie complete by writing the derived file with the movie's size
    public OperationResult complete() {
        final long size = new File(ad.root, ad.name).length();
        final OperationResult result = metadata.storage.write(metadata.name, String.valueOf(size).getBytes(StandardCharsets.UTF_8));
        if (result.isSuccess) {
            synchronized (lock) {
                complete = true;
            }
        }
        return result;
    }

    // a writer of the movie file from the offset on
    @NonNull
    public FileWriter createFileWriter(final int offset, @NonNull final FileWriter.StorageListener listener) {
        return new FileWriter(handler, new File(ad.root, ad.name), offset, listener);
    }
}
