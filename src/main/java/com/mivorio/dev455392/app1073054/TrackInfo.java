/*
 * An immutable holder: the three tags are set once in the constructor and read directly as
 * package-private fields.
 */
package com.mivorio.dev455392.app1073054;

/** The tags of a track beside its title: each may be null when the track lacks it. */
public class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
