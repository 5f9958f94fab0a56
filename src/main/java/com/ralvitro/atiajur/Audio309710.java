/*
 * Drives a music player screen with a track list, a control bar (seek bar, play, pause, previous,
 * next, shuffle, repeat) and per-track context menus. Playback runs in a bound AudioService and
 * downloads in a bound AudioCacheService. The activity sends them direct calls and start-service
 * intents, and hears back through local-broadcast receivers registered in onStart and unregistered
 * in onStop. The playlist is built from resource arrays or obtained from a playlist manager
 * service that loads, expands and saves it. Results pass through a static slot on
 * Audio309710_PlaylistManager. CacheSyncTask reconciles cache entries with files on disk and with
 * the player, off the main thread.
 */
package com.ralvitro.atiajur;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row clicks and context-menu creation arrive from AudioListAdapter through the two adapter
 * interfaces. Control-bar buttons arrive through onClick. All of them act on the playlist field
 * and on the bound services.
 */
public class Audio309710 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.AdapterItemListener, AudioListAdapter.AdapterContextMenuListener {
    /**
     * Shared by every instance of the class; isParentReachable asks it whether the parent screen
     * registered under material can be reached from here.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    // Toasts
    private Toast statusToast = null;

    // Toolbar
    private int primaryIconColor = 0xDFFFFFFF;
    /**
     * Tints for the controls. applyToolbarColors, called at the end of onCreate and again when a
     * toolbar swatch arrives, replaces both starting values. Primary goes to play, pause,
     * previous, next and the labels; secondary goes to the shuffle and repeat indicators when they
     * are off.
     */
    private int secondaryIconColor = 0xDFFFFFFF;

    // Audio service
    private AudioService audioService;
    /**
     * audioServiceBound turns true only in onServiceConnected, while audioServiceBindRequested
     * records that bindService has been called. onStart checks both so only one bind is
     * outstanding, and onStop unbinds when either is set, then clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so repeated start and stop
     * cycles never register twice.
     */
    private Audio309710.AudioServiceReceiver audioServiceReceiver;
    private Audio309710.AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set on connection and cleared on disconnection or in onStop; onStart binds the cache service
     * again whenever it is false.
     */
    private boolean cacheServiceBound;

    // Context menus
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag gates both adding the context-menu entry and acting on the selection. Turning one
     * off removes the entry and makes onContextItemSelected ignore that group.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Options menu
    private boolean showShareAction = true;

    // Set ringtone service
    private Audio309710.SetRingtoneReceiver setRingtoneReceiver;

    // Track metadata task and dialog
    String trackInfoTitle;
    /**
     * Text shown by the track info dialog, filled by showTrackInfo or GetTrackInfoCallback. The
     * values are written to the saved state and read back in onCreate, so an open dialog keeps its
     * content across recreation. An empty or null value hides the matching row in onPrepareDialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved in onSaveInstanceState,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is
     * filled in.
     */
    int trackInfoScrollY;
    /**
     * The running fetch behind the progress dialog, or null. Cancelling the progress dialog, or
     * destroying the activity, cancels it with interruption allowed.
     */
    MetadataLoadTask metadataTask;
    /**
     * A live-stream URL equal to this value is not fetched again; the dialog shows empty stream
     * info instead. Being volatile, a write from any thread is seen by the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * True from the moment fetched info is shown until OK or cancel on the info dialog. It is
     * saved, and on recreation it makes onCreate request the playlist with an age limit of 0
     * instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is wanted. It must be set before showDialog(GET_TRACK_INFO_DIALOG_ID),
     * because onPrepareDialog reads it to start the fetch. It is parcelled into the saved state
     * and cleared once a result is handled or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    // Blink object
    private boolean blinkVisible = false;
    /**
     * Built in the constructor so it exists before any lifecycle callback. start is called when
     * playback is paused and stop through stopBlink.
     */
    private BlinkHelper blinkHelper;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, the main thread for
     * an activity. Fetch callbacks post here before removing dialogs or showing results.
     */
    private final Handler mainHandler = new Handler();

    // Activity state
    private boolean retainingInstance;

    // Options menu
    private MenuItem refreshMenuItem;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Fallback variant index
    int appVariantIndex = -1;

    // Auto play
    private int autoPlayTrackIndex = -1;
    /**
     * autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra, with -1 meaning
     * none; autoPlayPending asks for track 0 instead. Whichever of onServiceConnected or
     * refreshTrackList first has both playlist and service consumes and clears them, so the
     * request fires once.
     */
    private boolean autoPlayPending;

    // Display rotation
    private int displayRotation = -1;

    // Playlist
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built in place. It is saved across recreation and switches on playlist
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    // Refresh button
    private boolean refreshInProgress;
    /**
     * refreshInProgress means the spinner should start as soon as the refresh menu item exists.
     * refreshActionPending keeps that item in the options menu at all; both survive recreation
     * through the saved state.
     */
    private boolean refreshActionPending;

    // Views
    protected RecyclerView trackList;
    /**
     * The track list with a vertical layout manager. savePlaybackState reads the first fully
     * visible row from the manager, and refreshTrackList scrolls back to it.
     */
    protected LinearLayoutManager trackLayoutManager;

    // Permissions requests
    private int permissionRequestCode = -1;
    /**
     * Type code (1 ringtone, 2 notification, 3 alarm) and row of a ringtone request waiting on a
     * permission answer. -1 in both means nothing is pending; they carry the request across the
     * gap between asking and the result callback.
     */
    private int permissionTrackIndex = -1;

	/*
     * Dialog ID enumeration
	 */

    static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the managed dialogs. showDialog and removeDialog use them; onCreateDialog builds and
     * onPrepareDialog fills the matching dialog.
     */
    static final int GET_TRACK_INFO_DIALOG_ID = 3;

	/*
     * Broadcast receivers
	 */

    private Audio309710.PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Main view buttons, labels, etc.
    private SeekBar seekBar;
    /**
     * Label and button fields are found lazily through findViewById by their setters.
     * currentTimeView is also the label that the blink runnable shows and hides.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulling this field (onStop, playTrackAt) makes refreshPlaybackUi rewrite the title from the
     * service's now-playing text on its next run.
     */
    private TextView trackTitleView;
    /**
     * Exactly one of play and pause is visible at a time, chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toolbar color
    private int toolbarColor;

    // Status text
    private String statusText;

    /**
     * Each blink tick first shows the time label if blinkVisible is true or hides it otherwise,
     * then flips the flag, so successive ticks alternate. Ticks do nothing until currentTimeView
     * has been found.
     */
    public Audio309710() {
        blinkHelper = new BlinkHelper(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Connection to the cache service, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The field and bound flag are set before any other call, because the sync task
            // started below reads audioCacheService and returns at once while it is null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.select("audio_cache.dat");
            audioCacheService.loadCache("Audio309710_cache.dat");
            // An index already registered sends no LOADED, so it is checked here too.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheEntry = null;
        }
    };

