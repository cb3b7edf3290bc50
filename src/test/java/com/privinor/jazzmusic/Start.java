package com.privinor.jazzmusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start (see README): launches the app as the device would and shows its screen. Not a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch();
        System.out.println(host.screen());
        File png = new File("target/screen.png");
        host.savePng(png);
        System.out.println("screen saved: " + png);
    }
}
