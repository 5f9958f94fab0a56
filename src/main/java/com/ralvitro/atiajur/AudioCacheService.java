/*
 * Keeps a per-URI audio download cache for the app and carries it across several helper services
 * that are started by intent. The current AudioCacheMap sits in cacheMap and is also held in a
 * static registry keyed by cache filename, where the saver and loader services find it. Downloads,
 * loads, saves and updates run elsewhere, and their results come back as local broadcasts to four
 * inner receivers. Those receivers update item status, the pending URI set and activeCount. Every
 * status change stamps changedTime and is rebroadcast. When activeCount reaches zero, the current
 * map is saved if it is modified and the service leaves the foreground.
 */
package com.ralvitro.atiajur;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get a ServiceBinder around this instance and call its public final methods
 * directly. Intents to onStartCommand reach the same save, load, download and delete operations by
 * action name.
 */
public class AudioCacheService extends Service implements AudioCacheCallback {

    /**
     * Counts downloads this service started and has not yet seen finish. It is clamped to zero
     * whenever it would drop below. Reaching zero saves the current map if it is modified and ends
     * the foreground state.
     */
    private int activeCount;

    /**
     * Assigned in onCreate. Every receiver registration and every broadcast goes through it, so
     * the traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Built lazily by getNotificationBuilder and then reused. Each progress update only changes
     * the text and progress bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Names the cache file whose map is in cacheMap. While it is empty, saveCurrent starts
     * nothing, because startSaver ignores empty names.
     */
    private String currentFilename = "";

    /**
     * savedTime and changedTime drive isModified(): the map counts as modified only when a status
     * change is stamped after the start of the last completed save.
     */
    private long savedTime;

    /**
     * Stamped when a save starts and copied into savedTime when that save reports SAVED. Example:
     * a save starts at 1000, a status change comes at 1500 and SAVED arrives at 2000. savedTime
     * becomes 1000, changedTime 1500 is larger, and isModified stays true.
     */
    private long saveStartedTime;

    /**
     * Stamped by itemListener on each status change and by the loader receiver after a load or
     * merge.
     */
    private long changedTime;

    /**
     * Name of the file whose save is in flight, or empty. Saver broadcasts for any other name are
     * ignored, and startSaver will not start another save of this name while it is set.
     */
    private String savingFilename;

    /**
     * When it is non-empty, this file is loaded once the running save ends, whether the save
     * succeeded, was cancelled or failed.
     */
    private String nextFilename = "";

    /**
     * Each receiver field is null until onCreate registers it and null again after onDestroy
     * unregisters it. The null check in onCreate registers each one only once.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name passed to the last startLoading, or empty. Loader CANCELLED, FILE_NOT_FOUND and ERROR
     * broadcasts are reported only for this name, and startLoading will not restart a name while
     * it is set.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to each map that becomes current. A deletion the map performs itself is broadcast as
     * DELETED on success, or as an ERROR carrying the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String key, String toPath, boolean result) {
            if (result) broadcastDeleted(key, toPath);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
        }

    };

    /**
     * The current map. onCreate replaces it when it is null or AudioCacheMap.EMPTY, and
     * setCurrentFile and a merging load swap it. onDestroy sets it to null, which is why every
     * public accessor checks it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Static registry shared by every instance in the process. startSaver registers a map here
     * before starting the saver with only a filename. A LOADED broadcast is answered by looking
     * the loaded map up here. A ConcurrentHashMap is used so that puts and gets from different
     * threads do not corrupt it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * URIs whose download is under way. It is null rather than empty when nothing is pending, so
     * each removal sets it back to null once it empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Extra observer told of each status change after the broadcast goes out. When it is null, it
     * is skipped.
     */
    private Listener listener;

