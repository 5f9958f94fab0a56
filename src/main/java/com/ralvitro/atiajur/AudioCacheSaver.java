/*
 * Saves an in-memory index to disk on a worker thread, one request at a time, and reports the
 * result by local broadcast. The map is looked up by name when the request runs, so every change
 * made up to then is written.
 */
package com.ralvitro.atiajur;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the private file
 * FILENAME. It is started with startForegroundService() and goes into the foreground at once.
 * Replies are local broadcasts SAVED, CANCELLED (no map is registered under the name) or ERROR,
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String SAVED = "com.ralvitro.atiajur.AudioCacheSaver.broadcast.SAVED";
    static final String CANCELLED = "com.ralvitro.atiajur.AudioCacheSaver.broadcast.CANCELLED";
    static final String ERROR = "com.ralvitro.atiajur.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ralvitro.atiajur.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification shown while the saver or the updater writes an index file. It uses
     * AudioCacheService's channel "audio_cache", which that service creates before it starts
     * either of them.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the worker handles the intent. A service
        // started with startForegroundService() must enter the foreground promptly, or the system
        // stops the app.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification once the queue has drained.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String reply;
        // With no map under the name there is nothing to write, and the file is left untouched.
        if (map == null) {
            reply = CANCELLED;
        } else {
            try {
                map.write(getFileStreamPath(filename));
                reply = SAVED;
            } catch (IOException | RuntimeException e) {
                reply = ERROR;
            }
        }
        Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }

}
