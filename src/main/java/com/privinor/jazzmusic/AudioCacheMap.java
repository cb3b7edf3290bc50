/*
 * Tracks download state per track uri for the playlist cache: path, downloaded flag, status and
 * progress, in insertion order. Setters create an entry on first use through obtain, while getters
 * return defaults for unknown uris without adding one. Status changes are reported to one optional
 * listener, and the whole map travels between components as a Parcelable.
 */
package com.privinor.jazzmusic;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The uri -> CacheItem map, kept in insertion order. The listener is not parcelled.
 */
public class AudioCacheMap implements PlaylistTask, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Cache directory, below the external storage directory. */
    static final String CACHE_DIR = "/Android/data/com.privinor.jazzmusic/cache/audio";

    /**
     * Order matters here: setItemStateAt counts positions in it, and both the parcel and the saved
     * file list items in this order.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /** Returns the item for the uri, creating it when absent. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // Unlike the setters, a lookup miss adds nothing and returns CacheItem.empty().
        CacheItem item = items.get(fromUri);
        return (item != null ? item : CacheItem.empty());
    }

    @Override
    public String getCacheDirPath() {
        // Concatenates the external storage directory with CACHE_DIR; no directory is created
        // here.
        return Environment.getExternalStorageDirectory() + CACHE_DIR;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    /** Sets the state of the index-th item in insertion order; fileName is not used. */
    @Override
    public void setItemStateAt(String fileName, int index, CacheItem.Status state) {
        // An index outside 0 to size-1 is ignored rather than thrown.
        if (index < 0 || index >= items.size()) return;
        Iterator<String> it = items.keySet().iterator();
        // For index 2 the loop skips two keys, and the next key belongs to the third item.
        for (int i = 0; i < index; i++) it.next();
        setItemState(it.next(), state);
    }

    @Override
    public void setItemState(String fromUri, CacheItem.Status state) {
        CacheItem item = obtain(fromUri);
        // The listener hears only real changes: setting the same state twice notifies once.
        if (item.state != state) {
            item.state = state;
            if (listener != null) listener.onStatusChanged(fromUri, state);
        }
    }

    @Override
    public void setItemPath(String uri, String path) {
        obtain(uri).path = path;
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    @Override
    public boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // A uri with no entry counts as not cached.
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.Status getItemState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null ? item.state : CacheItem.Status.NONE);
    }

    @Override
    public String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        // A missing item and a null path both give "".
        return (item != null && item.path != null ? item.path : "");
    }

    @Override
    public String getItemFileName(String uri) {
        String path = getItemPath(uri);
        // For "/sdcard/x/track.mp3" this returns "track.mp3"; with no path it returns "".
        return (path.length() > 0 ? new File(path).getName() : "");
    }

    /** Cache dir + a file name from the uri's hash and its guessed name, stable per uri. */
    @Override
    public String createItemPath(String fromUri) {
        // String.hashCode depends only on the characters, so the same uri always gets the same
        // path.
        return getCacheDirPath() + "/" + Integer.toHexString(fromUri.hashCode()) + "_"
                + URLUtil.guessFileName(fromUri, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel; downloaded is written with writeInt as
        // 1 or 0.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String uri = in.readString();
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                // An unknown or missing state name throws from valueOf.
                item.state = CacheItem.Status.valueOf(in.readString());
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
