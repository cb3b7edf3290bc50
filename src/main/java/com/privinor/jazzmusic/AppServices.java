/*
 * Holder.INSTANCE is the one AppServices, built when Holder is first used; the private constructor
 * forbids any other.
 */
package com.privinor.jazzmusic;

/**
 * AppServices holds the application-wide services, created once through its holder
 *
 */
public final class AppServices {

    private AppServices() {
    }

    public static final class Holder {
        public static final AppServices INSTANCE = new AppServices();
    }
}
