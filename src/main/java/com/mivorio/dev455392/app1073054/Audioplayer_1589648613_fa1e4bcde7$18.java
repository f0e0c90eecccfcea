package com.mivorio.dev455392.app1073054;

/**
 * Anonymous fallback display of track info
 */
final class Audioplayer_1589648613_fa1e4bcde7$18 implements Runnable {
	final Audioplayer_1589648613_fa1e4bcde7 owner;

	final AudioItem item;

	Audioplayer_1589648613_fa1e4bcde7$18(
			Audioplayer_1589648613_fa1e4bcde7 paramAudioplayer_1589648613_fa1e4bcde7,
			AudioItem paramAudioItem) {

		this.owner = paramAudioplayer_1589648613_fa1e4bcde7;
		this.item = paramAudioItem;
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
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
