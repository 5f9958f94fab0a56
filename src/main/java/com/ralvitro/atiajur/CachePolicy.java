/*
 * Every cache decision comes down to one check on AudioCacheMap.directory, so isCachingEnabled and
 * shouldResumeQueuedDownloads always agree with isAvailable.
 */
package com.ralvitro.atiajur;

import java.io.File;

/**
 * When the download cache may be used. All of it rests on the cache directory chosen by
 * AudioCacheMap.initDirectory(): caching is possible while that directory can be written.
 */
public class CachePolicy {

    /**
     * True when the cache directory is known, exists (or can be made) and can be written.
     */
    public static boolean isAvailable() {
        String directory = AudioCacheMap.directory;
        if (directory == null || directory.length() == 0) return false;
        File dir = new File(directory);
        // The check has a side effect: a missing directory is created. An unset or empty directory
        // returns false before any file access.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * Cached files are kept and checked only while the cache can be used.
     */
    public static boolean isCachingEnabled() {
        return isAvailable();
    }

    /**
     * Downloads still queued from an earlier run are queued again while caching is enabled.
     */
    public static boolean shouldResumeQueuedDownloads() {
        return isCachingEnabled();
    }

}
