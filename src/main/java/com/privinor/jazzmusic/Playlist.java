/*
 * Models a playlist as public mutable fields plus the logic to step through it. next and previous
 * walk a play order that is either the item indices or a shuffled permutation, following the
 * repeat modes. Builder makes a playlist from parallel track arrays and a start URI, PlaylistFile
 * saves and restores one as UTF-8 JSON, and PlaylistExpander feeds a rebuilt track list into a
 * Builder, carrying over the current track, position and modes. builtCount is static state shared
 * by all instances.
 */
package com.privinor.jazzmusic;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current index, position and play modes. The id is the start
 * URI; folder is the asset folder of the tracks.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum TitleFormat { AUTOMATIC, TITLE_ONLY }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";

    /**
     * Incremented by the private constructor, so every route that makes a Playlist counts. Reading
     * a file and then wrapping it with the PlaylistFile constructor counts twice.
     */
    private static int builtCount;

    public String id;
    public String name;
    public String sourceUri;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public TitleFormat titleFormat = TitleFormat.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    /**
     * The shown constructors never leave this null, though size() still tolerates null.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order when shuffling; null until shuffle() runs. */
    public ArrayList<Integer> shuffleOrder;
    /** Index of the current track, -1 for none. */
    public int currentTrack = -1;
    /** Playback position in milliseconds. */
    public int position;
    /**
     * Neither saved by PlaylistFile nor copied by the PlaylistFile constructor, so a restored
     * playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private Playlist() {
        builtCount++;
    }

    /**
     * The playlist a PlaylistFile has read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Runs the private constructor first so this copy is counted in builtCount.
        this();
        final Playlist read = file.playlist;
        id = read.id;
        name = read.name;
        sourceUri = read.sourceUri;
        folder = read.folder;
        shuffleMode = read.shuffleMode;
        titleFormat = read.titleFormat;
        repeatMode = read.repeatMode;
        ownerClassName = read.ownerClassName;
        // Shares the read list and shuffle order rather than copying them, so changes through
        // either playlist affect the other.
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        currentTrack = read.currentTrack;
        position = read.position;
    }

    /**
     * True when the context can keep the saved playlist.
     */
    public static boolean isExpandable(Context context) {
        // Only checks that the files directory is available, which is where PlaylistFile.read
        // opens its file.
        return context.getFilesDir() != null;
    }

    public static void logState() {
        Log.d(TAG, "playlists built: " + builtCount);
    }

    /**
     * Same playlist by id; false for null.
     */
    public boolean matches(Playlist other) {
        // Compares ids only, so two playlists built from the same start URI match even when their
        // tracks differ.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        // With size() 0 every index is invalid, including 0.
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        // No range check, so with no current track isCurrentIndex(-1) is true.
        return index == currentTrack;
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        // Stored as given. An out-of-range value makes getCurrentItem return null, and sequential
        // next and previous treat it as no current track.
        currentTrack = index;
    }

    /**
     * The item at index, or null when the index is invalid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Makes a fresh random play order of all tracks.
     */
    public void shuffle() {
        final ArrayList<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses the default random source; each call replaces any earlier order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Position of the current track in the play order (shuffled or not), -1 when none. */
    private int orderPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt when missing or when the track count changed, for example after items were
            // replaced; this discards the old order.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            // Returns -1 when currentTrack is not in the order, so next then starts at order
            // position 0.
            return shuffleOrder.indexOf(currentTrack);
        }
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    /** Track index at a position of the play order. */
    private int trackAt(int orderPos) {
        // In SHUFFLE mode this needs a shuffleOrder sized to the items, which orderPosition
        // guarantees, so it must run after orderPosition.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(orderPos) : orderPos;
    }

    /**
     * Moves to the following track. A track that ended repeats under ONE_TRACK; past the end
     * ALL_TRACKS wraps to the first. Returns the new index, or -1 (index unchanged) when playback
     * should stop.
     */
    public int next(AdvanceReason reason) {
        // Only the automatic end of a track repeats it; a MANUAL skip under ONE_TRACK advances as
        // under OFF.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return currentTrack;
        }
        // Example with 3 tracks in sequential order and currentTrack 2: next is 3, which is past
        // the end. ALL_TRACKS wraps to 0; any other mode returns -1 and leaves currentTrack at 2.
        // With currentTrack -1, next is 0, the first track.
        int next = orderPosition() + 1;
        if (next >= size()) {
            // An empty list also stops, so trackAt is never asked for position 0 of an empty
            // order.
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return -1;
            }
            next = 0;
        }
        // Shuffled example: with order [2, 0, 1] and currentTrack 0, the order position is 1, so
        // next takes position 2, which is track 1.
        currentTrack = trackAt(next);
        return currentTrack;
    }

    /**
     * Moves to the track before; before the first ALL_TRACKS wraps to the last, otherwise the
     * first stays. Returns the index.
     */
    public int previous() {
        // Returns early because an empty list has no position to land on and trackAt would fail.
        if (size() == 0) {
            return currentTrack;
        }
        int previous = orderPosition() - 1;
        if (previous < 0) {
            // Example with 3 tracks at order position 0: ALL_TRACKS goes to position 2, other
            // modes stay at 0. From no current track, previous is -2 and also lands here.
            previous = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentTrack = trackAt(previous);
        return currentTrack;
    }

    /**
     * Builds a playlist from the start URI ("folder/name") and the track arrays.
     */
    public static class Builder {

        public enum Source { RESOURCES, FILE }

        public String startUri;
        public Source source = Source.RESOURCES;
        public TitleFormat titleFormat = TitleFormat.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Private, so only PlaylistExpander sets it; build turns it into -1 unless it indexes the
         * built items.
         */
        private int currentTrack = -1;
        private int position;

        public Builder(Context context) {
        }

        /**
         * One item per file, from the same index of the four track arrays; a type is named as in
         * AudioItem.Type.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            // Replaces any earlier tracks.
            items.clear();
            // The other arrays must be at least as long as files, and extra elements are ignored.
            // A type that is not an AudioItem.Type constant name throws IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i],
                        AudioItem.Type.valueOf(types[i])));
            }
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            // A null startUri throws NullPointerException here.
            final int slash = startUri.lastIndexOf('/');
            playlist.id = startUri;
            playlist.sourceUri = startUri;
            // Example: "jazz/set1" gives folder "jazz" and name "set1". With no slash, slash is
            // -1, so folder is "" and name is the whole URI.
            playlist.folder = slash >= 0 ? startUri.substring(0, slash) : "";
            playlist.name = startUri.substring(slash + 1);
            playlist.titleFormat = titleFormat;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Copied so later setTracks calls on this builder do not change the built playlist.
            playlist.items = new ArrayList<AudioItem>(items);
            // Checked against the built items; for example, currentTrack 5 with 3 tracks becomes
            // -1.
            playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : -1;
            playlist.position = position;
            return playlist;
        }
    }

    /**
     * The saved form of a playlist: JSON text holding the playlist and the time it was written.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while read runs. read never overwrites
         * CANCELLED with RUNNING or FINISHED.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * read sets it from the file, and write sets it to the current time.
         */
        public long timestamp;
        /** The playlist to write, or the one read. */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file from the app's files; FileNotFoundException when absent, IOException
         * (state FAILED) when its text is not a playlist. A cancel stops reading between items.
         */
        public void read(Context context, String filename) throws IOException {
            // Opened before the try, so a missing file throws FileNotFoundException with state
            // unchanged.
            final FileInputStream in = context.openFileInput(filename);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                if (!isCancelled()) {
                    state = FileState.RUNNING;
                }
                final byte[] buffer = new byte[8192];
                int count;
                // The whole file is buffered before parsing, and a cancel does not interrupt this
                // loop.
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // Decoded as UTF-8 to match write.
                final JSONObject json = new JSONObject(
                        new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                final JSONObject p = json.getJSONObject("playlist");
                final Playlist read = new Playlist();
                read.id = string(p, "id");
                read.name = string(p, "name");
                read.sourceUri = string(p, "sourceUri");
                read.folder = string(p, "folder");
                // A missing key makes getString or getInt throw JSONException, and an unknown enum
                // name makes valueOf throw IllegalArgumentException. Both are caught below as a
                // malformed file.
                read.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                read.titleFormat = TitleFormat.valueOf(p.getString("titleFormat"));
                read.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                read.ownerClassName = string(p, "ownerClassName");
                read.currentTrack = p.getInt("currentTrack");
                read.position = p.getInt("position");
                final JSONArray items = p.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel here returns without throwing and leaves playlist and timestamp
                    // untouched.
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject o = items.getJSONObject(i);
                    final String type = string(o, "type");
                    final AudioItem item = new AudioItem(string(o, "title"),
                            string(o, "description"), string(o, "uri"),
                            type != null ? AudioItem.Type.valueOf(type) : null);
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    read.items.add(item);
                }
                // isNull is true for an absent key, which is how write leaves a null order.
                if (!p.isNull("shuffleOrder")) {
                    final JSONArray order = p.getJSONArray("shuffleOrder");
                    read.shuffleOrder = new ArrayList<Integer>();
                    for (int i = 0; i < order.length(); i++) {
                        read.shuffleOrder.add(order.getInt(i));
                    }
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every field parsed, so a parse failure never replaces
                // playlist with a partial one.
                playlist = read;
                if (!isCancelled()) {
                    state = FileState.FINISHED;
                }
            } catch (JSONException e) {
                // Both failure kinds become IOException, so callers handle one type.
                state = FileState.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            }
        }

        /**
         * Writes the playlist as JSON text (UTF-8), stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // Stamped before serializing, so the field changes even when writing then fails.
            timestamp = System.currentTimeMillis();
            try {
                final JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("name", playlist.name);
                p.put("sourceUri", playlist.sourceUri);
                p.put("folder", playlist.folder);
                // Enums are stored by name, and read turns them back with valueOf, so renaming a
                // constant makes files written earlier fail to read.
                p.put("shuffleMode", playlist.shuffleMode.name());
                p.put("titleFormat", playlist.titleFormat.name());
                p.put("repeatMode", playlist.repeatMode.name());
                p.put("ownerClassName", playlist.ownerClassName);
                p.put("currentTrack", playlist.currentTrack);
                p.put("position", playlist.position);
                final JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("uri", item.uri);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    // A null type is put as null, so the key is absent and read restores null.
                    o.put("type", item.type != null ? item.type.name() : null);
                    items.put(o);
                }
                p.put("items", items);
                // A null order is left out entirely.
                if (playlist.shuffleOrder != null) {
                    p.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                final JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", p);
                // Writes only the JSON bytes, with no length prefix. read consumes the stream to
                // its end, so the file must hold nothing else.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** A string value, null when absent (JSONObject drops null values on put). */
        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Turns the track arrays into a playlist with the given id, carrying over the current track,
     * position and modes of the playlist it replaces.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen; expand never replaces CANCELLED.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Carried into the builder; -1 means no current track.
         */
        public int currentTrack = -1;
        public RepeatMode repeat = RepeatMode.OFF;
        public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        public int position;
        final String id;
        final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * A builder for the expanded playlist; the current track is kept only if still valid.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            // Skipped when already cancelled, so a cancel before or during expand stays visible.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            final Builder builder = new Builder(null);
            // The id doubles as the start URI, so build derives folder and name from it.
            // titleFormat is not carried over, and the builder keeps AUTOMATIC.
            builder.startUri = id;
            builder.repeatMode = repeat;
            builder.shuffleMode = shuffle;
            builder.setTracks(files, titles, descriptions, types);
            // Assigned after setTracks. build resets it to -1 if it no longer indexes the new
            // items, for example track 4 of a list now holding 3.
            builder.currentTrack = currentTrack;
            builder.position = position;
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return builder;
        }
    }
}