    /**
     * Connection to the player service. It is bound in onStart or by playTrackAt, and unbound in
     * onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service object
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Flagged bound before the UI refresh, since refreshPlaybackUi and the playlist sync
            // below both read the service.
            audioServiceBound = true;

            // Update the main screen
            refreshPlaybackUi();
            // A paused session of this screen's playlist starts the label blinking here, matching
            // what a live Paused broadcast does in AudioServiceReceiver.
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            // Sync the current playlist with the service
            if (playlist != null && audioService != null) {
                // If the service has a non-empty playlist that isSameAs ours, its object replaces
                // ours, so screen and service share one list with the service's index and state.
                // If the service has no list or an empty one, ours is handed over. A non-empty
                // service list that differs is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Both hand-over paths zero resumePosition and turn off auto-resume, the
                        // same pair set before every play request this class sends.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // Refresh the display
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service playlist is empty, set it
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit index wins over autoPlayPending. Both are cleared after use so
                // refreshTrackList does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the UI icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Polls the service's position and mirrors it into the seek bar and time label. It reposts
     * itself after 1000 ms only while isPlaying is true, so it stops by itself on pause or stop.
     * refreshPlaybackUi posts the first run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // Make sure we have a seekbar
            if (seekBar == null) {
                return;
            }

            // Get the current position from the service
            int position = audioService.getCurrentPosition();
            // getCurrentPosition returns -1 when there is no position; the bar then gets -1 and
            // the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Queue this again in a second
            if (audioService.isPlaying()) {
                final int queueDelayMilliseconds = 1000;
                seekBar.postDelayed(progressRunnable, queueDelayMilliseconds);
            }
        }
    };

    private AudioCacheCallback cacheEntry;
    /**
     * Most recent task started by syncCache. onStop cancels the task held here and clears the
     * field.
     */
    private Audio309710.CacheSyncTask cacheSyncTask;

	/*
     * Public functions
	 */

