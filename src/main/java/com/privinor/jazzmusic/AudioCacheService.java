/*
 * Keeps an in-memory audio cache map keyed by URI and hands the slow work of downloading, saving
 * and loading to other services through intents. The PlaylistTask methods forward to the current
 * map and fall back to neutral values when the map is null after onDestroy. download and
 * deleteItem change item state and start FileDownloader or a DeleteFileTask. Three inner receivers
 * turn the broadcasts of FileDownloader, AudioCacheSaver and AudioCacheLoader back into map
 * updates and this service's own AudioCache broadcasts. Saves and loads are tracked by file name,
 * and a finished save starts the load held in pendingFileName. onCreate has to run first, since it
 * installs the status listener and registers the receivers.
 */
package com.privinor.jazzmusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves both as a started service driven by action intents and as a bound service whose clients
 * call the PlaylistTask methods directly through LocalBinder.
 */
public class AudioCacheService extends Service implements PlaylistTask {

    /**
     * The map is replaced whole when a load completes and set to null in onDestroy, which is why
     * every delegating method checks it for null.
     */
    PlaylistTask cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Acts as a guard as well as a record: saveCache will not start a second save under this name,
     * and saver replies whose FILENAME differs are ignored.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Loader replies are matched against this name, so a reply for any other file leaves the map
     * untouched.
     */
    private String loadingFileName;
    /**
     * Name of the file the current map was last loaded from; onDestroy saves the map back under
     * it, and while it is empty no save happens.
     */
    String loadedFileName = "";
    /**
     * A cache file waiting to be loaded once the running save ends; it is cleared as soon as its
     * load is started or finished.
     */
    String pendingFileName = "";
    private final Handler handler = new Handler();

    //region PlaylistTask interface implementation

    private Listener listener;

