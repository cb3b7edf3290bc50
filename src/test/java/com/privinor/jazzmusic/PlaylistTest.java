/*
 * Tests Audio170239_PlaylistManager, an IntentService that loads, expands, saves and cancels
 * playlist jobs, and the next and previous stepping of Playlist. Jobs are explicit intents built
 * by op and run through host.settle. run reports the status the manager stored (readStatus)
 * followed by the broadcasts it sent, each shown as its last action segment with an optional
 * :STATUS, e.g. "SAVED PLAYLIST_SAVED". events clears the recorded broadcasts, so each call sees
 * only what happened since the previous one. The saved JSON file is read and rewritten directly to
 * set up cases.
 */
package com.privinor.jazzmusic;

import static com.privinor.jazzmusic.LoadStatus.*;
import static com.privinor.jazzmusic.Playlist.AdvanceReason.*;
import static com.privinor.jazzmusic.Playlist.RepeatMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's action and broadcast names; op appends "action." and events matches
     * "broadcast.".
     */
    private static final String M = "com.privinor.jazzmusic.Audio170239.PlaylistManager.";
    private static final String X = "com.privinor.jazzmusic.PlaylistManager.extra.";
    private static final String FILE = "Audio170239_playlist.json";
    private static final long DAY = 86400000L;
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The manager holds the playlist statically, so it is cleared to keep one test's playlist
        // out of the next.
        Audio170239_PlaylistManager.setPlaylist(null);
    }

    @Test
    public void firstStartExpandsAndSavesRefreshExpandsAgainNextStartLoadsTheSavedFile() throws Exception {
        host.launch();
        // On first start there is no file, so the list is expanded from resources and then saved.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", events());
        assertEquals(SAVED, Audio170239_PlaylistManager.readStatus(host.app));
        assertTrue(host.screen().contains("\"Rainy Street Blues\""));
        assertEquals(3, new JSONObject(text()).getJSONObject("playlist").getJSONArray("items").length());

        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.settle();
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", events());

        // Destroying the activity saves the playlist again.
        host.controller.pause().stop().destroy();
        host.settle();
        assertEquals("PLAYLIST_SAVED", events());
        // Editing the file shows that the next start reads it instead of expanding from resources.
        Files.writeString(file().toPath(), text().replace("Blue Evening", "Blue Morning"));
        host.launch();
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", events());
        assertTrue(host.screen().contains("\"Blue Morning\""));
        // The playback service takes the loaded list because it is the same playlist (matches()).
        AudioService audio = (AudioService) host.service(AudioService.class.getName());
        // The playback service takes the loaded list because it is the same playlist.
        assertEquals("Blue Morning", audio.getPlaylist().getItem(0).title);
    }

    @Test
    public void loadUsesTheFileOnlyWithinTheMaximumAge() throws Exception {
        Audio170239_PlaylistManager.setPlaylist(sample());
        assertEquals("SAVED PLAYLIST_SAVED", run(op("SAVE", FILE)));
        long now = System.currentTimeMillis();
        // Each case is a file timestamp, a maximum age and the expected result. A minute old is
        // within a day, a day and a minute old is stale, and a minute in the future is stale too.
        // A maximum age of 0 accepts even a file 30 days old.
        Object[][] cases = {{now - 60000, DAY, "FRESH PLAYLIST_LOADED"},
                {now - DAY - 60000, DAY, "STALE PLAYLIST_NOT_LOADED:STALE"},
                {now + 60000, DAY, "STALE PLAYLIST_NOT_LOADED:STALE"},
                {now - 30 * DAY, 0L, "FRESH PLAYLIST_LOADED"}};
        for (Object[] c : cases) {
            Files.writeString(file().toPath(), new JSONObject(text()).put("timestamp", c[0]).toString());
            // Cleared so that a successful load is the only way the playlist becomes non-null.
            Audio170239_PlaylistManager.setPlaylist(null);
            assertEquals(c[2], run(op("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", (long) c[1])));
            assertEquals(c[2].toString().startsWith("FRESH"), Audio170239_PlaylistManager.getPlaylist() != null);
        }
    }

    @Test
    public void loadWithoutAUsableFileIsNotLoaded() throws Exception {
        // An empty file name fails with ERROR_LOADING and an ERROR broadcast; a missing file gives
        // NOT_FOUND; truncated JSON gives ERROR_LOADING with PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING ERROR:ERROR_LOADING", run(op("LOAD", "")));
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED:NOT_FOUND", run(op("LOAD", FILE)));
        Files.writeString(file().toPath(), "{\"playlist\":");
        assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED:ERROR_LOADING", run(op("LOAD", FILE)));
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        Intent expand = op("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio170239_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio170239_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio170239_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio170239_track_types);
        Audio170239_PlaylistManager.setPlaylist(sample());
        for (Intent job : new Intent[] {op("LOAD", FILE), expand}) {
            // The cancel reaches onStartCommand while the job waits in the worker's queue.
            Audio170239_PlaylistManager manager =
                    (Audio170239_PlaylistManager) host.service(Audio170239_PlaylistManager.class.getName());
            ShadowLooper looper = shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper"));
            // Pausing the worker looper keeps the job queued, so the CANCEL, handed to
            // onStartCommand directly with start id 0, arrives before the job runs.
            looper.pause();
            host.deliver(job);
            manager.onStartCommand(op("CANCEL", null), 0, 0);
            looper.unPause();
            host.settle();
        }
        // The broadcasts of both rounds are collected because events was not called in between;
        // the stored status is the last job's.
        assertEquals(CANCELLED_EXPANDING + " ERROR:CANCELLED_LOADING ERROR:CANCELLED_EXPANDING",
                Audio170239_PlaylistManager.readStatus(host.app) + " " + events());
        // Neither cancelled job wrote a file, even though the expansion asked to save after
        // expanding.
        assertFalse(file().exists());
        // The same expansion without a cancel completes and saves.
        assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand));
    }

    @Test
    public void savedFileGivesBackThePlaylist() throws Exception {
        Playlist p = sample();
        p.items.get(0).artist = "Ann";
        p.items.get(1).description = null;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = ALL_TRACKS;
        p.titleFormat = Playlist.TitleFormat.TITLE_ONLY;
        p.ownerClassName = "o";
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.currentTrack = 2;
        p.position = 1234;
        Audio170239_PlaylistManager.setPlaylist(p);
        long before = System.currentTimeMillis();
        run(op("SAVE", FILE));
        long written = new JSONObject(text()).getLong("timestamp");
        // The file's timestamp is the save time, between the clock readings before and after the
        // save.
        assertTrue(written >= before && written <= System.currentTimeMillis());
        Audio170239_PlaylistManager.setPlaylist(null);
        assertEquals("FRESH PLAYLIST_LOADED", run(op("LOAD", FILE)));
        // dump compares the scalar fields and the shuffle order; the items are compared with their
        // own equals.
        assertEquals(dump(p), dump(Audio170239_PlaylistManager.getPlaylist()));
        assertEquals(p.items, Audio170239_PlaylistManager.getPlaylist().items);
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndShuffleOrder() {
        Playlist p = sample();
        p.currentTrack = 2;
        // Repeat off at the last track: next returns -1 for both reasons and leaves currentTrack
        // at 2.
        assertEquals(-1, p.next(MANUAL));
        assertEquals(-1, p.next(TRACK_ENDED));
        assertEquals(2, p.currentTrack);
        p.currentTrack = 0;
        // previous at the first track stays at 0.
        assertEquals(0, p.previous());
        p.repeatMode = ONE_TRACK;
        assertEquals(0, p.next(TRACK_ENDED));
        // Under ONE_TRACK a track ending repeats track 0, while a manual next moves on to 1.
        assertEquals(1, p.next(MANUAL));
        p.repeatMode = ALL_TRACKS;
        p.currentTrack = 2;
        // ALL_TRACKS wraps: next goes from 2 to 0 and previous from 0 back to 2, because next and
        // previous both move currentTrack.
        assertEquals(0, p.next(TRACK_ENDED));
        assertEquals(2, p.previous());
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.currentTrack = 0;
        // With shuffle order [2, 0, 1], steps follow that order: 0 goes to 1, then 1 wraps to the
        // start of the order, 2. previous from 2 wraps to the end of the order, 1.
        assertEquals(1, p.next(MANUAL));
        assertEquals(2, p.next(TRACK_ENDED));
        assertEquals(1, p.previous());
        p.repeatMode = OFF;
        // Repeat off: 1 is last in the order, so next gives -1; 2 is first, so previous stays at
        // 2.
        assertEquals(-1, p.next(MANUAL));
        p.currentTrack = 2;
        assertEquals(2, p.previous());
    }

    private Playlist sample() {
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.startUri = "Audio170239/playlist_t";
        // Two asset tracks and one URL track, a non-ASCII title and empty descriptions.
        b.setTracks(new String[] {"a.wav", "b.wav", "http://127.0.0.1/c"}, new String[] {"A", "B", "Ü"},
                new String[] {"da", "", ""}, new String[] {"ASSET", "ASSET", "URL"});
        return b.build();
    }

    private static String dump(Playlist p) {
        return Arrays.asList(p.id, p.name, p.sourceUri, p.folder, p.shuffleMode, p.repeatMode, p.titleFormat,
                p.ownerClassName, p.shuffleOrder, p.currentTrack, p.position, p.size()).toString();
    }

    private Intent op(String action, String filename) {
        return new Intent(M + "action." + action, null, host.app, Audio170239_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    /** Starts the manager with the intent; returns the status it ends in and its broadcasts. */
    private String run(Intent intent) {
        host.app.startService(intent);
        host.settle();
        // trim drops the trailing space when no broadcast was sent.
        return (Audio170239_PlaylistManager.readStatus(host.app) + " " + events()).trim();
    }

    private String events() {
        StringBuilder out = new StringBuilder();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            String a = i.getAction();
            if (a.startsWith(M + "broadcast.")) {
                String status = i.getStringExtra(X + "STATUS");
                // The action name after its last dot, plus :STATUS when the broadcast carries one,
                // e.g. PLAYLIST_NOT_LOADED:NOT_FOUND.
                out.append(' ').append(a.substring(a.lastIndexOf('.') + 1)).append(status != null ? ":" + status : "");
            }
        }
        shadowOf(host.app).clearBroadcastIntents();
        return out.toString().trim();
    }

    private File file() {
        // The manager's file, in the app's internal files directory.
        return host.app.getFileStreamPath(FILE);
    }

    private String text() throws Exception {
        return Files.readString(file().toPath());
    }
}
