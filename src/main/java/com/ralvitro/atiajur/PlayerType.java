/*
 * Names the one way audio is sourced for playback, kept as an enum.
 */
package com.ralvitro.atiajur;

/**
 * How the player gets its audio. STREAM plays from the track's source (a cached copy when there is
 * one); it is the only type and the default of the "player_type" preference.
 */
public enum PlayerType {
    STREAM
}
