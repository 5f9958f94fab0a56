/*
 * Runs playback as a service that is both started and bound. onStartCommand turns PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT into calls on play, setState, stop and startCurrentTrack;
 * startCurrentTrack loads the playlist's current track into a fresh MediaPlayer and prepares it
 * asynchronously. The player's callbacks drive the rest: onPrepared starts the track unless a
 * pause came first, onCompletion advances the playlist, and onError goes through fail to stop. The
 * Playlist object is shared with the screens, and setState keeps its playbackState equal to the
 * service's own state. Playlist managers reach the running instance through static callbacks,
 * which hop to the main thread where all fields are used.
 */
package com.ralvitro.atiajur;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer: assets from the playlist's assetFolder,
 * remote files from the cached copy when AudioCacheService has one (else from the URL), and live
 * streams from their URL. It is started with the actions below and bound through ServiceBinder.
 * Every state change is sent as a local broadcast with category DEFAULT, and the playlist's
 * playbackState follows it. While a track prepares or plays the service is in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Paused can also mean a track paused while it was still preparing. Stopped always means no
     * player is held.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PLAY = "com.ralvitro.atiajur.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ralvitro.atiajur.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ralvitro.atiajur.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ralvitro.atiajur.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ralvitro.atiajur.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.ralvitro.atiajur.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ralvitro.atiajur.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ralvitro.atiajur.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ralvitro.atiajur.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.ralvitro.atiajur.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.ralvitro.atiajur.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ralvitro.atiajur.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralvitro.atiajur.extra.ERROR_MESSAGE";

    /**
     * Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match.
     */
    private static final String STATE_CHANGED = "com.ralvitro.atiajur.broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = "com.ralvitro.atiajur.broadcast.POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.ralvitro.atiajur.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED = "com.ralvitro.atiajur.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.ralvitro.atiajur.broadcast.ERROR";

    /**
     * The cache index whose copies are played instead of the remote files.
     */
    private static final String CACHE_INDEX_FILE = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * The service instance between onCreate and onDestroy; read on the main thread only.
     */
    private static AudioService runningService;

    /**
     * With auto-resume on, the next prepared track (not a live stream) starts at this position in
     * milliseconds when it is above 0. It is used once and then zeroed.
     */
    public int resumePosition;

    /**
     * Set through setAutoResume and off by default, so resumePosition is ignored until a caller
     * turns it on.
     */
    private boolean autoResume;

    private LocalBroadcastManager broadcastManager;

    private MediaPlayer player;

    private PlaybackState state = PlaybackState.Stopped;

    /**
     * True only between onPrepared and releasePlayer. The query methods below touch the player
     * only while it is set.
     */
    private boolean prepared;

    /**
     * Set from the item type when a track starts. A live stream has no duration and is never
     * seeked on resume.
     */
    private boolean streaming;

    private Playlist playlist;

    /**
     * The track loaded into player. play compares it with the playlist's current track, so a track
     * that is already loaded keeps going instead of being reloaded.
     */
    private AudioItem currentItem;

    /**
     * The PLAYER_TYPE of the latest request, echoed in STATE_CHANGED.
     */
    private int playerType;

    /**
     * A PLAY for a playlist this service does not hold waits here until the playlist manager hands
     * over a playlist with this id. The load intent is kept so it can be sent once more after an
     * expansion.
     */
    private String pendingPlaylistId;

    /**
     * Meaningful only while pendingPlaylistId is set; -1 plays the loaded playlist's current
     * track.
     */
    private int pendingTrackIndex;

    private PendingIntent pendingLoadIntent;

    /**
     * Called by a playlist manager on its worker thread with the playlist it loaded. On the main
     * thread, a PLAY waiting for this playlist's id takes it over and plays its track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps the pending fields and the player on the same thread as
        // onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null && loaded.id != null
                        && loaded.id.equals(runningService.pendingPlaylistId)) {
                    runningService.pendingPlaylistId = null;
                    runningService.pendingLoadIntent = null;
                    runningService.setPlaylist(loaded);
                    runningService.play(runningService.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread with the expanded playlist, before it is
     * saved. On the main thread, a PLAY waiting for this playlist's id sends its load intent once
     * more; the manager handles it after the save, so the expanded playlist then arrives through
     * onPlaylistLoaded.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null && expanded.id != null
                        && expanded.id.equals(runningService.pendingPlaylistId)) {
                    runningService.sendLoadIntent();
                    // Cleared after sending, so a further expansion does not send the intent
                    // again. pendingPlaylistId stays set, so the loaded playlist is still taken
                    // over when it arrives.
                    runningService.pendingLoadIntent = null;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static playlist callbacks can find this instance.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O, and one must exist before startForeground posts on
        // it. IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        // Cleared only while it is still this instance, so a newer instance created in the
        // meantime stays reachable.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A missing extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // A new PLAY drops any earlier waiting one, so only the latest request plays when
                // its playlist arrives.
                pendingPlaylistId = null;
                pendingLoadIntent = null;
                // A null playlist id means the held playlist. Example: PLAY with index 2 and no id
                // plays track 2 of the current playlist, while an id that differs from playlist.id
                // waits for the load.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    // Not our playlist: ask its manager to load it and play once it arrives.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    sendLoadIntent();
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                // pause() is only called on a started player. A preparing player is left to
                // finish, and onPrepared then keeps it paused.
                if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                    if (state == PlaybackState.Playing) {
                        player.pause();
                    }
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // When there is no earlier track, previous() returns false and the current track
                // plays on.
                if (playlist != null && playlist.previous()) {
                    startCurrentTrack();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startCurrentTrack();
                }
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's track at index (the current track for -1; the first in play order when
     * there is none). A track that is already loaded keeps going, and resumes if paused.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: while Playing track 1, index 3 sets the current track to 3; sameTrack then
        // fails and track 3 is loaded. Index 1 instead leaves track 1 playing untouched.
        if (index != -1) {
            playlist.setCurrentIndex(index);
        }
        if (playlist.getCurrentIndex() == -1) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        if (state != PlaybackState.Stopped && AudioItem.sameTrack(currentItem, playlist.getCurrent())) {
            if (state == PlaybackState.Paused) {
                // A pause during preparation leaves prepared false. Going back to Preparing lets
                // onPrepared start the track once it is ready.
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
        } else {
            startCurrentTrack();
        }
    }

    /**
     * Releases any player and prepares the playlist's current track on a new one.
     */
    private void startCurrentTrack() {
        // Only one player exists at a time. releasePlayer also clears prepared and streaming
        // before the new track is loaded.
        releasePlayer();
        currentItem = playlist.getCurrent();
        if (currentItem == null) {
            // With no current track the service stops and releases itself.
            stop();
            return;
        }
        streaming = currentItem.type.isLiveStream();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.assetFolder;
                AssetFileDescriptor fd = getAssets().openFd(
                        (folder == null || folder.isEmpty()) ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(getSourcePath(currentItem));
            }
            // The state must be Preparing before the player reports ready, because onPrepared
            // starts playback only from that state. TRACK_CHANGED and the now-playing text follow
            // so screens see the new track at once.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(TRACK_CHANGED));
            broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    /**
     * The cached copy of a remote file when the shared cache index has it, else the URI itself.
     */
    private String getSourcePath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_INDEX_FILE);
        // Tracks that are not cacheable skip the index, and a missing index means the remote URI
        // is played.
        if (item.isCacheable() && cacheMap != null && cacheMap.getItem(item.uri).fileAvailable) {
            String path = cacheMap.getFilePath(item.uri);
            // The index can list a file that is no longer on disk; the remote URI is then streamed
            // instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek happens before start, so playback begins at the stored position.
        if (autoResume && resumePosition > 0 && !streaming) {
            mp.seekTo(resumePosition);
        }
        // Zeroed even when unused, so a position never carries over to a later track.
        resumePosition = 0;
        // A pause that came while preparing keeps the prepared track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end the playlist advances as its repeat mode says; the service stops when
     * there is no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance returns false when there is no next track under the repeat mode, and the service
        // then stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled, so onCompletion does not follow.
        return true;
    }

    /**
     * Stops, then reports that the current track cannot be played: the screens blank the title
     * on Stopped, so the error comes after it to stay shown.
     */
    private void fail() {
        stop();
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // While clients are still bound the service keeps running; stopSelf only ends its started
        // part.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so the query methods report nothing prepared.
        prepared = false;
        streaming = false;
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The pending playlist id stays set, so a later onPlaylistLoaded for it still
                // plays the track.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the state on the service and its playlist, broadcasts it and keeps the service in the
     * foreground only while a track prepares or plays.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The state travels as its enum name, together with the player type of the latest request.
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            // Each call reposts the notification under the same id, so its title follows the
            // current track. Paused and Stopped remove it.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    /**
     * The now-playing text; tapping it reopens the playlist's screen (its ownerClassName).
     */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            // SINGLE_TOP reuses the screen when it is already on top, and fromNotification tells
            // it how it was opened.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras
            // are replaced by the latest ones.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * @return the position in milliseconds, or -1 when no track is prepared
     */
    public int getCurrentPosition() {
        // When prepared is false the player is null or not ready, so it is not queried.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in milliseconds, or -1 when unknown (nothing prepared, or a live stream)
     */
    public int getDuration() {
        // A live stream reports -1 even when prepared, since it has no fixed length.
        return (prepared && !streaming) ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track and broadcasts the new position.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * @return the loaded track, or null before the first track
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the loaded track's title, or the no_track text when there is none
     */
    public String getNowPlayingText() {
        // A null or empty title falls back to the no_track text.
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service and the screen share this instance. The playlist takes over the service's
     * state; a replaced playlist counts as stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            // The old playlist is marked Stopped because the service no longer plays from it.
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // Example: setPlaylist while Playing marks the new playlist Playing even before any of
            // its tracks is loaded.
            playlist.playbackState = state;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the requested repeat mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }
}
