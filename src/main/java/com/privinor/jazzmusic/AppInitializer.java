package com.privinor.jazzmusic;

/**
 * AppInitializer runs the application's one-time start-up step
 *
 */
public final class AppInitializer {

    private static boolean initialized;

    private AppInitializer() {
    }

    /** Runs once; later calls do nothing. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
    }
}
