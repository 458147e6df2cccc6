package com.elvovia.ad.internal.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

// provides the handler of the IO thread, started on first use.
public class HandlerProvider {
    @NonNull public final Object lock = new Object();
    @Nullable public HandlerThread thread; // @GuardedBy("lock")
    @Nullable public Handler handler; // @GuardedBy("lock")

    // null when the IO thread's looper is gone.
    @Nullable
    public Handler getHandler() {
        synchronized (lock) {
            if (thread == null) {
                thread = new HandlerThread("ElvoviaAdIO");
                thread.start();
            }
            final Looper looper = thread.getLooper();
            if (looper == null) return null;
            if (handler == null) handler = new Handler(looper);
            return handler;
        }
    }
}
