/*
 * Reads the player type setting, falling back to STREAM when "player_type" is unset.
 */
package com.gardelio.bassbooster3d;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType throws IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
