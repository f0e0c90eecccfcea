/*
 * An immutable set of listener figures for one stream. The constructor turns a null song title
 * into "", and empty() always returns the same all-zero instance.
 */
package com.mivorio.dev455392.app1073054;

/**
 * The listener figures of a live stream, as its SHOUTcast-style status page /7.html gives them.
 * empty() is the one "no figures" value: pages compare with it by reference.
 */
public class ListenerStats {
    /**
     * This instance is shared, so a reference comparison with empty() tells the no-figures case
     * apart from a real answer whose numbers happen to be zero.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is on air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static ListenerStats empty() {
        return EMPTY;
    }

    /** What the stream plays now; "" when the server names nothing. */
    String getSongTitle() {
        return songTitle;
    }
}
