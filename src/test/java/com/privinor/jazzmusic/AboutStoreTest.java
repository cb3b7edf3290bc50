/*
 * Robolectric tests for the about screen and related parts: the about activity's texts and up
 * button, the store link's fallback chain, Glide's decode format, attaching the preferences
 * fragment, and setting a bundled track as the alarm sound. Most tests drive the app through the
 * Host helper and check the text dump from Host.screen() or the broadcasts recorded by the shadow
 * application.
 */
package com.privinor.jazzmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutStoreTest {
    private static final String MARKET = "market://details?id=com.privinor.jazzmusic";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.privinor.jazzmusic";

    @Test
    public void aboutShowsAppTextsAndUpCloses() throws Exception {
        Host host = new Host();
        // Starts the about activity directly with an explicit intent rather than through the
        // launcher.
        Activity about = host.start(AndromoAboutActivity.class, new Intent(host.app, AndromoAboutActivity.class));
        String screen = host.screen();
        // The dump opens with the activity's class name and title, followed by one line per view,
        // which the loop below searches.
        assertTrue(screen, screen.startsWith("== AndromoAboutActivity: About Jazz Music\n"));
        for (String line : new String[] {"#app_version \"Version 1.0\"", "#app_developer \"Developed by Sample Developer\"",
                "#build_version \"Build 5.0.4/394\"", "#copyright \"Copyright 2017\""}) {
            assertTrue(screen, screen.contains("TextView " + line + "\n"));
        }
        // Selecting the home item must finish the activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    /** Nothing takes the link: toast; a browser only: the web address; a store app: the market link. */
    @Test
    public void storeLinkFallsBackToWebThenToast() throws Exception {
        Host host = new Host();
        // With checkActivities on, startActivity throws when nothing resolves the intent, so the
        // first run must fall back to the toast.
        shadowOf(host.app).checkActivities(true);
        Market119822 market = new Market119822();
        market.runIntent(host.app);
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // The web address is registered first, and the second pass checks that the market link is
        // chosen once both resolve.
        for (String uri : new String[] {WEB, MARKET}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            // The package and class names are built from the uri length, so the two registrations
            // differ.
            info.activityInfo.packageName = info.activityInfo.name = "app" + uri.length();
            shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
            market.runIntent(host.app);
            // getNextStartedActivity removes what it returns, so each pass sees only the intent of
            // its own run.
            Intent started = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(uri, started.getDataString());
        }
    }

    /** Glide finds the module in the manifest and decodes in the format it sets (RGB_565 by default). */
    @Test
    public void glideConfigurationPrefersArgb8888() throws Exception {
        // Reads the private decodeFormat field of the Glide singleton built for the app's context.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(new Host().app)));
    }

    @Test
    public void preferencesFragmentAttachesToActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so it is already resumed and has a view
        // when the asserts run.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isResumed());
        assertEquals(activity, fragment.getActivity());
        assertNotNull(fragment.getView());
    }

    @Test
    public void ringtoneServiceSetsTrackAsAlarm() throws Exception {
        Host host = new Host();
        String p = "com.privinor.jazzmusic.SetRingtoneService.";
        // The item is an asset, so copy reads Audio170239/track1.wav from the app's assets.
        host.deliver(new Intent(host.app, SetRingtoneService.class)
                .putExtra(p + "AUDIO_ITEM", new AudioItem("Blue Evening", "", "track1.wav", AudioItem.Type.ASSET))
                .putExtra(p + "AUDIO_FOLDER", "Audio170239")
                .putExtra(p + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        // Settling first lets the service handle the intent before the broadcasts are read.
        host.settle();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Only the latest broadcast is checked, and it must be the success action.
        assertEquals(p + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
