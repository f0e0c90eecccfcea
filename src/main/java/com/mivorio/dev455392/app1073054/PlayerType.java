/*
 * Chooses whether a podcast episode streams directly or plays from a cached download.
 */
package com.mivorio.dev455392.app1073054;

/**
 * How a podcast episode is played: streamed from its URL at once, or downloaded into the cache
 * first and played from there. The name is what the "player_type" preference stores.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD_FIRST
}
