/*
 * Turns the stored player choice into a PlayerType.
 */
package com.ralvitro.atiajur;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
public class PodcastPreferences {

    /**
     * The "player_type" preference holds a PlayerType name; STREAM when it is not set.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
