/*
 * A one-method interface through which pages receive a track's tags.
 */
package com.mivorio.dev455392.app1073054;

/** Receives the tags of a track for the track-info dialog; null when none could be read. */
public interface MetadataCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
