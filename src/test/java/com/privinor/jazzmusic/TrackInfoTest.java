/*
 * Robolectric tests that drive the track context menu through Host. Each test launches Audio170239
 * fresh, long-presses a playlist row and picks a menu entry by its text. It then checks the text
 * views of the dialog, the latest toast, or the Intent that was started. The live-stream cases put
 * a stream item at row 0 whose URL points to a local HttpServer, which serves a statistics page at
 * /7.html and counts requests. The server is stopped after each test.
 */
package com.privinor.jazzmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The track context menu's Track info (asset tags, a live stream's statistics) and Share. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio170239 activity;
    private HttpServer server;
    /**
     * Counts requests to /7.html across one test, so a test can check how often the page was
     * fetched.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void launch() throws Exception {
        host = new Host();
        activity = (Audio170239) host.launch();
    }

    @After
    public void stopServer() {
        // Only tests that call stream start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Long-presses a row and taps an entry of the context menu that opens. */
    private void choose(int row, String entry) {
        // performLongClick returns true only when something handled the press, so a row without a
        // context menu fails here.
        assertTrue(host.row(row).performLongClick());
        host.choose(entry);
    }

    /** Adds a live stream as row 0 whose host serves the given statistics page. */
    private AudioItem stream(String page) throws Exception {
        // Port 0 lets the system pick a free port, which the item's URL reads back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path, /stream included, gets the server's 404.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // For an empty page the length is 0, which this server API treats as a chunked body of
            // unknown length; closing the exchange then ends it with no bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AudioItem item = new AudioItem("Night Radio", "Jazz all night",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", AudioItem.Type.LIVE_STREAM);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // Inserting at 0 moves every existing row down by one.
        adapter.playlist.items.add(0, item);
        adapter.notifyDataSetChanged();
        // The settle lets the list lay out the new row before a long press looks it up.
        host.settle();
        return item;
    }

    /** The text of a view of the dialog on screen, null when hidden. */
    private String shown(int id) {
        // The latest dialog created is the one inspected, and it must still be showing or the test
        // fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // A view that is GONE or INVISIBLE gives null, so a test can assert that a section was
        // left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTagsShown() throws Exception {
        // Robolectric keys a descriptor source by the descriptor object, new on every openFd; the offset names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio170239/track1.wav");
        // Because of the transform above, this source and the one the app's retriever builds share
        // the key asset@offset, so the tags registered below reach the app.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue Evening");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Trio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late Hours");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1958");
        choose(0, "Track info");
        assertEquals("Blue Evening\n\nTrio - Blue Evening (Late Hours, 1958)", shown(R.id.title_text));
        assertEquals("A slow trio ballad for late hours", shown(R.id.description_text));
    }

    @Test
    public void liveStreamStatistics() throws Exception {
        // As the expected text shows, the fields map as 12 listeners, 1 online, 30 peak, 100 max,
        // 9 unique, 128 kbps bitrate and then the current song.
        stream("<html><body>12,1,30,100,9,128,Miles Davis - So What</body></html>");
        choose(0, "Track info");
        assertEquals("Night Radio\n\nMiles Davis - So What", shown(R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("Jazz all night", shown(R.id.description_text));
    }

    @Test
    public void shareTrack() throws Exception {
        AudioItem item = stream("");
        // Set on the same object the adapter holds, so sharing reads these values; the text lists
        // album, artist and year in that order.
        item.album = "Live";
        item.artist = "Quartet";
        item.year = "1961";
        choose(0, "Share track");
        // The ACTION_SEND intent itself must be started, since the assertions on it would fail for
        // a chooser wrapper.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Night Radio (Live, Quartet, 1961) " + item.uri,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileWithoutTagsAndRefusedStreamShowToasts() throws Exception {
        // No tags are registered in this test, so the file at row 1 has none.
        choose(1, "Track info");
        assertEquals("This file has no track info", ShadowToast.getTextOfLatestToast());
        // getLatestDialog must return a dialog here, so one was created but is not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        stream("");
        // With the server stopped, the fetch for the page is refused.
        server.stop(0);
        choose(0, "Track info");
        assertEquals("Error loading track info from the stream", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pageWithoutStatisticsIsNotFetchedAgain() throws Exception {
        // A page without the comma-separated numbers.
        stream("<html><body>Server statistics are off</body></html>");
        for (int request = 0; request < 2; request++) {
            choose(0, "Track info");
            // It is still 1 on the second pass, so the second opening of the dialog makes no new
            // request.
            assertEquals(1, hits.get());
            assertNull(ShadowToast.getLatestToast());
            assertEquals("Night Radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            assertEquals("Jazz all night", shown(R.id.description_text));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
        }
    }
}
