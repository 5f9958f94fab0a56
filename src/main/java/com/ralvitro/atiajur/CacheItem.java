/*
 * Holds one URI's cache record as public fields that AudioListAdapter and AudioService read.
 * fileAvailable decides whether a cached copy is played and shown as downloaded, and status tells
 * queued and running downloads apart.
 */
package com.ralvitro.atiajur;

/**
 * One entry of an AudioCacheMap: the cache state of one track URI.
 */
public class CacheItem {

    /**
     * NONE is no cache state: setting it purges the entry from its map. READY means
     * the file is known to the cache (already cached, or just deleted). PLAYING, STREAMING,
     * PAUSED and STOPPED are set by the screens from the player's state.
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared entry returned for unknown keys. It is only read, never changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;

    /**
     * True when the file was fully downloaded and is kept in the cache directory.
     */
    public boolean fileAvailable;

    /**
     * Name of the cached file inside the cache directory, "" when none was given yet.
     */
    public String fileName = "";

    /**
     * Stored playback position of the track.
     */
    public int playbackPosition;

    public static CacheItem empty() {
        return EMPTY;
    }

}
