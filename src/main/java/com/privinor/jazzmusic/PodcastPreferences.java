/*
 * Reads the stored player type from the default shared preferences, holding no state and never
 * instantiated.
 */
package com.privinor.jazzmusic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * PodcastPreferences reads the player settings
 *
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The "player_type" setting by name, STREAM when unset. */
    public static PlayerType getPlayerType(Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
