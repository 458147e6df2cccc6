package com.elvovia.ad.internal.util;

public class Clock {
    // current time in milliseconds
    public long now() {
        return System.currentTimeMillis();
    }
}
