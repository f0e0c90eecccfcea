/*
 * Connects one ListenerStatsTask request back to the owning page. A success passes the item and
 * its stats to showTrackInfo; a failure at most records the returned text on the owner and shows
 * nothing.
 */
package com.mivorio.dev455392.app1073054;

/**
 * Callback for listener stats of one item. Only error codes -3 and -1 keep the error text in
 * lastBadHtml; any other code is dropped without a trace.
 */
final class Podcast_1596872626_60ebe18ea9_TrackInfoLoadListener implements ListenerStatsTask.Callback {
    final Podcast_1596872626_60ebe18ea9 owner;
    final AudioItem item;

    Podcast_1596872626_60ebe18ea9_TrackInfoLoadListener(Podcast_1596872626_60ebe18ea9 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        // Passes the item captured at construction rather than any current selection of the owner.
        owner.showTrackInfo(item, listenerStats);
    }
}
