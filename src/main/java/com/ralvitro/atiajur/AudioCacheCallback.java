/*
 * Gives the listener shape that an AudioCacheMap calls, through its statusListener field, after
 * every status, saved-flag or position change.
 */
package com.ralvitro.atiajur;

/**
 * Implemented by the cache service. It holds the listener type through which an AudioCacheMap
 * reports changes of its entries.
 */
public interface AudioCacheCallback {

    /**
     * Told about every change of an entry. key is the entry's track URI, status its status after
     * the change.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

}
