package com.mivorio.dev455392.app1073054;

/**
 * Passes loaded item results to the player. On error, only codes -3 and -1 store the message.
 */
final class Audioplayer$16
    implements ListenerStatsTask.Callback
{

    @Override
    public final void onStatsLoaded(ListenerStats itemresult)
    {
        player.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Other error codes are dropped without effect.
        if (i == -3 || i == -1)
            player.lastBadHtml = s;
    }

    final AudioItem item;
    final Audioplayer_1589647709_27e124aefb player;

    Audioplayer$16(Audioplayer_1589647709_27e124aefb audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }
}
