/*
 * Receives UrlTrackInfoTask results for one AudioItem: loaded metadata goes to showTrackInfo
 * together with the item, and some errors record the failing URL on the activity.
 */
package com.privinor.jazzmusic;

/**
 * Callback for UrlTrackInfoTask results
 */
final class Audio170239_StreamInfoCallback implements UrlTrackInfoTask.Callback
{

    final Audio170239 audio;
    final AudioItem item;

    Audio170239_StreamInfoCallback(Audio170239 context, AudioItem audioItem)
    {
        audio  = context;
        item = audioItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfoLoaded(TrackMetadata trackInfo)
    {
        // The item is passed along with the metadata, so showTrackInfo can use both.
        Audio170239.showTrackInfo(audio, item, trackInfo);

    }

    /** {@inheritDoc} */
    @Override
    public final void onError(String url, int errorCode)
    {
        switch(errorCode) {
            // Only codes -3 and -1 keep the URL in lastBadHtml. Other codes are ignored.
            case -3 :
            case -1 :
                audio.lastBadHtml = url;
                break;
            default :
                break;
        }
    }

}
