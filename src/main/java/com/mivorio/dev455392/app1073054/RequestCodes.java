/*
 * A single process-wide atomic counter: the first call returns 1001 and each later call one more,
 * with no locking across threads.
 */
package com.mivorio.dev455392.app1073054;

import java.util.concurrent.atomic.AtomicInteger;

/** A fresh request code for each PendingIntent, so that one never replaces another's extras. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    static int next() {
        return last.incrementAndGet();
    }
}
