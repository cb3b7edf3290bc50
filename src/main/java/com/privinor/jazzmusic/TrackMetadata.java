/*
 * Immutable value object holding six integer statistics and a song string. File-tag readers fill
 * only the song and leave every count at zero.
 */
package com.privinor.jazzmusic;

/**
 * A stream's Shoutcast statistics, or a file's tags named in the current song.
 */
public final class TrackMetadata {

    /**
     * Shared sentinel with zero counts and an empty song. Readers return it when nothing usable
     * was found.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String currentSong;

    public TrackMetadata(final int online, final int currentListeners, final int uniqueListeners,
                         final int peakListeners, final int maxListeners, final int bitrate,
                         final String currentSong) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** The one instance meaning "no metadata"; callers compare it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song, "" when none. */
    public String getCurrentSong() {
        return currentSong;
    }
}
