/*
 * Wraps one directory with small file operations that report failure as results carrying
 * STORAGE_IO_ERROR instead of throwing.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.OperationResult;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

// files in one folder on disk
public class ContentStorage {
    @NonNull public final File root;

    public ContentStorage(@NonNull final File root) {
        this.root = root;
    }

    public OperationResult initialize() {
        // A plain file at root makes both checks fail, which gives a failure result.
        if (root.isDirectory() || root.mkdirs()) return OperationResult.success();
        return OperationResult.failure(error("cannot create " + root, null));
    }

    public Result<Boolean> exists(@NonNull final String name) {
        // Never fails; a directory with this name counts as absent because isFile is false for it.
        return Result.success(new File(root, name).isFile());
    }

    public Result<FileContent> read(@NonNull final String name) {
        try {
            // Reads the whole file into memory at once.
            return Result.success(new FileContent(Files.readAllBytes(new File(root, name).toPath())));
        } catch (IOException e) {
            return Result.failure(error("cannot read " + name, e));
        }
    }

    public OperationResult write(@NonNull final String name, @NonNull final byte[] bytes) {
        // FileOutputStream truncates an existing file, so a write replaces its content rather than
        // appending to it.
        try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
            out.write(bytes);
            return OperationResult.success();
        } catch (IOException e) {
            return OperationResult.failure(error("cannot write " + name, e));
        }
    }

    // deleting a missing file succeeds
    public Result<Void> delete(@NonNull final String name) {
        final File file = new File(root, name);
        // delete returns false for a missing file, so the exists check turns that case into
        // success.
        if (file.delete() || !file.exists()) return Result.success(null);
        return Result.failure(error("cannot delete " + name, null));
    }

    public Result<List<String>> list() {
        final String[] names = root.list();
        // File.list gives null when root is not a directory or cannot be read.
        if (names == null) return Result.failure(error("cannot list " + root, null));
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove names.
        return Result.success(Arrays.asList(names));
    }

    @NonNull
    private static AdError error(@NonNull final String message, final Throwable throwable) {
        // All storage failures share one code and carry no earlier AdError.
        return new AdError(ErrorCode.STORAGE_IO_ERROR, message, throwable, null);
    }
}
