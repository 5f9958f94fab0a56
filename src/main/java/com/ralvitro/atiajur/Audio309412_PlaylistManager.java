/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can read it from any context. The
 * last loaded or expanded playlist is kept in a static field: LOAD fills it from a stored file,
 * EXPAND replaces it with a copy whose tracks come from string-array resources, and SAVE writes it
 * to a file. A CANCEL intent is handled in onStartCommand, ahead of the queue, by marking the file
 * storage and expander cancelled.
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

public class Audio309412_PlaylistManager extends IntentService {

	private static final String action_LOAD = "com.ralvitro.atiajur.Audio309412.PlaylistManager.action.LOAD";
	private static final String extra_FILENAME = "com.ralvitro.atiajur.PlaylistManager.extra.FILENAME";
	private static final String extra_MAX_AGE_MILLISECS = "com.ralvitro.atiajur.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extra_PLAYLIST_ID = "com.ralvitro.atiajur.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extra_FILES_RES_ID = "com.ralvitro.atiajur.PlaylistManager.extra.FILES_RES_ID";
	private static final String extra_TITLES_RES_ID = "com.ralvitro.atiajur.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extra_DESCRIPTIONS_RES_ID = "com.ralvitro.atiajur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extra_TRACK_TYPES_RES_ID = "com.ralvitro.atiajur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extra_SAVE_AFTER_EXPANDING = "com.ralvitro.atiajur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extra_STATUS = "com.ralvitro.atiajur.PlaylistManager.extra.STATUS";
	private static final String sharedPrefsName = "com.ralvitro.atiajur.Audio309412.PlaylistManager";
	private static final String action_EXPAND = "com.ralvitro.atiajur.Audio309412.PlaylistManager.action.EXPAND";
	private static final String broadcast_PLAYLIST_LOADED = "com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String broadcast_PLAYLIST_NOT_LOADED = "com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcast_PLAYLIST_SAVED = "com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String broadcast_PLAYLIST_EXPANDED = "com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String action_SAVE = "com.ralvitro.atiajur.Audio309412.PlaylistManager.action.SAVE";
	private static final String action_CANCEL = "com.ralvitro.atiajur.Audio309412.PlaylistManager.action.CANCEL";
	private static final String broadcast_ERROR = "com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.ERROR";
	/**
	 * Shared through the static getters; set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onStartCommand on the main thread and checked by the worker between steps.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStorage playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Audio309412_PlaylistManager() {
		super("Audio309412_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent aimed at this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(action_LOAD, null, context, Audio309412_PlaylistManager.class);
		intent.putExtra(extra_FILENAME, filename);
		// a max age of 0 accepts a cached playlist of any age
		intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, not found, unreadable, cancelled or failed to open.
	 * Status is set for all but a cancelled open, which leaves it as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist result = null;
		// Kept in a field so that onDestroy and a CANCEL intent can mark it cancelled while the
		// load runs.
		this.playlistFile = new Playlist.PlaylistStorage();
		if (this.playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed())) {
					long age = now - this.playlistFile.timestamp;
					// With maxAgeMS 86400000, a file stamped 90000000 ms ago is stale; a timestamp
					// in the future, giving a negative age, also counts as stale.
					if ((maxAgeMS > 0L) && ((age < 0L) || (age > maxAgeMS))) {
						// cached file is older than maxAgeMS
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = this.playlistFile.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				} else if (this.playlistFile.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.ralvitro.atiajur.Audio309412.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		loadedPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast without a playlist id.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistStorage(playlist);
		if (this.playlistFile == null) {
			return;
		}
		try {
			this.playlistFile.save(this, filename);
			// SAVED is stored before the broadcast, so receivers that call readStatus see it.
			this.setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(broadcast_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(extra_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
	}

	/**
	 * commit writes synchronously on the calling thread, normally the worker, and the stored
	 * status persists after the service stops.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", newStatus.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(broadcast_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure happened from this name, so setStatus must run before
		// broadcastError.
		errorIntent.putExtra(extra_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(extra_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(extra_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These read the stored status rather than the field, so they work from any component without
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the storage is left alone; otherwise a storage that is
		// loading or saving is marked CANCELLED, and a pending or running expander is always
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistFile != null) && ((this.playlistFile.isLoading())
					|| (this.playlistFile.isSaving()))) {
				this.playlistFile.state = Playlist.PlaylistStorage.FileState.CANCELLED;
			}
		}
		if ((this.playlistExpander != null) && ((this.playlistExpander.isPending())
				|| (this.playlistExpander.isRunning()))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_LOAD.equals(action)) {
				// LOADING is stored before any check, so isLoadingOrExpanding reports true for the
				// whole request.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extra_FILENAME);
				// default 24 hours (60 * 60 * 24) * 1000 = 86400000
				final long maxAgeMS = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if ((filename == null) || ("".equals(filename))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				playlist = this.loadPlaylist(filename, maxAgeMS);
				// Any cancel flag overrides the load result, even a loaded playlist, and gives
				// CANCELLED_LOADING.
				if ((this.cancelled) || ((this.playlistFile != null) && this.playlistFile.isCancelled())
						|| (this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				} else if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(extra_STATUS, this.status.name());
					notLoadedIntent.putExtra(extra_FILENAME, filename);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				} else {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(broadcast_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the new one.
					loadedPlaylist = playlist;
					loadedIntent.putExtra(extra_FILENAME, filename);
					loadedIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
					return;
				}
			} else if (action_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist stored last; with nothing
				// stored it fails at once with ERROR_EXPANDING.
				final Playlist playlist = loadedPlaylist;
				final String playlistID;
				if (playlist != null) {
					playlistID = playlist.id;
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Missing resource ids default to 0, and getStringArray then throws
				// Resources.NotFoundException.
				final int filesResID = intent.getIntExtra(extra_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(extra_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(extra_FILENAME);
				// An empty filename turns saving off; a null filename does not, and savePlaylist
				// then ends in ERROR_SAVING.
				final boolean saveAfterExpanding = (("".equals(filename)) ? false :
						intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistID);
					return;
				} else if (playlist != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// The expander takes the loaded playlist's id and name, and its title,
						// image, description, metrics and owner class are copied over; the tracks
						// come from the four arrays.
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.playlistExpander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							this.playlistExpander.title = playlist.title;
							this.playlistExpander.image = playlist.image;
							this.playlistExpander.description = playlist.description;
							this.playlistExpander.metrics = playlist.metrics;
							this.playlistExpander.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = this.playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during the build overrides a playlist that was built.
				if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistID);
					return;
				} else if (expandedPlaylist != null) {
					// On success AudioService is told first, then the static playlist is replaced
					// and EXPANDED is broadcast; the optional save runs after that and moves the
					// status on to SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(broadcast_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistID);
					return;
				}
			} else if (action_SAVE.equals(action)) {
				// SAVE writes the static playlist to the filename given in the intent.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(extra_FILENAME);
				this.savePlaylist(playlist, filename);
				return;
			} else if (action_CANCEL.equals(action)) {
				// The cancel already took effect in onStartCommand, so the queued intent has
				// nothing left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so it can flag the request
		// the worker is running; stopSelf leads to onDestroy, and the intent is still passed to
		// super and queued.
		if ((intent != null) && (action_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistStorage.FileState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
