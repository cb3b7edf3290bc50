package com.privinor.jazzmusic;

import android.widget.Toast;

/**
 * Removes the dialog and shows a toast
 * saying the track info could not be loaded
 *
 */
final class Audio170239$19 implements Runnable
{

    final Audio170239 audio;

    Audio170239$19(Audio170239 context)
    {
        audio = context;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
