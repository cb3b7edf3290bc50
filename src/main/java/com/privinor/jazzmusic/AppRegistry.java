/*
 * Holder.INSTANCE is the one AppRegistry, built when Holder is first used; the private constructor
 * forbids any other.
 */
package com.privinor.jazzmusic;

/**
 * AppRegistry is the application-wide registry, created once through its holder
 *
 */
public final class AppRegistry {

    private AppRegistry() {
    }

    public static final class Holder {
        public static final AppRegistry INSTANCE = new AppRegistry();
    }
}
