/*
 * reports whether an operation succeeded, with an AdError on failure; success() leaves error null,
 * and failure() sets isSuccess false with the given error.
 */
package com.elvovia.ad.internal.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;

public class OperationResult {
    public final boolean isSuccess;
    @Nullable public final AdError error;

    public OperationResult(final boolean isSuccess, @Nullable final AdError error) {
        this.isSuccess = isSuccess;
        this.error = error;
    }

    public static OperationResult success() {
        return new OperationResult(true, null);
    }

    public static OperationResult failure(@NonNull final AdError error) {
        return new OperationResult(false, error);
    }
}
