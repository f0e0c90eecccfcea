/*
 * Receives the answer to one listener-figures request and passes it to the page
 * Audioplayer_1589648613_fa1e4bcde7, keeping the requested item with it. Figures go to
 * showTrackInfo together with that item, and a failure may leave the server's answer in the page's
 * lastBadHtml.
 */
package com.mivorio.dev455392.app1073054;

/**
 * Listener for the listener-figures loader
 */
final class Audioplayer_1589648613_fa1e4bcde7_TrackInfoLoadListener implements ListenerStatsTask.Callback {
	final Audioplayer_1589648613_fa1e4bcde7 owner;

	final AudioItem item;

	Audioplayer_1589648613_fa1e4bcde7_TrackInfoLoadListener(
			Audioplayer_1589648613_fa1e4bcde7 owner,
			AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(ListenerStats result) {
		// On success, the item and result are passed to the owner's showTrackInfo.
		owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String html, final int httpStatus) {
		// Only failure codes -3 and -1 store the html in lastBadHtml. Other codes leave its
		// previous value unchanged.
		if (httpStatus == -3 || httpStatus == -1) {
			owner.lastBadHtml = html;
		}
	}

}
