/*
 * Turns an index file into a registered in-memory map on a worker thread, so reading never blocks
 * the main thread. MERGE_AND_DELETE is only carried through to the reply; the loader itself
 * neither merges nor deletes anything.
 */
package com.ralvitro.atiajur;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file (FILENAME, in the app's private files directory) into an AudioCacheMap,
 * one request at a time in the order asked. The map is registered with
 * AudioCacheService.registerCacheMap() under FILENAME before LOADED is sent. Replies are local
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR that echo FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String LOADED = "com.ralvitro.atiajur.AudioCacheLoader.broadcast.LOADED";
    static final String FILE_NOT_FOUND = "com.ralvitro.atiajur.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ERROR = "com.ralvitro.atiajur.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ralvitro.atiajur.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.ralvitro.atiajur.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String reply;
        try {
            // getFileStreamPath resolves the bare name inside the app's private files directory.
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename));
            // Registered before the reply goes out, so a receiver of LOADED can already fetch the
            // map by name.
            AudioCacheService.registerCacheMap(filename, map);
            reply = LOADED;
        } catch (FileNotFoundException e) {
            reply = FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            reply = ERROR;
        }
        Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request carried no flag.
        replyIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }

}
