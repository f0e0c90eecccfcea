package com.mivorio.dev455392.app1073054;

/**
 * Passes loaded item results to the player. On error, only codes -3 and -1 store the message.
 */
final class Audioplayer_1589647709_27e124aefb_TrackInfoLoadListener
    implements ListenerStatsTask.Callback
{

    @Override
    public final void onStatsLoaded(ListenerStats itemresult)
    {
        owner.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Other error codes are dropped without effect.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    final AudioItem item;
    final Audioplayer_1589647709_27e124aefb owner;

    Audioplayer_1589647709_27e124aefb_TrackInfoLoadListener(Audioplayer_1589647709_27e124aefb owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
