/*
 * Holds a playback queue of tracks and steps through it forward and back under shuffle and repeat
 * settings, without ever reordering the stored list. The play order is a separate permutation of
 * list indexes, mapped through trackAt and positionOf and made lazily by shuffle. PlaylistExpander
 * turns four parallel string arrays into a Playlist, downloading remote M3U lists on the calling
 * thread and splicing in their tracks, and another thread can stop it through a volatile flag and
 * the open connection. PlaylistStorage writes a playlist to a JSON file and reads it back in two
 * calls, load then toPlaylist, and another thread can set its volatile state to stop a load.
 * contentEquals remembers its last answer in static fields shared by every instance.
 */
package com.ralvitro.atiajur;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current track. The list order (get, size, the rows
 * of the screens) never changes; shuffleMode only chooses whether advance and previous walk that
 * order or a random play order made by shuffle. Playlists are built by {@link PlaylistExpander}
 * and saved and loaded by {@link PlaylistStorage}.
 */
public class Playlist {

    /**
     * SHUFFLE makes advance and previous go through the order array; SEQUENTIAL uses list indexes
     * directly.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * AUTOMATIC: remote playlist entries are expanded whenever the playlist is built.
     */
    public enum ExpandMode {AUTOMATIC}

    /**
     * Why advance is called: MANUAL for the user's "next", COMPLETED when a track played to its
     * end.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * The seed expander's key; a playlist keeps it through expansion, saving and loading, and
     * isSameAs compares it.
     */
    public String id;
    public String name;
    public String title;
    public String image;
    public String description;
    public String metrics;
    /**
     * Folder of the asset tracks inside the assets; null or "" is the assets root.
     */
    public String assetFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Class name of the screen that built this playlist.
     */
    public String ownerClassName;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The caller's list is kept as given, not copied; every index in this class, whether current
     * or in the play order, is a position in it.
     */
    private final List<AudioItem> tracks;
    /**
     * The random play order (list indexes) used under SHUFFLE; made by shuffle on first need.
     */
    private int[] order;
    /**
     * Always -1 or a valid list index: setCurrentIndex clamps, and advance and previous only
     * assign values returned by trackAt.
     */
    private int currentIndex = -1;

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();
    /**
     * The last pair contentEquals compared and its answer, until resetComparison.
     */
    private static Playlist comparedPlaylist;
    /**
     * Matched by identity (==), not equals, so a different object with equal content gets a full
     * comparison.
     */
    private static Object comparedObject;
    /**
     * resetComparison leaves this as it is, which does no harm because a null comparedPlaylist
     * never equals this.
     */
    private static boolean comparedEqual;

