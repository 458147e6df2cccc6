package com.elvovia.ad.internal.storage;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// writes a file from an offset on; every write and the close run on the handler, in order.
public class FileWriter {
    public interface StorageListener {
        void onStorageError(@NonNull AdError error);
    }

    @NonNull public final Handler handler;
    @NonNull public final File file;
    public final int offset;
    @NonNull public final StorageListener listener;
    // opened by the first write; touched only on the handler's thread
    @Nullable public RandomAccessFile output;

    public FileWriter(@NonNull final Handler handler, @NonNull final File file, final int offset, @NonNull final StorageListener listener) {
        this.handler = handler;
        this.file = file;
        this.offset = offset;
        this.listener = listener;
    }

    // runs on the handler
    public void write(@NonNull final byte[] data, final int dataOffset, final int size) {
        try {
            if (output == null) {
                output = new RandomAccessFile(file, "rw");
                output.seek(offset);
            }
            output.write(data, dataOffset, size);
        } catch (IOException e) {
            listener.onStorageError(new AdError(ErrorCode.STORAGE_IO_ERROR, "cannot write " + file, e, null));
        }
    }

    // closes the file after the writes queued before
    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (output == null) return;
                try {
                    output.close();
                } catch (IOException e) {
                    listener.onStorageError(new AdError(ErrorCode.STORAGE_IO_ERROR, "cannot close " + file, e, null));
                }
                output = null;
            }
        });
    }
}
