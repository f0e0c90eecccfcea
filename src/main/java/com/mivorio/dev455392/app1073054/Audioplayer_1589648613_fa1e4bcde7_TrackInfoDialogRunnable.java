/*
 * Opens this player's track-info dialog for an item without any metadata. It writes the owner's
 * fields directly and then calls updateTrackInfo before dialog 2 is shown.
 */
package com.mivorio.dev455392.app1073054;

/**
 * Fallback display of track info
 */
final class Audioplayer_1589648613_fa1e4bcde7_TrackInfoDialogRunnable implements Runnable {
	final Audioplayer_1589648613_fa1e4bcde7 owner;

	final AudioItem item;

	Audioplayer_1589648613_fa1e4bcde7_TrackInfoDialogRunnable(
			Audioplayer_1589648613_fa1e4bcde7 owner,
			AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the path with no track data. Unlike the callback, it calls updateControls before
		// filling the fields. Only title and description come from the item; every other field is
		// blank.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.updateControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();
		// Set after updateControls and updateTrackInfo, so neither call sees this as true unless
		// it already was.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
