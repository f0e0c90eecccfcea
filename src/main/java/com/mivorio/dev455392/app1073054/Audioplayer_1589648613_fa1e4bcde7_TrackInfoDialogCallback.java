/*
 * Fills the owner's track-info fields from the held item and an optional TrackInfo, then opens the
 * details dialog. The steps run in a fixed order: clearTrackInfo, the field writes,
 * updateTrackInfo, then showingTrackInfo is set before updateControls so the controls see the
 * details as showing.
 */
package com.mivorio.dev455392.app1073054;

/**
 * Handler for track info loading
 */
final class Audioplayer_1589648613_fa1e4bcde7_TrackInfoDialogCallback implements MetadataCallback {
	final Audioplayer_1589648613_fa1e4bcde7 owner;

	final AudioItem item;

	Audioplayer_1589648613_fa1e4bcde7_TrackInfoDialogCallback(
			Audioplayer_1589648613_fa1e4bcde7 owner,
			AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		// A null track blanks artist, album and year, so no values from an earlier track remain.
		// Title and description always come from the item.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is always blank here, whether or not track is null.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateControls();
		owner.showDialog(2);
	}

}
