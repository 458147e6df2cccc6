/*
 * pairs a success flag with either a value or an AdError, as a generic operation result.
 */
package com.elvovia.ad.internal.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

public class Result<T> {
    public final boolean isSuccess;
    @Nullable public final T value;
    @Nullable public final AdError error;

    public Result(final boolean isSuccess, @Nullable final T value, @Nullable final AdError error) {
        this.isSuccess = isSuccess;
        this.value = value;
        this.error = error;
    }

    /**
     * a null value still counts as a success, so callers must check isSuccess rather than value.
     */
    public static <T> Result<T> success(@Nullable final T value) {
        return new Result<>(true, value, null);
    }

    public static <T> Result<T> failure(@NonNull final AdError error) {
        return new Result<>(false, null, error);
    }

    /**
     * wraps a bare ErrorCode in a new AdError, so error(code) yields isSuccess false and value
     * null.
     */
    public static <T> Result<T> error(@NonNull final ErrorCode code) {
        return failure(new AdError(code));
    }
}
