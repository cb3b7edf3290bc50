/*
 * One-method callback that is handed a TrackInfo holding a track's tags.
 */
package com.privinor.jazzmusic;

/**
 * Receives the tags of a track.
 */
public interface TrackInfoListener {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}
