/*
 * Launches the app under Robolectric through Host and prints its screen. It then replays the
 * comma-separated steps from the steps system property, each written as name:argument. After every
 * step it settles the UI and prints the screen again, and at the end it writes the screen as a
 * PNG, for which native graphics mode is set.
 */
package com.privinor.jazzmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (see README): launches the app as the device would and shows its screen. Not a test.
 * -Dsteps="tap:1,wait:2000,click:pause,menu:share,long:0,choose:Track info" plays a person's input,
 * showing the screen after each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch();
        System.out.println(host.screen());
        // With no property the empty string splits into one empty step, which reaches the default
        // case and is skipped.
        for (String step : System.getProperty("steps", "").split(",")) {
            // A limit of 2 keeps any later colon inside the argument, so an entry text such as
            // "choose:a:b" stays "a:b".
            String[] part = step.trim().split(":", 2);
            // Fetched again before each step, so click and menu look up ids in the activity
            // current at that moment.
            Activity activity = host.activity();
            switch (part[0]) {
                case "tap": host.row(Integer.parseInt(part[1])).performClick(); break;
                case "long": host.row(Integer.parseInt(part[1])).performLongClick(); break;
                case "choose": host.choose(part[1]); break;
                case "click": activity.findViewById(id(activity, part[1])).performClick(); break;
                case "menu": shadowOf(activity).clickMenuItem(id(activity, part[1])); break;
                case "wait": host.advance(Long.parseLong(part[1])); break;
                // An unknown step name skips both the settle and the printout.
                default: continue;
            }
            host.settle();
            System.out.println("-- " + step.trim() + "\n" + host.screen());
        }
        File png = new File("target/screen.png");
        host.savePng(png);
        System.out.println("screen saved: " + png);
    }

    /**
     * Resolves an id name such as pause against the app's package; getIdentifier gives 0 when no
     * such id exists.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
