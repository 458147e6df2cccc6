package com.elvovia.ad.internal.bgtask;

import androidx.annotation.Nullable;

public class TaskResult {
    // the task that is due, or null when none is
    @Nullable public final DelayedTask task;
    // when no task is due, the earliest deadline to wait for
    public final long nextDeadline;

    public TaskResult(@Nullable final DelayedTask task, final long nextDeadline) {
        this.task = task;
        this.nextDeadline = nextDeadline;
    }
}
