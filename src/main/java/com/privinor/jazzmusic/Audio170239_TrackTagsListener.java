/*
 * Takes the tags read for one AudioItem and shows the track info dialog: title and description
 * come from the item, artist, album and year from the tags when given, and empty strings
 * otherwise.
 */
package com.privinor.jazzmusic;

/**
 * Callback for track info requests
 *
 */
final class Audio170239_TrackTagsListener implements TrackInfoListener
{

    final Audio170239 audio;
    final AudioItem item;

    Audio170239_TrackTagsListener(Audio170239 context, AudioItem audioItem)
    {
        audio = context;
        item = audioItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // The loading dialog and loading state are cleared before any field is set.
        audio.removeDialog(audio.DIALOG_LOADING_TRACK_INFO);
        Audio170239.dismissLoadingState(audio);
        // Title and description always come from the item. The other fields come from trackInfo
        // when present.
        audio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            // With no trackInfo the fields are blanked so values from an earlier track do not
            // carry over.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio170239.prepareTrackInfoDialog(audio);
        // All fields are set before the dialog is prepared and shown.
        audio.showingTrackInfo = true;
        // Views are refreshed after the flag and the fields are set, so they show this track's
        // info.
        Audio170239.refreshTrackInfoViews(audio);
        audio.showDialog(audio.DIALOG_TRACK_INFO);
    }

}
