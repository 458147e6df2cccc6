package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

public class TaskTiming {
    // delay before the task is due, in milliseconds
    public final long delayMs;
    @NonNull public final TaskPriority priority;

    public TaskTiming(final long delayMs, @NonNull final TaskPriority priority) {
        this.delayMs = delayMs;
        this.priority = priority;
    }
}
