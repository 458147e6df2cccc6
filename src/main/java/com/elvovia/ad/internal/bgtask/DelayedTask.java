package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.util.Clock;

public class DelayedTask {
    @NonNull public final TaskTiming timing;
    // time from which the task is due; guarded by the queue's lock
    public long deadline;

    public DelayedTask(@NonNull final TaskTiming timing, @NonNull final Clock clock) {
        this.timing = timing;
        this.deadline = clock.now() + timing.delayMs;
    }
}
