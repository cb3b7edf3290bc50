/*
 * Holds a start-up hook, init, which does nothing here; the private constructor keeps the class
 * from being instantiated.
 */
package com.privinor.jazzmusic;

/**
 * AppInitializer runs the application's one-time start-up step
 *
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    /** Nothing needs setting up at start in this build. */
    public static void init() {
    }
}
