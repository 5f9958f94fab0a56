/*
 * Drives the audio cache end to end against the local stub server. Rows are controlled through
 * their context menus, whose item groups 11 to 19 stand for download, queue, cancel, pause,
 * resume, stop, rewind and delete. Checks read row state text, service state and the index files
 * on disk. Before each test the index registry is cleared. After each test the cache service is
 * destroyed, the test waits for any pending save broadcast, and the registry is cleared again, so
 * a later launch only has the saved file to go on.
 */
package com.ralvitro.atiajur;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Both addresses are on the stub server that LocalServer starts on port 8642; the stream never
     * ends, so it keeps the download thread busy.
     */
    private static final String TRACK = "http://localhost:8642/audio/track1.wav";
    private static final String STREAM = "http://localhost:8642/stream";

    @Before
    public void startServer() throws IOException {
        LocalServer.ensure();
        // Passing null for the main index name clears it from the process-wide registry, so no map
        // from an earlier test carries over.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /**
     * The service ends and its last save is written; then the process-wide index registry is
     * cleared, so the next start finds only the file, as a new process would.
     */
    @After
    public void forgetTheIndex() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> saved = new ArrayList<>();
        // Collects the saver's SAVED broadcasts so the wait below can tell when the final write
        // has landed.
        BroadcastReceiver saver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheSaver.SAVED);
        // An intent with categories matches only a filter that lists every one of them, so the
        // default category is needed to receive the saver's broadcast.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(saver, filter);
        // Destroying the cache service is what starts the last save of its index.
        Host.service(AudioCacheService.class).onDestroy();
        // An unchanged index is not saved again.
        boolean saving = shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> AudioCacheSaver.class.getName().equals(intent.getComponent().getClassName()));
        assertTrue(Host.settle(() -> !saving || !saved.isEmpty(), 5000));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(saver);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void downloadAndPlayThenControlAndDeleteFromTheRowWithTheIndexReadBackAfterARestart() throws Exception {
        ActivityController<Activity> first = downloadPlayAndControl("Audio309412", 2);
        File index = first.get().getFileStreamPath("audio_cache.dat");
        // Polls the index file, not the live map, until the finished download is recorded there as
        // available.
        assertTrue(Host.settle(() -> read(index).getItem(TRACK).fileAvailable, 3000));
        // The path is taken while the service is still alive, so the file can be checked after the
        // restart.
        File file = new File(Host.service(AudioCacheService.class).getFilePath(TRACK));
        first.pause().stop().destroy();
        // Called by hand to stand in for a new process between the two launches; the @After call
        // repeats it at the end.
        forgetTheIndex();
        Activity screen = Host.launch("Audio309412").get();
        assertTrue(Host.settle(() -> "Downloaded".equals(state(screen, 2)), 3000));
        // A downloaded row offers group 14 and delete (19) and no download entries.
        assertEquals("14 19", groups(screen, 2));
        choose(screen, 2, 19);
        // After the delete, the file must be gone and the row's state text must be empty.
        assertTrue(Host.settle(() -> !file.exists() && "".equals(state(screen, 2)), 3000));
        assertEquals("14 11 12", groups(screen, 2));

        // Audio309710 handles the row menu in code of its own.
        downloadPlayAndControl("Audio309710", 1);
    }

    /**
     * Downloads and plays the row's track from its menu, then pauses, resumes, rewinds and stops
     * it there.
     */
    private static ActivityController<Activity> downloadPlayAndControl(String name, int row) throws Exception {
        ActivityController<Activity> controller = Host.launch(name);
        Activity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits until the row exists as a child view, since the menu is built from the child at
        // that index.
        assertTrue(Host.settle(() -> list.getChildCount() > row, 10000));
        String uri = ((AudioListAdapter) list.getAdapter()).getItem(row).uri;
        // A row without a cached copy offers 14, download-and-play (11) and download (12).
        assertEquals("14 11 12", groups(screen, row));
        choose(screen, row, 11);
        File file = new File(Host.service(AudioCacheService.class).getFilePath(uri));
        // The shadow player can prepare only sources it has media info for, so a 1000 ms entry is
        // registered for the cached file's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The finished download sends the PLAY intent, and only the cached copy can be played.
        assertTrue(Host.settle(() -> Host.service(AudioService.class).getPlaybackState()
                == AudioService.PlaybackState.Playing, 5000));
        AudioService service = Host.service(AudioService.class);
        // While playing, the menu offers pause (16), stop (17), rewind (18) and delete (19); after
        // pausing, 15 takes the place of 16.
        assertEquals("16 17 18 19", groups(screen, row));
        choose(screen, row, 16);
        assertTrue(Host.settle(service::isPaused, 2000));
        assertEquals("15 17 18 19", groups(screen, row));
        choose(screen, row, 15);
        assertTrue(Host.settle(service::isPlaying, 2000));
        // Advancing the main looper by 500 ms moves the shadow player's position forward before
        // the check that it is past zero.
        PlaybackTest.idle(500);
        assertTrue(service.getCurrentPosition() > 0);
        choose(screen, row, 18);
        assertTrue(Host.settle(() -> service.getCurrentPosition() == 0, 2000));
        choose(screen, row, 17);
        assertTrue(Host.settle(service::isStopped, 2000));
        return controller;
    }

    @Test
    public void queueAndCancelFromTheRowWhileTheDownloaderIsBusy() throws Exception {
        Activity screen = Host.launch("Audio309710").get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(Host.settle(() -> list.getChildCount() > 1, 10000));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String track = ((AudioListAdapter) list.getAdapter()).getItem(1).uri;
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // The endless stream holds the one download thread, so the track waits in the queue.
        cache.queueDownload(STREAM);
        choose(screen, 1, 12);
        assertTrue(Host.settle(() -> "Queued".equals(state(screen, 1)), 3000));
        // A queued row offers only 14 and cancel (13).
        assertEquals("14 13", groups(screen, 1));
        choose(screen, 1, 13);
        // Progress above zero in the download notification shows the stream is being fetched while
        // the track's cancel is handled.
        assertTrue(Host.settle(() -> progress(notifications) > 0, 3000));
        cache.cancelDownload(STREAM);
        assertTrue(Host.settle(() -> cache.getItem(STREAM).status == CacheItem.CacheStatus.CANCELLED
                && cache.getItem(track).status == CacheItem.CacheStatus.CANCELLED, 5000));
        // Cancelling the running stream must also remove its partial .part file.
        assertFalse(new File(cache.getFilePath(STREAM) + ".part").exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("14 11 12", groups(screen, 1));

        // With the downloader free again, downloading the same row runs through to Downloaded.
        choose(screen, 1, 12);
        assertTrue(Host.settle(() -> "Downloaded".equals(state(screen, 1)), 5000));
    }

    @Test
    public void htmlIsRejectedADownloadForASwitchedAwayIndexIsWrittenThereOrCountedOffAndADeleteOutlivesTheService() throws Exception {
        Host.launch("Audio309412");
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String html = "http://localhost:8642/index.html";
        // The stub server answers this address with a page, which must end the download in ERROR
        // with no cached file.
        cache.queueDownload(html);
        assertTrue(Host.settle(() -> cache.getItem(html).status == CacheItem.CacheStatus.ERROR, 3000));
        assertFalse(new File(cache.getFilePath(html)).exists());

        cache.queueDownload(TRACK);
        // The index is switched while the track downloads; the result must still be written to the
        // index file that queued it.
        cache.select("other.dat");
        File index = RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat");
        assertTrue(Host.settle(() -> read(index).getItem(TRACK).fileAvailable, 5000));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, read(index).getStatus(TRACK));
        // The live map is now other.dat, which never held the track, so the service does not count
        // it as cached.
        assertFalse(cache.isCached(TRACK));

        // A download that fails after a switch to an index without it still ends the notification.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        cache.queueDownload(html);
        // The index changes again before the page fails, and the notification must be removed
        // anyway.
        cache.select("third.dat");
        assertTrue(Host.settle(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) == null, 3000));

        // A delete that finishes after the service has ended still marks the file gone.
        cache.select("audio_cache.dat");
        File file = new File(cache.getFilePath(TRACK));
        assertTrue(cache.deleteCache(TRACK));
        // The map is taken from the registry before onDestroy, so the check below sees the entry
        // the delete updates after the service has ended.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.onDestroy();
        assertTrue(Host.settle(() -> !file.exists() && !map.getItem(TRACK).fileAvailable, 3000));
    }

    @Test
    public void eachScreenMergesItsLegacyIndexAndResumesTheQueuedDownload() throws Exception {
        mergesAndResumes("Audio309412", 2, TRACK);
        forgetTheIndex();
        mergesAndResumes("Audio309710", 1, "http://localhost:8642/audio/track2.wav");

        // For a key in both maps the merged-in state wins; its file only when it names one.
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setFileName(TRACK, "a1.wav");
        loaded.setSaved(TRACK, true);
        AudioCacheMap live = new AudioCacheMap(null);
        live.setStatus(TRACK, CacheItem.CacheStatus.PLAYING);
        live.setPlaybackPosition(TRACK, 5);
        loaded.merge(live);
        assertEquals(CacheItem.CacheStatus.PLAYING, loaded.getStatus(TRACK));
        assertEquals(5, loaded.getItem(TRACK).playbackPosition);
        assertEquals("a1.wav", loaded.getItem(TRACK).fileName);
        assertTrue(loaded.getItem(TRACK).fileAvailable);
    }

    /** The screen's cache-check task finds the QUEUED entry merged in from its own old index. */
    private static void mergesAndResumes(String screenName, int row, String uri) throws Exception {
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        // Each screen's old index is a file named after the screen plus _cache.dat; it must be
        // merged in and removed on launch.
        File legacyFile = RuntimeEnvironment.getApplication().getFileStreamPath(screenName + "_cache.dat");
        legacy.write(legacyFile);
        Activity screen = Host.launch(screenName).get();
        // The QUEUED entry only reaches Downloaded if the screen picks it up from the merged index
        // and downloads it.
        assertTrue(screenName, Host.settle(() -> "Downloaded".equals(state(screen, row)), 10000));
        assertFalse(legacyFile.exists());
    }

    private static AudioCacheMap read(File index) {
        try {
            // A missing or unreadable file gives EMPTY, so polling callers keep waiting instead of
            // failing.
            return AudioCacheMap.read(index);
        } catch (IOException e) {
            return AudioCacheMap.EMPTY;
        }
    }

    private static int progress(NotificationManager notifications) {
        Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // Zero when no download notification is showing, so a poll waits until one appears with
        // progress.
        return n == null ? 0 : n.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    private static ContextMenuBuilder menu(Activity screen, int row) {
        // The row view fills the menu itself, the same way a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** The playback and cache groups (11-19) of the row's menu, in order. */
    private static String groups(Activity screen, int row) {
        ContextMenuBuilder menu = menu(screen, row);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Only groups above 10 are kept, which drops group 10 and below and leaves the
            // playback and cache entries joined by spaces.
            if (menu.getItem(i).getGroupId() > 10) groups.append(groups.length() > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    private static void choose(Activity screen, int row, int group) {
        ContextMenuBuilder menu = menu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Only the first item of the group is chosen, through the screen's own
                // context-item handler.
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Fails the test when the group is missing, so a wrong menu does not pass unnoticed.
        throw new AssertionError("No group " + group + " in the menu of row " + row);
    }

    private static String state(Activity screen, int row) {
        View rowView = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row);
        // A row not yet laid out reads as empty, the same as a row without a state.
        return rowView == null ? "" : ((TextView) rowView.findViewById(R.id.row_state)).getText().toString();
    }
}
