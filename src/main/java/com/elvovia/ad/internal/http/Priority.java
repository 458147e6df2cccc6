package com.elvovia.ad.internal.http;

// download priority; a larger value is served first and retried sooner.
public enum Priority {
    DEFAULT(0),
    HIGH(1),
    IMMEDIATE(2);

    public final int value;

    Priority(final int value) {
        this.value = value;
    }
}
