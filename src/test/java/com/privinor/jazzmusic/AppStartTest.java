/*
 * Launches the app through Host and checks the result: the application class, the launcher
 * activity, the screen dump with one row per title in the track-title array, play shown with pause
 * gone, the repeat indicator visible and an empty ad container.
 */
package com.privinor.jazzmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application starts and the launcher screen shows its title, controls, rows and banner slot. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherScreenListsTheTracks() throws Exception {
        Host host = new Host();
        Activity activity = host.launch();
        assertTrue(host.app instanceof AndromoApplication);
        assertTrue(activity instanceof Audio170239);
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("== Audio170239: Jazz Music\n"));
        // The titles come from the resource array, so the check follows whatever tracks the build
        // lists.
        for (String title : activity.getResources().getStringArray(R.array.Audio170239_track_titles)) {
            assertTrue(screen, screen.contains("#track_row_title \"" + title + "\""));
        }
        assertTrue(screen, screen.contains("ImageButton #play (Play)\n"));
        assertTrue(screen, screen.contains("ImageButton #pause [gone] (Pause)\n"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator_repeat).getVisibility());
        // An empty container means no banner view was added during start.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }
}
