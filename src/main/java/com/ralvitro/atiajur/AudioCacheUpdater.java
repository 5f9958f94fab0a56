/*
 * Records a finished download in an index on a worker thread, one request at a time. When a map is
 * registered, the update goes to it, so the in-memory copy, its listener and the file stay in
 * step. Otherwise only the file changes. The reply carries AUTOPLAY and AUTOPLAY_INTENT back so
 * the receiver can start playback once the entry is stored.
 */
package com.ralvitro.atiajur;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache index file that is no longer current. Action
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH: the file's map (the registered one, else
 * the one read from the file) gets KEY's file name from PATH, saved and DOWNLOADED, and is written
 * back. It is started with startForegroundService() and goes into the foreground at once. Replies
 * are local broadcasts with KEY: SAVED (also PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED (the file
 * has no map and does not exist) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    static final String SAVED = "com.ralvitro.atiajur.AudioCacheUpdater.broadcast.SAVED";
    static final String CANCELLED = "com.ralvitro.atiajur.AudioCacheUpdater.broadcast.CANCELLED";
    static final String ERROR = "com.ralvitro.atiajur.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralvitro.atiajur.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.ralvitro.atiajur.extra.KEY";
    static final String EXTRA_PATH = "com.ralvitro.atiajur.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.ralvitro.atiajur.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.ralvitro.atiajur.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification under its own id, so each service keeps its own foreground
        // notification.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent replyIntent;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A missing file leaves map null and leads to CANCELLED; any other read
                    // failure goes to ERROR.
                    map = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    // no file, no map
                }
            }
            if (map == null) {
                replyIntent = new Intent(CANCELLED);
            } else {
                // Only the last name of PATH is kept, because the map stores names relative to its
                // directory. A null PATH throws a NullPointerException, which is reported as
                // ERROR.
                map.setFileName(key, new File(path).getName());
                map.setSaved(key, true);
                // DOWNLOADED is set last, so a listener on a registered map sees the file name and
                // saved flag already in place.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Written even for a registered map, so the file is current without waiting for
                // the saver.
                map.write(file);
                replyIntent = new Intent(SAVED);
                replyIntent.putExtra(EXTRA_PATH, path);
                replyIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null) replyIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        } catch (IOException | RuntimeException e) {
            replyIntent = new Intent(ERROR);
        }
        // Every reply carries KEY, whatever the outcome, so the receiver can match it to its
        // request.
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }

}
