/*
 * Names the stages and outcomes of a playlist manager's load, expand and save jobs, including
 * cancels and errors.
 */
package com.mivorio.dev455392.app1073054;

/** What a playlist manager is doing or last did; its name() is kept in the manager's preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, ERROR_LOADING, CANCELLED_LOADING, FRESH, STALE, NOT_FOUND,
    EXPANDING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
