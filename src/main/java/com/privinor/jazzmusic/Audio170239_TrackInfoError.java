/*
 * Runnable that clears the loading dialog and tells the user, with a long toast, that the track
 * info could not be loaded.
 */
package com.privinor.jazzmusic;

import android.widget.Toast;

/**
 * Removes the dialog and shows a toast
 * saying the track info could not be loaded
 *
 */
final class Audio170239_TrackInfoError implements Runnable
{

    final Audio170239 audio;

    Audio170239_TrackInfoError(Audio170239 context)
    {
        audio = context;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(audio.DIALOG_LOADING_TRACK_INFO);
        // The activity serves as the toast's context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
