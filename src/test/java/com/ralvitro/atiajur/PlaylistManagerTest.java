/*
 * Tests the playlist managers by sending them service intents and listening for their local
 * broadcasts. The first test follows the expandable screen's list through expanding, saving,
 * refreshing and reloading across stop and relaunch. The others run the same checks on each
 * manager: loading a missing or unnamed file, expanding with and without saving, saving,
 * reloading, the age limit set by the file's save time, and cancelling a load held open by a named
 * pipe. Each action is started with startService, and send() waits for the number of broadcasts
 * that action should produce.
 */
package com.ralvitro.atiajur;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The expandable screen's list through its manager, and each manager's intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra name the managers read and send.
     */
    private static final String X = "com.ralvitro.atiajur.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the age limit used in the staleness checks.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts, as "ACTION" or "ACTION STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void expandableScreenExpandsSavesRefreshesAndReloadsItsList() throws Exception {
        LocalServer.ensure();
        // Listening starts before the launch so the first NOT_FOUND broadcast is not missed.
        listen(Audio309710_PlaylistManager.getKeyPrefix());
        ActivityController<Audio309710> screen = Host.launch("Audio309710");
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        await("PLAYLIST_SAVED");
        // No saved file on first launch, so the list is expanded from resources and then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(new File(app.getFilesDir(), "Audio309710_playlist.json").exists());

        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        heard.clear();
        screen.get().onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the refresh runs and collapses once
        // it is saved.
        assertTrue(refresh.isActionViewExpanded());
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());

        heard.clear();
        screen.pause().stop();
        // Stopping the screen saves the list; a restart then loads it from the file, expands it
        // and saves it again.
        await("PLAYLIST_SAVED");
        heard.clear();
        screen.restart().resume();
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);

        heard.clear();
        screen.pause().stop().destroy();
        await("PLAYLIST_SAVED");
        heard.clear();
        screen = Host.launch("Audio309710");
        list = screen.get().findViewById(R.id.recycler);
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        // The relaunched list's fourth row comes from the loaded file, with the title Stub Radio.
        assertEquals("Stub Radio", ((AudioListAdapter) list.getAdapter()).getItem(3).title);
        screen.pause().stop().destroy();
    }

    @Test
    public void manager309710LoadsExpandsSavesAndCancels() throws Exception {
        actions(Audio309710_PlaylistManager.class, Audio309710_PlaylistManager.getKeyPrefix(),
                Audio309710_PlaylistManager::setLoadedPlaylist, Audio309710_PlaylistManager::getLoadedPlaylist,
                Audio309710_PlaylistManager::getStatus);
    }

    @Test
    public void manager309412LoadsExpandsSavesAndCancels() throws Exception {
        actions(Audio309412_PlaylistManager.class, Audio309412_PlaylistManager.getActionPrefix(),
                Audio309412_PlaylistManager::setCurrentPlaylist, Audio309412_PlaylistManager::getCurrentPlaylist,
                Audio309412_PlaylistManager::readStatus);
    }

    @Test
    public void manager309424LoadsExpandsSavesAndCancels() throws Exception {
        actions(Audio309424_PlaylistManager.class, Audio309424_PlaylistManager.getActionPrefix(),
                Audio309424_PlaylistManager::setLoadedPlaylist, Audio309424_PlaylistManager::getLoadedPlaylist,
                Audio309424_PlaylistManager::getStatus);
    }

    /** Every action and age rule of one manager, through the intents and extras the screens send. */
    private void actions(Class<?> manager, String prefix, Consumer<Playlist> setLoaded, Supplier<Playlist> loaded,
                         Function<ContextWrapper, PlaylistStatus> status) throws Exception {
        LocalServer.ensure();
        listen(prefix);
        // A file that does not exist gives NOT_LOADED with NOT_FOUND, while an empty name gives
        // ERROR with ERROR_LOADING.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", send(manager, prefix, "LOAD", "p.json", -1));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));
        assertEquals("[ERROR ERROR_LOADING]", send(manager, prefix, "LOAD", "", -1));

        // A playlist with only the key K is put in place, so the expand fills in the tracks and
        // keeps the key.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = "K";
        setLoaded.accept(seed.build());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(manager, prefix, "EXPAND", "p.json", 1));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertEquals(4, loaded.get().size());
        // Expanding without the save flag must not write the file; only the explicit SAVE does.
        assertEquals("[PLAYLIST_EXPANDED]", send(manager, prefix, "EXPAND", "q.json", 0));
        assertFalse(new File(app.getFilesDir(), "q.json").exists());
        assertEquals("[PLAYLIST_SAVED]", send(manager, prefix, "SAVE", "q.json", -1));
        assertTrue(new File(app.getFilesDir(), "q.json").exists());

        setLoaded.accept(null);
        assertEquals("[PLAYLIST_LOADED]", send(manager, prefix, "LOAD", "p.json", -1));
        // Reloading from disk after the held list is cleared brings back the key and the fourth
        // track's STREAM type.
        assertEquals("K", loaded.get().id);
        assertEquals(AudioItem.TrackType.STREAM, loaded.get().get(3).type);
        savedAt("p.json", System.currentTimeMillis() - DAY - 60000);
        // With no age extra, a file a day and a minute old is STALE; a maximum age of 0 loads it
        // anyway.
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", send(manager, prefix, "LOAD", "p.json", -1));
        assertEquals("[PLAYLIST_LOADED]", send(manager, prefix, "LOAD", "p.json", 0));
        // A save time a minute in the future is also STALE, even with a full day allowed.
        savedAt("p.json", System.currentTimeMillis() + 60000);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", send(manager, prefix, "LOAD", "p.json", DAY));

        // A load held open by a pipe with no writer yet is running when CANCEL arrives.
        File pipe = new File(app.getFilesDir(), "pipe.json");
        // Needs mkfifo on the host; opening the pipe to read blocks until a writer appears, which
        // keeps the load in LOADING.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        heard.clear();
        app.startService(new Intent(prefix + "action.LOAD", null, app, manager).putExtra(X + "FILENAME", "pipe.json"));
        assertTrue(Host.settle(() -> status.apply(app) == PlaylistStatus.LOADING, 5000));
        // CANCEL produces no broadcast, so send() returns without waiting.
        send(manager, prefix, "CANCEL", null, -1);
        // Writing a valid playlist unblocks the read, and the load must still end as cancelled
        // rather than loaded.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(new File(app.getFilesDir(), "q.json").toPath()));
        }
        await("ERROR CANCELLED_LOADING");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
    }

    /**
     * Starts one action and waits for its broadcasts (two for EXPAND then SAVE, none for CANCEL).
     * For LOAD, number is the maximum age (-1: no extra); for EXPAND of the Audio309710 arrays, 1
     * asks to save after expanding and 0 does not.
     */
    private String send(Class<?> manager, String prefix, String action, String file, long number) {
        heard.clear();
        Intent intent = new Intent(prefix + "action." + action, null, app, manager).putExtra(X + "FILENAME", file);
        // A negative number leaves out the age extra so the manager's default applies.
        if (action.equals("LOAD") && number >= 0) {
            intent.putExtra(X + "MAX_AGE_MILLISECS", number);
        } else if (action.equals("EXPAND")) {
            intent.putExtra(X + "FILES_RES_ID", R.array.Audio309710_track_files)
                    .putExtra(X + "TITLES_RES_ID", R.array.Audio309710_track_titles)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio309710_track_descriptions)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio309710_track_types)
                    .putExtra(X + "SAVE_AFTER_EXPANDING", number == 1);
        }
        app.startService(intent);
        // EXPAND with saving gives two broadcasts, CANCEL none, every other action one.
        int count = action.equals("CANCEL") ? 0 : action.equals("EXPAND") && number == 1 ? 2 : 1;
        assertTrue(Host.settle(() -> heard.size() >= count, 10000));
        return heard.toString();
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // The prefix and the 10 characters of "broadcast." are cut off, leaving the bare
                // action name, followed by the status extra when there is one.
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void await(String broadcast) {
        assertTrue(heard + " lacks " + broadcast, Host.settle(() -> heard.contains(broadcast), 10000));
    }

    /** Rewrites the save time in a saved playlist file. */
    private void savedAt(String file, long time) throws Exception {
        File saved = new File(app.getFilesDir(), file);
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Only the first timestamp field is replaced, which changes the save time the age check
        // reads.
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + time).getBytes("UTF-8"));
    }
}
