/*
 * Reads the user's podcast player choice from the app's default shared preferences.
 */
package com.pelveren.claudia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type ("player_type", a PlayerType name), STREAM when never set.
     */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for any stored string that is not exactly a
        // PlayerType constant name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
