/*
 * Background service that rebuilds an AudioCacheMap from the private file named in the intent and
 * reports the outcome by broadcast. The record layout read here must match what AudioCacheSaver
 * writes, field for field and in the same order.
 */
package com.privinor.jazzmusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the file AudioCacheSaver writes. A missing file loads as an empty map. Broadcasts LOADED
 * (with AUDIO_CACHE), CANCELLED or ERROR with the file name.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.privinor.jazzmusic.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        boolean error = false;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            // The count comes first; zero or a negative count leaves the map empty.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // caught below as an error.
                item.state = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                // A repeated uri replaces the earlier item but keeps the map position of its first
                // entry, as LinkedHashMap does on re-insertion.
                map.items.put(uri, item);
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the empty map is loaded.
        } catch (IOException e) {
            e.printStackTrace();
            // On error the partly read map is dropped: the ERROR broadcast carries no map.
            error = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            error = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        Intent broadcast;
        // Cancellation wins over error, so a service destroyed mid-read reports CANCELLED even if
        // reading also failed.
        if (cancelled) {
            broadcast = new Intent("com.privinor.jazzmusic.AudioCacheLoader.broadcast.CANCELLED");
        } else if (error) {
            broadcast = new Intent("com.privinor.jazzmusic.AudioCacheLoader.broadcast.ERROR");
        } else {
            broadcast = new Intent("com.privinor.jazzmusic.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.privinor.jazzmusic.extra.AUDIO_CACHE", map);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes back in every broadcast, so each reply names the file it concerns.
        broadcast.putExtra("com.privinor.jazzmusic.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Volatile because onHandleIntent runs on the worker thread while onDestroy runs on the
        // main thread.
        cancelled = true;
        super.onDestroy();
    }
}