    @Override
    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() instead of null after destroy, so callers can read the result
        // without a null check.
        return (cache != null ? cache.getItem(fromUri) : CacheItem.empty());
    }

    @Override
    public final String getCacheDirPath() {
        return (cache != null ? cache.getCacheDirPath() : "");
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Like the other setters, this does nothing once the map is null; on a live map, state changes
     * reach the listener installed in onCreate or after a load.
     */
    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) cache.setItemProgress(fromUri, progress);
    }

    @Override
    public final void setItemStateAt(String fileName, int index, CacheItem.Status state) {
        if (cache != null) cache.setItemStateAt(fileName, index, state);
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.Status state) {
        if (cache != null) cache.setItemState(fromUri, state);
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) cache.setItemPath(uri, path);
    }

    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setItemDownloaded(uri, downloaded);
    }

    /**
     * containsItem only asks whether the map knows the URI, while isCached is the test download
     * and deleteItem use before touching the file.
     */
    @Override
    public final boolean containsItem(String uri) {
        return cache != null && cache.containsItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return (cache != null && cache.isCached(uri));
    }

    @Override
    public final CacheItem.Status getItemState(String fromUri) {
        // NONE is what callers see for any URI once the service has been destroyed.
        return (cache != null ? cache.getItemState(fromUri) : CacheItem.Status.NONE);
    }

    @Override
    public final String getItemPath(String uri) {
        return (cache != null ? cache.getItemPath(uri) : "");
    }

    @Override
    public final String getItemFileName(String uri) {
        return (cache != null ? cache.getItemFileName(uri) : "");
    }

    @Override
    public final String createItemPath(String fileName) {
        return (cache != null ? cache.createItemPath(fileName) : "");
    }

    //endregion

    //region Public methods

    public final boolean download(final String fromUri, boolean overwrite, final boolean autoplay) {
        // Stays false when the URI is null or empty, the map is null, or downloads are not
        // allowed; it becomes true when a download starts or the file is already cached.
        boolean result = false;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            String toPath = "";

            if (overwrite || !cache.isCached(fromUri)
                    || !new File(toPath = cache.getItemPath(fromUri)).exists()) {

                // When downloads are not allowed, the item state is left alone and false is
                // returned.
                if (DownloadPreferences.isDownloadAllowed()) {
                    // QUEUED is set before the downloader starts, so the listener broadcasts a
                    // STATUS_CHANGE before any DOWNLOADING arrives.
                    cache.setItemState(fromUri, CacheItem.Status.QUEUED);

                    //Ensure audio cache directory exists
                    new File(cache.getCacheDirPath()).mkdirs();

                    // A fresh path is created and stored even if an old one existed, and the
                    // intent below reads it back from the map.
                    toPath = cache.createItemPath(fromUri);
                    cache.setItemPath(fromUri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.privinor.jazzmusic.extra.FROM_URI", fromUri);
                    intent.putExtra("com.privinor.jazzmusic.extra.TO_PATH", cache.getItemPath(fromUri));
                    intent.putExtra("com.privinor.jazzmusic.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.privinor.jazzmusic.extra.AUTOPLAY", autoplay);
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether this method starts a download at all.
                    intent.putExtra("com.privinor.jazzmusic.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();//html is not an acceptable mime type
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.privinor.jazzmusic.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // startService returns at once, and progress arrives later as FileDownloader
                    // broadcasts handled by FileDownloaderReceiver.
                    startService(intent);

                    result = true;
                }
            } else {
                //Already in cache
                cache.setItemState(fromUri, CacheItem.Status.READY);

                // Reports the existing file path and forwards AUTOPLAY, so a listener can start
                // playback without waiting for a download.
                Intent intent = new Intent();
                intent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.privinor.jazzmusic.extra.FROM_URI", fromUri);
                intent.putExtra("com.privinor.jazzmusic.extra.TO_PATH", toPath);
                intent.putExtra("com.privinor.jazzmusic.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);

                result = true;
            }
        }
        return result;
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE; saver and loader errors use it, and
     * so do downloader errors that carry no message.
     */
    final void broadcastError() {
        //Broadcast error
        Intent intent = new Intent();
        intent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.jazzmusic.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status goes out as the enum name, e.g. "DOWNLOADING", which a receiver can map back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        //Broadcast status change
        Intent intent = new Intent();
        intent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.jazzmusic.extra.STATUS", status.name());
        intent.putExtra("com.privinor.jazzmusic.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Null or empty names, and the name of the save already in flight, are skipped. A different
     * name starts another save and replaces savingFileName, after which replies for the earlier
     * save are ignored.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast holds for every value this class assigns to cache: the field initializer,
            // onCreate and the loader reply.
            intent.putExtra("com.privinor.jazzmusic.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.privinor.jazzmusic.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }
    /**
     * Uses the same de-duplication as saveCache, keyed on loadingFileName, and clears
     * pendingFileName when it names this file so the save receivers do not load it again.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.privinor.jazzmusic.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) pendingFileName = "";
        }
    }
    /**
     * Returns true once the checks pass (non-empty URI, downloads allowed, item cached), even
     * though the file itself is deleted asynchronously. It is also true when the item has no path
     * and nothing is done.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;

        if (cache != null && fromUri != null && fromUri.length() > 0 &&
                DownloadPreferences.isDownloadAllowed() && cache.isCached(fromUri)) {

            final String itemPath = cache.getItemPath(fromUri);

            if (itemPath != null && itemPath.length() > 0) {
                // An item whose file is already gone is reset synchronously in the else branch,
                // with no broadcast beyond the listener's STATUS_CHANGE.
                if(new File(itemPath).exists()) {
                    // The callback captures fromUri and itemPath, so the DELETED or ERROR
                    // broadcast names the item even after the map has changed.
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            // The entry stays in the map marked as not downloaded and READY, so
                            // the same URI can be downloaded again.
                            if (deleted) {
                                // The service may have been destroyed while the file was deleted.
                                if (cache != null) {
                                    //Item has been removed from cache
                                    cache.setItemDownloaded(fromUri, false);
                                    //Reset to ready state
                                    cache.setItemState(fromUri, CacheItem.Status.READY);
                                }
                                //Broadcast deleted message
                                Intent intent = new Intent();
                                intent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.privinor.jazzmusic.extra.FROM_URI", fromUri);
                                intent.putExtra("com.privinor.jazzmusic.extra.TO_PATH", itemPath);
                                sendBroadcast(intent);
                            } else {
                                //Cannot delete file
                                Intent intent = new Intent();
                                intent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The error text is built from a string resource with the file
                                // path filled in; FILE carries the URI, not the path.
                                final String msg = getString(
                                        R.string.unable_to_delete_file, itemPath);
                                intent.putExtra("com.privinor.jazzmusic.extra.ERROR_MESSAGE", msg);
                                intent.putExtra("com.privinor.jazzmusic.extra.FILE", fromUri);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    // The path is passed as the task parameter, and the result comes back through
                    // onComplete.
                    task.execute(itemPath);
                } else {
                    //File does not exist, remove from cache
                    cache.setItemDownloaded(fromUri, false);
                    // The item is reset rather than removed, just like after a successful delete.
                    cache.setItemState(fromUri, CacheItem.Status.READY);
                }
            }
            result = true;
        }
        return result;
    }

    //endregion

    final void broadcastCancelled(String fromUri) {
        //Broadcast cancelled to caller
        Intent intent = new Intent();
        intent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The value goes out under FILENAME whether the caller passes a download URI or a cache
        // file name.
        intent.putExtra("com.privinor.jazzmusic.extra.FILENAME", fromUri);
        sendBroadcast(intent);
    }

    //region Service overrides

    //Returns the communication channel to the service
    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process get this instance through the binder and call its methods
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        //Replace a missing or shared default cache with a new one
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // EMPTY is compared by reference, so a listener is never installed on a shared default
            // map.
            cache = new AudioCacheMap();
        }

        // Each status change is broadcast first and then passed to the client listener, which may
        // be null.
        cache.setListener(new Listener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                broadcastStatusChange(fromUri, status);
                if (listener != null) listener.onStatusChanged(fromUri, status);
            }
        });

        // The null checks keep each receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.jazzmusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privinor.jazzmusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privinor.jazzmusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privinor.jazzmusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            //Listen for downloader broadcasts
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.jazzmusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privinor.jazzmusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privinor.jazzmusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // Save tracking starts clean each time the saver receiver is registered, so no
                // stale name blocks the first save.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.jazzmusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privinor.jazzmusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privinor.jazzmusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Android 13 (API 33) added the flag overload, and RECEIVER_NOT_EXPORTED keeps other apps from
     * sending to these receivers. Older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Dispatches on the action. START and SET_ITEM only make sure the service is running, and
     * START_NOT_STICKY means the system does not restart it after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.privinor.jazzmusic.AudioCache.action.START")) {
            //do nothing
        } else if (action.equals("com.privinor.jazzmusic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.privinor.jazzmusic.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name, so a bare
            // SAVE_CACHE intent still saves.
            if (filename == null || filename.length() == 0) filename = "com.privinor.jazzmusic_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.privinor.jazzmusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.privinor.jazzmusic.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = "com.privinor.jazzmusic_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.privinor.jazzmusic.AudioCache.action.SET_ITEM")) {
            //do nothing
        } else if (action.equals("com.privinor.jazzmusic.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.privinor.jazzmusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.privinor.jazzmusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.privinor.jazzmusic.extra.AUTOPLAY", false);

            // The boolean result is dropped; callers learn the outcome only from the broadcasts.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.privinor.jazzmusic.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.privinor.jazzmusic.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        //Have onRebind called when clients bind again
        return true;
    }

    /**
     * The order matters: receivers are unregistered first, so no saver reply to the save below
     * reaches this service. Then the map is saved, and only then is it detached and dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);

            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The map is handed to the saver before it is set to null below. If no load ever finished,
        // loadedFileName is empty and nothing is saved.
        saveCache(loadedFileName);

        if (cache != null) {
            // Removes this service's listener from the map before the reference is dropped.
            cache.setListener(null);
        }
        cache = null;
    }

    //endregion

    //region FileDownloaderReceiver: listens for download broadcasts from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Only broadcasts for URIs the current map contains are handled; any others, such as those
         * left over after a load replaced the map, are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privinor.jazzmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.privinor.jazzmusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    final String path = intent.getStringExtra("com.privinor.jazzmusic.extra.TO_PATH");
                    //Update cache and broadcast new status
                    cache.setItemState(uri, CacheItem.Status.DOWNLOADING);

                    final Intent internalIntent = new Intent();
                    internalIntent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.DOWNLOADING");
                    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    internalIntent.putExtra("com.privinor.jazzmusic.extra.FROM_URI", uri);
                    internalIntent.putExtra("com.privinor.jazzmusic.extra.TO_PATH", path);
                    sendBroadcast(internalIntent);
                }
            }
            if ("com.privinor.jazzmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.privinor.jazzmusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    final String path = intent.getStringExtra("com.privinor.jazzmusic.extra.TO_PATH");
                    //Update cache and broadcast new status
                    cache.setItemDownloaded(uri, true);
                    cache.setItemState(uri, CacheItem.Status.DOWNLOADED);

                    // AUTOPLAY travels from download() through the downloader and back, so the
                    // receiver of DOWNLOADED can start playback.
                    final boolean autoplay = intent.getBooleanExtra("com.privinor.jazzmusic.extra.AUTOPLAY", false);

                    //Broadcast completion
                    Intent internalIntent = new Intent();
                    internalIntent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.DOWNLOADED");
                    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    internalIntent.putExtra("com.privinor.jazzmusic.extra.FROM_URI", uri);
                    internalIntent.putExtra("com.privinor.jazzmusic.extra.TO_PATH", path);
                    internalIntent.putExtra("com.privinor.jazzmusic.extra.AUTOPLAY", autoplay);
                    sendBroadcast(internalIntent);
                }
            } else if ("com.privinor.jazzmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download only changes state; the listener's STATUS_CHANGE is its
                // only notice.
                final String uri = intent.getStringExtra("com.privinor.jazzmusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    //Update cache status
                    cache.setItemState(uri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.privinor.jazzmusic.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.privinor.jazzmusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    //Update cache status and broadcast the error
                    cache.setItemState(uri, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra("com.privinor.jazzmusic.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent internalIntent = new Intent();
                        internalIntent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.ERROR");
                        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The item goes out under FILE and the downloader's message under
                        // ERROR_MESSAGE; without a message the generic error with an empty FILE is
                        // sent instead.
                        internalIntent.putExtra("com.privinor.jazzmusic.extra.ERROR_MESSAGE", message);
                        internalIntent.putExtra("com.privinor.jazzmusic.extra.FILE", uri);
                        sendBroadcast(internalIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
    //endregion

    //region AudioCacheSaverReceiver: listens for saver status broadcasts from AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * All three outcomes for the save in flight clear the save tracking and then start any
         * pending load, so a load requested during a save runs after it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privinor.jazzmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.jazzmusic.extra.FILENAME");

                // A reply for any other name, such as an earlier save whose name was replaced, is
                // ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    //Broadcast cache saved to caller
                    Intent internalIntent = new Intent();
                    internalIntent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.SAVED");
                    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    internalIntent.putExtra("com.privinor.jazzmusic.extra.FILENAME", filename);
                    sendBroadcast(internalIntent);

                    saving = false;
                    savingFileName = "";

                    //Load pending cache
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privinor.jazzmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.jazzmusic.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    // The cancel notice carries the cache file name, not a URI.
                    broadcastCancelled(filename);

                    saving = false;
                    savingFileName = "";

                    //Load pending cache
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privinor.jazzmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.jazzmusic.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    // The saver's error gives no message, so the generic error with an empty FILE
                    // is sent.
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    //Load pending cache
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    //endregion

    //region AudioCacheLoaderReceiver: listens for loader status broadcasts from AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Only the reply for loadingFileName is acted on. Cancel and error leave the current map
         * and loadedFileName as they were.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privinor.jazzmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.jazzmusic.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    // Recording the name here makes onDestroy save the map back to the file it
                    // came from.
                    loadedFileName = filename;
                    // The map is replaced by the parceled one, so every item state from now on
                    // comes from the loaded file.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.privinor.jazzmusic.extra.AUDIO_CACHE");

                    if (filename.equals(pendingFileName)) pendingFileName = "";

                    // The loaded map is a new object, so the same forwarding listener as in
                    // onCreate has to be installed again, or its status changes would not be
                    // broadcast.
                    cache.setListener(new Listener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                            broadcastStatusChange(fromUri, status);
                            if (listener != null) listener.onStatusChanged(fromUri, status);
                        }
                    });

                    //Broadcast cache loaded to caller
                    Intent internalIntent = new Intent();
                    internalIntent.setAction("com.privinor.jazzmusic.AudioCache.broadcast.LOADED");
                    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    internalIntent.putExtra("com.privinor.jazzmusic.extra.FILENAME", filename);
                    sendBroadcast(internalIntent);

                    // The tracking is cleared only after the LOADED broadcast, so a loadCache for
                    // the same name made during that broadcast is still skipped.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.jazzmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.jazzmusic.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.jazzmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.jazzmusic.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    // No message comes from the loader here either, so callers get the generic
                    // error with an empty FILE.
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
    //endregion

}
