/*
 * Specializes TrackInfoTask for sources given as strings. The background step passes readTags a
 * DataSource that points a MediaMetadataRetriever at the first parameter.
 */
package com.privinor.jazzmusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from a file path or an http(s) URL.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    public FileTrackInfoTask(final TaskListener<TrackMetadata> listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        final String source = params[0];
        return readTags(new DataSource() {
            @Override
            public void open(final MediaMetadataRetriever retriever) {
                if (source.startsWith("http://") || source.startsWith("https://")) {
                    retriever.setDataSource(source, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(source);
                }
            }
        });
    }
}
