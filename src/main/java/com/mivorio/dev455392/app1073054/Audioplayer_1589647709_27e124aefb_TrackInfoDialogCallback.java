/*
 * Turns a metadata lookup result into a track-info dialog for one item. onTrackInfo removes the
 * DIALOG_GET_INFO dialog, resets the owner's fields through clearTrackInfo, writes the six
 * trackInfo fields, calls updateTrackInfo, refreshes the controls, and finally shows
 * DIALOG_TRACK_INFO. All the state lives on the owner; this object only holds the item whose title
 * and description are used.
 */
package com.mivorio.dev455392.app1073054;

/**
 * Shows track details for an item. Dialog 3 is replaced by dialog 2, filled from the item plus
 * optional metadata.
 */
final class Audioplayer_1589647709_27e124aefb_TrackInfoDialogCallback
    implements MetadataCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(Audioplayer_1589647709_27e124aefb.DIALOG_GET_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty. Title and description always come
        // from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches because this path has no source for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        // Set before updateControls so the controls see the details as showing.
        owner.showingTrackInfo = true;
        owner.updateControls();
        owner.showDialog(Audioplayer_1589647709_27e124aefb.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audioplayer_1589647709_27e124aefb owner;

    Audioplayer_1589647709_27e124aefb_TrackInfoDialogCallback(Audioplayer_1589647709_27e124aefb owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
