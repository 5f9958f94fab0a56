/*
 * Supplies PendingIntent request codes that are unique across the process, from one shared
 * counter.
 */
package com.ralvitro.atiajur;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Each call returns a new value, so two PendingIntents for
 * equal intents stay separate objects.
 */
public class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        // The counter starts at 0, so the first code is 1; the atomic increment keeps codes
        // distinct across threads.
        return lastCode.incrementAndGet();
    }
}
