/*
 * doInBackground derives the statistics page address from the stream URL and passes 10000 ms
 * timeouts to HttpUtils. It reads the whole page into memory and hands the text to parse. An
 * IOException sets failed, so the base class reports failure. A page that can't be understood
 * yields empty() and still reaches onSuccess.
 */
package com.privinor.jazzmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast (v1) statistics page "/7.html" at the stream's host and port.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    interface Callback {
        void onTrackInfoLoaded(TrackMetadata trackInfo);

        void onError(String url, int errorCode);
    }

    public UrlTrackInfoTask(final TaskListener<TrackMetadata> listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        try {
            final URL stream = new URL(params[0]);
            // Only the protocol, host and port are kept, so the stream's path and query are
            // dropped. getPort gives -1 when the URL names no port, and URL then uses the
            // protocol's default.
            final URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            final HttpURLConnection connection = HttpUtils.openConnection(stats.toString(), null,
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), 10000, 10000);
            try {
                final InputStream in = connection.getInputStream();
                try {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    // The page is decoded as UTF-8 only after it has been fully read.
                    return parse(out.toString("UTF-8"));
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Setting the flag makes onPostExecute call onFailure in spite of the null result.
            failed = true;
            return null;
        }
    }

    /**
     * The body holds "current listeners,status,peak,max,unique,bitrate,song title" (the title may
     * hold commas); empty() when it does not.
     */
    static TrackMetadata parse(final String text) {
        String body = text;
        final String lower = text.toLowerCase(Locale.US);
        final int open = lower.indexOf("<body");
        final int close = lower.indexOf("</body>");
        // The text between the body tags is used when both tags are present and in order.
        // Otherwise the whole text is parsed as it is.
        if ((open >= 0) && (close > open)) {
            // start points just past the '>' that closes the opening tag. If no '>' is found,
            // indexOf gives -1 and start becomes 0, which the check below rejects.
            final int start = text.indexOf('>', open) + 1;
            if ((start > 0) && (start <= close)) {
                body = text.substring(start, close);
            }
        }
        // The limit of 7 keeps commas inside the song title in the last field, and fewer than
        // seven fields means the page isn't understood.
        final String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            // The field order differs from the constructor's. For example, "3,1,10,50,7,128,A, B"
            // gives online 1, current 3, unique 7, peak 10, max 50, bitrate 128 and song "A, B".
            return new TrackMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // Any non-numeric count makes the whole page count as empty rather than as a failure.
            return TrackMetadata.empty();
        }
    }
}
