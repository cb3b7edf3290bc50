/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent's action, and reports each outcome as a broadcast that carries
 * a filename, playlist id or status extra. The current playlist lives in a static field shared
 * across requests: a load stores the playlist it read there, an expand reads it and replaces it
 * with the expanded version, and a save writes whatever it holds. Progress is kept both in a
 * volatile field and in private shared preferences, so other components can read it through the
 * static query methods. A cancel request is handled on the main thread in onStartCommand, which
 * marks the in-flight file or expander cancelled so the worker notices it when its current step
 * returns.
 */
package com.privinor.jazzmusic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An [IntentService] subclass for loading a Playlist file and expanding file into a
 * full-fledged Playlist.
 */
public class Audio170239_PlaylistManager extends IntentService {

    /**
     * Private preferences file whose PREFERENCE_STATUS key holds the name of the last LoadStatus
     * set by updateStatus.
     */
    private static final String PREFERENCES = "com.privinor.jazzmusic.Audio170239.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL does its work in onStartCommand, before
     * the intent is queued.
     */
    private static final String ACTION_LOAD = "com.privinor.jazzmusic.Audio170239.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.privinor.jazzmusic.Audio170239.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.privinor.jazzmusic.Audio170239.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.privinor.jazzmusic.Audio170239.PlaylistManager.action.CANCEL";

    /**
     * Extras read from request intents; the four resource-id extras name string arrays and default
     * to 0 when absent.
     */
    private static final String EXTRA_FILENAME = "com.privinor.jazzmusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.privinor.jazzmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privinor.jazzmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privinor.jazzmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.privinor.jazzmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privinor.jazzmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.privinor.jazzmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extras written onto outgoing broadcasts rather than read from requests.
     */
    private static final String EXTRA_STATUS = "com.privinor.jazzmusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.privinor.jazzmusic.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Actions of the result broadcasts; each one is sent with CATEGORY_DEFAULT added.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.privinor.jazzmusic.Audio170239.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * updates it on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Nothing here resets this flag, so once a cancel arrives, each later load or expand handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field, not a local, so the main thread can mark a read or write in progress as
     * cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Expander of the most recent expand request; a load also checks it for cancellation after
     * reading.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives this service instance and is shared with other components through
     * getPlaylist and setPlaylist.
     */
    private static Playlist loadedPlaylist;

    static Playlist getPlaylist() { return loadedPlaylist; }

    static void setPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * The query methods read the persisted status, not the field, so they need no running service
     * instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf works because updateStatus only ever stores
     * LoadStatus names.
     */
    static LoadStatus readStatus(ContextWrapper wrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            String preferencesStatus = preferences.getString(PREFERENCE_STATUS, LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(preferencesStatus);
        }
        return status;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio170239_PlaylistManager() {
        super("Audio170239_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running file is marked cancelled unless a save is under way, so destroying
        // the service does not flag a file being written.
        if (status != LoadStatus.SAVING && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so cancellation takes effect while the worker is still busy;
        // the intent still goes to super, is queued, and does nothing when it reaches
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a file older than one day is treated as stale.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any read; when it is null the error
                // broadcast has no filename extra.
                if (filename == null || "".equals(filename)) {
                    updateStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the read and wins over any playlist that was
                    // read, so a cancelled load never replaces the static playlist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultIntent);
                    } else if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on a successful, uncancelled load.
                        loadedPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(LoadStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load, so a load must finish
                // before an expand is sent.
                final Playlist currentPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;

                if (currentPlaylist == null) {
                    updateStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = currentPlaylist.id;
                    // Callers must supply all four resource ids; with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancelling before expansion returns without creating an expander or touching
                    // the static playlist.
                    if (cancelled) {
                        updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Playback state is copied so the expanded playlist resumes at the
                                // same track, repeat mode, shuffle mode and position.
                                expander.currentTrack = currentPlaylist.currentTrack;
                                expander.repeat = currentPlaylist.repeatMode;
                                expander.shuffle = currentPlaylist.shuffleMode;
                                expander.position = currentPlaylist.position;
                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        updateStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers calling getPlaylist see the expanded version.
                        updateStatus(LoadStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(resultIntent);
                        }
                        // Saving runs after the broadcast and moves status from EXPANDED to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(LoadStatus.SAVING);
                // Saves whatever the static field holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlistToSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation handled in onStartCommand().
            }
        }
    }

    /**
     * Reads the file, then accepts it only if it is fresh: now is taken before the read, and a
     * maxAgeMilliSecs of zero or less turns the age check off. For example, with the one-day
     * default of 86400000 ms and a file timestamp 90000000 ms before now, age exceeds the limit
     * and status becomes STALE; a timestamp later than now gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Assigned to the field before reading so a cancel from the main thread can reach the read
        // in progress.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A failure the read reports through its state rather than an exception leaves
                // status at LOADING.
                if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    // Cancelled or failed while reading: no playlist.
                } else {
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        updateStatus(LoadStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        updateStatus(LoadStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND instead of ERROR_LOADING.
                updateStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to an app-private file and broadcasts either PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Starts as true so a null playlist or an empty filename reports ERROR_SAVING without
        // opening any file.
        boolean error = true;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            updateStatus(LoadStatus.SAVING);
            // Replaces the field so onDestroy and a cancel request see the file being written;
            // while status is SAVING, onDestroy leaves it unmarked.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile != null) {
                error = false;
                Playlist.PlaylistFile fileToSave = playlistFile;
                try {
                    if (fileToSave != null) {
                        DataOutputStream dataOutputStream = null;
                        try {
                            // The state is set to RUNNING before the stream is opened, so a
                            // failure while opening still ends in FAILED.
                            fileToSave.state = Playlist.PlaylistFile.FileState.RUNNING;
                            // openFileOutput with MODE_PRIVATE creates or overwrites the named
                            // file in the app's private storage.
                            dataOutputStream = new DataOutputStream(
                                    new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                            fileToSave.write(dataOutputStream);
                            fileToSave.state = Playlist.PlaylistFile.FileState.FINISHED;
                        } catch (IOException e) {
                            fileToSave.state = Playlist.PlaylistFile.FileState.FAILED;
                            // Rethrown so the outer catch sets error and the failure is broadcast.
                            throw e;
                        } finally {
                            if (dataOutputStream != null) {
                                // An IOException from flush or close also reaches the outer catch
                                // and reports an error, even after the file state was set to
                                // FINISHED. The stream is closed even when flush fails.
                                try {
                                    dataOutputStream.flush();
                                } finally {
                                    dataOutputStream.close();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        // Both outcomes are broadcast; the error broadcast includes the filename only when it is
        // non-null.
        if (error) {
            updateStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(LoadStatus.SAVED);
            Intent resultIntent = new Intent();
            resultIntent.setAction(ACTION_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(resultIntent);
        }
    }

    // The status is also persisted so that other components can query it.
    private void updateStatus(LoadStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                // commit writes synchronously, so by the time any broadcast goes out, a receiver
                // calling readStatus sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the field's value at call time, so each caller sets the failure status
     * with updateStatus before calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(errorIntent);
    }
}
