/*
 * Mutable record of one track's cache state: a downloaded flag, a status, a file path and a
 * progress value. The status enum mixes download states with playback marks. empty() returns all
 * defaults.
 */
package com.privinor.jazzmusic;

/**
 * One track's entry in the audio cache. AudioCacheMap parcels and AudioCacheSaver stores its fields.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        // Playback marks
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public Status state = Status.NONE;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
