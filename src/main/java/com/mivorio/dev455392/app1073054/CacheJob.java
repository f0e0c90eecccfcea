/*
 * Carries one cancel flag that a worker polls with isCancelled(); once the flag is set, nothing
 * clears it.
 */
package com.mivorio.dev455392.app1073054;

/**
 * A cancellation token for a cache load or save running on a worker thread. cancel() comes from
 * the main thread, so the flag is volatile.
 */
public class CacheJob {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
