/*
 * Background task that reads a bundled asset's metadata by pointing a MediaMetadataRetriever at
 * the asset's slice of its file, then closes the descriptor. Only the first descriptor passed in
 * is read.
 */
package com.privinor.jazzmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(final TaskListener<TrackMetadata> listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        try {
            return readTags(new DataSource() {
                @Override
                public void open(final MediaMetadataRetriever retriever) {
                    // Offset and length are needed because an asset descriptor covers a region
                    // inside a larger file, not a file of its own.
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
            });
        } finally {
            // The task owns the descriptor: it is closed whether readTags returns or throws.
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