    /**
     * Attached as statusListener to each map made current. The changedTime stamp here is the only
     * thing that makes isModified true for ordinary status changes.
     */
    private Listener itemListener = new Listener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            changedTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (listener != null) listener.onStatusChanged(filename, status);
        }
    };

    /**
     * Stores map under filename, or removes the entry when map is null. A null or empty filename
     * is ignored, so an unnamed current map never enters the registry.
     */
    static public void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) cacheMaps.put(filename, map);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is
     * stored under the name. setCurrentFile takes null to mean that a new map must be created and
     * loaded.
     */
    static public AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Handles the downloader service's broadcasts. A broadcast acts on the current map when its
     * AUDIO_CACHE_FILENAME equals currentFilename or when the current map already holds the URI. A
     * DOWNLOADED for another cache file is also passed to the updater service so that file is
     * marked too.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.ralvitro.atiajur.extra.AUDIO_CACHE_FILENAME");
            // download() sends currentFilename in AUDIO_CACHE_FILENAME. If select has switched
            // files since then, or the extra is missing, isCurrent is false and only the isLoaded
            // test can still apply the broadcast here.
            final boolean isCurrent = filename != null && filename.equals(currentFilename);
            // Marks the item DOWNLOADING and adds it to the pending set. A URI already added by
            // download() stays a single entry, because the set holds each key once.
            if ("com.ralvitro.atiajur.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ralvitro.atiajur.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isLoaded(fromUri))) {
                    final String toPath = intent.getStringExtra("com.ralvitro.atiajur.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Marks the item saved and DOWNLOADED, sends the autoplay intent if one was asked for,
            // then settles the pending set and activeCount before the DOWNLOADED broadcast.
            if ("com.ralvitro.atiajur.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ralvitro.atiajur.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isLoaded(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ralvitro.atiajur.extra.TO_PATH");
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ralvitro.atiajur.extra.AUTOPLAY", false)) {
                            // This is the PendingIntent that download() put into the request,
                            // coming back in the downloader's broadcast. If it has been cancelled,
                            // the exception is swallowed and only playback is skipped.
                            PendingIntent pi = intent.getParcelableExtra("com.ralvitro.atiajur.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // isActive has to be read before the URI leaves the pending set below.
                        // Read afterwards, isPending would always be false here.
                        boolean isActive = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isActive) {
                            activeCount--;
                            // When the last active download ends, the counter is pinned at zero,
                            // saveCurrent writes the map if a status change is newer than the last
                            // save, and stopForeground(true) also removes the notification.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // not the current cache file, update the file object as downloaded
                        final String toPath = intent.getStringExtra("com.ralvitro.atiajur.extra.TO_PATH");
                        // The forward needs the cache filename, the URI and the target path. If
                        // any of them is empty, the other file's map is not told about this
                        // download.
                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // The updater gets every extra of the downloader's broadcast, and then
                            // the filename, key and path under its own extra names, which
                            // overwrite any copies.
                            Intent serviceIntent = new Intent("com.ralvitro.atiajur.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            // The autoplay intent was sent above when the current map holds the URI.
                            if (cacheMap.isLoaded(fromUri))
                                serviceIntent.putExtra("com.ralvitro.atiajur.extra.AUTOPLAY", false);
                            serviceIntent.putExtra("com.ralvitro.atiajur.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.ralvitro.atiajur.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.ralvitro.atiajur.extra.PATH", toPath);
                            // startForegroundService is used so the start is allowed from the
                            // background on API 26 and later. The platform then expects the
                            // updater to call startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.ralvitro.atiajur.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.ralvitro.atiajur.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isLoaded(fromUri))) {
                    long downloadedBytes = intent.getLongExtra("com.ralvitro.atiajur.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ralvitro.atiajur.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.ralvitro.atiajur.extra.TO_PATH");
                    String filePart = "";
                    if (toPath != null) {
                        // Keeps the text after the last '/', or after the last '\\' if there is no
                        // '/'. For example, /data/cache/a1.mp3 gives a1.mp3, and a path with
                        // neither separator is shown whole.
                        int slashIndex = toPath.lastIndexOf('/');
                        if (slashIndex < 0) slashIndex = toPath.lastIndexOf('\\');
                        if (slashIndex >= 0) filePart = toPath.substring(slashIndex + 1);
                        else filePart = toPath;
                    }
                    // The byte counts are cast to int for setProgress. A missing TOTAL_BYTES reads
                    // as 0. Notifying under the id that download() gave startForeground replaces
                    // the foreground notification instead of adding a second one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)totalBytes, (int)downloadedBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ralvitro.atiajur.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ralvitro.atiajur.extra.FROM_URI");
                // A download for a cache file switched away from is still counted off below.
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isLoaded(fromUri))
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // The URI is still in the pending set at this point, so isActive is true both
                    // for the current file and for a pending URI from a file that select has since
                    // switched away from.
                    boolean isActive = isCurrent || isPending(fromUri);
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralvitro.atiajur.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ralvitro.atiajur.extra.FROM_URI");
                // A download for a cache file switched away from is still counted off below.
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isLoaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // A non-empty downloader message goes out in the FILE extra of the ERROR
                        // broadcast. Without a message, FILE is an empty string.
                        String message = intent.getStringExtra("com.ralvitro.atiajur.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                            broadcastError(message);
                        else broadcastError();
                    }
                    boolean isActive = isCurrent || isPending(fromUri);
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on the save named in savingFilename. Every outcome clears savingFilename and
     * starts the load queued in nextFilename, but only SAVED moves savedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralvitro.atiajur.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.ralvitro.atiajur.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A change made while this save ran is not in the file, so it is saved now.
                    savedTime = saveStartedTime;
                    // The listeners hear SAVED before a possible follow-up save starts.
                    broadcastSaved(filename);
                    // Cleared before saveCurrent, because startSaver refuses the name held in
                    // savingFilename. Clearing it later would silently skip the save of changes
                    // made while this save ran.
                    savingFilename = "";
                    saveCurrent();
                    // The queued load starts only once no save is in flight.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.ralvitro.atiajur.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ralvitro.atiajur.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // savedTime is left unchanged, so any change made before this save still
                    // counts as modified for the next saveCurrent.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.ralvitro.atiajur.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ralvitro.atiajur.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The error goes out with an empty FILE. As with CANCELLED, savedTime stays
                    // put and the map stays modified.
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles two kinds of load. A plain load from startLoading makes the loaded map current. A
     * merge-and-delete load from loadCache merges the current map into the loaded one and then
     * removes the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralvitro.atiajur.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ralvitro.atiajur.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Only loadCache sets this extra. A load started by startLoading therefore
                    // reaches the currentFilename branch below.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ralvitro.atiajur.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded cache map with the current one, then delete its file from disk
                        boolean success = false;
                        // A merge of the current file with itself is skipped, because that branch
                        // would delete the very file the current map comes from.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is taken from the registry by its filename. If it is
                            // absent, nothing is merged, nothing is deleted and no LOADED
                            // broadcast is sent.
                            AudioCacheMap loadedCacheMap = getCacheMap(filename);
                            if (loadedCacheMap != null) {
                                if (loadedCacheMap != null) {
                                    // The loaded map takes this service's listeners, merge is
                                    // called on it with the previous current map, and it is
                                    // registered under currentFilename in place of that previous
                                    // map.
                                    loadedCacheMap.deleteListener = deleteListener;
                                    loadedCacheMap.statusListener = itemListener;
                                    if (loadedCacheMap != cacheMap && cacheMap != null)
                                        loadedCacheMap.merge(cacheMap);
                                    cacheMap = loadedCacheMap;
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File oldFile = getFileStreamPath(filename);
                                String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    // The delete runs through FileDeleteTask and its outcome is
                                    // not acted on. markNotFound below runs whether or not the
                                    // file was actually removed.
                                    FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    t.execute(oldPath);
                                }
                                // mark the file as not existing so that it won't be loaded again
                                markNotFound(AudioCacheService.this, filename);
                                // Dropping the entry keeps getCacheMap from returning the merged
                                // map under the name of the deleted file.
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                success = true;
                            }
                        }
                        if (success) {
                            // The merged map no longer matches any saved file, so changedTime is
                            // stamped and the next saveCurrent writes it.
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // just loaded, set as current
                        setCurrentFile(filename, true);
                        // if it was the next to load, then reset next
                        if (filename.equals(nextFilename)) nextFilename = "";
                        // setCurrentFile with notify true has merged the map that was current
                        // while loading into the loaded one, so the result can differ from the
                        // file. The stamp makes sure the next saveCurrent writes it back.
                        changedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only on this branch. A merge-and-delete LOADED leaves
                        // loadingFilename untouched.
                        loadingFilename = "";
                    }
                }
            } else if ("com.ralvitro.atiajur.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ralvitro.atiajur.extra.FILENAME");
                // Only the plain load recorded in loadingFilename is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ralvitro.atiajur.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.ralvitro.atiajur.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralvitro.atiajur.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // mark the file as not existing so that it won't be loaded again
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // A missing file for the plain load is reported as an ERROR with an empty
                    // FILE.
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.ralvitro.atiajur.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ralvitro.atiajur.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralvitro.atiajur.extra.MERGE_AND_DELETE", false);
                // A merge-and-delete failure sends no broadcast and marks nothing, so a later
                // loadCache can try the same file again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }

    }

    /**
     * Sets notfound_<filename> in the private AudioCacheService preferences, which loadCache
     * checks. apply() writes to disk asynchronously, but the in-memory preferences hold the value
     * at once.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Starts a save of the current file only when a status change is newer than the last completed
     * save. With an empty currentFilename, nothing starts.
     */
    private void saveCurrent() {
        if (isModified()) {
            saveCacheFile(currentFilename);
        }
    }

    private void saveCacheFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The map is registered before the saver starts, because the saver receives only the filename
     * and finds the map through the registry. A request for the name already being saved is
     * dropped. saveStartedTime is stamped just before the start.
     */
    private void startSaver(String filename, AudioCacheMap cm) {
        if (filename != null && filename.length() > 0 && cm != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cm);
                intent.putExtra("com.ralvitro.atiajur.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartedTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts a plain load, with no MERGE_AND_DELETE extra, unless this name is already loading.
     * The LOADED reply therefore reaches the currentFilename branch of the loader receiver.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ralvitro.atiajur.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                // A load started for the queued name removes it from the queue, so the saver
                // receiver will not start it a second time.
                if (filename.equals(nextFilename)) nextFilename = "";
            }
        }
    }

    /**
     * Makes the registered map for filename current, or creates, registers and starts loading a
     * fresh map when none is registered. With notify true, the outgoing map is merged into the
     * registered one. select passes false when it has just saved the outgoing map to its own file.
     */
    private void setCurrentFile(String filename, boolean notify) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        // The map left may stay in the registry, so it no longer reports to this service.
        if (cacheMap != null && cacheMap != newCacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(filename, cacheMap);
            // new cache = should be loaded from file if it exists
            startLoading(filename);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = itemListener;
            if (notify && cacheMap != null && newCacheMap != cacheMap) {
                // merge the current cache map into the registered one
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // Set after cacheMap, so that by the time the method returns the name and the map refer to
        // the same file.
        currentFilename = filename;
    }

    /**
     * Handles the updater's results for downloads forwarded by the downloader receiver. A URI that
     * is still pending leaves the set and lowers activeCount. SAVED is rebroadcast as DOWNLOADED
     * either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralvitro.atiajur.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ralvitro.atiajur.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ralvitro.atiajur.extra.PATH");
                    // The forwarded extras have AUTOPLAY forced to false when the current map held
                    // the URI, so the autoplay intent is sent from one receiver only.
                    if (intent.getBooleanExtra("com.ralvitro.atiajur.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.ralvitro.atiajur.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        decrementActive();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ralvitro.atiajur.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ralvitro.atiajur.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        decrementActive();
                    }
                }
            } else if ("com.ralvitro.atiajur.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ralvitro.atiajur.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        decrementActive();
                    }
                }
            }
        }

        /**
         * Keeps the rule that pendingDownloads is null rather than empty.
         */
        private void removePending(String key) {
            if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
        }

        /**
         * The same end-of-work step as in the downloader receiver: clamp at zero, save if
         * modified, leave the foreground.
         */
        private void decrementActive() {
            activeCount--;
            if (activeCount <= 0) {
                activeCount = 0;
                saveCurrent();
                stopForeground(true);
            }
        }

    }

    /**
     * Both times start at zero, so a new service reports unmodified until the first status change
     * or load.
     */
    private boolean isModified() {
        return changedTime > savedTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters here: the broadcast manager and the map directory must exist before any
        // map or receiver is used.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The maps get no Context, so the cache directory for all of them is chosen here.
        AudioCacheMap.initDirectory(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Their id must match the one
        // getNotificationBuilder uses. Low importance, secret lock-screen visibility, no badge, no
        // lights and no vibration keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initialiser has already made a map, so it is replaced only if it is null or
        // EMPTY. itemListener is attached either way, because the initialiser does not attach it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = itemListener;
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ralvitro.atiajur.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralvitro.atiajur.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralvitro.atiajur.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralvitro.atiajur.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralvitro.atiajur.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ralvitro.atiajur.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralvitro.atiajur.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralvitro.atiajur.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new registration starts with no save marked as running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ralvitro.atiajur.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralvitro.atiajur.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralvitro.atiajur.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralvitro.atiajur.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // A new registration starts with no load marked as running.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ralvitro.atiajur.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralvitro.atiajur.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralvitro.atiajur.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so the results of that save and of any
        // running downloads no longer reach this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver may still be started here for unsaved changes. startSaver registers the map,
        // so the saver can still reach it after cacheMap is set to null below.
        saveCurrent();
        // The map can outlive the service in the static registry, so its listeners are detached.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means that if the system kills the
     * service, it does not recreate it only to deliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START has no work of its own. download() sends it so the service is started as well as
        // bound, which keeps it alive after every client unbinds.
        if (action.equals("com.ralvitro.atiajur.AudioCache.action.START")) {

        } else {
            if (action.equals("com.ralvitro.atiajur.AudioCache.action.SAVE_CACHE")) {
                // An empty FILENAME falls back to currentFilename. Whatever name results, the map
                // saved is the current one. ONLY_IF_CHANGED skips the save when isModified is
                // false; without it, the save starts even with no changes.
                String filename = intent.getStringExtra("com.ralvitro.atiajur.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (this.currentFilename != null && this.currentFilename.length() > 0)
                        filename = this.currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.ralvitro.atiajur.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isModified()) {
                    saveCacheFile(filename);
                }
            } else if (action.equals("com.ralvitro.atiajur.AudioCache.action.LOAD_CACHE")) {
                // Uses startLoading, a plain load, not the merge-and-delete path that loadCache
                // takes. An empty name falls back to currentFilename.
                String filename = intent.getStringExtra("com.ralvitro.atiajur.extra.FILENAME");
                // just start loading
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0)
                        filename = currentFilename;
                }
                startLoading(filename);
            } else if (action.equals("com.ralvitro.atiajur.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.ralvitro.atiajur.AudioCache.action.DOWNLOAD")) {
                String uriString = intent.getStringExtra("com.ralvitro.atiajur.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.ralvitro.atiajur.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.ralvitro.atiajur.extra.AUTOPLAY", false);
                // A missing AUTOPLAY_INTENT arrives as null, and download() then leaves it out of
                // the downloader request.
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralvitro.atiajur.extra.AUTOPLAY_INTENT");
                download(uriString, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.ralvitro.atiajur.AudioCache.action.DELETE")) {
                // Goes through deleteCache. Its return value is not reported back to the sender.
                String fromUri = intent.getStringExtra("com.ralvitro.atiajur.extra.FROM_URI");
                deleteCache(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * False for a null key and whenever nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPending(String key) {
        // Created on first use, because each removal that empties the set nulls it.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Ongoing, with only-alert-once, so repeated progress updates do not sound or vibrate again.
     * The small icon is the platform download icon.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each accessor first checks cacheMap, which is null after onDestroy. The setters then do
     * nothing.
     */
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cacheMap != null) cacheMap.setSaved(key, saved);
    }

    public final void setPlaybackPosition(String key, int playbackPosition) {
        if (cacheMap != null) cacheMap.setPlaybackPosition(key, playbackPosition);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isLoaded(String key) {
        if (cacheMap != null) return cacheMap.isLoaded(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) return cacheMap.isCached(key);
        return false;
    }

    /**
     * Returns an empty path, not null, when there is no current map.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * A download with no overwrite and no autoplay. The return value follows the same rules as
     * download.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the URI is already pending (it is not counted twice), when a download was
     * started, or when the file is already cached. Otherwise it returns false. Only a started
     * download raises activeCount and puts the service in the foreground.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a pending URI returns at once, so its overwrite and autoplay
        // settings are not applied.
        if (isPending(fromUri)) return true;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Downloads when overwrite is asked, when the map has no cached entry, or when the
                // recorded file no longer exists. For example, an entry whose file was removed
                // from disk is downloaded again.
                if (overwrite || !cacheMap.isCached(fromUri) || !(new File(cacheMap.getFilePath(fromUri))).exists()) {
                    // When CachePolicy reports unavailable, nothing changes and false is returned,
                    // the same as for an empty URI or a null map.
                    if (CachePolicy.isAvailable()) {
                        // The status is QUEUED and the file name is set in the map before the
                        // request is built, so TO_PATH below is the path for this URI.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        File cacheDirectory = new File(cacheMap.getDirectory());
                        cacheDirectory.mkdirs();
                        String fileName = cacheMap.createFileName(fromUri);
                        cacheMap.setFileName(fromUri, fileName);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", fromUri);
                        intent.putExtra("com.ralvitro.atiajur.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                        intent.putExtra("com.ralvitro.atiajur.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.ralvitro.atiajur.extra.AUTOPLAY", autoplay);
                        // The current filename goes with the request. The downloader receiver
                        // compares it with currentFilename to decide whether the download still
                        // belongs to the current file.
                        intent.putExtra("com.ralvitro.atiajur.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.ralvitro.atiajur.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            intent.putExtra("com.ralvitro.atiajur.extra.AUTOPLAY_INTENT", autoplayIntent);
                        intent.putExtra("com.ralvitro.atiajur.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.ralvitro.atiajur.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableMimeTypes);
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The counter is raised before the service enters the foreground, and the
                        // URI is marked pending after the downloader starts. The matching
                        // decrement comes from a DOWNLOADED, CANCELLED or ERROR broadcast, or from
                        // an updater result.
                        activeCount++;
                        startForeground(R.id.audio_download_notification, notification);
                        startService(new Intent("com.ralvitro.atiajur.AudioCache.action.START", null, this, AudioCacheService.class));
                        startService(intent);
                        addPending(fromUri);
                        return true;
                    }
                } else {
                    // file already cached
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    // Reported with the existing path, and still returns true, so callers can
                    // treat an already cached file like a started download.
                    broadcastAlreadyInCache(fromUri, cacheMap.getFilePath(fromUri));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true whenever the URI is cached in the current map: the delete has been started, the
     * file was already missing, or the path is empty. It returns false for a null map, an empty
     * URI, an unavailable policy or a URI that is not cached. A missing file is set unsaved and
     * READY at once, without a DELETED broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CachePolicy.isAvailable()) {
                    if (cacheMap.isCached(fromUri)) {
                        final String toPath = cacheMap.getFilePath(fromUri);
                        if (toPath != null && toPath.length() > 0) {
                            if (new File(toPath).exists()) {
                                // The map is kept, as the service may end before the delete does.
                                final AudioCacheMap map = cacheMap;
                                FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean result) {
                                        // On success, the item stays in the map as READY and
                                        // unsaved, and DELETED carries the path that was removed.
                                        if (result) {
                                            map.setSaved(fromUri, false);
                                            map.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    }
                                });
                                t.execute(toPath);
                                return true;
                            } else {
                                cacheMap.setSaved(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only sends CANCEL to the downloader with the current filename. Status, the pending set and
     * activeCount change only when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            // only queued or running downloads can be cancelled
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.ralvitro.atiajur.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", fromUri);
                intent.putExtra("com.ralvitro.atiajur.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ralvitro.atiajur.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Selecting the current name does nothing. With no current name, the switch uses notify true,
     * so the unnamed map is merged into the registered one. Otherwise the outgoing map is
     * registered and saved under its own name first, and the switch uses notify false.
     */
    public final void select(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) return;
                else {
                    if (currentFilename == null || currentFilename.length() <= 0) {
                        setCurrentFile(filename, true);
                        return;
                    }
                }
                // save current cache map
                registerCacheMap(currentFilename, cacheMap);
                // save the current cache file
                saveCacheFile(currentFilename);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file for merging into the current map, after which
     * that file is deleted. Names flagged by markNotFound and the current name are skipped. The
     * loader receiver's merge-and-delete branch completes the work.
     */
    public final void loadCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            // skip files already marked as not found
            if (filename.length() > 0) {
                SharedPreferences p = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (p != null) {
                    notfound = p.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && ! filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ralvitro.atiajur.extra.FILENAME", filename);
                loadIntent.putExtra("com.ralvitro.atiajur.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Each broadcast method sets CATEGORY_DEFAULT and sends through the local manager, so only
     * receivers in this process see it.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralvitro.atiajur.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralvitro.atiajur.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralvitro.atiajur.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralvitro.atiajur.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no file is known. FILE is set to an empty string, so receivers read "" rather than
     * null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The argument travels under FILE. The downloader receiver passes its error message here.
     */
    final void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failed deletions: FILE names the URI, and ERROR_MESSAGE holds the text from the
     * unable_to_delete_file resource.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ralvitro.atiajur.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, which receivers can turn back into the constant with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String file, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.STATUS", status.name());
        intent.putExtra("com.ralvitro.atiajur.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a cancelled save or load, named by its cache file.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.AudioCache.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }


}
