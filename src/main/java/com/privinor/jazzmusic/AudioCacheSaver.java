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
        AudioCacheMap map = intent.getParcelableExtra("com.privinor.jazzmusic.extra.AUDIO_CACHE");
        String result = "SAVED";
        if (map == null) {
            result = "ERROR";
        } else {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, MODE_PRIVATE)))) {
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.path != null ? item.path : "");
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        if (cancelled) result = "CANCELLED";
        Intent broadcast = new Intent("com.privinor.jazzmusic.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privinor.jazzmusic.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
