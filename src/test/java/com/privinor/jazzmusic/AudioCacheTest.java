/*
 * Drives the audio cache service end to end against a local HttpServer that answers every path
 * with 20000 zero bytes; /slow paths pause halfway until the test releases them. Each test sends
 * intents through Host, lets them settle, and reads the recorded broadcasts. Together they check
 * download, cache hit, delete, error, cancel and save/load, plus how the launcher screen's start
 * reconciles the cache. The handler records the request count and the Accept header so the tests
 * can check what the downloader sent.
 */
package com.privinor.jazzmusic;

import static com.privinor.jazzmusic.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.privinor.jazzmusic.";
    private static final String URI = P + "extra.FROM_URI", PATH = P + "extra.TO_PATH";
    /**
     * DEFAULT is the name the test expects SAVE_CACHE to write, and SCREEN the file the launcher
     * screen loads as its own.
     */
    private static final String DEFAULT = "com.privinor.jazzmusic_cache.dat", SCREEN = "Audio170239_cache.dat";
    /**
     * The declared length of every response, sent in two halves so that a slow request can be held
     * between them.
     */
    private static final int SIZE = 20000;

    /**
     * held opens once a slow response has sent its first half. release lets that response finish,
     * and tearDown opens it too so a waiting handler doesn't hold up shutdown.
     */
    private final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
    private Host host;
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private volatile int requests;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests++;
            accept = ex.getRequestHeaders().getFirst("Accept");
            String path = ex.getRequestURI().getPath();
            // Paths ending in .html get text/html, so the downloader's content-type refusal can be
            // exercised.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            ex.sendResponseHeaders(200, SIZE);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[SIZE / 2]);
            out.flush();
            if (path.startsWith("/slow")) {
                held.countDown();
                try {
                    // The wait is bounded at 10 s, so a test that never releases can't hang the
                    // handler.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(new byte[SIZE / 2]);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(AudioCacheService.class.getName());
    }

    private Intent command(String action) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Delivers the intent and then lets the queued work finish, so the asserts see the completed
     * flow.
     */
    private void run(Intent intent) {
        host.deliver(intent);
        host.settle();
    }

    /** The given extra of every broadcast of the action, in order. */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            // Extras are turned into strings, so a boolean compares as "true" and a number as its
            // decimal text.
            if ((P + action).equals(i.getAction())) values.add(String.valueOf(i.getExtras().get(P + "extra." + extra)));
        }
        return values;
    }

    @Test
    public void downloadsThroughTheServiceAnswersFromCacheAndDeletes() throws Exception {
        host.launch();
        AudioCacheService service = cache();
        // Launching the screen has already loaded the screen's own cache file.
        assertEquals(SCREEN, service.loadedFileName);

        String uri = url("tone.mp3");
        run(command("DOWNLOAD").putExtra(URI, uri).putExtra(P + "extra.AUTOPLAY", true));
        // The downloader asked the server for audio content.
        assertEquals("audio/*", accept);
        assertEquals(Arrays.asList(uri), sent("FileDownloader.broadcast.DOWNLOADING", "FROM_URI"));
        // At least one progress broadcast reports the full 20000 bytes.
        assertTrue(sent("FileDownloader.broadcast.PROGRESS", "PROGRESS_BYTES").contains("" + SIZE));
        assertEquals(Arrays.asList(uri), sent("FileDownloader.broadcast.DOWNLOADED", "FROM_URI"));
        String path = service.getItemPath(uri);
        assertTrue(path.startsWith(service.getCacheDirPath()));
        assertEquals(Arrays.asList(path), sent("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        assertEquals(Arrays.asList("true"), sent("AudioCache.broadcast.DOWNLOADED", "AUTOPLAY"));
        assertEquals(SIZE, new File(path).length());
        assertTrue(service.isCached(uri));

        run(command("DOWNLOAD").putExtra(URI, uri));
        // The second download is answered from the cache with the same path.
        assertEquals(Arrays.asList(path), sent("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        // One request reached the server in total, proving the cache hit made no new request.
        assertEquals(1, requests);

        run(command("DELETE").putExtra(URI, uri));
        assertEquals(Arrays.asList(uri), sent("AudioCache.broadcast.DELETED", "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // STATUS_CHANGE carries the status name, and after DELETE the item goes back to READY.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"),
                sent("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));

        // A track of the screen's playlist whose cached file has gone: the screen's start marks it not cached.
        ((PlaylistAdapter) ((RecyclerView) host.controller.get().findViewById(R.id.recycler)).getAdapter())
                .playlist.items.add(new AudioItem("Tone", "", uri, AudioItem.Type.URL));
        // The playlist now holds the uri, and deleting its file behind the service's back leaves
        // it marked cached until the screen starts again.
        run(command("DOWNLOAD").putExtra(URI, uri));
        assertTrue(service.isCached(uri));
        assertTrue(new File(service.getItemPath(uri)).delete());
        // Restarting the activity reruns its start logic, which must notice the missing file.
        host.controller.stop().restart();
        host.settle();
        assertFalse(service.isCached(uri));

        // The service is destroyed while a delete runs: the file still goes and DELETED is still sent.
        run(command("DOWNLOAD").putExtra(URI, uri));
        path = service.getItemPath(uri);
        // deleteItem reports true and onDestroy follows before settling, so the delete must
        // complete even though the service is torn down.
        assertTrue(service.deleteItem(uri));
        service.onDestroy();
        host.settle();
        assertFalse(new File(path).exists());
        // Two DELETED broadcasts in all: the earlier DELETE command and this one.
        assertEquals(Arrays.asList(uri, uri), sent("AudioCache.broadcast.DELETED", "FROM_URI"));
    }

    @Test
    public void refusedContentTypeAndRefusedConnectionEndInError() throws Exception {
        int closed;
        // Binding and closing a socket yields a port with no listener, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String page = url("page.html"), down = "http://127.0.0.1:" + closed + "/x.mp3";
        for (String uri : new String[] {page, down}) {
            run(command("DOWNLOAD").putExtra(URI, uri));
            // Both failures leave the item in ERROR with no file at its planned path.
            assertEquals(ERROR, cache().getItemState(uri));
            assertFalse(new File(cache().getItemPath(uri)).exists());
        }
        assertEquals(Arrays.asList(page, down), sent("AudioCache.broadcast.ERROR", "FILE"));
        List<String> errors = sent("AudioCache.broadcast.ERROR", "ERROR_MESSAGE");
        assertEquals(2, errors.size());
        // The html page fails on its content type and the closed port on the connection, so the
        // second message comes from the socket error.
        assertEquals("Unacceptable content-type.", errors.get(0));
        assertTrue(errors.get(1), errors.get(1).contains("refused"));
        // Neither failed download produced FileDownloader's DOWNLOADED broadcast.
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADED", "FROM_URI").isEmpty());
    }

    @Test
    public void cancelOfTheRunningUrlBroadcastsCancelledAndTheQueuedOneStillDownloads() throws Exception {
        String uri = url("slow.mp3"), queued = url("tone.mp3");
        // The first deliver starts the cache service, and the second runs the service it started
        // in turn.
        host.deliver(command("DOWNLOAD").putExtra(URI, uri));
        host.deliver(shadowOf(host.app).getNextStartedService());
        // Waits until the slow response is half sent, so the download is running when the cancel
        // arrives.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        host.deliver(command("DOWNLOAD").putExtra(URI, queued));
        host.deliver(shadowOf(host.app).getNextStartedService());
        // The cancel goes straight to FileDownloader for the running uri and leaves the queued uri
        // alone.
        host.deliver(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(URI, uri));
        // The server may now finish its response, but the cancel must still win.
        release.countDown();
        host.settle();
        assertTrue(sent("FileDownloader.broadcast.CANCELLED", "FROM_URI").contains(uri));
        assertEquals(Arrays.asList(queued), sent("FileDownloader.broadcast.DOWNLOADED", "FROM_URI"));
        assertTrue(sent("FileDownloader.broadcast.ERROR", "FROM_URI").isEmpty());
        // The cancelled download leaves no file behind.
        assertFalse(new File(cache().getItemPath(uri)).exists());
        assertTrue(cache().isCached(queued));
        assertTrue(sent("AudioCache.broadcast.STATUS_CHANGE", "STATUS").contains("CANCELLED"));
    }

    @Test
    public void savedMapLoadsBackAndTheScreenSwapsInItsOwnFile() throws Exception {
        host.launch();
        AudioCacheService service = cache();
        String uri = url("tone.mp3");
        // Seeds an entry directly, bypassing any download.
        service.setItemPath(uri, "/x/tone.mp3");
        service.setItemDownloaded(uri, true);
        service.setItemState(uri, DOWNLOADED);
        // After SAVE_CACHE the test expects the DEFAULT file to exist.
        run(command("SAVE_CACHE"));
        assertTrue(host.app.getFileStreamPath(DEFAULT).exists());

        // Changes the entry after saving, so the reload can be seen restoring the saved values.
        service.setItemDownloaded(uri, false);
        service.setItemState(uri, ERROR);
        run(command("LOAD_CACHE").putExtra(P + "extra.FILENAME", DEFAULT));
        assertEquals(DEFAULT, service.loadedFileName);
        assertTrue(service.isCached(uri));
        assertEquals(DOWNLOADED, service.getItemState(uri));
        assertEquals("/x/tone.mp3", service.getItemPath(uri));

        // Started again, the screen finds the other file open: it is saved, then the screen's own loads.
        host.controller.stop().restart();
        host.settle();
        assertEquals(SCREEN, service.loadedFileName);
        // The screen's own file never held the seeded uri, so it is absent after the swap.
        assertFalse(service.containsItem(uri));
        // DEFAULT is saved twice: by SAVE_CACHE, and again before the screen swaps files.
        assertEquals(Arrays.asList(DEFAULT, DEFAULT), sent("AudioCache.broadcast.SAVED", "FILENAME"));
        // Files were loaded in order: the screen's at launch, DEFAULT through LOAD_CACHE, then the
        // screen's again on restart.
        assertEquals(Arrays.asList(SCREEN, DEFAULT, SCREEN), sent("AudioCache.broadcast.LOADED", "FILENAME"));
    }
}
