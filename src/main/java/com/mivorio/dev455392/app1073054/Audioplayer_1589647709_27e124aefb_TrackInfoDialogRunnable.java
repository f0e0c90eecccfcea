/*
 * Shows the track-info dialog for an item without any metadata lookup result. It removes
 * DIALOG_GET_INFO, then clears and refills the owner's trackInfo fields. It pushes them with
 * updateTrackInfo, marks the details as showing, and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev455392.app1073054;

/**
 * Fallback track details with no metadata: only the item's title and description are filled, and
 * every other field is empty.
 */
final class Audioplayer_1589647709_27e124aefb_TrackInfoDialogRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1589647709_27e124aefb.DIALOG_GET_INFO);
        owner.clearTrackInfo();
        // Controls are refreshed here, before showingTrackInfo is set true below.
        owner.updateControls();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1589647709_27e124aefb.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audioplayer_1589647709_27e124aefb owner;

    Audioplayer_1589647709_27e124aefb_TrackInfoDialogRunnable(Audioplayer_1589647709_27e124aefb owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
