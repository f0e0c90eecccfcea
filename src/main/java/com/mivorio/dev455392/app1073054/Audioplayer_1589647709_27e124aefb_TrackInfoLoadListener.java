/*
 * Callback for a ListenerStatsTask tied to one item. A successful load hands the item and its
 * stats to the owner's showTrackInfo. A failure only records the error HTML, and only for some
 * codes; it removes no dialog and shows nothing.
 */
package com.mivorio.dev455392.app1073054;

/**
 * Passes loaded item results to the player. On error, only codes -3 and -1 store the message.
 */
final class Audioplayer_1589647709_27e124aefb_TrackInfoLoadListener
    implements ListenerStatsTask.Callback
{

    @Override
    public final void onStatsLoaded(ListenerStats stats)
    {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Other error codes are dropped without effect.
        if (code == -3 || code == -1)
            owner.lastBadHtml = html;
    }

    final AudioItem item;
    final Audioplayer_1589647709_27e124aefb owner;

    Audioplayer_1589647709_27e124aefb_TrackInfoLoadListener(Audioplayer_1589647709_27e124aefb owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
