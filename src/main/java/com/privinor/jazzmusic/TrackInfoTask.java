/*
 * Base class for background metadata readers. A subclass's doInBackground fetches or reads the
 * data, and this class relays the AsyncTask lifecycle to a TaskListener on the main thread.
 * onPreExecute reports the start, onPostExecute chooses failure or success from the failed flag
 * the worker set, and cancellation goes to onCancel instead. readTags gives subclasses a shared
 * way to turn a MediaMetadataRetriever's tags into a TrackMetadata.
 */
package com.privinor.jazzmusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Loads a track's metadata in the background and reports it to a listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /** Sets the source to read on a retriever. */
    protected interface DataSource {
        void open(MediaMetadataRetriever retriever) throws IOException;
    }

    private final TaskListener<TrackMetadata> listener;
    /** Set by doInBackground when the metadata could not be read. */
    protected volatile boolean failed;

    protected TrackInfoTask(final TaskListener<TrackMetadata> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(final TrackMetadata result) {
        // Only the flag decides failure, so a null result with the flag unset still goes to
        // onSuccess.
        if (failed) {
            listener.onFailure();
        } else {
            listener.onSuccess(result);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancel();
    }

    /**
     * Reads the title, artist, album and year tags into a TrackMetadata whose current song is
     * "Artist - Title (Album, Year)" (present parts only); empty() when there are none; null,
     * with failed set, when the source can't be read.
     */
    protected TrackMetadata readTags(final DataSource source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.open(retriever);
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // When the year tag is missing or empty, the date tag is read in its place.
            if (TextUtils.isEmpty(year)) {
                year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            }
            final String name = join(" - ", artist, title);
            final String more = join(", ", album, year);
            if (name.isEmpty() && more.isEmpty()) {
                return TrackMetadata.empty();
            }
            // Example: artist X, title Y, album Z and year 1959 give "X - Y (Z, 1959)". With only
            // album and year present, the result is "Z, 1959", without parentheses.
            final String song = name.isEmpty() || more.isEmpty() ? name + more : name + " (" + more + ")";
            // The six counts are zero because file tags carry no listener statistics.
            return new TrackMetadata(0, 0, 0, 0, 0, 0, song);
        } catch (IOException e) {
            failed = true;
            return null;
        } catch (RuntimeException e) {
            // Runtime exceptions from the retriever count as failure too, so a bad source reaches
            // onFailure instead of ending the task.
            failed = true;
            return null;
        } finally {
            try {
                // release runs on every path, failures included, so the retriever's native
                // resources are freed.
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }

    /**
     * Joins whichever of a and b are non-empty, treating null and "" alike. Two empty values give
     * "", never null.
     */
    private static String join(final String separator, final String a, final String b) {
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? "" : b;
        }
        return TextUtils.isEmpty(b) ? a : a + separator + b;
    }
}
