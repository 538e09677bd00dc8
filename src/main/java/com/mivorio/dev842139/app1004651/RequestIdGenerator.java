/*
 * One counter serves the whole process; incrementAndGet gives concurrent callers distinct values,
 * starting at 1.
 */
package com.mivorio.dev842139.app1004651;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new PendingIntent request code on each call. */
public final class RequestIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
