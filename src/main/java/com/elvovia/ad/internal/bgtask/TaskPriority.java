package com.elvovia.ad.internal.bgtask;

// the task with the lowest value runs first.
public enum TaskPriority {
    HIGH(0),
    NORMAL(1),
    LOW(2);

    public final int value;

    TaskPriority(final int value) {
        this.value = value;
    }
}
