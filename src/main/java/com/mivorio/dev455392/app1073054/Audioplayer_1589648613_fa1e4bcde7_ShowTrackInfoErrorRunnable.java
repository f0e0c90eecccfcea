/*
 * Failure path for this player's track-info lookup: it removes the waiting dialog and shows a long
 * toast with unable_to_get_track_info.
 */
package com.mivorio.dev455392.app1073054;

import android.widget.Toast;

/**
 * Fallback when track info cannot be displayed
 */
final class Audioplayer_1589648613_fa1e4bcde7_ShowTrackInfoErrorRunnable implements Runnable {
	/**
	 * The activity acted on; it is also passed to Toast.makeText as the Context.
	 */
	final Audioplayer_1589648613_fa1e4bcde7 owner;

	Audioplayer_1589648613_fa1e4bcde7_ShowTrackInfoErrorRunnable(
			Audioplayer_1589648613_fa1e4bcde7 owner) {

		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a toast is shown instead of dialog 2. The track info fields are
		// left unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
