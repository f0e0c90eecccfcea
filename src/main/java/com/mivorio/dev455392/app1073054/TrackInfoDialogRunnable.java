/*
 * Runnable that opens the track info dialog from the item alone: the title and description come
 * from the item, and artist, album, year and shoutcast are blank.
 */
package com.mivorio.dev455392.app1073054;

final class TrackInfoDialogRunnable implements Runnable {
	
    final Audioplayer_1589649709_be856c1af9 owner;
    final AudioItem item;

    TrackInfoDialogRunnable(Audioplayer_1589649709_be856c1af9 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(AudioPlayerPage.DIALOG_GET_INFO);
        owner.clearTrackInfo();
        // Here the controls are refreshed before showingTrackInfo becomes true, after
        // clearTrackInfo and before the fields are filled.
        owner.updateControls();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(AudioPlayerPage.DIALOG_TRACK_INFO);
    }

}
