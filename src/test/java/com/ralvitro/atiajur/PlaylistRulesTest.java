/*
 * Exercises the Playlist rules the playlist managers depend on: lookups and comparisons on bad
 * indexes and nulls, moves under each repeat mode, the save and load round trip through
 * PlaylistStorage, PlaylistExpander building from resource arrays and remote URLs, and AudioItem
 * crossing a Parcel. Most tests build their lists with the assets helper, so tracks are asset
 * typed and named tone_0.wav onward. Every contentEquals here comes right after a call to the
 * static Playlist.resetComparison. The remote cases start LocalServer first, because the expander
 * fetches its playlists and the endless stream from localhost.
 */
package com.ralvitro.atiajur;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules of Playlist, its expander and storage, and AudioItem that the playlist managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Robolectric's application is the Context used both for private file storage and for the
     * resource arrays.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a list with the given id and count tracks, passing one array as files, titles and
     * descriptions, so track i is tone_i.wav throughout; count 3 gives tone_0.wav to tone_2.wav,
     * which lets indexOfUri find a track by that name.
     */
    private static Playlist assets(String id, int count) {
        String[] names = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = "tone_" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, null).setTracks(names, names, names, types).build();
    }

    @Test
    public void badIndexesAndNullComparisonsGiveNothingAndOrderIgnoresTheId() {
        Playlist list = assets("K", 3);
        // With three tracks the valid indexes are 0 to 2, so 3 and -1 both return null instead of
        // throwing.
        assertNull(list.get(3));
        assertNull(list.get(-1));
        assertNull(list.uriAt(3));
        // A freshly built list has no current track, and setting index 3 is ignored rather than
        // clamped, so the index stays -1.
        assertNull(list.getCurrent());
        list.setCurrentIndex(3);
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(list.isSameAs(null));
        assertFalse(list.contentEquals(null));
        assertFalse(list.hasSameOrder(null));
        assertFalse(AudioItem.sameTrack(null, list.get(0)));
        assertFalse(list.get(0).isSameTrack(AudioItem.empty()));
        assertEquals(-1, list.indexOf(null));
        assertEquals(-1, list.indexOfUri(null));
        // The file name doubles as the uri, so tone_2.wav is found at index 2.
        assertEquals(2, list.indexOfUri("tone_2.wav"));
        // hasSameOrder compares only the tracks, so ids L and K over the same six files match,
        // while five tracks against six do not.
        assertTrue(assets("L", 6).hasSameOrder(assets("K", 6)));
        assertFalse(assets("L", 5).hasSameOrder(assets("K", 6)));

        // A second list built the same way equals the first in content; changing only its id to L
        // breaks the match, so unlike hasSameOrder, contentEquals takes the id into account.
        Playlist other = assets("K", 3);
        Playlist.resetComparison();
        assertTrue(other.contentEquals(list));
        other.id = "L";
        Playlist.resetComparison();
        assertFalse(other.contentEquals(list));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist list = assets("K", 3);
        // Starting from no current track (-1), a completed advance moves to the first track, index
        // 0.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Under the default repeat mode, advancing past the last index 2 fails and leaves the
        // index alone, and previous from index 0 fails the same way.
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());

        // ONE_TRACK replays the current track when it completes, keeping index 0, but a MANUAL
        // advance still moves on from 0 to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: completing at 2 goes to 0, and previous at 0 goes
        // back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void storageSavesWithItsTimeAndLoadsBack() throws Exception {
        Playlist.PlaylistStorage missing = new Playlist.PlaylistStorage();
        // Loading a name that was never saved throws FileNotFoundException and leaves the storage
        // marked as failed.
        try {
            missing.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }

        Playlist list = assets("K", 3);
        list.setCurrentIndex(1);
        // The time is taken before save, so the stored timestamp must fall between it and the
        // moment after load.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStorage(list).save(app, "k.json");
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, "k.json");
        assertTrue(storage.timestamp >= before && storage.timestamp <= System.currentTimeMillis());
        // toPlaylist restores the tracks, the current index 1 and the id K, which comes back as
        // the list's name.
        Playlist loaded = storage.toPlaylist(app);
        Playlist.resetComparison();
        assertTrue(loaded.contentEquals(list));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("K", loaded.name);

        // An empty private file is enough to make load throw an IOException and set hasFailed on
        // the reused storage.
        app.openFileOutput("bad.json", Context.MODE_PRIVATE).close();
        try {
            storage.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(storage.hasFailed());
        }
    }

    @Test
    public void expanderFetchesRemotePlaylistsAndStopsWhenCancelled() throws Exception {
        // Starts the local HTTP server that serves the remote playlists, audio files and stream
        // used below.
        LocalServer.ensure();
        // isExpandable reports true for the Audio309710 arrays and false for the Audio309412 ones.
        assertTrue(Playlist.isExpandable(app, R.array.Audio309710_track_types, R.array.Audio309710_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio309412_track_types, R.array.Audio309412_track_files));
        // A key set on the expander before build becomes the name of the list it returns; the
        // assertions below check the four tracks it built.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio309710_track_files,
                R.array.Audio309710_track_titles, R.array.Audio309710_track_descriptions, R.array.Audio309710_track_types);
        seed.key = "K";
        Playlist list = seed.build();
        assertEquals("K", list.name);
        assertEquals(4, list.size());
        assertEquals("Track Two", list.get(1).title);
        assertTrue(list.get(1).isCacheable());
        assertTrue(list.get(3).type.isLiveStream());
        assertEquals("Tracks from the server", list.get(3).description);

        // A playlist URL the server does not have makes build return null.
        assertNull(remote("http://localhost:8642/playlist/none.txt").build());
        // Cancelling before build is ever called also makes build return null.
        Playlist.PlaylistExpander early = remote("http://localhost:8642/playlist/tracks.m3u");
        early.cancel();
        assertNull(early.build());

        // The stream never ends a line, so only cancel ends this expansion.
        Playlist.PlaylistExpander endless = remote("http://localhost:8642/stream");
        assertTrue(endless.isPending());
        // result starts out holding list, so a null afterwards proves build ran and returned null,
        // not that the assignment never happened.
        Playlist[] result = {list};
        // build blocks while reading the stream, so it runs on its own thread and this thread
        // stays free to cancel it.
        Thread build = new Thread(() -> result[0] = endless.build());
        build.start();
        // Cancelled once the fetch reads the stream's lines (past the response headers).
        assertTrue(Host.settle(() -> endless.isRunning() && Arrays.stream(build.getStackTrace()).anyMatch(frame ->
                frame.getClassName().equals("java.io.BufferedReader") && frame.getMethodName().equals("readLine")), 5000));
        // Cancel is sent again after every wait of up to 100 ms, for at most 50 rounds, giving the
        // build thread about five seconds to finish.
        for (int i = 0; build.isAlive() && i < 50; i++) {
            endless.cancel();
            build.join(100);
        }
        assertFalse(build.isAlive());
        assertNull(result[0]);
        assertTrue(endless.isCancelled());
    }

    /**
     * Wraps a single URL as one playlist-typed track under id R, so build has to fetch it and
     * expand what comes back.
     */
    private static Playlist.PlaylistExpander remote(String url) {
        return new Playlist.PlaylistExpander("R", null).setTracks(new String[]{url}, new String[]{"Remote"},
                new String[]{"From afar"}, new String[]{"playlist"});
    }

    @Test
    public void audioItemCrossesAParcel() {
        AudioItem item = new AudioItem(AudioItem.TrackType.STREAM, "http://localhost:8642/stream", "Radio", "Live",
                "Artist", "Album", "2024");
        // The write leaves the parcel positioned at its end, so it is rewound to 0 before the item
        // is read back.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        // The copy counts as the same track and still carries year, which the constructor took as
        // its last argument.
        assertTrue(copy.isSameTrack(item));
        assertEquals("2024", copy.year);
    }
}