    @Override
    public final void onItemClick(int position) {
        // Negative positions are dropped. Any other position goes to playTrackAt, which also
        // returns quietly when the adapter has no item there.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id: 6
        // track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes
        // the pair. An invalid position yields an empty menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, because the info handler
                // needs an AudioItem to fetch.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only the ringtone entry needs telephony; notification and alarm sounds are offered
            // on any device.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309710_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens treated as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. A
     * grant resumes the saved ringtone request at its storage-permission step; a refusal drops the
     * pending pair. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // Clear the pending data
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Button clicks from the control bar. Play, pause and stop need a bound service and do nothing
     * without one. Previous and next fall back to moving the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the screen's playlist to the service and asks for its current index, or 0
        // without a playlist. Pressing play while another screen's session is loaded therefore
        // switches the service to this list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                // Commands are start-service intents built from action strings the service itself
                // reports, aimed at its own class.
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.ralvitro.atiajur.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.ralvitro.atiajur.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // Do we have an audioService?
            if (isCurrentPlaylistPlaying()) {
                // When the service is playing this playlist, previous and next are sent to it.
                // Otherwise only the local cursor moves and the rows redraw, so the following play
                // starts from the new track.
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    // Move to the previous track
                    playlist.previous();

                    // Update the list
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Notify the user
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Do we have an audioService?
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    // Move to the next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update the list
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Notify the user
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Only SEQUENTIAL counts as off. Any other mode is treated as on, so the tap turns
            // shuffle off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap steps the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF. The mode is saved and a toast names the new state.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Get the position
        int position = menuItem.getItemId();
        if (position == -1) {
            // Menu item was not populated using our adapter
            return super.onContextItemSelected(menuItem);
        }

        // And the group ID
        int groupId = menuItem.getGroupId();

        // Group ids select the action and the item id gives the row. A case that breaks out still
        // reaches the final return true, so only position -1 and the default case hand the item to
        // the superclass.
        switch (groupId) {
            case 1:         // Set as ringtone
                // On Android M and later, ringtone-type actions first need permission to write
                // system settings. Without it the settings screen is requested, and the action
                // resumes in onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }
                break;

            case 2:         // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
                break;

            case 3:         // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;

            // Downloads a cacheable, non-live track and asks for it to be played. A play
            // PendingIntent goes to the cache service with the download request. It carries the
            // track index, playlist id, manager key prefix, title and a nested PendingIntent that
            // loads Audio309710_playlist.json, so the player can rebuild the playlist from those
            // extras.
            case 11:        // Download track and play it
                if (playlist != null) {
                    AudioItem track = playlist.get(position);

                    // Live streams cannot be downloaded
                    if ((track != null) && (track.isCacheable() && !track.type.isLiveStream())) {
                        // Fresh request codes keep each PendingIntent distinct; intents that
                        // differ only in extras would otherwise match an existing PendingIntent.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist playlistToPlay = playlist;
                        String itemTitle = track.title;

                        Intent playIntent = new Intent("com.ralvitro.atiajur.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ralvitro.atiajur.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ralvitro.atiajur.extra.PLAYER_TYPE", 0);

                        // Add information needed for the audio service to load the playlist
                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.ralvitro.atiajur.extra.PLAYLIST_ID", playlistToPlay.id);
                        }

                        // Playlist manager prefix
                        playIntent.putExtra("com.ralvitro.atiajur.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio309710_PlaylistManager.getKeyPrefix());

                        // Add a track title
                        if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                            playIntent.putExtra("com.ralvitro.atiajur.extra.TITLE", itemTitle);
                        }

                        // Load intent
                        Intent playlistLoadIntent = Audio309710_PlaylistManager.createLoadIntent(this,
                                "Audio309710_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(
                                this, RequestCodeGenerator.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("com.ralvitro.atiajur.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadPendingIntent);

                        // Create the pending intent
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                // Perform the download
                                audioCacheService.download(track.uri, false, true, pi);
                            } else {
                                // Start a download service
                                Intent downloadIntent = new Intent("com.ralvitro.atiajur.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ralvitro.atiajur.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ralvitro.atiajur.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }

                            return true;
                        }

                        // Failed to create the pending intent
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Queues the download without playing it. A DOWNLOAD intent with AUTOPLAY false
            // replaces the direct call when the cache service is not bound.
            case 12:        // Download this track only
                if (playlist != null) {
                    AudioItem track = playlist.get(position);

                    // Live streams cannot be downloaded
                    if ((track != null) && (track.isCacheable() && !track.type.isLiveStream())) {

                        if (audioCacheService == null) {
                            // Start a download service
                            Intent downloadIntent = new Intent("com.ralvitro.atiajur.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ralvitro.atiajur.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(track.uri);
                        }

                        return true;
                    }
                }
                break;

            case 13:        // Cancel download
                // Cancelling needs a bound cache service; without one the case breaks out, and the
                // item still counts as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.get(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            // Only stores the track and shows the progress dialog; onPrepareDialog starts the
            // actual fetch from pendingTrackItem. The item counts as handled even without a
            // playlist.
            case 6:         // Track info
                // Make sure we have a playlist
                if (playlist != null) {
                    AudioItem item = playlist.get(position);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }

                return true;

            // Shares the text from buildListeningText. The app-name sentence replaces it only when
            // that text comes back empty.
            case 4:         // Share this track
                if (shareMenuEnabled) {
                    // Create the intent
                    Intent shareIntent = null;

                    // Share this track
                    if (playlist != null) {
                        // Get the selected item
                        AudioItem item = playlist.get(position);
                        if (item != null) {
                            // Get the item title
                            String title = buildListeningText(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appVariantIndex));
                            }

                            // Create the intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    // Start the activity
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Both group ids start the row through playTrackAt.
            case 14:        // Play now
            case 15:
                playTrackAt(position);
                return true;

            case 16:        // Pause the current track
            {
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing. For any other row nothing is sent.
                if (audioService == null || playlist == null ||
                        !playlist.isSameAs(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(position)) {
                    break;
                }

                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                // Tell the service to pause
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
                return true;
            }

            case 17:        // Stop the current track
            {
                if (audioService == null || playlist == null ||
                        !playlist.isSameAs(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(position)) {
                    break;
                }

                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                // Tell the service to stop playing
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
                return true;
            }

            // For the row the service is on, the service seeks to 0 and the cache's saved position
            // is zeroed. For any other row only the cache position is zeroed, which needs a bound
            // cache service. The rows redraw to show the reset.
            case 18:        // Reset the playback position of the track
            {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean refreshList = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.uriAt(position), 0);
                    }
                    refreshList = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPlaybackPosition(playlist.uriAt(position), 0);
                    refreshList = true;
                }
                if (refreshList) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            case 19:        // Delete from the cache service
            {
                // Deletes the cached copy directly when the cache service is bound. Otherwise it
                // sends a DELETE intent, which starts the service for the request.
                if (playlist != null) {
                    AudioItem item = playlist.get(position);
                    if (item != null) {
                        // Delete the file
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                            return true;
                        } else {
                            // Start a delete service
                            Intent deleteIntent = new Intent("com.ralvitro.atiajur.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Wires the controls and restores the saved state. It then gets a playlist, either by asking
     * the playlist manager or by building it from resource arrays, and applies the toolbar colors.
     * Binding to the services and registering receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio309710_activity_title);

        // Get a reference to the music controls view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls live in a stub that is inflated once, with the music_controls layout.
        if (stub != null) {
            // Add the controls to the stub and hide it
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            // Keeps the inflated view in a local only to test for null; the controls are found
            // afterwards by id.
            View v = stub.inflate();
            // Without an inflated view the stub is hidden so it takes no space.
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get a reference to the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Set the button callback
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get a reference to the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Set the button callback
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get a reference to the prev button
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        // Set the button callback
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get a reference to the next button
        button = (ImageButton) findViewById(R.id.next);

        // Set the button callback
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get a reference to the shuffle button
        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        // Set the button callback
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get a reference to the repeat button
        button = (ImageButton) findViewById(R.id.indicator_repeat);

        // Set the button callback
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get a reference to the list view
        (trackList = (RecyclerView) findViewById(R.id.recycler)).setHasFixedSize(true);
        // Fixed size tells RecyclerView that item changes do not alter its own size, so it skips
        // re-measuring. The layout manager is kept for saving and restoring the scroll row.
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Find out if we should determine the app variant
        if (appVariantIndex == -1) {
            // Looked up once; -1 marks a variant index that has not been looked up yet.
            appVariantIndex = AppUtils.getVariantIndex(this);
        }

        // Get the saved instance state
        showingTrackInfo = false;
        // Keys read here mirror those written in onSaveInstanceState. They restore the info
        // dialog's content, the pending fetch, the title text and the refresh spinner state.
        if (savedInstanceState != null) {
            // Was the track info dialog showing?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Get the last URL that failed
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // Was a track waiting to get info?
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Saved track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // And the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Was the refresh button spinning?
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent's extras
        Intent intent = getIntent();
        // An AutoPlayTrack extra of -1 or absent means no autoplay request.
        if (intent != null) {
            // Get the auto play track info
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Always cleared here; nothing requests playback of track 0 on a fresh start.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // later delivers the playlist to PlaylistManagerReceiver.
        if (!Audio309710_PlaylistManager.isLoadingOrExpanding(this)) {
            // Should this playlist expand?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio309710_track_types,
                    R.array.Audio309710_track_files);
            // An expandable playlist keeps the refresh action in the menu and is loaded from the
            // saved file by the manager.
            if (playlistExpandable) {
                refreshActionPending = true;

                // Load the playlist
                final long millisecondsPerDay = 1000 * 60 * 60 * 24;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, small enough for int before
                // widening to long. With the info dialog open or a fetch pending, 0 is passed as
                // the age limit instead.
                long maximumAgeInMilliseconds = millisecondsPerDay;
                if (showingTrackInfo || (pendingTrackItem != null)) {
                    maximumAgeInMilliseconds = 0;
                }
                loadPlaylist(maximumAgeInMilliseconds);
            } else {
                // Use the built-in playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built here from the track files, titles,
                // descriptions and types arrays. It takes the saved shuffle and repeat modes and
                // this class name as owner, and is shown at once without a manager round trip.
                expander.key = "Audio309710/playlist_792734_714223_309710";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio309710_track_files,
                        R.array.Audio309710_track_titles,
                        R.array.Audio309710_track_descriptions,
                        R.array.Audio309710_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // Refresh the list
                refreshTrackList();
            }
        } else {
            // Load state exists
            if (savedInstanceState == null) {
                // After recreation the saved flags already hold these values, so they are
                // recomputed only on a fresh start.
                refreshActionPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio309710_track_types,
                        R.array.Audio309710_track_files);
            }

            // Did we leave the playlist expanding?
            if (Audio309710_PlaylistManager.isExpanding(this)) {
                // Restores the spinner for an expansion still running; it waits for the menu when
                // the refresh item does not exist yet.
                startRefreshAnimation();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad, if available
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, adLayout);

        // Find out our display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The default display's rotation is recorded once per creation, when a display is
        // returned.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Builds each managed dialog the first time its id is shown. onPrepareDialog fills it each
     * time. removeDialog throws it away so the next showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can find
                // its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the saved state stops reopening
                // the dialog.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Not showing
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Not showing
                                        showingTrackInfo = false;
                                    }
                                }).create();
            }

            case GET_TRACK_INFO_DIALOG_ID: {
                // Indeterminate progress shown while metadata is fetched; the fetch itself is
                // started in onPrepareDialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cleanup runs only while a task exists. It cancels the task, forgets
                        // the pending track and removes the dialog so a later request builds a
                        // fresh one.
                        if (metadataTask != null) {
                            // Stop the task
                            metadataTask.cancel(true);
                            metadataTask = null;

                            // Clean up
                            pendingTrackItem = null;

                            // Clean up the dialog
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the toolbar menu. The share item is pinned or removed by showShareAction. The refresh
     * item is kept only for an expandable playlist, and a deferred spinner starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share icon?
        if (showShareAction) {
            // Share is pinned to the toolbar with its icon.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Are we refreshing the playlist?
        if (refreshActionPending) {
            // The kept refresh item lets start and stop of the spinner expand and collapse its
            // action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            // Dropping the reference makes later spinner requests set refreshInProgress instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * AsyncTask.cancel(true) interrupts a running metadata fetch and makes it deliver onCancelled
     * instead of onPostExecute. The service reference is dropped; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        // Is a metadata task active?
        if (metadataTask != null) {
            // Force it to finish
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Clean up
        pendingTrackItem = null;

        // Let go of the audio service
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items; items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // Update the playlist
                savePlaybackState();
                // Saves the list position first, then asks the manager for a fresh expansion and
                // starts the spinner.
                expandPlaylist();

                handled = true;
                break;
            }

            case R.id.stop: {
                // Tell the audioService to stop playing
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
            }

            case R.id.share: {
                // With a prepared service, the text is the now-playing text inside listening_to,
                // skipped when it equals no_track, plus the item's URI when the item allows
                // sharing it. Without one, the screen's current item goes through
                // buildListeningText. Empty text falls back to the app-name sentence.
                String title = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0)
                            && (!serviceTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.shouldShareUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrent();
                    title = buildListeningText(item);
                }
                if (title.length() == 0) {

                    title = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appVariantIndex));
                }

                // Create the intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // These two leave handled false, so the superclass also receives the item after the
            // mode is set.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_single: {
                // The three repeat items need a playlist; without one the superclass receives
                // them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }

        if (!handled) {
            // See if the superclass can handle the item
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Each pause stores the list position and player state in the activity's preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Make sure our state is saved
        savePlaybackState();

        // We should not be retaining instances
        retainingInstance = false;
    }

    /**
     * Runs before every display of a managed dialog. For the info dialog it copies the trackInfo
     * fields into the view; for the progress dialog it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID: {
                // The rows are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Title
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Artist
                    View header =
                            trackInfoView.findViewById(R.id.artist_heading);
                    // Artist, album, year, SHOUTcast and description each show heading, divider
                    // and text when the value is non-empty, and hide all three otherwise. Absent
                    // metadata therefore leaves no blank rows.
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTcast info
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting lets the layout settle before scrolling. A scrollTo at once
                            // would run before the new text is measured.
                            if (scrollView != null) {
                                // Wait for the message queue to empty before scrolling
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case GET_TRACK_INFO_DIALOG_ID: {
                // The local copy is used by posted runnables after pendingTrackItem may have been
                // cleared.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams get stream info, not file tags. A URL that failed last time
                    // skips the network and shows empty info at once.
                    if (trackItem.type.isLiveStream()) {
                        // See if we are supposed to try to retrieve this
                        if (isDifferentFromLastFailed(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            // The stream task reports to Audio309710DownloadListener, which gets
                            // this activity and the track.
                            Audio309710DownloadListener callback = new Audio309710DownloadListener(this, trackItem);
                            StreamInfoFetchTask streamTask = new StreamInfoFetchTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        } else {
                            // This URL failed before
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        // Non-live tracks report to GetTrackInfoCallback. Assets are read through
                        // a file descriptor from the APK's assets, and other URIs go to
                        // TrackInfoFetchTask.
                        pendingTrackItem = trackItem;
                        GetTrackInfoCallback callback = new GetTrackInfoCallback(trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;

                            // Look for the asset file
                            try {
                                String assetPath = trackItem.uri;
                                String assetFolder = playlist.assetFolder;
                                // A non-empty asset folder prefixes the path: folder audio and URI
                                // song.mp3 give audio/song.mp3.
                                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                // A missing asset clears the fetch state so the info dialog falls
                                // back to the item's own title and description.
                                e.printStackTrace();

                                // Did not find the asset file
                                metadataTask = null;
                                pendingTrackItem = null;

                                // Show the basic track info
                                if (mainHandler != null) {
                                    // Posted so the progress dialog is removed after
                                    // onPrepareDialog has returned, not while it is being
                                    // prepared.
                                    mainHandler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);

                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed once preparation
                    // finishes.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public final void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Before each display, checks the radio item matching the saved shuffle and repeat modes; the
     * default case treats an unknown repeat mode as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Handle the shuffle setting
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int radioId;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    radioId = R.id.shuffle_mode_off;
                } else {
                    radioId = R.id.shuffle_mode_on;
                }

                // Check the item
                menuItem = subMenu.findItem(radioId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Handle the repeatMode setting
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int radioId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        radioId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;
                }

                // Check the item
                menuItem = subMenu.findItem(radioId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ringtone types that setRingtoneWithPermission used as request
     * codes. A grant retries setRingtoneFromTrack with the saved row; a denial does nothing. The
     * pending pair is cleared in every case, including codes the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Try again
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Try again
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Try again
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the pending data
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For an expandable playlist, EXPANDED from the manager asks for a fresh expansion, and SAVED
     * reloads the file with a one-day age limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Is the playlist expandable?
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Audio309710_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Update the playlist when we resume
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // The playlist has been saved and perhaps not loaded
                final long millisecondsPerDay = 1000 * 60 * 60 * 24;
                loadPlaylist(millisecondsPerDay);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // We are retaining the instance
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Was a track waiting to get info?
        if (pendingTrackItem != null) {
            // Written only when present; onCreate then reads null for the missing key.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save the most recent failed URL
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        // Save the track info dialog state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position for the track info dialog
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll is taken from the live view only while the dialog shows. Otherwise the
            // key is left out and onCreate reads its default of 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info display state
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Was the refresh button spinning?
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the four receivers and refreshes the control bar. onStop
     * undoes each step, so the bindings and registrations last only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless already bound or binding
        if (!audioServiceBound) {
            // One bind request stands until onStop clears both flags, even if the connection has
            // not arrived yet.
            if (!audioServiceBindRequested) {
                audioServiceBindRequested = true;

                Intent startIntent = new Intent("com.ralvitro.atiajur.audio.action.START", null,
                        this, AudioService.class);
                // BIND_AUTO_CREATE creates the service if needed; the connection callback then
                // syncs playlists and applies autoplay.
                startIntent.putExtra("com.ralvitro.atiajur.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        // Binding auto-creates the cache service; its connection callback loads the cache and
        // starts a sync.
        if (!cacheServiceBound) {
            bindService(new Intent("com.ralvitro.atiajur.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache receiver hears status changes and the LOADED broadcast that starts a sync.
        if (audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.ralvitro.atiajur.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralvitro.atiajur.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Audio309710.AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Create a receiver to get intents from the player service
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and errors;
            // AudioServiceReceiver ignores them unless this playlist is the one playing.
            filter = new IntentFilter("com.ralvitro.atiajur.broadcast.STATE_CHANGED");
            filter.addAction("com.ralvitro.atiajur.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralvitro.atiajur.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralvitro.atiajur.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralvitro.atiajur.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio309710.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create a receiver to get intents from the set ringtone service
        if (setRingtoneReceiver == null) {
            // Ringtone results are registered for, although the receiver does nothing with them.
            filter = new IntentFilter("com.ralvitro.atiajur.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralvitro.atiajur.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio309710.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create a receiver to get intents from the playlist manager service
        if (playlistManagerReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
            filter = new IntentFilter("com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio309710.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the main screen
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist if needed and cancels the cache sync. It then unbinds both services,
     * unregisters every receiver and drops view references, undoing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Is the playlist expandable?
        if (playlistExpandable) {

            // Make sure the playlist is saved
            if (!Audio309710_PlaylistManager.isSavingOrExpanding(this)) {
                // Skipped while the manager is saving or expanding, since that work writes the
                // file itself.
                savePlaylist();
            }
        }

        // Stop syncing with the cache service
        if (cacheSyncTask != null) {
            // The task checks isCancelled between tracks and skips its redraw once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service, also when the connection has not arrived yet or was
        // lost, as the binding stands until it is unbound.
        if (audioServiceBound || audioServiceBindRequested) {
            // The service is unbound even when the connection never arrived or was lost, because
            // the binding lasts until unbindService.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Stop listening for intents from the audio service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for intents from the set ringtone service
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening for intents from the playlist manager service
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Make sure no views are referenced
        trackTitleView = null;
        // Nulling these stops the progress runnable and broadcasts from updating views while
        // stopped; refreshPlaybackUi looks them up again.
        seekBar = null;

        // Stop the refresh action spinning
        stopRefreshAnimation();
    }

    /**
     * -1 for either color means none; a real background color is remembered and painted behind the
     * music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColorPrimary) {
        // Apply the swatch to the music control's background
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply it to the buttons
        applyToolbarColors(textColorPrimary);
    }

    /**
     * The body is empty and does not call the superclass, so leaving the screen by the home key
     * triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the superclass's setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/*
	 * Private methods
	 */

    private String buildListeningText(AudioItem item) {
        // Builds the share sentence. It takes the title, then whichever of artist, album and year
        // exist in parentheses separated by commas, then the URI when the item allows sharing it.
        // Without a title the URI alone is used. For title Song, artist Band, year 1999 and no
        // album, the inner text is Song (Band, 1999).
        String trackTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                trackTitle = itemTitle;
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artistName;
                        if (hasAlbum) {
                            trackTitle += ", " + albumName;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += albumName;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.shouldShareUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // Title missing: a non-empty URI is used alone, and a missing item or URI leaves
                // the inner text empty.
                String uriString = item.uri;
                if ((uriString != null) && (uriString.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }

        return (getString(R.string.listening_to, trackTitle));
    }

    /**
     * Looks the label up on first use and caches it; without the view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means the caller has no color. The primary then comes from the toolbar theme's primary
     * text color, or stays as it was when no theme attribute resolves. The secondary is derived
     * again on every call, with the primary as its fallback.
     */
    private void applyToolbarColors(int textColorPrimary) {
        int toolbarTheme;

        // Save the text color primary
        if (textColorPrimary == -1) {
            // No primary passed, fall back to using the toolbar theme
            toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Create a context from the toolbar theme and get the text color
                primaryIconColor = ThemeUtils.getTextColorPrimary(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryIconColor = textColorPrimary;
        }

        // The secondary color defaults to the primary color
        secondaryIconColor = primaryIconColor;
        // Secondary starts equal to primary and is replaced by the theme's secondary text color
        // when the toolbar theme exists.
        toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Create a context from the toolbar theme and get the text color
            secondaryIconColor = ThemeUtils
                    .getTextColorSecondary(ThemeUtils.createThemedContext(this, toolbarTheme), primaryIconColor);
        }

        // Look up the play button
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Look up the pause button
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Look up the track title
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(primaryIconColor);
        }

        // Look up the time labels
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(primaryIconColor);
        }

        // Look up the prev button
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Look up the next button
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Look up the indicators
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Look up the time labels
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(primaryIconColor);
        }
    }

    /**
     * Asks the manager to read Audio309710_playlist.json, subject to the given age limit.
     * PlaylistManagerReceiver adopts a loaded list, or starts an expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maximumAgeInMilliseconds) {
        Intent intent = new Intent("com.ralvitro.atiajur.Audio309710.PlaylistManager.action.LOAD", null,
                this, Audio309710_PlaylistManager.class);
        final String playlistFilename = "Audio309710_playlist.json";
        intent.putExtra(
                "com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra(
                "com.ralvitro.atiajur.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Used for live streams. It clears the fetch state at once, then on the main thread removes
     * the progress dialog, fills the fields and shows the info dialog. Null or empty info shows
     * only the item's title and description.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo info) {
        // Track metadata is no longer active
        metadataTask = null;
        pendingTrackItem = null;

        // Runs through mainHandler so the dialogs are touched on the UI thread even when a fetch
        // callback calls from elsewhere.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                removeDialog(GET_TRACK_INFO_DIALOG_ID);

                // SHOUTcast info
                if ((info == null) || (info == StreamInfo.empty())) {
                    trackInfoTitle = trackItem.title;
                    trackInfoShoutcast = "";
                } else {
                    // Get the linefeed for the system
                    String linefeed = System.getProperty("line.separator");

                    // Get the stream title
                    if (info.getStreamTitle().length() > 0) {
                        // With a stream title, the dialog title gets it two line breaks below the
                        // item title: Radio and Song show as Radio, a blank line, then Song.
                        trackInfoTitle = trackItem.title + linefeed + linefeed
                                + info.getStreamTitle();
                    } else {
                        trackInfoTitle = trackItem.title;
                    }

                    // Format the info
                    int id = info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    String message = getString(id) + linefeed
                            + getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + linefeed
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + linefeed
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + linefeed
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    trackInfoShoutcast = message;
                }

                // Non-SHOUTcast info
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // Streams have no tag data, so artist, album and year are cleared and the item's
                // own description is shown.
                trackInfoDescription = trackItem.description;
                trackInfoScrollY = 0;

                // Show the info
                showingTrackInfo = true;
                showDialog(SHOW_TRACK_INFO_DIALOG_ID);
            }
        };

        // Execute the runnable
        if (mainHandler != null) {
            mainHandler.post(runnable);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three ringtone types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Stores the request in the permission fields, then checks storage permission. Granted: runs
     * the request at once and clears the fields. Not granted: asks, directly or after a rationale
     * dialog, using the type code as request code. The answer arrives in
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        // Save the track index and target type
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Use Android's support library to determine if we need to display the rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, the request waits for OK in a dialog;
                // the negative button or back clears the pending pair.
                final String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio309710.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                // The request code equals type, because the field was set from it
                                // above.
                                break;

                            default:
                                // Clear the pending data
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the pending data
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted
            switch (type) {
                // Type codes 1, 2 and 3 map to ringtone, notification and alarm.
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending data
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from Android M; earlier versions return true without a
     * check.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // On all versions before marshmallow can write to settings
        return true;
    }

    /**
     * Stores the request, then asks through a rationale dialog before opening the system screen.
     * OK opens the write-settings page for this package with request code 50; any other button or
     * back clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        // Save the type and position
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        // Request the permission
        final String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.ralvitro.atiajur"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Clear the pending data
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                // Clear the pending data
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Create and display a popup dialog
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track and
     * telephony for the ringtone type. Each failure shows a toast. When all pass,
     * SetRingtoneService does the work with the item, the asset folder and the type.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {

        // Get the external storage state
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Set the ringtone
        if (playlist != null) {
            AudioItem item = null;

            // An invalid index leaves item null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(index)) {
                item = playlist.get(index);
            }

            if (item != null) {
                // Make sure we do not try to set a live stream as the ringtone
                if (item.type.isLiveStream()) {
                    // A live stream is refused before any service is started.
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without telephony can still set notification and alarm sounds; only the
                // ringtone type is refused.
                if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    // Start a service to set the ringtone or notification sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ralvitro.atiajur.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ralvitro.atiajur.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.ralvitro.atiajur.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    // Notify the user
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Notify the user
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // Notify the user
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows pause only when the caller says playing and this screen's playlist is the service's;
     * in all other cases play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Decide which button to show
        boolean isPlaying = playing && isCurrentPlaylistPlaying();

        // Get a pointer to the button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Get a pointer to the button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Collapses the refresh item's action view if present, and clears the deferred request so a
     * rebuilt menu does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        // Turn off the refresh menu item, if visible
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // We are not refreshing
        refreshInProgress = false;
    }

    /**
     * With the menu item present, the spinner starts now and no deferral is kept. Otherwise
     * refreshInProgress defers it until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        // Turn on the refresh menu item, if visible
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Start the animation when we recreate the options menu
            refreshInProgress = true;
        }
    }

    /**
     * One private preference file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.ralvitro.atiajur.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * False while either object is missing. The check tells this screen's session from another one
     * the service is playing, and most UI updates depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return (result);
    }

    /**
     * True only for a non-null URL unequal to lastFailedUrl; a null URL is never fetched.
     */
    private boolean isDifferentFromLastFailed(String url) {
        if ((url != null) && !url.equals(lastFailedUrl)) {
            // Not the same URL
            return true;
        }

        // Don't try again
        return false;
    }

    // Checks whether a cached file exists for the given track URI
    private boolean isCachedFilePresent(String uri) {
        // Needs a bound cache service and a non-empty URI. It checks the disk, and CacheSyncTask
        // calls it off the main thread.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Sees if the phone can be used as a phone
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than none does.
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The saved preference wins, defaulting to SEQUENTIAL when unset. valueOf throws for a stored
     * name that is no constant and never returns null, so the fallbacks below run only when
     * preferences is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Try to get the preference
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // Get the playlist mode
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String playlistModeName = preferences.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        // Did we get a shuffle mode?
        if (shuffleMode == null) {
            // Get the shuffle mode from the playlist or service
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return (shuffleMode);
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Try to get the preference
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // Get the repeat mode
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatModeName = preferences.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // Did we get a repeat mode?
        if (repeatMode == null) {
            // Get the repeat mode from the playlist or service
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return (repeatMode);
    }

    /**
     * Sets the mode on the screen's playlist, reshuffling it when shuffle turns on. It then does
     * the same for the service's playlist, updates the icon, saves the mode and shows the message
     * if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the playlist
        if (playlist != null) {
            // Set the shuffle mode
            playlist.shuffleMode = shuffleMode;

            // Make sure the track order is not old
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get the player service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // Set the shuffle mode
            servicePlaylist.shuffleMode = shuffleMode;

            // Make sure the track order is not old
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is shuffled only when its order differs from the screen's
                    // list. A list already shuffled the same way is not reshuffled.
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI icons
        updateShuffleIcon(shuffleMode);

        // Save the value
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast.
                editor.commit();
            }
        }

        // Tell the user
        if (message != null && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the screen's playlist through its field;
     * then the icon, preference and message follow as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the playlist and service repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI icons
        updateRepeatIcon(repeatMode);

        // Save the value
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Tell the user
        if (message != null && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Redraws the control bar from the service. When this playlist is playing it sets range,
     * position, times and title, starts the progress timer and installs the seek listener.
     * Otherwise it resets everything to 0:00 and no_track, stops the blink and redraws the rows.
     */
    private void refreshPlaybackUi() {
        // Make sure we have a seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Are we playing the current feed?
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            // See if the player is prepared
            seekBar.setEnabled(true);
            // Range, position and times are read only from a prepared player; before that the bar
            // stays at 0 while enabled.
            if (audioService.isPrepared()) {
                // Set the maximum position
                seekBar.setMax(audioService.getDuration());

                // Update the track title
                if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    // The title is overwritten only when no view is cached, nothing is shown or
                    // no_track is shown. Text set by a broadcast, such as an error message,
                    // otherwise stays.
                    String currentText = audioService.getNowPlayingText();
                    setTrackTitle(currentText);
                }

                // Set the current position
                String currentTimeText = "0:00";
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTimeText);

                // Set the total time text
                String totalTimeText = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totalTimeText = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalTimeText);

                if (audioService.isPlaying()) {
                    // Start the timer
                    final int initialDelay = 1000;
                    // Starts the one-second polling of progressRunnable while playing.
                    seekBar.postDelayed(progressRunnable, initialDelay);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Track changes to the seek bar
            seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek, and only in this screen's session; the label follows the
                // drag either way.
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public final void onStartTrackingTouch(SeekBar arg0) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // No session of this playlist: the bar is disabled so dragging it does nothing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Set the play/pause buttons
            updatePlayPauseButtons(false);

            // Reset the time text
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Tell the user that no track is playing
            setTrackTitle(getString(R.string.no_track));

            // Stop the blink
            stopBlink();

            // Update the list to show no playing item and be clickable
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                // Create the toast
                final int duration = Toast.LENGTH_SHORT;
                // The toast is created once with empty text and reused, so a new message replaces
                // the one on screen instead of queueing behind it.
                statusToast = Toast.makeText(this, "", duration);
            }

            // Update and show the toast
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved and shown again
     * after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shuffle on keeps the current drawable in the primary color; off or any other mode shows the
     * shuffle drawable in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color = 0;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;

                case SHUFFLE:
                    color = primaryIconColor;
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color = 0;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;

                // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain
                // repeat drawable, told apart by color.
                case ONE_TRACK:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);

                    color = primaryIconColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the manager an empty playlist shell carrying the key, modes and owner class. The
     * EXPAND intent then carries the resource array ids and the file name. The shell must be in
     * the static slot before startService, since the request refers to it. The result returns as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralvitro.atiajur.Audio309710.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio309710_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio309710/playlist_792734_714223_309710";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio309710_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(
                "com.ralvitro.atiajur.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio309710_track_files);
        intent.putExtra(
                "com.ralvitro.atiajur.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio309710_track_titles);
        intent.putExtra(
                "com.ralvitro.atiajur.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio309710_track_descriptions);
        intent.putExtra(
                "com.ralvitro.atiajur.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio309710_track_types);
        final String playlistFilename = "Audio309710_playlist.json";
        intent.putExtra(
                "com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", playlistFilename);
        // Asks the manager to save the file after expanding, which is why the EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra(
                "com.ralvitro.atiajur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    /**
     * Runs CacheSyncTask for the current playlist. It needs the index loaded and the playlist
     * shown, so it runs when either arrives.
     */
    private void syncCache() {
        // The task reads the activity's fields on a background thread, so activity must be
        // assigned before execute.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one. It then syncs
     * the cache icons, restores the saved scroll row and applies any pending autoplay.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        // Create the list adapter
        if (trackList.getAdapter() == null) {
            // Create and associate the list adapter
            trackList.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio309710));
        } else {
            // Update the adapter with the new playlist
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The tracks now shown are checked against the cache index.
        syncCache();

        // Restore the scroll position
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        // The row stored by savePlaybackState under listIndex, or 0, is scrolled to.
        if (preferences != null) {
            final int defaultListIndex = 0;
            int restoredIndex = preferences.getInt("listIndex", defaultListIndex);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(restoredIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. A paused session of this playlist or any active playback is left
                // alone, but the request is still consumed.
                if (autoPlayTrackIndex >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylists = playlist.isSameAs(servicePlaylist);

                    if (audioService.isStopped() || ((audioService.isPaused()) && (!samePlaylists))) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylists = playlist.isSameAs(servicePlaylist);

                    if (audioService.isStopped() || ((audioService.isPaused()) && (!samePlaylists))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            // Get the position of the first completely visible view
            int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty or unlaid list, is stored as row 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Save the player state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the screen's playlist into the manager's static slot before the SAVE request, which
     * names the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralvitro.atiajur.Audio309710.PlaylistManager.action.SAVE", null,
                this, Audio309710_PlaylistManager.class);
        final String playlistFilename = "Audio309710_playlist.json";
        intent.putExtra(
                "com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio309710_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void playTrackAt(int index) {
        // Update the playlist position and get the current item
        if (playlist != null) {
            // The playlist cursor moves first, so the service receives a list already pointing at
            // the chosen track.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            // The item comes from the adapter; a null item, such as an index past the end, stops
            // here without contacting the service.
            currentItem = adapter.getItem(index);
        }
        if (currentItem == null) {
            return;
        }

        // Make sure we have an audio service
        if (audioService != null) {
            // Start playing the track using the audio service
            audioService.setPlaylist(playlist);
            // Each play resets resumePosition and auto-resume, then sends the play action with the
            // index.
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            // Put the track to play in the intent
            serviceIntent.putExtra("com.ralvitro.atiajur.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Stop updating the display
            trackTitleView = null;

            // Wait for the service to connect to this activity
            if (audioServiceBound == false) {
                // Without a live connection the play intent doubles as the bind intent, and
                // onServiceConnected then refreshes the UI. Nulling trackTitleView above makes
                // refreshPlaybackUi write the new now-playing text.
                audioServiceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                // Update the UI cached pointers
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stops the blink and forces the label visible, since the blink may have left it hidden.
     */
    private void stopBlink() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns player broadcasts into control-bar and list updates. Every broadcast is dropped unless
     * this playlist is the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first, so another screen's session never changes this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ralvitro.atiajur.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state
                String stateString = intent.getStringExtra("com.ralvitro.atiajur.extra.STATE");
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Stopped resets bar, time and buttons, stops the blink and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        // Make sure we have the seek bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            // Reset the seek bar
                            seekBar.setProgress(0);
                        }

                        // Reset the time text
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button and the now-playing text before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        // Reset the time text
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs a full refresh, which also restarts the progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // Rows redraw after every state change so the playing marker follows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralvitro.atiajur.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar is not attached, as between
                // onStop and the next refresh.
                if (seekBar != null) {
                    // Update the value
                    int position = intent.getIntExtra("com.ralvitro.atiajur.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update the time text
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ralvitro.atiajur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.ralvitro.atiajur.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is already
                // stopped and the title does not read no_track, so a stopped player does not show
                // a stale title.
                if ((string == null) || (string.length() == 0)) {
                    string = getString(R.string.no_track);
                } else {
                    // Clear the title once playback has stopped
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            string = "";
                        }
                    }
                }

                setTrackTitle(string);
            } else if ("com.ralvitro.atiajur.broadcast.ERROR".equals(action)) {
                // Show the error message
                String message =
                        intent.getStringExtra("com.ralvitro.atiajur.extra.ERROR_MESSAGE");
                // Error text replaces the title; a missing message changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Listens for cache status changes and the LOADED broadcast registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded index is checked against the files and the player; every change redraws
            // the rows.
            if ("com.ralvitro.atiajur.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                syncCache();
            }
            // Status changes need only a redraw, since the adapter reads cache state per row.
            if (trackList.getAdapter() != null) {
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives tag metadata for non-live tracks and shows it in the info dialog, falling back to
     * the item's own title and description.
     */
    final class GetTrackInfoCallback implements TrackInfoFetchTask.TrackInfoFetchCallback {
        private AudioItem trackItem;

        public GetTrackInfoCallback(AudioItem trackItem) {
            super();

            this.trackItem = trackItem;
        }

        @Override
        public void trackInfoFetchComplete(final AudioInfo info) {
            // We are no longer getting track metadata
            metadataTask = null;
            pendingTrackItem = null;

            // Start the runnable
            if (mainHandler != null) {
                // The fields are cleared at once and the dialogs are handled on the main thread.
                mainHandler.post(new Runnable() {
                    public final void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);

                        trackInfoArtist = "";
                        if (info != null) {
                            if ((info.artist != null)
                                    && (info.artist.length() > 0)) {
                                trackInfoArtist = info.artist;
                                // Album artist is appended in brackets: artist X with album artist
                                // Y shows X [Y]. Without an artist the album artist is not shown.
                                if ((info.albumArtist != null)
                                        && (info.albumArtist.length() > 0)) {
                                    trackInfoArtist += " [" +
                                            info.albumArtist + "]";
                                }
                            }
                        }
                        trackInfoAlbum = "";
                        if (info != null) {
                            if ((info.album != null)
                                    && (info.album.length() > 0)) {
                                trackInfoAlbum = info.album;
                            }
                        }
                        trackInfoYear = "";
                        if (info != null) {
                            // Years of 0 and up are shown, so year 0 reads 0. Negative values mean
                            // no year and leave the row hidden.
                            if (info.year >= 0) {
                                trackInfoYear = String.format("%d",
                                        info.year);
                            }
                        }
                        // A non-empty tag title replaces the item's title, and a non-empty comment
                        // replaces its description.
                        trackInfoTitle = trackItem.title;
                        if (info != null) {
                            if ((info.title != null)
                                    && (info.title.length() > 0)) {
                                trackInfoTitle = info.title;
                            }
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        if (info != null) {
                            if ((info.comment != null)
                                    && (info.comment.length() > 0)) {
                                trackInfoDescription = info.comment;
                            }
                        }
                        trackInfoScrollY = 0;

                        // Show the metadata
                        showingTrackInfo = true;
                        showDialog(SHOW_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }

        /**
         * Cancellation only removes the progress dialog, on the main thread.
         */
        @Override
        public void trackInfoFetchCancelled() {
            // Remove the dialog
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    public final void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Adopts playlists delivered by the manager and keeps the service's playlist in step. It also
     * turns a missing saved file into an expansion and stops the spinner when an expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Use the player's playlist if it is the same as what is on the main screen
                boolean copyPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                // copyPlaylist is computed before playlist is replaced, so it compares the
                // service's list with the old screen list. The saved modes are read now and
                // applied to the incoming list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Save the new playlist
                Playlist loadedPlaylist = Audio309710_PlaylistManager.getLoadedPlaylist();
                // The manager's static slot holds the delivered playlist; nothing changes when it
                // is empty.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The labelled block lets the break below skip the hand-over when the service
                    // plays a different master list.
                    syncServicePlaylist:
                    {
                        // Make sure the service knows what has changed
                        Playlist thisPlaylist = playlist;
                        if ((audioService != null) && (thisPlaylist != null)) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                // Only sync the playlists if they're different
                                Playlist.resetComparison();
                                // Identical contents skip the index repair, but the playback state
                                // is still copied and the list is still handed over.
                                if (!servicePlaylist.contentEquals(thisPlaylist)) {
                                    // Do not overwrite a different master playlist
                                    if (!servicePlaylist.isSameAs(thisPlaylist)) {
                                        break syncServicePlaylist;
                                    }

                                    // If the servicePlaylist has a different
                                    // track item at the position, use that one
                                    int index = servicePlaylist.getCurrentIndex();
                                    // When the service list's current entry is the playing item,
                                    // that index is reused. Example: the service at 3 playing T
                                    // with T at 3 sets the new list to 3. Otherwise T is searched
                                    // by identity, then by URI: found at 5, the new list goes to
                                    // 5.
                                    boolean trySearch = true;
                                    if (index != -1) {
                                        AudioItem serviceItem = servicePlaylist.get(index);
                                        if (AudioItem.sameTrack(serviceItem, audioService.getCurrentItem())) {
                                            trySearch = false;
                                        }
                                    }

                                    // Otherwise, find the old track item
                                    if (trySearch) {
                                        index = -1;
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        if (serviceItem != null) {
                                            index = thisPlaylist.indexOf(serviceItem);
                                            if (index == -1) {
                                                index = thisPlaylist
                                                        .indexOfUri(serviceItem.uri);
                                            }
                                        }
                                    }

                                    // If we found a track item, update the playlist
                                    if (thisPlaylist.isValidIndex(index)) {
                                        // Not finding the track leaves the new list's index
                                        // untouched.
                                        thisPlaylist.setCurrentIndex(index);
                                    }
                                }

                                // Always sync the playback state (e.g. playing, paused, etc.)
                                thisPlaylist.playbackState = audioService.getPlaybackState();
                            }

                            // Don't lose the current position
                            audioService.setPlaylist(thisPlaylist);
                            // The service receives the new list with resumePosition zeroed, as in
                            // every hand-over here.
                            audioService.resumePosition = 0;
                        }
                    }

                    // Show the list
                    refreshTrackList();

                    // Update the UI icons
                    updateShuffleIcon(getShuffleMode());
                    // The icons are redrawn with the saved modes, then the adopted list is written
                    // back to the file.
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // When the service had no list or the same master list before, it is handed
                    // the adopted list again here.
                    if (copyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update the screen
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Use the player's playlist if it is the same as what is on the main screen
                boolean copyPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                // Same merge as for PLAYLIST_LOADED, except the list is not saved here and the
                // spinner stops even when no playlist was delivered.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Save the new playlist
                Playlist loadedPlaylist = Audio309710_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist:
                    {
                        // Make sure the service knows what has changed
                        Playlist thisPlaylist = playlist;
                        if ((audioService != null) && (thisPlaylist != null)) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                // Only sync the playlists if they're different
                                Playlist.resetComparison();
                                if (!servicePlaylist.contentEquals(thisPlaylist)) {
                                    // Do not overwrite a different master playlist
                                    if (!servicePlaylist.isSameAs(thisPlaylist)) {
                                        break syncServicePlaylist;
                                    }

                                    // If the servicePlaylist has a different
                                    // track item at the position, use that one
                                    int index = servicePlaylist.getCurrentIndex();
                                    boolean trySearch = true;
                                    if (index != -1) {
                                        AudioItem serviceItem = servicePlaylist.get(index);
                                        if (AudioItem.sameTrack(serviceItem, audioService.getCurrentItem())) {
                                            trySearch = false;
                                        }
                                    }

                                    // Otherwise, find the old track item
                                    if (trySearch) {
                                        index = -1;
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        if (serviceItem != null) {
                                            index = thisPlaylist.indexOf(serviceItem);
                                            if (index == -1) {
                                                index = thisPlaylist
                                                        .indexOfUri(serviceItem.uri);
                                            }
                                        }
                                    }

                                    // If we found a track item, update the playlist
                                    if (thisPlaylist.isValidIndex(index)) {
                                        thisPlaylist.setCurrentIndex(index);
                                    }
                                }

                                // Always sync the playback state (e.g. playing, paused, etc.)
                                thisPlaylist.playbackState = audioService.getPlaybackState();
                            }

                            // Don't lose the current position
                            audioService.setPlaylist(thisPlaylist);
                            audioService.resumePosition = 0;
                        }
                    }

                    // Show the list
                    refreshTrackList();

                    // Update the UI icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Repeats the hand-over for a service that had no list or the same master
                    // list.
                    if (copyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.ralvitro.atiajur.Audio309710.PlaylistManager.broadcast.ERROR".equals(action)) {
                // See what type of error occurred
                String statusText = intent.getStringExtra("com.ralvitro.atiajur.PlaylistManager.extra.STATUS");
                // The status extra must name a PlaylistStatus constant. Only an expansion error
                // changes anything: it stops the spinner.
                if (statusText != null) {
                    // Get the playlist status
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            // Do nothing with other statuses
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for ringtone results from SetRingtoneService; both actions are received and
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvitro.atiajur.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.ralvitro.atiajur.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Reconciles cache entries for every track of the playlist with the files on disk, the caching
     * policy and the player's state. It returns Boolean true when anything changed, so
     * onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the task reads its fields from the background thread.
         */
        Audio309710 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean resync = false;

            // Make sure we have the objects we need
            if ((activity.playlist == null) ||
                    (activity.audioCacheService == null)) {
                // Without a playlist or a bound cache service there is nothing to reconcile, and
                // no redraw follows.
                return (new Boolean(resync));
            }

            // Get the cache policy
            boolean cachingEnabled = CachePolicy.isCachingEnabled();
            // Policy values are read once per run and apply to every track.
            boolean resumeQueuedDownloads = CachePolicy.shouldResumeQueuedDownloads();

            // With a player, entries are also matched against what is playing. Without one, only
            // the file flags are reconciled in the loop further down.
            if (activity.audioService != null) {
                // Find the selected item
                boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When this playlist is not the one playing, AudioItem.empty() stands for the
                // playing item, so no track counts as playing.
                AudioItem playingItem = playlistPlaying
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                // Clean up cached items
                int count = activity.playlist.size();
                // isCancelled is checked before each track, so the cancel from onStop ends the
                // loop early.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    // Get some information about the track
                    AudioItem item = activity.playlist.get(i);
                    if (item == null) {
                        continue;
                    }

                    String uriString = item.uri;
                    // Marks the one track the player is on, compared as the same track rather than
                    // the same object.
                    boolean trackPlaying = item.isSameTrack(playingItem);

                    // Clean up the cache
                    if (activity.audioCacheService.isCached(uriString)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                        // A file flag survives only when caching is on and the file exists. With
                        // caching off, every flagged entry is marked unsaved, even if its file is
                        // still there.
                        if (cacheItem.fileAvailable) {
                            // Remove the file flag if caching is off or the file is gone
                            if (!(cachingEnabled && activity.isCachedFilePresent(uriString))) {
                                activity.audioCacheService.setItemSaved(uriString, false);
                                resync = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            // A DOWNLOADED entry without the flag is marked saved when caching is
                            // on and the file exists; otherwise its status drops to NONE. Either
                            // way the rows need a redraw.
                            if (cachingEnabled && activity.isCachedFilePresent(uriString)) {
                                activity.audioCacheService.setItemSaved(uriString, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
                            }
                            resync = true;
                        }

                        // The status is read from the entry fetched above.
                        CacheItem.CacheStatus status = cacheItem.status;
                        if (resumeQueuedDownloads &&
                                (status == CacheItem.CacheStatus.QUEUED)) {
                            // Restart the queued downloads
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                // Queued downloads restart only when the policy allows it and the
                                // track is cacheable and not live.
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        } else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                (status == CacheItem.CacheStatus.STREAMING))
                                && (!playlistPlaying || !trackPlaying)) {
                            // The track is no longer playing
                            activity.audioCacheService.setItemStatus(uriString,
                                    CacheItem.CacheStatus.STOPPED);
                            // A PLAYING or STREAMING entry for any track other than the one the
                            // player is on becomes STOPPED.
                            resync = true;
                        }
                    }

                    // See if the item is playing
                    if (playlistPlaying && trackPlaying) {
                        // The playing track's entry takes the player's state: STREAMING or PLAYING
                        // while it plays, PAUSED while paused.
                        CacheItem.CacheStatus status;

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            } else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            status = CacheItem.CacheStatus.PAUSED;
                        } else {
                            // Neither playing nor paused: the entry keeps its status and the loop
                            // moves on.
                            continue;
                        }

                        // Update the cache item status
                        activity.audioCacheService.setItemStatus(uriString, status);
                        resync = true;
                    }
                }
            } else {
                // Clean up cached items
                int count = activity.playlist.size();
                // Same file-flag reconciliation as above, without playback statuses.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    // Get some information about the track
                    AudioItem item = activity.playlist.get(i);
                    if (item == null) {
                        continue;
                    }

                    String uriString = item.uri;

                    // Clean up the cache
                    if (activity.audioCacheService.isCached(uriString)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                        if (cacheItem.fileAvailable) {
                            // An entry whose flag still matches a present file changes nothing and
                            // does not trigger a redraw.
                            if (cachingEnabled && activity.isCachedFilePresent(uriString)) {
                                continue;
                            }
                            activity.audioCacheService.setItemSaved(uriString, false);
                        } else {
                            // Entries neither flagged nor DOWNLOADED are left alone.
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            if (cachingEnabled && activity.isCachedFilePresent(uriString)) {
                                activity.audioCacheService.setItemSaved(uriString, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
                            }
                        }
                        resync = true;
                    }
                }
            }

            // true when any entry was changed, asking onPostExecute to redraw.
            return (new Boolean(resync));
        }

        /**
         * Overridden with an empty body.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a finished, uncancelled run that changed something, while the
         * list exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean resync = ((Boolean) result);

            // Update the icons if something changed in the cache
            if (!isCancelled() && resync && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
