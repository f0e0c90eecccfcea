/*
 * Metadata callback that closes the get-info dialog when track info arrives. It resets the owner's
 * track-info fields and fills them from the item and the result, refreshes the owner, and then
 * opens the track info dialog.
 */
package com.mivorio.dev455392.app1073054;

final class TrackInfoDialogCallback implements MetadataCallback {
	
    final AudioItem item;
    final Audioplayer_1589649709_be856c1af9 owner;

    TrackInfoDialogCallback(Audioplayer_1589649709_be856c1af9 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(AudioPlayerPage.DIALOG_GET_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year become empty strings, so
        // nothing left from an earlier track shows.
        if(trackinfo != null)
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
        // Shoutcast is always blanked on this path; the title and description always come from the
        // item, not from the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateControls();
        owner.showDialog(AudioPlayerPage.DIALOG_TRACK_INFO);
    }
    
}
