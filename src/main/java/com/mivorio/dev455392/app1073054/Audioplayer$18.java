package com.mivorio.dev455392.app1073054;

/**
 * Fallback track details with no metadata: only the item's title and description are filled, and
 * every other field is empty.
 */
final class Audioplayer$18
    implements Runnable
{

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.updateControls();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1589647709_27e124aefb player;

    Audioplayer$18(Audioplayer_1589647709_27e124aefb audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }
}
