/*
 * Stats-task callback. On success it passes the stats and its item to the owner's showTrackInfo;
 * on error it only keeps the HTML.
 */
package com.mivorio.dev455392.app1073054;

final class TrackInfoLoadListener implements ListenerStatsTask.Callback {
    final AudioItem               item;
    final Audioplayer_1589649709_be856c1af9 owner;

    TrackInfoLoadListener(Audioplayer_1589649709_be856c1af9 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats)
    {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the HTML on the owner. Any other code leaves lastBadHtml
        // unchanged, and no error path shows anything.
        if(code == -3 || code == -1)
            owner.lastBadHtml = html;
    }

}
