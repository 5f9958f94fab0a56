/*
 * Shows one fixed playlist of audio tracks in a RecyclerView under a bar of playback controls, and
 * drives a bound AudioService for playback and a bound AudioCacheService for local copies of
 * tracks. The playlist is either built at once from resource arrays in onCreate, or loaded and
 * expanded by the Audio309412_PlaylistManager service, whose answers come back as local broadcasts
 * to PlaylistManagerReceiver. Services are bound and the four receivers registered in onStart and
 * released in onStop, so the screen only tracks the player while it is started. Shuffle and repeat
 * choices live in shared preferences and are pushed to both the local playlist and the service's
 * playlist. Row context menus set a track as ringtone, notification or alarm sound through
 * SetRingtoneService after permission checks, share it, show its info in a dialog, or manage its
 * cached download.
 */
package com.ralvitro.atiajur;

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
 * The activity is its own click listener for the control-bar buttons and its own item and
 * context-menu listener for AudioListAdapter, so taps and long presses on rows are routed back
 * into onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio309412 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.AdapterItemListener,
    AudioListAdapter.AdapterContextMenuListener {

    /**
     * Class that listens for audio service (AudioService) broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service is on a playlist that isSameAs this
         * screen's list, so playback started from another list never changes these controls.
         * STATE_CHANGED updates buttons, seek bar, blinking and title and then redraws rows;
         * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
         * shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is false while audioService or playlist is still null, so
            // broadcasts that arrive before the service connects or the list is built are ignored.
            if (!isPlayingCurrentPlaylist()) {
                // We aren't playing this playlist
                return;
            }
            if ("com.ralvitro.atiajur.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralvitro.atiajur.extra.STATE");
                AudioService.PlaybackState state;
                // The STATE extra must be the exact name of an AudioService.PlaybackState constant.
                // valueOf throws IllegalArgumentException for any other name and
                // NullPointerException when the extra is absent.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared, so position and time go back to zero and the
                    // pause button is shown before audio actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Make sure we see the pause button and the play button is hidden.
                        updatePlayPauseButtons(true);
                        // Stop the blink of the time bar.
                        stopTextBlink();
                        // seekBar can be null here because onStop clears it and only
                        // refreshControls or resetPlaybackProgress look it up again.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // resetPlaybackProgress looks the seek bar up again if the cached
                        // reference was cleared, unlike the Preparing branch above.
                        resetPlaybackProgress();
                        updatePlayPauseButtons(false);
                        stopTextBlink();
                        // Clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // statusText is whatever was last passed to setTrackTitle; the
                            // no_track placeholder is left in place, any real title is blanked.
                            // Example: a track titled "Song" stops and the title becomes "".
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshControls reloads duration and position from the service and
                        // starts the once-a-second progressUpdater while the service reports it is
                        // playing.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        // Stop the blink of the time bar.
                        stopTextBlink();
                        break;
                    // While paused the current time blinks through textBlinker, whose runnable
                    // flips the time view between visible and invisible; the other states call
                    // stopTextBlink to force it visible again.
                    case Paused:
                        // Change the play/pause button appropriately.
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused.
                        startTextBlink();
                        break;
                    default:
                        break;
                }
                // The cache items will show changes of state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralvitro.atiajur.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra gives 0; the value is in the same units as the seek
                    // bar maximum, which refreshControls takes from getDuration.
                    int position = intent.getIntExtra("com.ralvitro.atiajur.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ralvitro.atiajur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.ralvitro.atiajur.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder. A non-empty text is
                // replaced by "" when the service is Stopped and the title already shows something
                // other than the placeholder, so a stopped player keeps a blank title.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title
                    value = "";
                }
                setTrackTitle(value);
            } else if (!"com.ralvitro.atiajur.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralvitro.atiajur.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this body, since TRACK_CHANGED is excluded by the first test;
                // a null message leaves the current title unchanged.
                String message = intent.getStringExtra("com.ralvitro.atiajur.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Class that listens for AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * LOADED starts a fresh PlaylistCacheTask, stored in cacheTask so onStop cancels the
         * latest one; every broadcast, including STATUS_CHANGE, redraws all rows so cache badges
         * follow the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded index is checked against the files and the player; every change redraws
            // the rows.
            if ("com.ralvitro.atiajur.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // The task reads everything through its activity field, so it must be set before
                // execute starts doInBackground on another thread.
                cacheTask = new PlaylistCacheTask();
                cacheTask.activity = Audio309412.this;
                cacheTask.execute();
            }
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Class that listens for SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Class that listens for playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's current playlist as this screen's list, keep the
         * user's shuffle and repeat choices, sync with the service and rebuild the adapter.
         * NOT_LOADED starts an expansion from the resource arrays, and an ERROR whose status is
         * ERROR_EXPANDING stops the busy refresh indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The decision is made before playlist is replaced: false when no service is bound or
            // the service holds a different non-null list, true when the service has no list or
            // the same one. Only when true is the service pointed at the new object, which also
            // keeps audioService from being null there.
            boolean serviceUsesThisList = true;
            if ("com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesThisList = false;
                }
                // Modes are read from preferences before the swap so the values stored in the
                // loaded list are overridden by the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio309412_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track and playback state over to
                    // the new list before the adapter shows it.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list, now holding the user's modes, is written back through the
                    // manager's SAVE action to the same json file.
                    savePlaylist();
                    if (serviceUsesThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshControls();
                    // If the service is paused on this list, the time label blinks just as it
                    // would after a Paused broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTextBlink();
                    }
                }
                return;
            }
            if ("com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the list is rebuilt from the resource arrays;
                // the manager answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            // Same adoption steps as LOADED, except nothing is saved here (expandPlaylist asked
            // the manager to save after expanding) and refreshControls is not called; the busy
            // indicator is collapsed even when no list came back.
            if ("com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesThisList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio309412_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceUsesThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only ERROR reaches this body; PLAYLIST_SAVED passes through with no effect.
            if (!"com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralvitro.atiajur.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must hold the name of a PlaylistStatus constant, and valueOf throws on
                    // any other value. A missing STATUS is ignored.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    // ERROR_SAVING and ERROR_LOADING leave the screen as it is; ERROR_EXPANDING
                    // collapses the busy refresh indicator that expandPlaylist showed.
                    switch (managerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Checks the cache state of every track in the playlist.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Saved reference to the activity.
         */
        Audio309412 activity;

        /**
         * Runs on a background thread and walks every track, comparing the cache service's record
         * for its uri with whether the file exists and with what the player is doing, and corrects
         * that record. Returns Boolean true when a saved flag or status was written; re-queuing a
         * download alone does not set it. isCancelled is checked before each track so onStop's
         * cancel(true) cuts the walk short.
         */
        @Override
        protected final Object doInBackground(Object[] o) {
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked and false is returned,
            // so no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is disabled checkFilesExist is false and every keep test below
                // fails: available entries are unmarked and DOWNLOADED entries are set to NONE.
                boolean checkFilesExist = CachePolicy.isCachingEnabled();
                // When set, entries left in QUEUED state are handed to the cache service again.
                boolean queueMissingItems = CachePolicy.shouldResumeQueuedDownloads();
                if (activity.audioService != null) {
                    // The per-track playback checks need to know whether the service is on this
                    // very list.
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item in the isSameTrack test below.
                    AudioItem nowPlaying = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked once per track, so a cancel takes effect before the next track
                        // is examined.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsNowPlaying = item.isSameTrack(nowPlaying);

                            // Update the cache
                            if (activity.audioCacheService.isCached(url)) {
                                // This URL is in the cache. Get the cache item.
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry marked available is kept only if caching is enabled and
                                // its file exists at the cache service's path for the uri.
                                if (cacheItem.fileAvailable) {
                                    boolean keep = checkFilesExist && activity.isFileCached(url);
                                    if (!keep) {
                                        // Change the state so it can be purged.
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // An entry that finished downloading but is not marked
                                    // available is marked saved when its file exists, otherwise
                                    // reset to NONE; either way the list needs a redraw.
                                    boolean keep = checkFilesExist && activity.isFileCached(url);
                                    if (keep) {
                                        // Mark the item as saved.
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        // Set the status to "none" so that it will be purged.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // If we have queued or played items, make sure their status is correct
                                CacheItem.CacheStatus status = cacheItem.status;
                                // status comes from the cacheItem object obtained before the
                                // writes above. Queued items are re-queued only when they are
                                // cacheable and not live streams.
                                if (queueMissingItems && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // It must be an online file to enqueue the download.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this list is stale and becomes STOPPED.
                                    // Example: track 3 still marked PLAYING while the service
                                    // plays track 5 gives track 3 STOPPED.
                                    if (!playingThisList || !itemIsNowPlaying) {
                                        // If we aren't playing, the track cannot be playing.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // See if this is the current track, and if it is, make sure it is marked
                            // as playing or paused.
                            if (playingThisList && itemIsNowPlaying) {
                                // The current track's record is set from the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; in any other state
                                // continue leaves the record untouched and changed unset.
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
                                    // We aren't playing or paused.
                                    continue;
                                }
                                // This write happens whether or not the uri was already in the
                                // cache index.
                                activity.audioCacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // If we aren't playing, just make sure the URLs in the cache match the files.
                    int trackCount = activity.playlist.size();
                    // With no player bound only the file checks run; playback statuses are left as
                    // they are.
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.fileAvailable) {
                                    boolean keep = checkFilesExist && activity.isFileCached(url);
                                    if (keep) {
                                        // A kept entry needs no write, so continue also skips
                                        // setting changed.
                                        continue;
                                    }
                                    // Change the state so it can be purged.
                                    activity.audioCacheService.setItemSaved(url, false);
                                } else {
                                    // Entries that are neither available nor DOWNLOADED, such as
                                    // queued or streaming ones, are left alone here.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean keep = checkFilesExist && activity.isFileCached(url);
                                    if (keep) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        // Set the status to "none" so that it will be purged.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached after either write above, so the rows will be redrawn.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask type makes the result an Object, so the flag is boxed here and
            // unboxed in onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after doInBackground; rows are redrawn only when a record
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A cancelled task does nothing on the main thread; onStop has already dropped its
         * reference.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Returned by getActivityTypeForAnalytics.
     */
    static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";
    /**
     * Dialog ids for the managed-dialog calls showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    final static int dialogTrackInfo = 2;
    final static int dialogProgress = 3;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded by the playlist
     * manager; restored from saved state, and it decides whether onStop saves the list and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;

    private static boolean enabled = true;
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Button handlers.
     */
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only while refreshPending is true; null means the menu is not
     * built yet or the refresh item was removed, and showRefreshAction then only records
     * progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the busy indicator was requested before the menu existed; onCreateOptionsMenu
     * replays it, and it is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate when the
     * playlist is expandable and saved across recreation.
     */
    private boolean refreshPending;
    /**
     * The list shown by the adapter; it can be replaced by the service's own object in
     * onServiceConnected or by the manager's in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheCallback pendingCacheItem;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * other threads run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each run flips textBlinkOn and shows or hides the current time accordingly; stopTextBlink
     * ends the cycle and forces the view visible.
     */
    private BlinkHelper textBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });
    /**
     * Polls the service position, updates the bar and label, and reposts itself on the seek bar
     * one second later for as long as the service reports playing; refreshControls starts the
     * chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            // The service reports -1 when it has no position; the label then shows 0:00 while
            // ProgressBar clamps the -1 progress to its minimum.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // Once the player stops or pauses, no repost is made and the chain ends until
            // refreshControls starts it again.
            if (audioService.isPlaying()) {
                // Queue another update to the progress bar in a second.
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Set true when the instance is retained for a configuration change and false again in
     * onPause.
     */
    private boolean resumed;
    private boolean textBlinkOn = false;
    /**
     * These feature switches gate the ringtone, notification, alarm and share entries; they start
     * true and are not changed in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    /**
     * The track and ringtone type code (1 ringtone, 2 notification, 3 alarm) waiting on a
     * permission dialog or the write-settings screen; -1 means nothing is pending, and each path
     * resets both when it finishes.
     */
    private int permissionRequestTrack = -1;
    private int permissionRequestCode = -1;
    /**
     * Background color from the toolbar swatch, also painted on the music controls bar.
     */
    private int toolbarColor;

    // Colors for the buttons and status text.
    private int inactiveColor = 0xDFFFFFFF;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to tell the placeholder
     * from a real title, and saved in instance state.
     */
    private String statusText;
    /**
     * The most recently started cache task; onStop cancels it and clears the field.
     */
    private Audio309412.PlaylistCacheTask cacheTask;
    /**
     * The index of the track that is to start playing when the list is generated.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts once both the playlist and the service are available; onCreate
     * starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Taken from the binder's serviceReference on connect and set to null in onDestroy;
     * onServiceDisconnected only clears serviceBound and keeps this reference.
     */
    private AudioService audioService;
    /**
     * Like inactiveColor, the starting value is replaced by applyToolbarColors(-1) at the end of
     * onCreate.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * -1 marks it as not yet read; onCreate fills it from AppUtils.getVariantIndex and the share
     * fallbacks pass it to getAppName.
     */
    int defaultAccentColor = -1;
    /**
     * Display rotation recorded in onCreate; -1 means no display was found.
     */
    private int screenRotation = -1;

    /*
     * Service connections.
     */
    private boolean serviceBound = false; // Play service connection established
    /**
     * Set in cacheConnection and cleared in onStop after unbinding, so onStart binds the cache
     * service only when not bound.
     */
    private boolean cacheBound; // Cache service connection established
    /**
     * Set as soon as a player bind is issued so onStart or playTrackAt do not bind a second time
     * before the connection arrives; cleared in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Null until cacheConnection connects; callers fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Get the text that tells what is being listened to.
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Song", album "A" and year "Y" give "Song (A, Y)", and an artist "B"
        // alone gives "Song (B)". A web link adds its file name after a space. With no title the
        // file name alone is used, and a null item yields an empty track part. The result is
        // always wrapped in the listening_to string.
        String displayedText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                displayedText = title;
                // shouldShareUri decides per item whether the uri is appended, and the space is
                // only added when a title precedes it.
                if (item.shouldShareUri()) {
                    if (displayedText.length() > 0) {
                        displayedText += ' ';
                    }
                    displayedText += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    displayedText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, displayedText);
    }

    /**
     * The type and track are recorded first so the rationale dialog and onRequestPermissionsResult
     * know what to set. With WRITE_EXTERNAL_STORAGE granted the type code 1, 2 or 3 is mapped to
     * its RingtoneManager type and set at once; otherwise the permission is requested, directly or
     * after a rationale dialog, with the type code as the request code.
     */
    private void checkStoragePermissionAndSet(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after an earlier denial without "don't ask again", so the
            // reason is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain and then make the request
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // OK requests the permission; Cancel or any other button clears the
                        // pending values so no later result sets a stale track.
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio309412.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
            } else {
                // Make the request
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // We have permission
            switch (ringtoneType) {
                // These codes are the same values as the context-menu group ids, not
                // RingtoneManager constants.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the permission request values
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Records the request, then on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult checks canWrite and continues to the storage check with
     * the saved values. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.ralvitro.atiajur"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23; before that the permission is granted at
     * install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager also counts as telephony; only a device that reports
     * PHONE_TYPE_NONE counts as having none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid index, not a live
     * stream, and telephony for ringtones; each failure shows a toast and returns before
     * SetRingtoneService is started. ringtoneType must be a RingtoneManager type because
     * getRingtoneTypeName throws on anything else.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Read-only or absent storage fails here.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An index of -1, which is what permissionRequestTrack holds after a reset, fails this
        // test and ends in the error toast.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.get(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams have no fixed file to install as a sound.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone needs a phone; notification and alarm sounds are allowed on devices
        // without telephony.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, its asset folder and the RingtoneManager type travel as extras; the service
        // does the file work and answers with RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ralvitro.atiajur.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ralvitro.atiajur.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.ralvitro.atiajur.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Asks the manager to read Audio309412_playlist.json, passing maxAge as MAX_AGE_MILLISECS; the
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralvitro.atiajur.Audio309412.PlaylistManager.action.LOAD", null, this, Audio309412_PlaylistManager.class);
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", "Audio309412_playlist.json");
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // These are used to store the information in the track info dialog.
    boolean trackInfoShowing;
    /**
     * These values are written in onSaveInstanceState and read back in onCreate so the info dialog
     * can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; saved with the state and reapplied after the
     * text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable, and a restored value makes onCreate load the playlist with maxAge 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataLoadTask pendingTask;
    /**
     * A live stream whose uri equals this value skips the fetch and shows empty stream info;
     * volatile so a value written on another thread is visible to reads on the main thread.
     */
    volatile String lastBadUrl;

    /**
     * With real StreamInfo the title gets the stream title after a blank line and a status block
     * is built from online state, current and unique listeners, peak, maximum and bitrate;
     * otherwise only the item title is used. Artist, album and year are always cleared here, so
     * onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo info) {
        String shoutcast;
        // Set the values to be displayed in the media info dialog.
        if (info != null && info != StreamInfo.empty()) {
            // Example: item title "Radio" and stream title "Song" give "Radio", two line
            // separators, then "Song"; an empty stream title leaves "Radio".
            String lineSeparator = System.getProperty("line.separator");
            String title = audioItem.title;
            if (info.getStreamTitle().length() > 0) {
                title += lineSeparator + lineSeparator + info.getStreamTitle();
            }
            trackInfoTitle = title;
            // Any nonzero streamStatus counts as online.
            shoutcast = getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Display the track information.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the pending markers at once, so a later cancel of the progress dialog no longer
        // cancels anything. The dialog work is posted to uiHandler because callers may run off the
        // main thread; it removes the progress dialog, fills the fields, scrolls to the top and
        // shows the info dialog.
        pendingTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog.
                    removeDialog(dialogProgress);
                    // Set the dialog parameters.
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // Show the dialog.
                    showDialog(dialogTrackInfo);
                }
            });
        }
    }

    /**
     * This object connects to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Adopts the service's playlist when it is the same non-empty list, so both share one
        // object, or hands this list to a service that has none; then starts any pending
        // auto-play. Controls and mode icons are refreshed without changing what the service is
        // doing.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Make the controls match the service state. Does not change the service state.
            refreshControls();
            // Matches the blink state to a service that is already paused on this list.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTextBlink();
            }
            // Without a built playlist nothing is exchanged; refreshAdapter handles the auto-play
            // once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // From here the activity and the service share the same Playlist object,
                        // so index and mode changes made here are seen by the service.
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        // Update the adapter to reflect any playlist changes.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, is given this list and told not to
                    // resume a previous position.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent wins over autoPlayPending and is
                // played once, then cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache is selected and loaded before the task runs, so the task checks the loaded
            // index.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.select("audio_cache.dat");
            audioCacheService.loadCache("Audio309412_cache.dat");
            // An index already registered sends no LOADED, so it is checked here too.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio309412.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A pending item belongs to the old connection and is dropped with it.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };
    /**
     * Broadcast receivers
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is null while unregistered; onStart registers only the null ones and
     * onStop unregisters and nulls them, so each is registered at most once per start.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio309412.PlaylistManagerReceiver playlistReceiver;
    /**
     * Broadcast manager variable.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Display a confirmation dialog.
     *
     * @param msg             The message to be displayed.
     * @param dialogListener  The listener to handle the "OK" and "Cancel" buttons.
     * @param cancelListener  The listener to handle the case where the dialog is cancelled.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the BUTTON_POSITIVE or
        // BUTTON_NEGATIVE argument; Back or a touch outside goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the widget to show whether the player is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A request to show the playing state is downgraded when the service is on another list,
        // so this screen shows the play button; when both buttons exist exactly one of them is
        // visible.
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }
        // The buttons are looked up on first use so the method works whether or not onCreate found
        // them.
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
     * SEQUENTIAL restores the shuffle icon with the inactive tint; SHUFFLE only switches the tint
     * to the active color and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local list, then to the service's list, updates the icon and stores
     * the enum name under PLAYLIST_MODE for getShuffleMode. A non-empty message is toasted; the
     * options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            // The service list is reshuffled only when there is no local list or hasSameOrder
            // reports that its order differs from the local one.
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The name is stored so getShuffleMode can turn it back into the enum with valueOf.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the repeat icon finishing with the active tint from the last
     * setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service receives the mode through its own setter, the local list through its field, and
     * the name is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Asks the cache service where the uri's file would be and checks that it exists; false with
     * no cache service or an empty url. It is called from the background cache task.
     */
    private boolean isFileCached(String url) {
        boolean cached = false;
        if (audioCacheService != null) {
            if (url != null && url.length() > 0) {
                cached = new File(audioCacheService.getFilePath(url)).exists();
            }
        }
        return cached;
    }

    /**
     * A null url counts as bad, so no stream fetch is started for it.
     */
    private boolean isNotLastBadUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Start blinking the current time.
     */
    private void startTextBlink() {
        // Blinking can start even before the time view is found; the blinker's runnable skips work
        // while currentTimeView is null.
        if (textBlinker != null) {
            textBlinker.start();
        }
    }

    /**
     * Stop blinking the current time.
     */
    private void stopTextBlink() {
        // Stops only when the time view is known, then forces it visible so blinking never leaves
        // it hidden.
        if (textBlinker != null && (currentTimeView != null)) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a list to the service while keeping the service's current track. When the service
     * already has a list with different content: if it is the same playlist, the current track is
     * found again in the new list; if unrelated, the method returns and leaves the service alone.
     * The service's playback state is copied onto the list before it is handed over.
     */
    private void syncPlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Must run before contentEquals.
                Playlist.resetComparison();
                // Callers pass the playlist field itself, which is what contentEquals compares
                // against.
                if (!serviceList.contentEquals(playlist)) {
                    // The service's index is trusted only if the track at that index is the item
                    // it is playing.
                    if (serviceList.isSameAs(list)) {
                        // Active index defines the track we are playing.
                        int activeIndex = serviceList.getCurrentIndex();
                        // But make sure the tracks are truly the same by checking the current track.
                        if (activeIndex == -1 || !AudioItem.sameTrack(serviceList.get(activeIndex), audioService.getCurrentItem())) {
                            // Find the current track in the list and make that the active index.
                            AudioItem currentItem = audioService.getCurrentItem();
                            // Example: the service plays "B", index 1 of its old list, and the new
                            // list has "B" at index 3; indexOf finds 3, and the uri lookup is
                            // tried only if that fails.
                            if (currentItem != null) {
                                activeIndex = list.indexOf(currentItem);
                                if (activeIndex == -1) {
                                    // We couldn't find it that way. Try the file name.
                                    activeIndex = list.indexOfUri(currentItem.uri);
                                }
                            } else {
                                activeIndex = -1;
                            }
                        }
                        // An index of -1 from a failed search leaves the list's current index as
                        // it was.
                        if (list.isValidIndex(activeIndex)) {
                            list.setCurrentIndex(activeIndex);
                        }
                    } else {
                        // These two have nothing in common
                        return;
                    }
                }
                // Preserve the state, but play from the list we have here.
                list.playbackState = audioService.getPlaybackState();
            }
            // Reached when there is no service list or the lists are related; resumePosition 0
            // stops the service from resuming a saved offset.
            audioService.setPlaylist(list);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created on first use and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 takes the primary text color of the toolbar theme, keeping the previous
     * activeColor if the theme attribute is missing. inactiveColor becomes the theme's secondary
     * text color, defaulting to activeColor. Play, pause, prev, next and both time labels and the
     * title get the active color; shuffle and repeat get the inactive one until their update
     * methods tint them by mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // Apply default color from the toolbar theme.
            int id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeColor = ThemeUtils.getTextColorPrimary(ThemeUtils.createThemedContext(this, id));
            }
        } else {
            activeColor = color;
        }
        // Without a toolbar theme the inactive color falls back to the active one.
        inactiveColor = activeColor;
        int id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getTextColorSecondary(ThemeUtils.createThemedContext(this, id), activeColor);
        }
        // Both play and pause are tinted because either may be the visible one.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // updateShuffleIcon and updateRepeatIcon later retint these two by mode.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Get the display name of a ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value, including the
        // context-menu code 3, throws.
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Set the track title.
     */
    private void setTrackTitle(String trackTitle) {
        // statusText changes even when the view is missing, so saved state and the placeholder
        // comparisons see the latest text.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Start expanding the playlist.
     */
    private void expandPlaylist() {
        // Builds an empty expander playlist, makes it the manager's current playlist and sends
        // EXPAND with the ids of the four resource arrays; the manager answers PLAYLIST_EXPANDED
        // and saves the result to the json file.
        Intent intent = new Intent("com.ralvitro.atiajur.Audio309412.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio309412_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio309412/playlist_792734_714223_309412";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads this current playlist, so it must be set before startService sends the
        // request.
        Audio309412_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309412_track_files);
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309412_track_titles);
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309412_track_descriptions);
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309412_track_types);
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", "Audio309412_playlist.json");
        // Saving is done by the manager after expanding, which is why the EXPANDED branch of the
        // receiver does not save.
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item spins until PLAYLIST_EXPANDED or ERROR_EXPANDING collapses it.
        showRefreshAction();
    }

    /**
     * Refresh the recyclerView adapter.
     */
    private void refreshAdapter() {
        // Creates the adapter on first use, with this activity as all three listeners, and
        // otherwise swaps in the current playlist; then scrolls to the saved top row and starts
        // any pending auto-play.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later list changes reuse it through setPlaylist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio309412));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaybackState; 0 means the top of the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // Without a bound service the pending auto-play is kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            // Start playback if we aren't playing.
            if (autoPlayTrack >= 0) {
                boolean haveCurrentList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on another list.
                // Example: paused on this same list, nothing starts but autoPlayTrack is still
                // cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !haveCurrentList)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the intent's track is tried once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean haveCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !haveCurrentList)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    /**
     * Get the preference data for this class.
     */
    private SharedPreferences getAudioPreferences() {
        // A fixed file name independent of this class, unlike getPreferences, which refreshAdapter
        // and savePlaybackState use for the list position.
        return getSharedPreferences("com.ralvitro.atiajur.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the repeat mode from the preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A missing key yields OFF, and valueOf throws if the stored name is not a RepeatMode
        // constant; the fallback below only runs when no preferences object is returned.
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeat = null;
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(mode);
        }
        // The fallback order is the local list, then the service, then OFF.
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Get the shuffle mode from the preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode: a missing key yields SEQUENTIAL, an unknown stored name
        // throws, and the fallback runs only without preferences.
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffle = null;
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * The manager saves whatever playlist is current in it, so this list is set there before SAVE
     * is sent; the answer is PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralvitro.atiajur.Audio309412.PlaylistManager.action.SAVE", null, this, Audio309412_PlaylistManager.class);
        intent.putExtra("com.ralvitro.atiajur.PlaylistManager.extra.FILENAME", "Audio309412_playlist.json");
        Audio309412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Show the refresh action as busy, or remember to do so once the menu exists.
     */
    private void showRefreshAction() {
        // With the menu item present the action view is expanded as a busy indicator; otherwise
        // progressPending asks onCreateOptionsMenu to do it later.
        boolean keep = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            keep = false;
        }
        progressPending = keep;
    }

    /**
     * Also clears progressPending so a menu built later does not show the indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Zeros the bar and time label; the seek bar is looked up again if the cached reference was
     * cleared.
     */
    private void resetPlaybackProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Brings the controls in line with the service. When the service is absent or on another list
     * everything is reset to the no-track state; otherwise the bar is enabled and filled from the
     * prepared player, and the progress updater is started while playing. A new seek listener is
     * installed on each call and the buttons are synced last.
     */
    private void refreshControls() {
        // The seek bar is always looked up again because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            // If we aren't playing, don't display anything.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTextBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // An unprepared player has no duration or position, so only the bar is zeroed.
        if (audioService.isPrepared()) {
            // The maximum is set before the progress so the position is not clamped to an older
            // maximum.
            seekBar.setMax(audioService.getDuration());
            // If the title is still "no track", update it with the actual track name.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // -1 means the player has no position yet; the bar goes to 0 and the label stays 0:00.
            int position = audioService.getCurrentPosition();
            String currentTime = "0:00";
            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(currentTime);
            int duration = audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // Each call posts another updater run, and that run keeps reposting itself while the
            // service plays.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener moves the label as the user drags and seeks the service only when it plays
        // this list.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            /**
             * Event raised when the progress changes in the seek bar.
             */
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from the receiver and from progressUpdater also raise this
                // event; ignoring them keeps those updates from seeking the player.
                if (!fromUser) {
                    return;
                }
                if (audioService == null) {
                    return;
                }
                if (isPlayingCurrentPlaylist()) {
                    // We are playing this list
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Passing isPlaying lets updatePlayPauseButtons also check that the service is on this
        // list.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Check to see if the current playlist is what we are playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Compares list identity with isSameAs, not playback state, so it is true even while the
        // service is stopped on this list.
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            playing = (playlist.isSameAs(serviceList));
        }
        return playing;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index first, then reads the item at the same index from the adapter.
     * Playback starts only when both the item and the service exist; otherwise only the index
     * moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter decides which item an index maps to.
            item = adapter.getItem(index);
        }
        // startService delivers the play action with the track index, so the service keeps running
        // after the activity unbinds.
        if (item != null && audioService != null) {
            // The service is already running, so it just needs the reference to our playlist
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // Kick off the playback.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralvitro.atiajur.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again by the next setTrackTitle.
            titleView = null;
            // If necessary, bind to the player.
            if (!serviceBound) {
                // The bind reuses the play intent, and bindRequested stops onStart from issuing
                // another bind before the connection arrives.
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means the swatch has none and the bar keeps its color; the text color is
     * passed on, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColorPrimary) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColorPrimary);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The list of parent activity class names comes from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Check to see that we can get to the parent activity.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses when opening the system
        // settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues to the storage check only if both pending values survived; that check
                // sets the sound or asks for storage permission.
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    checkStoragePermissionAndSet(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                // Write access was not granted, so the pending request is dropped.
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This method is called when the user clicks the device's Back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local list to the service and starts at its current index; pause and stop
     * send actions to the service; prev and next drive the service when it plays this list and
     * otherwise only move the local selection. Shuffle toggles and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play works even when the service is on another list, because the local list is handed
        // over first.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    // The index can be -1 when nothing is selected; it is sent as is.
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.ralvitro.atiajur.extra.TRACK_INDEX", index);
                // PLAYER_TYPE 0 is the same value used by onStart and the download PendingIntent.
                intent.putExtra("com.ralvitro.atiajur.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // A true result also guarantees audioService is not null.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Moves the highlighted track without starting playback, then redraws the rows.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // A manual "next" moves past the repeating logic.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from preferences, so the toggle follows what was last stored.
            String msg;
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, msg);
        } else if (id == R.id.indicator_repeat) {
            // Bump the repeat mode and show a message for the new mode.
            String msg;
            // The message for the new mode is toasted by setRepeatMode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    break;
                // Any other mode leaves repeat unchanged and shows no message.
                default:
                    return;
            }
            setRepeatMode(mode, msg);
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
    }

    /**
     * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the track index, which onContextItemSelected reads back. Ringtone also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.get(index);
                if (item != null) {
                    // The info entry is offered only when the item exists; a null item gets a
                    // generic header.
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Sound entries are added even when the item is null; setRingtone then reports the
                // missing item.
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index stored by onCreateItemContextMenu; -1 is passed to the
        // superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            // Avoid checking for real items if the index is invalid.
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        // Groups 1 to 4 and 6 come from this class's context menu; groups 11 to 19 are download,
        // playback and cache actions handled for the same index.
        switch (menuItem.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    // The index is not range-checked here; playlist.get decides what an
                    // out-of-range index gives.
                    AudioItem selectedItem = playlist.get(index);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        // Showing the progress dialog makes onPrepareDialog start the fetch for
                        // pendingTrackInfoItem.
                        showDialog(dialogProgress);
                    }
                }
                break;
            }
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked first and storage permission after it; both
                    // are needed before SetRingtoneService is started.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.get(index);
                        if (selectedItem != null) {
                            String textToShare = describeTrack(selectedItem);
                            // An empty description falls back to a message naming the app.
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Builds a PendingIntent to AudioService's PLAY action for this track and list,
            // carrying a second PendingIntent that reloads the playlist file, and hands it to the
            // cache service so playback starts when the download ends. Without a bound cache
            // service the same request goes through a DOWNLOAD intent.
            case 11: {
                // Download and play when ready
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.get(index);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // PendingIntents that differ only in extras are matched as the same one, so a
                // fresh request code keeps each track's play intent separate.
                int rc = RequestCodeGenerator.next();
                Playlist list = playlist;
                String title = audioItem.title;
                // Set up the operation that will get executed when the download is finished.
                Intent piIntent = new Intent("com.ralvitro.atiajur.audio.action.PLAY", null, this, AudioService.class);
                piIntent.putExtra("com.ralvitro.atiajur.extra.TRACK_INDEX", index);
                piIntent.putExtra("com.ralvitro.atiajur.extra.PLAYER_TYPE", 0);
                if (list != null) {
                    piIntent.putExtra("com.ralvitro.atiajur.extra.PLAYLIST_ID", list.id);
                }
                piIntent.putExtra("com.ralvitro.atiajur.extra.PLAYLIST_MANAGER_PREFIX", Audio309412_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty()) {
                    piIntent.putExtra("com.ralvitro.atiajur.extra.TITLE", title);
                }
                // The reload intent gets its own request code for the same reason.
                Intent loadIntent = Audio309412_PlaylistManager.createLoadIntent(this, "Audio309412_playlist.json");
                piIntent.putExtra("com.ralvitro.atiajur.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                // A null PendingIntent ends the action with an error toast.
                PendingIntent pi = PendingIntent.getService(this, rc, piIntent, 0);
                if (pi == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // The bound service is called directly; otherwise the extras describe the same
                // request to a newly started service.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, pi);
                } else {
                    intent = new Intent("com.ralvitro.atiajur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.ralvitro.atiajur.extra.AUTOPLAY", true);
                    intent.putExtra("com.ralvitro.atiajur.extra.AUTOPLAY_INTENT", pi);
                    startService(intent);
                }
                break;
            }
            // Queues the file for later download if it is cacheable and not a live stream,
            // directly or through a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                // Queue download
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.get(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                        return true;
                    }
                    intent = new Intent("com.ralvitro.atiajur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.ralvitro.atiajur.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing is sent.
            case 13: {
                // Cancel download
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.get(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
                break;
            }
            // Both play actions restart the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(index);
                break;
            // Pause and stop act only when the service is on this list and this row is its current
            // track.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Same conditions as pause, sending the stop action instead.
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // For the service's current track the player seeks to 0 and the stored position is
            // reset; for any other track only the stored position in the cache is reset. Rows are
            // redrawn so position badges update.
            case 18: {
                // Rewind to the start
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean changed = false;
                // The seek applies only when this row is the one playing on this list.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.uriAt(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    // Without a cache service there is nowhere to store a position, so nothing
                    // changes.
                    audioCacheService.setPlaybackPosition(playlist.uriAt(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service or through a DELETE intent.
            case 19: {
                // Delete the cached file
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.get(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                        return true;
                    }
                    intent = new Intent("com.ralvitro.atiajur.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralvitro.atiajur.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                    return true;
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group that breaks out lands here and reports the item as handled, even
        // when its preconditions failed.
        return true;
    }

    /**
     * Event raised when the activity is created. We restore any stored state,
     * hook up the player buttons and get or load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls before finding their buttons, sets up the list, restores saved
        // state and the auto-play track, then gets the playlist: loaded or expanded by the manager
        // when the arrays need expanding, built at once from the arrays otherwise, or left to the
        // manager's pending broadcast when it is already busy.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio309412_activity_title);
        // Hook up the button handlers.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        // The control buttons live in the inflated layout, so the stub must be inflated before
        // they are looked up.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        // Each button found gets this activity as its click listener; missing ones are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler; setHasFixedSize would throw if it were missing.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the value has not been read yet.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppUtils.getVariantIndex(this);
        }

        // Check for a saved state.
        boolean haveSavedState = false;
        // Every field saved in onSaveInstanceState is read back here under the same key.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True only when a track-info fetch was in progress at save time.
            haveSavedState = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore the status display
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The busy and refresh flags are restored so the menu built later matches the state
            // before recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // See if a track is specified in the intent.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Reset on every create, so any earlier request to play track 0 is dropped.
        autoPlayPending = false;
        // While the manager is loading or expanding, its broadcast will deliver the list, so no
        // new request is made.
        if (!Audio309412_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio309412_track_types, R.array.Audio309412_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                long maxAge = 86400000; // 1 day
                // A dialog state being restored forces maxAge 0 for the load request.
                if (trackInfoShowing || haveSavedState) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Lists that need no expansion are built straight from the four resource arrays
                // with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio309412/playlist_792734_714223_309412";
                expander = expander.addTracks(this,
                        R.array.Audio309412_track_files,
                        R.array.Audio309412_track_titles,
                        R.array.Audio309412_track_descriptions,
                        R.array.Audio309412_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Set up the playlist adapter.
                refreshAdapter();
            }
        } else {
            // On recreation the restored flags are kept; on a fresh start they are computed from
            // the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio309412_track_types, R.array.Audio309412_track_files);
                refreshPending = playlistExpandable;
            }
            // If the playlist manager is expanding, show the refresh action as busy.
            if (Audio309412_PlaylistManager.isExpanding(this)) {
                // The busy indicator covers the expansion already running in the manager.
                showRefreshAction();
            }
        }
        // Set the system volume to match the music player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad loads the same ad slot again later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface rotation constants.
            screenRotation = display.getRotation();
        }
        // -1 applies the toolbar theme colors; onToolbarSwatchReady may recolor later.
        applyToolbarColors(-1);
    }

    /**
     * Save our state so we can resume if the activity gets recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the track-info fields, busy and refresh flags, expandability and the title text
        // under the keys onCreate reads.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if (trackInfoShowing && (trackInfoView != null)) {
            // Save the dialog scroll position.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Event raised by Android when the activity gets started.
     */
    @Override
    protected void onStart() {
        // Binds the player and the cache service if needed, registers the four local receivers,
        // and resets the controls until the player connects.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Make sure the service is running and connected.
        if (!serviceBound && !bindRequested) {
            // The START action binds without asking the service to play anything.
            bindRequested = true;
            Intent intent = new Intent("com.ralvitro.atiajur.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralvitro.atiajur.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheConnection starts a cache check once the cache service connects.
        if (!cacheBound) {
            bindService(new Intent("com.ralvitro.atiajur.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        // Registration happens only on the local broadcast manager, so only broadcasts sent
        // through it arrive.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.atiajur.broadcast.STATE_CHANGED");
            filter.addAction("com.ralvitro.atiajur.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralvitro.atiajur.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralvitro.atiajur.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralvitro.atiajur.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register a broadcast receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.atiajur.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralvitro.atiajur.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.atiajur.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralvitro.atiajur.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio309412.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralvitro.atiajur.Audio309412.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio309412.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the player connects, audioService may be null and the controls show the no-track
        // state.
        refreshControls();
    }

    /**
     * Event raised when the activity is stopped.
     */
    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // cache task, unbinds both services, unregisters every receiver and clears cached views so
        // the next start looks them up again.
        super.onStop();
        // Only expandable lists are written; a list built from the arrays is rebuilt on each
        // create.
        if (playlistExpandable && !Audio309412_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) stops the task's track loop on its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after restart.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained for a configuration change before the superclass builds
        // the object to keep.
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Create and install the options menu to the main screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its icon when enabled, and the refresh
        // item is kept only when refreshPending is set, replaying the busy state if it was
        // requested early.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareActionVisible is initialised true and not changed in this class.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists; otherwise refreshMenuItem stays null.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handle a selected options menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left with handled false are also offered to the superclass; the result is false
        // only when the superclass also declines.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle items change the mode silently and then go on to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.share:
                // A prepared player shares its now-playing text wrapped in listening_to plus the
                // item uri when shouldShareUri allows; otherwise the locally selected track is
                // described. Empty text falls back to the app name.
                String textToShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the player is not prepared and a track is selected in the
                    // local list.
                    textToShare = describeTrack(playlist.getCurrent());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the superclass, which may still handle them.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Save the list position and playback state when the activity pauses.
     */
    @Override
    protected void onPause() {
        // Saves the list position and playback state each time the activity leaves the foreground.
        super.onPause();
        savePlaybackState();
        resumed = false;
    }

    /**
     * Create a dialog to be displayed.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        // With managed dialogs each id is created once and then refreshed through onPrepareDialog
        // on every show until removeDialog. The info dialog keeps its view in trackInfoView and
        // clears trackInfoShowing on OK or cancel; the progress dialog's cancel stops the pending
        // fetch.
        Dialog dialog = null;
        switch (dialogID) {
            case dialogTrackInfo:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case dialogProgress:
                // An indeterminate progress dialog stays up until showTrackInfo or a cancel
                // removes it.
                ProgressDialog pDlg = new ProgressDialog(this);
                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // removeDialog makes the next showDialog build a fresh progress dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(dialogProgress);
                        }
                    }
                });
                dialog = pDlg;
                break;
            default:
                dialog = super.onCreateDialog(dialogID);
                break;
        }
        return dialog;
    }

    /*
     * Dialog lifecycle methods
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // The info dialog is filled from the trackInfo fields, each section hidden when its value
        // is empty. The progress dialog starts the right fetch for pendingTrackInfoItem, or is
        // removed when there is none.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == dialogTrackInfo) {
            // Nothing is filled unless the dialog was opened through showTrackInfo or restored as
            // showing.
            if (!trackInfoShowing) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            // An empty title shows the track_has_no_title string instead.
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                String trackInfo = trackInfoTitle;
                if ((trackInfo == null) || (trackInfo.length() <= 0)) {
                    trackInfo = getString(R.string.track_has_no_title);
                }
                text.setText(trackInfo);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream info and description each hide their heading, divider
            // and text together when empty.
            if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        // Posting delays the scroll until after the new text is laid out, when the
                        // scroll range can reach the saved offset.
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (dialogId == dialogProgress) {
            // The item may be null after a cancel or after showTrackInfo cleared it.
            final AudioItem selectedItem = pendingTrackInfoItem;
            // Make sure we still have an item to process.
            if (selectedItem != null) {
                // Live streams get stream statistics; every other item gets file metadata.
                if (selectedItem.type.isLiveStream()) {
                    // Don't fetch stream info for a page we already know is bad.
                    if (isNotLastBadUrl(selectedItem.uri)) {
                        pendingTrackInfoItem = selectedItem;
                        // The download listener receives the result for this item; pendingTask
                        // keeps the task so a cancel can stop it.
                        StreamInfoFetchTask streamInfoFetchTask = new StreamInfoFetchTask(new Audio309412DownloadListener(this, selectedItem));
                        pendingTask = streamInfoFetchTask;
                        streamInfoFetchTask.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    showTrackInfo(selectedItem, StreamInfo.empty());
                    return;
                }
                // Asset items read metadata from a file descriptor; other items fetch by uri.
                pendingTrackInfoItem = selectedItem;
                Audio309412MetadataCallback metadataCallback = new Audio309412MetadataCallback(this, selectedItem);
                // Assets are opened from the app package, with the playlist's asset folder
                // prepended when set.
                if (selectedItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                    pendingTask = assetInfoTask;
                    try {
                        String filePath = selectedItem.uri;
                        String folder = playlist.assetFolder;
                        // Example: folder "a" and uri "b.mp3" give "a/b.mp3"; a null or empty
                        // folder leaves the uri unchanged.
                        if ((folder != null) && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                    } catch (IOException io) {
                        // A failed open still shows the dialog, with a null StreamInfo that
                        // setTrackInfo treats as having no stream data.
                        io.printStackTrace();
                        pendingTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Show what we know without the file metadata.
                                    showTrackInfo(selectedItem, null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Remote and local files are read by uri in a background task reporting to the
                // same callback.
                TrackInfoFetchTask mediaInfoTask = new TrackInfoFetchTask(metadataCallback);
                pendingTask = mediaInfoTask;
                mediaInfoTask.execute(new String[]{selectedItem.uri});
                return;
            }
            // With no item the progress dialog is removed in a later message, after this prepare
            // call returns.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(dialogProgress);
                    }
                });
            }
        }
    }

    /**
     * This method is fired when ads are ready to be loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops an unfinished fetch so its callback does not run after the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;
        // Drops the service reference, which onServiceDisconnected leaves in place.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh submenu selections before we display menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time before
        // the menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // 0 matches no item, so no shuffle entry is checked for a mode outside the two
                // cases.
                int checkboxToCheck = 0;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        // Don't shuffle
                        checkboxToCheck = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        // Shuffle
                        checkboxToCheck = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem modeItem = sub.findItem(checkboxToCheck);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at OFF so a mode outside the three cases still checks the off entry.
                int checkboxToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkboxToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkboxToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkboxToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = sub.findItem(checkboxToCheck);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from checkStoragePermissionAndSet and map to ringtone,
        // notification and alarm types; other codes go to the superclass. The pending values are
        // cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
            {
                // An empty result array means the request was interrupted, which counts as a
                // denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Set the ringtone.
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
                // If request is cancelled, the result arrays are empty.
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Set the notification sound.
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
                // If request is cancelled, the result arrays are empty.
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Set the alarm sound.
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every result, granted or not, so the next request starts clean.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Reload or expand the playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        // For expandable lists the manager's stored status chooses the refresh: EXPANDED expands
        // again, SAVED reloads the file with a one-day maxAge, and any other status leaves the
        // list as is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // The status is read from the manager's stored record, not from this activity's
            // fields.
            PlaylistStatus managerStatus = Audio309412_PlaylistManager.readStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Save the list position and playback state to the preferences.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is) as listIndex, which refreshAdapter
        // scrolls back to, plus the playlist's playback state name and current index.
        if (layoutManager != null) {
            // Use the first completely visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as with an empty list.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The state is stored by enum name and the index as is, -1 included.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Get the title of this activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309412_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the ids that onCreate looks up, including the
        // music_controls stub and the recycler.
        setContentView(R.layout.audio_main);
    }
}