    /**
     * The new playlist has no current track (-1) and no play order until SHUFFLE first needs one.
     */
    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
    }

    /**
     * @param context         the context whose resources hold the arrays
     * @param typesArrayResId string array of track type tokens
     * @param filesArrayResId string array of the track files, parallel to the types
     * @return true when an entry is a "playlist" with a URL, that is, when building the playlist
     * needs the network and goes through the playlist manager
     */
    public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesArrayResId);
        final String[] files = res.getStringArray(filesArrayResId);
        // Only pairs present in both arrays are checked, so extra entries in the longer array are
        // ignored, and an empty file string does not count as a URL.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the answer contentEquals remembers, so the next call compares afresh.
     */
    public static void resetComparison() {
        comparedPlaylist = null;
        comparedObject = null;
    }

    /**
     * @return true when o is a playlist with the same id, the same tracks in the same list order
     * and the same current track (else a screen syncs the index). The answer for the same pair of
     * objects is remembered until resetComparison, which callers run first because both
     * playlists may have changed since.
     */
    public boolean contentEquals(Object o) {
        // A repeated call with the same two objects returns the remembered answer without reading
        // either playlist, even if one has changed since.
        if (comparedPlaylist == this && comparedObject == o) {
            return comparedEqual;
        }
        // Cheap checks come first (id, size, current index), and the instanceof test comes before
        // the casts. List order is compared, not play order, so two shuffles of the same tracks
        // still compare equal.
        boolean equal = (o instanceof Playlist) && isSameAs((Playlist) o) && ((Playlist) o).size() == size()
                && ((Playlist) o).currentIndex == currentIndex;
        // The loop stops at the first track that differs because equal is in its condition.
        for (int i = 0; equal && i < size(); i++) {
            equal = tracks.get(i).isSameTrack(((Playlist) o).get(i));
        }
        // A false answer is remembered as well as a true one.
        comparedPlaylist = this;
        comparedObject = o;
        comparedEqual = equal;
        return equal;
    }

    /**
     * @return false for null; otherwise whether both have the same non-null id, that is, both
     * were built from the same seed, whatever their tracks or state
     */
    public boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < tracks.size());
    }

    /**
     * @return the track at index, or null when the index is out of range
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * @return the uri of the track at index, or null when the index is out of range
     */
    public String uriAt(int index) {
        final AudioItem item = get(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * @return the list index of the current track, or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range, such as -1, leaves no current track.
     */
    public void setCurrentIndex(int index) {
        // The play order is left as it is: under SHUFFLE the new current track keeps its position
        // in order, and advance goes on from that position rather than from the start.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false when no track is current.
        return (index != -1) && (index == currentIndex);
    }

    /**
     * @return the current track, or null when there is none
     */
    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    /**
     * @return the list index of the first track that isSameTrack as item, or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the list index of the first track with this uri, or -1
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // A null uri matches nothing, not even a track whose uri is null.
            if ((uri != null) && uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. COMPLETED under ONE_TRACK stays on the current track;
     * MANUAL always moves on. Past the last track ALL_TRACKS (and ONE_TRACK for a MANUAL step)
     * wraps to the first, while OFF stays on the last track and returns false. With no current
     * track the first track in play order becomes current.
     *
     * @param reason why the playlist advances
     * @return true when a track is current to play; false for an empty playlist or at the end
     * under OFF
     */
    public boolean advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Under SHUFFLE, trackAt(0) may make the order here while no track is current, so shuffle
        // puts nothing first and the starting track is random.
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        // Only a finished track repeats; a MANUAL step falls through, so the user can always skip.
        if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        // Steps in play order, not list order. Example under SHUFFLE with order [2,0,1] and
        // currentIndex 1: positionOf gives 2, and position 3 equals size 3, so OFF returns false
        // with track 1 still current, while the other modes wrap to position 0 and make track 2
        // current.
        int position = positionOf(currentIndex) + 1;
        if (position == tracks.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track ONE_TRACK and ALL_TRACKS
     * wrap to the last, while OFF stays on the first track and returns false. With no current
     * track the first track in play order becomes current.
     *
     * @return true when a track is current to play; false for an empty playlist or at the start
     * under OFF
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        // Example, SEQUENTIAL with 4 tracks and currentIndex 0: position is -1, so OFF returns
        // false with track 0 still current, and ONE_TRACK or ALL_TRACKS wrap to position 3.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = tracks.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track, so the current track
     * stays current and every other track follows once. The list order does not change.
     */
    public void shuffle() {
        // Inside-out Fisher-Yates: each i goes to a random slot j in 0..i, and the value that was
        // there moves to slot i, giving a uniform permutation of 0..size-1. Trace for 3 tracks
        // with j = 0, 0, 1: [0], then [1,0], then [1,2,0].
        final int[] newOrder = new int[tracks.size()];
        for (int i = 0; i < newOrder.length; i++) {
            final int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        // Swaps the current track's index into position 0. Continuing the trace with currentIndex
        // 2: [1,2,0] becomes [2,1,0]. With currentIndex -1 no value matches, and the random order
        // stays as it is.
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        // The order is sized to the track count at this call and is only rebuilt by another
        // shuffle.
        order = newOrder;
    }

    /**
     * @return true when other plays the same tracks in the same order, each playlist under its
     * own shuffle mode
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares position by position in each playlist's own play order. A SEQUENTIAL playlist
        // and a SHUFFLE copy of it match only when the shuffled order puts the tracks in list
        // order. Under SHUFFLE, trackAt may create an order, so this call can change either
        // playlist.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            if (!AudioItem.sameTrack(get(trackAt(position)), other.get(other.trackAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the list index of the track at this position of the play order
     */
    private int trackAt(int position) {
        // SEQUENTIAL: the position is the list index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // Made lazily, so a playlist switched to SHUFFLE gets its order on its first step.
        if (order == null) {
            shuffle();
        }
        return order[position];
    }

    /**
     * @return the position in the play order of the track at this list index
     */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A linear search through the play order, one pass per step. It ends only because shuffle
        // places every list index in order exactly once.
        int position = 0;
        while (trackAt(position) != index) {
            position++;
        }
        return position;
    }

    /**
     * Builds a Playlist from track entries (file, title, description and type token). A screen
     * makes a seed with PlaylistExpander(Context), sets key and the modes, and either adds its
     * resource arrays (addTracks) or builds it without tracks for the playlist manager. The
     * manager makes one with PlaylistExpander(id, name), copies the metadata, sets the tracks from
     * the same arrays (setTracks) and builds it on its worker thread.
     * <p>
     * build expands: an entry of type "playlist" is the URL of a remote M3U playlist, which is
     * fetched over HTTP in the calling thread (never the main thread) and replaced by the tracks
     * it lists. The other entries become tracks as they are. cancel stops a running expansion.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until build starts, RUNNING during it, and DONE after it returns, whatever the
         * outcome; cancel only sets cancelled and never changes state.
         */
        private enum State {PENDING, RUNNING, DONE}

        /**
         * The id of the built playlist; also its name when no name was given.
         */
        public String key;
        public String title;
        public String image;
        public String description;
        public String metrics;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Null from the Context constructor, in which case build names the playlist after key.
         */
        private final String name;
        /**
         * Entries of {file, title, description, type token}, in list order.
         */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * Volatile because build writes it on the worker thread while isPending and isRunning may
         * be read from other threads.
         */
        private volatile State state = State.PENDING;
        /**
         * Set from any thread by cancel and never cleared.
         */
        private volatile boolean cancelled;
        /**
         * The connection of the fetch in progress, which cancel disconnects.
         */
        private volatile HttpURLConnection connection;

        /**
         * A screen's seed.
         */
        public PlaylistExpander(Context context) {
            // The context is not used. key and name start null; if key is never set, the built
            // playlist has a null id, which isSameAs never matches.
            this(null, null);
        }

        /**
         * @param id   the id of the playlist to build
         * @param name its name
         */
        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /**
         * Adds the entries of four parallel string arrays; nothing is fetched until build.
         *
         * @return this expander
         */
        public PlaylistExpander addTracks(Context context, int filesArrayResId, int titlesArrayResId,
                                          int descriptionsArrayResId, int typesArrayResId) {
            final Resources res = context.getResources();
            add(res.getStringArray(filesArrayResId), res.getStringArray(titlesArrayResId),
                    res.getStringArray(descriptionsArrayResId), res.getStringArray(typesArrayResId));
            return this;
        }

        /**
         * Replaces the entries by those of four parallel arrays; nothing is fetched until build.
         *
         * @return this expander
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clearing first makes a second setTracks replace the entries, where addTracks would
            // append to them.
            entries.clear();
            add(files, titles, descriptions, types);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files.length drives the loop, so the title, description and type arrays must be at
            // least as long, or ArrayIndexOutOfBoundsException is thrown; extra elements in them
            // are ignored.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            }
        }

        /**
         * Builds the playlist, fetching and expanding every "playlist" entry in the calling thread.
         *
         * @return the playlist; null when cancelled (before or during the build) or when a remote
         * playlist could not be read, since a part of the list is not the list
         */
        public Playlist build() {
            // A cancel before build starts leaves state PENDING and skips all work.
            if (cancelled) {
                return null;
            }
            state = State.RUNNING;
            final List<AudioItem> tracks = new ArrayList<>();
            try {
                // The loop also stops between entries once cancelled; the check after the try then
                // discards the partial list.
                for (int i = 0; (i < entries.size()) && !cancelled; i++) {
                    final String[] entry = entries.get(i);
                    final AudioItem.TrackType type = AudioItem.TrackType.parse(entry[3]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expand(entry, tracks);
                    } else {
                        // Other entries keep the TrackType of their token, and their artist, album
                        // and year are unknown and left null.
                        tracks.add(new AudioItem(type, entry[0], entry[1], entry[2], null, null, null));
                    }
                }
            } catch (IOException e) {
                // A cancel disconnects the fetch, which also ends here.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } finally {
                // DONE is set on every exit, including the null return from the catch.
                state = State.DONE;
            }
            // The loop and expand stop on cancel without throwing, so this is the check that
            // catches a cancel that ended them early.
            if (cancelled) {
                return null;
            }
            final Playlist playlist = new Playlist(key, (name != null) ? name : key, tracks);
            playlist.title = title;
            playlist.image = image;
            playlist.description = description;
            playlist.metrics = metrics;
            // The built playlist has no current track; under SHUFFLE its order is made on the
            // first step.
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }

        /**
         * Fetches the M3U playlist at entry's URL and adds the tracks it lists. Lines are trimmed;
         * blank lines and lines starting with '#' are skipped, except "#EXTINF:&lt;seconds&gt;,&lt;title&gt;",
         * which describes the next URL line: a negative length (-1) makes it a live stream,
         * otherwise a remote file, and a non-empty title names it. A track without such a title
         * takes the entry's title, and every track takes the entry's description. A relative URL
         * is resolved against the playlist's (final) URL. The text is read as UTF-8.
         */
        private void expand(String[] entry, List<AudioItem> tracks) throws IOException {
            // openConnection does not connect yet. The connection is published before the
            // cancelled check, so a cancel at any moment either finds this connection to
            // disconnect or is caught by the check.
            final HttpURLConnection conn = (HttpURLConnection) new URL(entry[0]).openConnection();
            connection = conn;
            try {
                if (cancelled) {
                    return;
                }
                // 15 seconds each for connecting and for any single read, so a stalled server ends
                // the build with an IOException and a null playlist.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // getResponseCode sends the request. Any status other than 200, including a
                // redirect HttpURLConnection did not follow, fails the whole build.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + entry[0]);
                }
                // Read after the response, so it is the URL reached after any followed redirects;
                // relative entries are resolved against it.
                final URL base = conn.getURL();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String trackTitle = null;
                boolean live = false;
                // Stops between lines once cancelled; tracks already added stay in the list, but
                // build then returns null.
                for (String line = reader.readLine(); (line != null) && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    // Example: "#EXTINF:-1,Morning Show" sets live true and the title "Morning
                    // Show", while "#EXTINF:215" has no comma, so live is false and there is no
                    // title. Substring 8 skips the "#EXTINF:" prefix.
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        live = line.substring(8, (comma < 0) ? line.length() : comma).trim().startsWith("-");
                        trackTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // A relative line such as "media/b.mp3" resolves against the directory of
                        // the list's URL, and an absolute URL passes through unchanged. A line
                        // that cannot be parsed as a URL throws MalformedURLException, an
                        // IOException, and fails the build.
                        tracks.add(new AudioItem(live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE,
                                new URL(base, line).toString(),
                                ((trackTitle == null) || (trackTitle.length() == 0)) ? entry[1] : trackTitle,
                                entry[2], null, null, null));
                        // Reset after each URL line, so an #EXTINF applies only to the URL that
                        // follows it.
                        trackTitle = null;
                        live = false;
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel does not reach this finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        public boolean isPending() {
            // False once cancelled, even though state stays PENDING.
            return (state == State.PENDING) && !cancelled;
        }

        public boolean isRunning() {
            return (state == State.RUNNING) && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Callable from any thread: a build not yet started returns null, and a running one stops
         * its fetch and returns null.
         */
        public void cancel() {
            // The flag is set before connection is read, so expand either sees the flag or has
            // already published the connection that is disconnected here. The field is read once
            // into a local because expand's finally may null it at the same time.
            cancelled = true;
            final HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to, and loads one from, a private file of the app (context.getFilesDir())
     * as JSON. The file holds one object: "timestamp" (save time, System.currentTimeMillis()),
     * "id", "name", "title", "image", "description", "metrics", "assetFolder", "ownerClassName"
     * (each left out when null), "shuffleMode", "repeatMode" (constant names),
     * "currentIndex" and "tracks", an array of objects with "type" (a TrackType name), "uri",
     * "title", "description", "artist", "album" and "year" (each left out when null). The play
     * state and the shuffled order are not saved.
     * <p>
     * Loading is in two steps, so that a caller can check the age before the playlist is made:
     * load reads the file and timestamp, and toPlaylist builds the playlist.
     */
    public static class PlaylistStorage {

        public enum FileState {IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED}

        /**
         * Written by the storage and, with CANCELLED, by another thread to stop a running load.
         */
        public volatile FileState state = FileState.IDLE;
        /**
         * When the playlist was saved: set by save, read from the file by load.
         */
        public long timestamp;

        /**
         * Set only by the saving constructor; load never fills it, so save needs that constructor.
         */
        private Playlist playlist;
        /**
         * Set by load and read by toPlaylist.
         */
        private JSONObject json;

        /**
         * A storage to load into.
         */
        public PlaylistStorage() {
        }

        /**
         * A storage that saves this playlist.
         */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /**
         * Reads the private file and its timestamp. A cancel during the read returns early with
         * isCancelled true.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         * @throws IOException                   when it cannot be read or is not a saved playlist
         */
        public void load(Context context, String fileName) throws IOException {
            // A CANCELLED set before this call is overwritten, so only a cancel during the read is
            // seen.
            state = FileState.LOADING;
            try {
                // openFileInput throws FileNotFoundException for a missing file; the IOException
                // catch sets FAILED and rethrows it.
                final Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                final StringBuilder text = new StringBuilder();
                try {
                    final char[] buffer = new char[8192];
                    for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
                        // Checked once per chunk of up to 8192 chars. Returning here leaves state
                        // CANCELLED and json as it was before this call, and the finally still
                        // closes the reader.
                        if (state == FileState.CANCELLED) {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                // The whole text is parsed at once. A missing or non-numeric timestamp is a
                // JSONException and so FAILED, but the other keys are only checked by toPlaylist.
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                state = FileState.LOADED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(fileName + " is not a saved playlist", e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * @param context unused; the loaded file holds everything
         * @return the playlist load read, with no play state (Stopped)
         * @throws IOException when the file's content is not a playlist
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // Needs the json that load leaves; called before any load, json is null and this
                // throws NullPointerException rather than IOException.
                final JSONArray items = json.getJSONArray("tracks");
                final List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    // type must be the name of a TrackType constant, or valueOf throws
                    // IllegalArgumentException, which is turned into an IOException below. A
                    // missing optional key becomes null through the null fallback.
                    tracks.add(new AudioItem(AudioItem.TrackType.valueOf(item.getString("type")),
                            item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), item.optString("artist", null),
                            item.optString("album", null), item.optString("year", null)));
                }
                final Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), tracks);
                result.title = json.optString("title", null);
                result.image = json.optString("image", null);
                result.description = json.optString("description", null);
                result.metrics = json.optString("metrics", null);
                result.assetFolder = json.optString("assetFolder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Goes through setCurrentIndex, so a saved index that is out of range for the
                // loaded tracks becomes -1. No order is restored, so under SHUFFLE a new one is
                // made on the first step.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Writes the playlist to the private file, replacing it, and sets timestamp to now. A save
         * runs to its end once started.
         *
         * @throws IOException when the file cannot be written
         */
        public void save(Context context, String fileName) throws IOException {
            state = FileState.SAVING;
            try {
                // The same value is written into the file and kept in the field.
                timestamp = System.currentTimeMillis();
                final JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // Android's JSONObject.put removes the key when the value is null, which is
                    // how null fields end up left out.
                    items.put(new JSONObject().put("type", track.type.name()).put("uri", track.uri)
                            .put("title", track.title).put("description", track.description)
                            .put("artist", track.artist).put("album", track.album).put("year", track.year));
                }
                final String text = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("image", playlist.image).put("description", playlist.description)
                        .put("metrics", playlist.metrics).put("assetFolder", playlist.assetFolder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", items).toString();
                // MODE_PRIVATE truncates an existing file, so the old playlist is replaced, not
                // appended to. The JSON text is complete before the file is opened, so a
                // JSONException leaves the old file as it was.
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // SAVED is set only after the stream has been closed without error.
                state = FileState.SAVED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Cannot save playlist " + playlist.id, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }
    }
}
