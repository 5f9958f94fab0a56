/*
 * Background IntentService that loads a playlist file, expands the loaded playlist from
 * string-array resources and saves it, handling one intent at a time on its worker thread. Each
 * step persists a PlaylistStatus to SharedPreferences through setStatus, so getStatus and the
 * static status helpers can report progress to other components, and results go out as local
 * broadcasts. The static loadedPlaylist links the actions: LOAD and EXPAND replace it, while
 * EXPAND and SAVE read it, so one of them or setLoadedPlaylist must run first. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running job and stops the service.
 */
package com.ralvitro.atiajur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio309424_PlaylistManager extends IntentService {
    /**
     * Extra read by LOAD in onHandleIntent; when it is absent the limit is 86400000 ms (24 hours),
     * and a value of 0 or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralvitro.atiajur.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Written on the worker thread and read in onDestroy on the main thread; it mirrors the value
     * that setStatus persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled = false;
    /**
     * The current expander and storage are kept in fields so onStartCommand and onDestroy can
     * cancel the job in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage storage;
    /**
     * Assigned in onCreate; every broadcast relies on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by all instances and read through getLoadedPlaylist, so it outlives the service
     * between intents.
     */
    private static Playlist loadedPlaylist = null;

    public Audio309424_PlaylistManager() {
        super("Audio309424_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent whose max age of 0 means loadFromFile never reports STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ralvitro.atiajur.Audio309424.PlaylistManager.action.LOAD", null, context, Audio309424_PlaylistManager.class);
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null if the file is stale, missing, unreadable, cancelled or failed. In the
     * cancelled case the status is left unchanged.
     */
    private Playlist loadFromFile(final String filename, final long maxAgeMillis) {
        // The new storage goes into the field before loading, so a CANCEL arriving meanwhile can
        // mark it cancelled.
        this.storage = new Playlist.PlaylistStorage();
        Playlist.PlaylistStorage currentStorage = this.storage;
        Playlist playlist = null;
        if(currentStorage != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is read before load, so the age is measured from the start of loading.
                final long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                if(!this.storage.isCancelled() && !this.storage.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp saved 90000000 ms before
                    // now, age is 90000000, which is over the limit, so the result is STALE.
                    long age = now - this.storage.timestamp;
                    // A negative age means the saved time lies in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = this.storage.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled storage leaves the status as LOADING here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if(this.storage.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (final FileNotFoundException e) {
                // A missing file maps to NOT_FOUND; any other IOException maps to ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when none has been stored;
     * a stored name that PlaylistStatus lacks makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.ralvitro.atiajur.Audio309424.PlaylistManager", Context.MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS")?PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
                defaultStatus;
    }

    /**
     * Actions and broadcasts use this prefix, while extras use the shorter
     * com.ralvitro.atiajur.PlaylistManager. prefix.
     */
    public static String getActionPrefix() {
        return "com.ralvitro.atiajur.Audio309424.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, and so does an
     * IOException from save. Success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a CANCEL can mark it, while onDestroy leaves it alone when the
            // status is SAVING.
            this.storage = new Playlist.PlaylistStorage(playlist);
            if(this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.ralvitro.atiajur.Audio309424.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, getStatus called elsewhere sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs;
        if((prefs = this.getSharedPreferences("com.ralvitro.atiajur.Audio309424.PlaylistManager", Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor;
            if((editor = prefs.edit()) != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * The error broadcast carries the current status name, so receivers can tell which step failed
     * or was cancelled; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.atiajur.Audio309424.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * All three helpers read the persisted status rather than the in-memory field, and EXPANDING
     * counts as busy for both isLoadingOrExpanding and isSavingOrExpanding.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current;
        return (current = getStatus(wrapper)) == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current;
        return (current = getStatus(wrapper)) == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless the status is SAVING, a storage still loading or saving is marked CANCELLED; a
     * pending or running expander is cancelled before the service shuts down.
     */
    public void onDestroy() {
        if(this.status != PlaylistStatus.SAVING && this.storage != null) {
            if(this.storage.isLoading() || this.storage.isSaving()) {
                this.storage.state = Playlist.PlaylistStorage.FileState.CANCELLED;
            }
        }

        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @SuppressWarnings("unused")
	protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.ralvitro.atiajur.Audio309424.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING below.
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadFromFile(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is still discarded as CANCELLED_LOADING.
                    if(this.cancelled || this.storage != null && this.storage.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if(playlist != null) {
                        if(playlist != null) {
                            Intent loaded;
                            (loaded = new Intent()).setAction("com.ralvitro.atiajur.Audio309424.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // calling getLoadedPlaylist sees the new one.
                            loadedPlaylist = playlist;
                            loaded.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(loaded);
                        }

                        return;
                    }

                    // Reached with status STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.ralvitro.atiajur.Audio309424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers which of those three cases applied.
                    notLoaded.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(notLoaded);
                    return;
                }

                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            if("com.ralvitro.atiajur.Audio309424.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the last loaded playlist; with none, it ends in ERROR_EXPANDING
                // with no playlist id.
                Playlist source = loadedPlaylist;
                if(source != null) {
                    Playlist expanded;
                    String playlistId = source.id;
                    // Each resource id defaults to 0 when absent, and Resources.getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve.
                    int filesResId = intent.getIntExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ralvitro.atiajur.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ralvitro.atiajur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ralvitro.atiajur.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME");
                    // Example: with no FILENAME extra, filename is null and !"".equals(null) is
                    // true, so a true SAVE_AFTER_EXPANDING flag makes savePlaylist run and report
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.ralvitro.atiajur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL seen before building skips the expansion.
                    if(this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    } else if(source != null) {
                        Resources resources;
                        if((resources = this.getResources()) != null) {
                            // The expander is stored before use so a CANCEL during building can
                            // reach it.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if(this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                // The title, image, description, metrics and owner class name are
                                // copied from the source onto the expander.
                                currentExpander.title = source.title;
                                currentExpander.image = source.image;
                                currentExpander.description = source.description;
                                currentExpander.metrics = source.metrics;
                                currentExpander.ownerClassName = source.ownerClassName;
                                expanded = currentExpander.setTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }

                    // A cancel during building wins even if build returned a playlist.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if(expanded != null) {
                        // EXPANDED is persisted and AudioService is notified before the expanded
                        // playlist replaces the static one and is broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null) {
                            Intent expandedIntent;
                            (expandedIntent = new Intent()).setAction("com.ralvitro.atiajur.Audio309424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Saving follows the PLAYLIST_EXPANDED broadcast and moves the status on
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }

                        return;
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

                return;
            }

            if("com.ralvitro.atiajur.Audio309424.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME"));
                return;
            }

            if("com.ralvitro.atiajur.Audio309424.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
     * effect while the worker is busy with an earlier intent. It still passes the intent to super,
     * and stopSelf then ends the service through onDestroy.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null && "com.ralvitro.atiajur.Audio309424.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.storage != null) {
                this.storage.state = Playlist.PlaylistStorage.FileState.CANCELLED;
            }

            if(this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
