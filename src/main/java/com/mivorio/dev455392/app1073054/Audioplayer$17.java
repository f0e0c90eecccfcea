package com.mivorio.dev455392.app1073054;

/**
 * Shows track details for an item. Dialog 3 is replaced by dialog 2, filled from the item plus
 * optional metadata.
 */
final class Audioplayer$17
    implements MetadataCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty. Title and description always come
        // from the item.
        if (trackinfo != null)
        {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfo();
        // Set before updateControls so the controls see the details as showing.
        player.showingTrackInfo = true;
        player.updateControls();
        player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1589647709_27e124aefb player;

    Audioplayer$17(Audioplayer_1589647709_27e124aefb audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }
}
