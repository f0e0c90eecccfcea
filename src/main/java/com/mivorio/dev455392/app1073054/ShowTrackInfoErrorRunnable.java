/*
 * Runnable that closes the owner's get-info dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev455392.app1073054;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	
    final Audioplayer_1589649709_be856c1af9 owner;

    ShowTrackInfoErrorRunnable(Audioplayer_1589649709_be856c1af9 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(AudioPlayerPage.DIALOG_GET_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
