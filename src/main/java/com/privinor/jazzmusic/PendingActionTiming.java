/*
 * Int constants 0 to 3 naming when a deferred action runs; the private constructor prevents
 * instances.
 */
package com.privinor.jazzmusic;

/**
 * When InterstitialHelperBase runs the caller's action relative to the ad.
 */
public final class PendingActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_STOPPED = 2;
    public static final int ON_STOPPED_OR_DESTROYED = 3;

    private PendingActionTiming() {
    }
}
