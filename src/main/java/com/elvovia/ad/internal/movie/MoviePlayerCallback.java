package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

// events of the movie player; implemented by the caller.
public interface MoviePlayerCallback {
    /**
     * gets each error the player reports; the tests collect them in a list
     */
    void onError(@NonNull AdError error);
}
