/*
 * Runnable that closes the loading dialog and opens the track info dialog using only the
 * AudioItem's title and description, filling the other info fields with empty strings.
 */
package com.privinor.jazzmusic;

/**
 * Removes the dialog and shows the track info
 * built from the audio item alone
 *
 */
final class Audio170239_ShowItemInfo implements Runnable
{

    final Audio170239 audio;
    final AudioItem item;

    Audio170239_ShowItemInfo(Audio170239 context, AudioItem audioItem)
    {
        audio  = context;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // The loading dialog and the loading state are cleared before the info dialog is built.
        audio.removeDialog(audio.DIALOG_LOADING_TRACK_INFO);
        Audio170239.dismissLoadingState(audio);
        Audio170239.refreshTrackInfoViews(audio);
        // Only title and description come from the item. The other fields are blanked so values
        // from an earlier track do not carry over.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // prepareTrackInfoDialog runs after all six trackInfo fields are assigned, so it sees this
        // item's values.
        Audio170239.prepareTrackInfoDialog(audio);
        // The flag is set before the dialog is shown.
        audio.showingTrackInfo = true;
        audio.showDialog(audio.DIALOG_TRACK_INFO);
    }
}
