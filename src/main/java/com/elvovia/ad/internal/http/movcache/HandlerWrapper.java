package com.elvovia.ad.internal.http.movcache;

import android.os.Handler;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

// schedules the movie downloaders one at a time on its handler.
public class HandlerWrapper {
    @NonNull public final Handler handler;
    // the downloaders to schedule; touched only on the handler's thread
    @NonNull public final List<MovieCacheDownloader> downloaders = new ArrayList<>();

    public HandlerWrapper(@NonNull final Handler handler) {
        this.handler = handler;
    }
}
