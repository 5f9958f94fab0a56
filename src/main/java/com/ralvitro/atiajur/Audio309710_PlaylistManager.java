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

/**
 * Intent service that loads a saved playlist ({@link Playlist.PlaylistStorage}), saves a playlist
 * ({@link Playlist.PlaylistStorage}) and expands a playlist ({@link Playlist.PlaylistExpander}).
 * Results are sent as local broadcasts and the latest status is kept in shared preferences.
 */
public class Audio309710_PlaylistManager extends IntentService {

    /**
     * Broadcast action sent after a playlist was loaded.
     * Extras: {@link #EXTRA_FILENAME}, {@link #EXTRA_PLAYLIST_ID}
     */
    static final String PLAYLIST_LOADED = "com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action sent when no playlist could be loaded.
     * Extras: {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME}
     */
    static final String PLAYLIST_NOT_LOADED = "com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action sent after a playlist was expanded.
     * Extras: {@link #EXTRA_PLAYLIST_ID}
     */
    static final String PLAYLIST_EXPANDED = "com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action sent after a playlist was saved.
     * Extras: {@link #EXTRA_FILENAME}
     */
    static final String PLAYLIST_SAVED = "com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action sent when loading, saving or expanding a playlist failed or was cancelled.
     * Extras: {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME} (optional),
     * {@link #EXTRA_PLAYLIST_ID} (optional)
     */
    static final String ERROR = "com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.ERROR";
    /**
     * Intent action asking the service to load a playlist.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.ralvitro.atiajur.Audio309710.PlaylistManager.action.LOAD";
    /**
     * Intent action asking the service to save the loaded playlist.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.ralvitro.atiajur.Audio309710.PlaylistManager.action.SAVE";
    /**
     * Intent action asking the service to expand the loaded playlist.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.ralvitro.atiajur.Audio309710.PlaylistManager.action.EXPAND";
    /**
     * Intent action asking the service to cancel any running playlist task.
     */
    private static final String ACTION_CANCEL_PLAYLIST = "com.ralvitro.atiajur.Audio309710.PlaylistManager.action.CANCEL";
    /**
     * Intent extra with the name of a file storing a serialized playlist.
     */
    static final String EXTRA_FILENAME = "com.ralvitro.atiajur.PlaylistManager.extra.FILENAME";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralvitro.atiajur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age in milliseconds; zero or less means no expiry, and a load intent
     * without this extra uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralvitro.atiajur.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Intent extra with the name of the current {@link PlaylistStatus}.
     */
    static final String EXTRA_STATUS = "com.ralvitro.atiajur.PlaylistManager.extra.STATUS";
    /**
     * Intent extra with the ID of a playlist.
     */
    static final String EXTRA_PLAYLIST_ID = "com.ralvitro.atiajur.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Intent extra with the resource ID of a string array of track filenames.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ralvitro.atiajur.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Intent extra with the resource ID of a string array of track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.ralvitro.atiajur.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Intent extra with the resource ID of a string array of track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralvitro.atiajur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource ID of a string array of track types passed to the expander.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralvitro.atiajur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the shared preferences file holding the status.
     */
    private static final String SHARED_PREFS_FILE = "com.ralvitro.atiajur.Audio309710.PlaylistManager";
    /**
     * Shared preferences key whose value is the name of the latest {@link PlaylistStatus}.
     */
    private static final String PLAYLIST_STATUS_STRING = "STATUS";
    /**
     * The loaded or expanded playlist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread when a client asks to cancel; read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The playlist storage; kept in a field so that a running load or save can be cancelled.
     */
    private volatile Playlist.PlaylistStorage storage;


    /**
     * The playlist expander; kept in a field so that a running expansion can be cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The latest playlist status; also stored in the shared preferences file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the service and names its worker thread after this class.
     */
    public Audio309710_PlaylistManager() {

        super("Audio309710_PlaylistManager");
    }

    /**
     * Creates an intent with the action {@value #ACTION_LOAD_PLAYLIST}.
     *
     * @param context the context used to address this service
     * @param file    the filename of a serialized playlist
     * @return the generated intent
     */
    static Intent createLoadIntent(Context context, String file) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio309710_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // means a loaded playlist does not expire by
        // age
        return intent;
    }

    /**
     * Synchronously loads a playlist and sets the status to {@link PlaylistStatus#FRESH} if it was
     * loaded, {@link PlaylistStatus#STALE} if it is too old, or an error status.
     *
     * @param filename        the file holding the serialized playlist
     * @param maxAgeMillisecs the maximum age of a saved playlist; zero or less means it never
     *                        expires
     * @return the loaded playlist, or null if it was not loaded
     */
    @SuppressWarnings("ConstantConditions")
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        storage = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (storage != null) {

            try {
                // Read before load() so the age check uses the request time, not the end of the
                // file read.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);

                // if cancelled or failed, do not keep processing
                if (storage.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING);}
                if (storage.isCancelled() || storage.hasFailed()) {return playlist;}

                // Starting at true is what makes the empty negative-age branch below mean expired.
                boolean isExpired = true;
                if (maxAgeMillisecs <= 0L) {
                    isExpired = false;
                } else {

                    // Age is measured from the time read before loading, so time spent in load()
                    // does not count. Example: now 90,000,000 and saved 3,600,000 gives an age of
                    // 86,400,000, which equals the one-day default and is still fresh; one
                    // millisecond more would be stale.
                    final long playlistAge = now - storage.timestamp;
                    if (playlistAge < 0L) {
                        // a saved time later than now counts as expired
                    } else {
                        isExpired = false;
                        if (playlistAge > maxAgeMillisecs) {isExpired = true;}
                    }
                }
                if (isExpired) {
                    // A stale playlist is not converted, so playlist stays null and the caller
                    // broadcasts PLAYLIST_NOT_LOADED with the STALE status.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (final FileNotFoundException e) {

                // FileNotFoundException extends IOException, so this catch must stay before the
                // IOException catch or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException e) {e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);}
        }
        // Null when the load was cancelled, failed, stale or threw.
        return playlist;
    }

    /**
     * Returns the playlist status stored in the shared preferences file.
     *
     * @param context the context used to open the shared preferences file
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none was stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences shared = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (shared != null && shared.contains(PLAYLIST_STATUS_STRING)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, so renaming a constant breaks statuses already saved.
            result = PlaylistStatus.valueOf(shared.getString(PLAYLIST_STATUS_STRING, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * @return the prefix of this class's action strings
     */
    public static String getKeyPrefix() {
        return "com.ralvitro.atiajur.Audio309710.PlaylistManager.";
    }

    /**
     * Static, so the playlist is shared by every instance of this service and outlives any single
     * service instance.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Synchronously saves a playlist and sets the status to {@link PlaylistStatus#SAVED} if it was
     * saved; otherwise sets {@link PlaylistStatus#ERROR_SAVING} and broadcasts an error.
     *
     * @param playlist - the playlist to save
     * @param filename - the file to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // error below.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) return;

            try {

                storage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps a successful save from reaching the error path.
                return;

            } catch (final IOException e) {e.printStackTrace();}
        }
        // Reached on invalid arguments or after an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets a new playlist status and stores it in the shared preferences file.
     *
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {

        // The field is set first because broadcastError reads it rather than the preferences.
        status = newStatus;
        final SharedPreferences shared = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (shared != null) {

            final SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_STRING, newStatus.name());
                // commit() writes synchronously, so a getStatus call from another component sees
                // the new status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an {@link #ERROR} intent carrying the current status.
     *
     * @param filename the file involved, or null
     * @param playlistId the ID of the playlist involved, or null
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent error = new Intent();
        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so callers must call setStatus before broadcastError for the
        // error to carry the right status.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist;}

    /**
     * @param context the context for any class that can access shared prefs file
     * @return true if the stored status is {@link PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context for any class that can access shared prefs file
     * @return true if the playlist manager is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context for any class that can access shared prefs file
     * @return true if the playlist manager is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the {@link LocalBroadcastManager} used for all broadcasts.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, the storage is left untouched here.
        if (status != PlaylistStatus.SAVING) {

            if (storage != null) {

                if (storage != null &&
                        (storage.isLoading() || storage.isSaving())) // stop a running load or save
                    {
                    // Storage is cancelled by changing its state, which loadPlaylist and
                    // onHandleIntent later read through isCancelled().
                    storage.state = Playlist.PlaylistStorage.FileState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander != null &&
                    (expander.isRunning() || expander.isPending())) // stop a running expansion
                {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the actions {@value #ACTION_LOAD_PLAYLIST}, {@value #ACTION_EXPAND_PLAYLIST} and
     * {@value #ACTION_SAVE_PLAYLIST} on the worker thread; {@value #ACTION_CANCEL_PLAYLIST} is
     * handled in {@link #onStartCommand}.
     *
     * @param intent the request; ignored if null
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Set before validating the filename so isLoadingOrExpanding reports the request
                // at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename is reported as ERROR_LOADING without touching
                // storage.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                    final Intent broadcast;
                    // report a cancelled load as an error
                    if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loaded != null) {
                        if (loaded != null) {
                            broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // get the new playlist.
                            loadedPlaylist = loaded;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                String playlistId;
                // Read once into a local so a concurrent setLoadedPlaylist cannot change the
                // source during expansion.
                final Playlist source = loadedPlaylist;
                Playlist playlist;
                boolean saveExpanded = false;
                if (source != null) {

                    playlistId = source.id;
                    // Each resource ID extra must be set; the default 0 is not a valid resource ID
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which passes this test, so saving may be
                    // requested with a null filename; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // check for a cancel request before expanding starts
                    if (cancelled) {
                        // expansion has not started, so there is no expander to stop
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {

                        playlist = null;

                        if (source != null) {

                            final Resources res = getResources();
                            if (res != null) {

                                // A new expander per request, kept in the field so a cancel from
                                // onStartCommand reaches the current expansion.
                                expander = new Playlist.PlaylistExpander(
                                        source.id, source.name);

                                if (expander != null) {
                                    String filenames[] = res.getStringArray(filesRes);
                                    String titles[] = res.getStringArray(titlesRes);
                                    String descriptions[] = res.getStringArray(descriptionsRes);
                                    String trackTypes[] = res.getStringArray(trackTypesRes);

                                    // copy the loaded playlist's properties to the expander
                                    expander.title = source.title;
                                    expander.image = source.image;
                                    expander.description = source.description;
                                    expander.metrics = source.metrics;
                                    expander.ownerClassName = source.ownerClassName;
                                    playlist = expander.setTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // a cancelled expansion is reported as an error, not as a result
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before loadedPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later save and expand requests now use the expanded playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveExpanded) {

                            // Saving happens after the EXPANDED broadcast, moving the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {

                    // Without a loaded playlist there is nothing to expand and no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // savePlaylist sets SAVING again only when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {

                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles {@value #ACTION_CANCEL_PLAYLIST} on the main thread: marks the service as cancelled,
     * stops a running load, save or expansion and stops the service.
     *
     * @param intent  the intent passed to the service by a client
     * @param flags   additional data about this start request
     * @param startId a unique integer representing this start request
     * @return the result of {@link IntentService#onStartCommand}
     */
    @Override
    public int onStartCommand(final Intent intent,final int flags,final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent may be running on
                // the worker thread, which is why this flag and the task fields are volatile.
                // Nothing in this class clears the flag, so later loads in this instance report
                // CANCELLED_LOADING.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The superclass queues every intent for the worker thread, including this cancel intent,
        // which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
