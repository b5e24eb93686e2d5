/*
 * Counts up from 1 in a shared AtomicInteger, so callers on different threads still each get a
 * distinct code.
 */
package com.pelveren.claudia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so two pending intents
 * never stand in for each other.
 */
final class RequestIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
