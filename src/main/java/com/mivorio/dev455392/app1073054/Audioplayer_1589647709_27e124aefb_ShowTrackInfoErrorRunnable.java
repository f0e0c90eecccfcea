/*
 * Reports a failed track-info lookup: it drops the owner's DIALOG_GET_INFO dialog and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev455392.app1073054;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audioplayer_1589647709_27e124aefb_ShowTrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1589647709_27e124aefb.DIALOG_GET_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity whose dialog is removed; it is also the toast's Context.
     */
    final Audioplayer_1589647709_27e124aefb owner;

    Audioplayer_1589647709_27e124aefb_ShowTrackInfoErrorRunnable(Audioplayer_1589647709_27e124aefb owner)
    {
        this.owner = owner;
    }
}
