package com.elvovia.ad;

import android.util.Log;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

// reports errors and messages of the sdk to the log.
public class ErrorReporter {
    @NonNull public static final String TAG = "ElvoviaAd";

    public void reportError(@NonNull final AdError error) {
        Log.e(TAG, error.getDescription(), error.throwable);
    }

    public void reportMessage(@NonNull final String message) {
        Log.w(TAG, message);
    }
}
