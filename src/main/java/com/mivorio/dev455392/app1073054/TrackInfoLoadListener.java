package com.mivorio.dev455392.app1073054;

/**
 * Forwards loaded info to showTrackInfo for the item this listener was made for.
 */
final class TrackInfoLoadListener implements AudioLoader.AudioLoadListener {
    final AudioItem               item;
    final Audioplayer_1589649709_be856c1af9 owner;

    TrackInfoLoadListener(Audioplayer_1589649709_be856c1af9 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ListenerStats liststats)
    {
        Audioplayer_1589649709_be856c1af9.showTrackInfo(owner, item, liststats);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 keep the message in owner.lastBadHtml, and all other codes are
        // dropped.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

}
