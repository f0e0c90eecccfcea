package com.mivorio.dev455392.app1073054;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1589647709_27e124aefb_ShowTrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1589647709_27e124aefb owner;

    Audioplayer_1589647709_27e124aefb_ShowTrackInfoErrorRunnable(Audioplayer_1589647709_27e124aefb owner)
    {
        this.owner = owner;
    }
}
