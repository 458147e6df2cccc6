/*
 * An error made of an error code with an optional message, throwable and earlier AdError;
 * getDescription chains them into one line of text.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AdError {
    @NonNull public final ErrorCode code;
    @Nullable public final String message;
    @Nullable public final Throwable throwable;
    // the error that led to this one
    @Nullable public final AdError cause;

    public AdError(@NonNull final ErrorCode code) {
        this(code, null, null, null);
    }

    public AdError(@NonNull final ErrorCode code, @Nullable final String message, @Nullable final Throwable throwable, @Nullable final AdError cause) {
        this.code = code;
        this.message = message;
        this.throwable = throwable;
        this.cause = cause;
    }

    @NonNull
    public String getDescription() {
        final StringBuilder description = new StringBuilder(code.name());
        if (message != null) description.append(": ").append(message);
        // Recurses through the cause chain, so an error with code STORAGE_IO_ERROR, message
        // "cannot read x" and a cause of plain AUDIO_TRACK_ERROR gives "STORAGE_IO_ERROR: cannot
        // read x (caused by AUDIO_TRACK_ERROR)".
        if (cause != null) description.append(" (caused by ").append(cause.getDescription()).append(')');
        return description.toString();
    }
}
