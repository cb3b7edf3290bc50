/*
 * Downloads one URL to a local file per queued intent on the IntentService worker thread, holding
 * a Wi-Fi lock while it runs and reporting through broadcasts: DOWNLOADING when it starts,
 * PROGRESS while bytes arrive, then exactly one of DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * reads the intent extras and calls downloadFile, which hands the connection and a
 * ProgressListener to HttpUtils.downloadToFile. A cancel intent is acted on in onStartCommand on
 * the main thread, ahead of the queue. It sets the shared cancelled flags on the service and on
 * the current listener, and the running download stops when onProgress next returns true.
 */
package com.privinor.jazzmusic;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written from the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile; reset at the start of each download.
     */
    private volatile boolean cancelled;
    /**
     * URL of the download being handled, compared against cancel requests so that only the
     * matching download is stopped.
     */
    private volatile String currentUrl;
    /**
     * Replaced for every download, so a cancel always reaches the listener of the most recent one.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file untouched when overwrite is false, or null on
     * null arguments or any IOException. An IOException also sends an ERROR broadcast. A cancelled
     * download still returns the file, and the caller checks the cancelled flag first.
     */
    private File downloadFile(String fromUri, String specifiedToPath,
            String acceptHeader, Collection<String> unacceptableMimeTypes,
            boolean overwrite) {
        if (fromUri == null || specifiedToPath == null) {
            return null;
        }

        File toFile = new File(specifiedToPath);
        // A directory target gets a file name guessed from the URL, e.g. "/music" plus
        // ".../song.mp3" gives "/music/song.mp3".
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This exception is not an IOException, so the catch below does not turn it into
                // an ERROR broadcast.
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // With overwrite off, an existing file counts as already downloaded and no network request
        // is made.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Not reference-counted, so the single release in the finally block drops the lock
                // however many times it was acquired.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download continues without the lock.
                    e.printStackTrace();
                }
            }

            final String toPath = toFile.getAbsolutePath();

            Intent broadcastDownloading = new Intent();
            broadcastDownloading
                    .setAction("com.privinor.jazzmusic.FileDownloader.broadcast.DOWNLOADING");
            broadcastDownloading.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastDownloading.putExtra("com.privinor.jazzmusic.extra.FROM_URI", fromUri);
            broadcastDownloading.putExtra("com.privinor.jazzmusic.extra.TO_PATH", toPath);
            sendBroadcast(broadcastDownloading);

            progressListener = new ProgressListener(fromUri);
            ProgressListener listener = progressListener;
            try {
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                // Gives up after 30 s if no connection is made and after 60 s without data on a
                // read.
                HttpURLConnection connection = HttpUtils.openConnection(
                        fromUri, //url
                        acceptHeader, //accept
                        null, //extra headers
                        30000, //connect timeout (ms)
                        60000 //read timeout (ms)
                );

                if (connection != null) {
                    if (unacceptableMimeTypes != null &&
                            HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        // Thrown as an IOException so a rejected content type takes the same
                        // ERROR-broadcast path as a network failure.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(
                            connection, //connection
                            toFile, //destination file
                            listener //progress listener
                    );
                } else {
                    throw new IOException("Unable to open a connection.");
                }
            } catch (final IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage());
                return null;
            }
            return toFile;
        } finally {
            if (lock != null) {
                // Checked because the acquire above may have failed.
                if (lock.isHeld()) {
                    lock.release();
                }
            }
        }
    }

    private void broadcastCancelled(String uri) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.privinor.jazzmusic.FileDownloader.broadcast.CANCELLED");
        broadcast.putExtra("com.privinor.jazzmusic.extra.FROM_URI", uri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void broadcastError(String uri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.privinor.jazzmusic.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privinor.jazzmusic.extra.FROM_URI", uri);
        broadcast.putExtra("com.privinor.jazzmusic.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcast);
    }

    /**
     * Stops a download still in progress when the service is torn down; the loop sees the flag on
     * its next progress callback.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request has done its work in onStartCommand.
        if ("com.privinor.jazzmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Clears a cancel aimed at an earlier download so it cannot stop this one.
        cancelled = false;
        currentUrl = intent.getStringExtra("com.privinor.jazzmusic.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.privinor.jazzmusic.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra(
                "com.privinor.jazzmusic.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.privinor.jazzmusic.extra.UNACCEPTABLE_MIME_TYPES");
        // Files are overwritten unless the sender asks otherwise; autoplay below defaults to off
        // and is only passed through in the DOWNLOADED broadcast.
        boolean overwrite = intent.getBooleanExtra("com.privinor.jazzmusic.extra.OVERWRITE", true);

        if (currentUrl == null || toPath == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
        } else {
            File downloaded = downloadFile(currentUrl, toPath, acceptHeader,
                    unacceptableMimeTypes, overwrite);
            // Cancellation is checked before the result, so a cancelled download reports CANCELLED
            // and never DOWNLOADED, even when downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(currentUrl);
            } else if (downloaded != null) {
                boolean autoplay = intent.getBooleanExtra(
                        "com.privinor.jazzmusic.extra.AUTOPLAY", false);
                String path = downloaded.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.privinor.jazzmusic.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.privinor.jazzmusic.extra.FROM_URI", currentUrl);
                broadcast.putExtra("com.privinor.jazzmusic.extra.TO_PATH", path);
                broadcast.putExtra("com.privinor.jazzmusic.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(
                    "com.privinor.jazzmusic.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra(
                        "com.privinor.jazzmusic.extra.FROM_URI");
                // No FROM_URI means cancel whatever is running; an empty string matches nothing,
                // and any other URL must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals
                        (currentUrl))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUrl);
                }
            }
        }
        // The intent is still passed on, so the service stops once it is handled and the downloads
        // queued before it still run.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports progress for one download and carries its cancel flag, which downloadToFile reads
     * back through the return value of onProgress.
     */
    private final class ProgressListener implements HttpUtils.DownloadListener {
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Running sum of the values passed to addBytes, sent with every PROGRESS broadcast as
         * TOTAL_BYTES.
         */
        private long totalBytes;

        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.privinor.jazzmusic.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.privinor.jazzmusic.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.privinor.jazzmusic.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.privinor.jazzmusic.extra.TOTAL_BYTES", totalBytes);
                sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            totalBytes += bytes;
        }
    }
}
