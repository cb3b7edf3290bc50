/*
 * Static HTTP helpers meant to be used in order. openConnection sets up a request,
 * hasUnacceptableContentType connects and checks the response media type, and downloadToFile
 * streams the body to a file. While it copies, it reports progress to a DownloadListener that can
 * stop the download. The same connection object is passed along that path, and downloadToFile
 * always disconnects it at the end.
 */
package com.privinor.jazzmusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader.
 */
public final class HttpUtils {

    public interface DownloadListener {
        /** Called after each chunk; returns true to stop the download. */
        boolean onProgress(long bytesSoFar);

        void addBytes(long expectedBytes);
    }

    private HttpUtils() {
    }

    /** Opens (without connecting) a connection that follows redirects. */
    public static HttpURLConnection openConnection(String url, String accept,
            Map<String, String> extraHeaders, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        // Applied after Accept, so an "Accept" entry here replaces the accept argument.
        if (extraHeaders != null) {
            for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
                connection.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return connection;
    }

    /** True when the response's Content-Type, without parameters, is one of the types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
            Collection<String> types) throws IOException {
        // Connecting here fixes the request, so timeouts and headers must be set before this call.
        connection.connect();
        String contentType = connection.getContentType();
        // A response with no Content-Type counts as acceptable.
        if (contentType == null) return false;
        // Drops parameters and case before comparing. For example, "Audio/MPEG; charset=x" becomes
        // "audio/mpeg" and matches a listed "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (contentType.equals(type.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    /**
     * Copies the response body to the file. A listener's true return stops the copy and deletes
     * the partial file.
     */
    public static void downloadToFile(HttpURLConnection connection, File file,
            DownloadListener listener) throws IOException {
        try {
            int code = connection.getResponseCode();
            // A response outside 200–299 throws before the file is created or touched.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP response code " + code);
            }
            // The length is -1 when the server sends none, so addBytes is skipped for unknown
            // sizes.
            long length = connection.getContentLengthLong();
            if (length >= 0) listener.addBytes(length);
            File parent = file.getParentFile();
            // Creates missing directories. The FileOutputStream below truncates any existing file
            // at this path.
            if (parent != null) parent.mkdirs();
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        total += n;
                        // Checked after each write, so the chunk just read is already on disk when
                        // the listener asks to stop.
                        if (listener.onProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The partial file is deleted only after both streams are closed.
            if (stopped) file.delete();
        } finally {
            // Runs on every path out of the method, including the non-2xx IOException.
            connection.disconnect();
        }
    }
}
