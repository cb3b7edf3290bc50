/*
 * Background service that writes an AudioCacheMap from the intent to a private file, in the record
 * layout AudioCacheLoader reads back, and broadcasts the outcome with the file name.
 */
package com.privinor.jazzmusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes an AudioCacheMap to the app's files: item count, then per item uri, path, downloaded,
 * state name and progress. Broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.privinor.jazzmusic.extra.FILENAME");
        // With no map in the intent nothing is written and the ERROR broadcast follows, since
        // error starts out true.
        AudioCacheMap map = intent.getParcelableExtra("com.privinor.jazzmusic.extra.AUDIO_CACHE");
        boolean error = true;
        if (map != null) {
            DataOutputStream out = null;
            try {
                // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
                out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, MODE_PRIVATE)));
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    // writeUTF throws on null, so a null path is stored as "" and loads back as
                    // "".
                    out.writeUTF(item.path != null ? item.path : "");
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
                // Cleared only after every record is written; a failure on close sets it again,
                // since buffered bytes are flushed there.
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = true;
                    }
                }
            }
        }
        Intent broadcast;
        // As in the loader, cancellation is reported ahead of success or error.
        if (cancelled) {
            broadcast = new Intent("com.privinor.jazzmusic.AudioCacheSaver.broadcast.CANCELLED");
        } else if (error) {
            broadcast = new Intent("com.privinor.jazzmusic.AudioCacheSaver.broadcast.ERROR");
        } else {
            broadcast = new Intent("com.privinor.jazzmusic.AudioCacheSaver.broadcast.SAVED");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privinor.jazzmusic.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Volatile because it is set on the main thread and read on the worker thread.
        cancelled = true;
        super.onDestroy();
    }
}
