/*
 * Drives the Audio170239 playback screen through the real AudioService, the way a user would:
 * clicks on rows, buttons and menu items, touches on the seek bar, and the passing of time. Each
 * helper that acts ends with host.settle, so the service, its worker and the main looper have
 * caught up before the next assertion. Time moves only through host.advance, and every track lasts
 * Host.MEDIA_DURATION ms, which fixes the shown total of 0:05. State is checked both on screen
 * (visibility, texts, activated rows, color filters) and in the service.
 */
package com.privinor.jazzmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Playback, shuffle and repeat, and the options menu, run from the start through the real service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 100 ms past a track's length, so a single advance of END reaches the end of a track that has
     * just started.
     */
    private static final int END = Host.MEDIA_DURATION + 100;
    private Host host;
    private Audio170239 a;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        a = (Audio170239) host.launch();
        // The same instance the activity talks to, because Host keeps one instance per service
        // class.
        service = (AudioService) host.service(AudioService.class.getName());
    }

    private View view(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private ListView list() {
        // Same lookup as Host.row: the ListView inside R.id.recycler.
        return (ListView) ((ViewGroup) view(R.id.recycler)).getChildAt(0);
    }

    private void tap(int row) {
        host.row(row).performClick();
        host.settle();
    }

    private void click(int id) {
        view(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        host.settle();
    }

    private int currentRow() {
        // Advances 20 ms first so that posted updates to the row highlight have run. Returns the
        // child index of the activated row, or -1 when none is activated.
        host.advance(20);
        for (int i = 0; i < list().getChildCount(); i++) {
            if (list().getChildAt(i).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    private void assertPlaying(String title) {
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    private void assertStopped() {
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * All three events share one timestamp and the bar's vertical middle, and x is a fraction of
     * the width. A drag from 0.5 to 0.9 on a 5000 ms track lands near 4500 ms, shifted by the
     * bar's padding.
     */
    private void drag(View bar, float from, float to) {
        long t = SystemClock.uptimeMillis();
        int y = bar.getHeight() / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
        host.settle();
    }

    @Test
    public void rowPlayPauseResumeSeekPrevNext() {
        // Play with nothing selected starts the first track.
        click(R.id.play);
        assertPlaying("Blue Evening");
        tap(1);
        assertPlaying("Midnight Swing");
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(1, currentRow());
        host.advance(2000);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals("0:02", text(R.id.time_current));
        // currentRow already advanced 20 ms beyond the 2000, so the progress is a little over
        // 2000.
        assertTrue(bar.getProgress() >= 2000);

        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused the current time blinks: it is hidden after 500 ms and shown again after
        // another 500.
        host.advance(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        host.advance(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertPlaying("Midnight Swing");
        host.advance(1000);
        // About 3020 ms played in total (2000 + 20 + 1000), shown as 0:03.
        assertEquals("0:03", text(R.id.time_current));

        drag(bar, 0.5f, 0.9f);
        int sought = bar.getProgress();
        assertTrue(sought > 4000);
        // The service's position must match the bar within 50 ms, showing the drag reached the
        // player and not only the view.
        assertEquals(sought, service.getCurrentPosition(), 50);
        assertEquals(TimeFormatter.format(sought), text(R.id.time_current));

        click(R.id.next);
        assertPlaying("Rainy Street Blues");
        assertEquals(2, currentRow());
        // From row 2, two prev steps reach row 0.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Blue Evening");
        assertEquals(0, currentRow());
    }

    @Test
    public void endOfLastTrackFollowsRepeatMode() {
        tap(2);
        // Repeat is off at the start, so the last track ending stops playback and clears the
        // title.
        host.advance(END);
        assertStopped();
        assertEquals("", text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        tap(2);
        host.advance(END);
        assertPlaying("Rainy Street Blues");
        // Under repeat-one the same track restarted, so the position is near its start again.
        assertTrue(service.getCurrentPosition() < 1000);

        menu(R.id.repeat_mode_all);
        // Switched to repeat-all while the restarted track plays; one more track length ends it
        // and wraps to the first track.
        host.advance(Host.MEDIA_DURATION);
        assertPlaying("Blue Evening");
        assertEquals(0, currentRow());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleAndPersist() throws Exception {
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        // Color filters mark the on and off states; both indicators start off with the same
        // filter.
        ColorFilter off = shuffle.getColorFilter();
        assertEquals(off, repeat.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Each click on the repeat indicator steps off, then one track, then all tracks, then off
        // again; each step is checked by its toast and the drawable's resource id.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());

        // Destroying and relaunching the activity checks that shuffle and repeat states outlive
        // the activity instance.
        host.controller.pause().stop().destroy();
        a = (Audio170239) host.launch();
        assertEquals(on, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        Menu options = ((Toolbar) view(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        // After the options menu is rebuilt, with 20 ms advanced to let that finish, its checked
        // items follow the indicators that were just turned off.
        a.invalidateOptionsMenu();
        host.advance(20);
        options = ((Toolbar) view(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void optionsShareStopGoToCurrentTrack() {
        menu(R.id.share);
        // getNextStartedActivity takes the share intent off the queue, so the next call sees only
        // the second share.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With nothing playing, the shared text names no track.
        assertEquals("Listening to Jazz Music", share.getStringExtra(Intent.EXTRA_TEXT));
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Blue Evening",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        host.advance(2000);
        // Stopping after 2 s of play must reset the bar and the time to zero.
        menu(R.id.stop);
        assertStopped();
    }

    /** Another screen's playlist in the service: prev/next move only our selection; shuffle hands it our order when it fits. */
    @Test
    public void serviceHoldingAnotherPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(a);
        builder.startUri = "Other/list";
        String[] three = {"a.wav", "b.wav", "c.wav"};
        builder.setTracks(three, three, three, new String[] {"ASSET", "ASSET", "ASSET"});
        Playlist other = builder.build();
        // The service now holds a playlist from another start URI, so it is not the screen's own
        // list.
        service.setPlaylist(other);
        click(R.id.next);
        // next moves only our selection, from none to row 0; the service is not started.
        assertEquals(0, currentRow());
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // Rows go 0, 1, 2 and then prev returns to 1, while the service stays stopped with no
        // item.
        assertEquals(1, currentRow());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());

        click(R.id.indicator_shuffle);
        Playlist ours = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) view(R.id.recycler))
                .getAdapter()).playlist;
        // Turning shuffle on also reaches the service's playlist. With three tracks, as many as
        // ours, it gets an equal copy of our shuffle order, not the same list object.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, other.shuffleMode);
        assertEquals(ours.shuffleOrder, other.shuffleOrder);
        assertNotSame(ours.shuffleOrder, other.shuffleOrder);

        String[] pair = {"a.wav", "b.wav"};
        builder.setTracks(pair, pair, pair, new String[] {"ASSET", "ASSET"});
        Playlist two = builder.build();
        service.setPlaylist(two);
        // Our shuffle was on, so two clicks turn it off and then on again. The two-track playlist
        // ends with an order of its own size, not our three entries.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(2, two.shuffleOrder.size());
    }
}
