/*
 * Names the states a playlist manager's latest request can be in: an idle start, then, for each of
 * loading, saving and expanding, one state while the work runs and the outcomes it can end in.
 * Values travel through storage and intents only as their names, which readers turn back into
 * constants with valueOf.
 */
package com.ralvitro.atiajur;

/**
 * Status of a playlist manager's latest request. The managers keep its name() in their shared
 * preferences and send it in the STATUS extra, and readers parse it back with valueOf, so the
 * constant names must not change.
 */
public enum PlaylistStatus {
    /** Nothing has been requested yet. */
    UNKNOWN,
    /** A saved playlist is being read. */
    LOADING,
    /** The saved playlist was read and is not older than the requested maximum age. */
    FRESH,
    /** The saved playlist is older than the requested maximum age, or saved in the future. */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    /** The playlist is being written. */
    SAVING,
    SAVED,
    ERROR_SAVING,
    /** The playlist's remote entries are being fetched. */
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
