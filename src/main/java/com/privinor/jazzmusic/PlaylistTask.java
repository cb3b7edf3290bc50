/*
 * Declares a store of cache records keyed by a track's source uri. Setters write a record's path,
 * downloaded flag, state and progress, and getters read them back. A registered Listener hears
 * each state change.
 */
package com.privinor.jazzmusic;

/**
 * Per-uri cache state of the audio tracks: download path, state and progress.
 */
public interface PlaylistTask {

    /**
     * Receives the source uri and the item's new status when a state changes, and is registered
     * through setListener.
     */
    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    CacheItem getItem(String fromUri);

    String getCacheDirPath();

    void setListener(Listener listener);

    void setItemProgress(String fromUri, int progress);

    /**
     * Unlike the other setters, this one finds an item by file name and position rather than by
     * source uri.
     */
    void setItemStateAt(String fileName, int index, CacheItem.Status state);

    void setItemState(String fromUri, CacheItem.Status state);

    void setItemPath(String uri, String path);

    void setItemDownloaded(String uri, boolean downloaded);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    CacheItem.Status getItemState(String fromUri);

    String getItemPath(String uri);

    String getItemFileName(String uri);

    String createItemPath(String fromUri);
}
