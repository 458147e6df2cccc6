/*
 * carries a byte range of a buffer to a FileWriter so that the write can run later as a Runnable.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

// writes part of a received chunk; posted to the writer's handler
public class WriteTask implements Runnable {
    @NonNull public final FileWriter fileWriter;
    @NonNull public final byte[] data;
    public final int offset;
    public final int size;

    public WriteTask(@NonNull final FileWriter fileWriter, @NonNull final byte[] data, final int offset, final int size) {
        this.fileWriter = fileWriter;
        this.data = data;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public void run() {
        // offset indexes into data, not into the file; the file position comes from the writer,
        // which seeks to its own offset on the first write and continues sequentially after that.
        fileWriter.write(data, offset, size);
    }
}
