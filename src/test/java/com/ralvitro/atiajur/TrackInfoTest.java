/*
 * Tests the "Track info" lookup on both screens end to end. open() waits until the list is ready,
 * trackInfo() picks the menu item for a row, result() and info() wait for the progress dialog to
 * give way, and field() reads the result dialog's views. Streams are looked up on the local
 * server's port 8642, which serveInstead() can hand to a scripted server and backToTheStub() gives
 * back. Tags for assets and files are seeded into ShadowMediaMetadataRetriever before the lookup.
 * StreamInfo.parse is also tested directly against the status-page format.
 */
package com.ralvitro.atiajur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Track info" on both screens: dialog 3 while the lookup runs, then dialog 2 with what it found. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Both screens show the same four rows, with the asset at row 0 and the live stream at row 3;
     * only the file row differs, as fileRow() gives.
     */
    private static final String[] SCREENS = {"Audio309412", "Audio309710"};
    private static final int ASSET = 0;
    private static final int STREAM = 3;

    /**
     * open() overwrites this on each call, so it always drives the screen opened last, which is
     * what recreate() acts on.
     */
    private ActivityController<Activity> controller;

    /** Opens a screen and waits for its four rows (710's come from the server's playlist). */
    private Activity open(String name) throws Exception {
        LocalServer.ensure();
        controller = Host.launch(name);
        Activity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Four rows alone are not enough: the wait also needs the playlist manager to be neither
        // loading nor saving, so nothing still running can change the list during the test.
        assertTrue(Host.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && !Audio309710_PlaylistManager.isLoadingOrExpanding(screen)
                && !Audio309710_PlaylistManager.isSavingOrExpanding(screen), 10000));
        return screen;
    }

    private static int fileRow(Activity screen) {
        // The remote file is at row 2 on 412 and at row 1 on 710.
        return screen instanceof Audio309412 ? 2 : 1;
    }

    private static AudioItem item(Activity screen, int row) {
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Long-presses the row and chooses "Track info" in its context menu; returns dialog 3. */
    private static Dialog trackInfo(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewByPosition gives null for a row that is not laid out, so the row is scrolled in
        // and the test waits up to 2 s for its view.
        list.scrollToPosition(row);
        Host.settle(() -> list.getLayoutManager().findViewByPosition(row) != null, 2000);
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        // The long press opens an AlertDialog whose list must have "Track info" first; clicking
        // position 0 with no view picks it.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits for the lookup to end; returns dialog 2 if it opened, else null. */
    private static Dialog result() {
        // Waits up to 15 s until the latest dialog is no longer a showing ProgressDialog, which
        // holds both when dialog 2 replaced it and when it was dismissed or cancelled.
        assertTrue(Host.settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Tells the two endings apart: after a failure or cancel the latest dialog is the hidden
        // progress dialog, which gives null; a showing non-progress dialog is dialog 2.
        return latest.isShowing() && !(latest instanceof ProgressDialog) ? latest : null;
    }

    /** Waits for dialog 3 to give way to dialog 2. */
    private static Dialog info() {
        Dialog info = result();
        // The latest toast goes into the failure message, so a failed lookup shows why.
        assertNotNull("no dialog 2; toast: " + ShadowToast.getTextOfLatestToast(), info);
        return info;
    }

    /** A field's text, or null when the dialog hides it. */
    private static String field(Dialog info, int id) {
        TextView view = info.findViewById(id);
        // GONE and INVISIBLE both count as hidden and give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsServersStatus() throws Exception {
        for (String name : SCREENS) {
            AudioItem stream = item(open(name), STREAM);
            trackInfo(controller.get(), STREAM);
            // Recreated meanwhile (turned, say), the screen goes on with the lookup.
            controller.recreate();
            Dialog info = info();
            // The result reaches the recreated activity, not the one that started the lookup.
            assertSame(controller.get(), info.getOwnerActivity());
            String title = field(info, R.id.title_text);
            // The title joins the row's title with the song from the server's status page, which
            // is the stub's default song.
            assertTrue(title, title.startsWith(stream.title) && title.endsWith("Stub Radio - Test Tone"));
            String status = field(info, R.id.shoutcast_text);
            // Built from the stub's status line: its status value, a 32 listener limit and a 64
            // kbps bitrate.
            assertTrue(status, status.startsWith("Online") && status.contains("Max listeners: 32")
                    && status.endsWith("Bitrate: 64 kbps"));
            assertNull(field(info, R.id.artist_text));
            assertNull(field(info, R.id.album_text));
            assertEquals(stream.description, field(info, R.id.description_text));
            // A successful lookup shows no toast on either screen.
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void assetShowsItsTagsAndKeepsThemAcrossRecreation() throws Exception {
        // A descriptor stands for its asset by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[]{"tone_a.wav", "tone_c.wav"}) {
            AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // Title, artist, album artist and year are seeded, but no album, which is why
            // album_text is expected hidden.
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tagged " + asset);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUMARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
            // Closing the descriptor leaves the seeded tags in place, because they are keyed by
            // the string the transform made.
            fd.close();
        }
        for (String name : SCREENS) {
            Activity screen = open(name);
            trackInfo(screen, ASSET);
            Dialog info = info();
            // The row's uri is one of the seeded asset names, so the title expected is, for
            // example, "Tagged tone_a.wav".
            assertEquals("Tagged " + item(screen, ASSET).uri, field(info, R.id.title_text));
            // Only the fuller 710 form adds the album artist.
            assertEquals(screen instanceof Audio309710 ? "Artist [Band]" : "Artist", field(info, R.id.artist_text));
            assertEquals("1999", field(info, R.id.year_text));
            assertNull(field(info, R.id.album_text));
            // Only a stream has a status, so the field is hidden for an asset.
            assertNull(field(info, R.id.shoutcast_text));

            controller.recreate();
            // The identity check makes sure this is a new dialog shown for the recreated screen,
            // not the old one still recorded as the latest.
            assertTrue(Host.settle(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().isShowing(), 5000));
            Dialog kept = ShadowDialog.getLatestDialog();
            // The old screen's adapter is read here; it gives the same row data the new screen
            // shows.
            assertEquals("Tagged " + item(screen, ASSET).uri, field(kept, R.id.title_text));
            assertEquals("1999", field(kept, R.id.year_text));
            assertNull(field(kept, R.id.album_text));
        }
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            AudioItem file = item(screen, fileRow(screen));
            // Tags for a remote file are keyed by its uri string; with only an album seeded, the
            // title falls back to the row's own title and artist and year stay hidden.
            ShadowMediaMetadataRetriever.addMetadata(file.uri, METADATA_KEY_ALBUM, "Album of " + file.title);
            trackInfo(screen, fileRow(screen));
            Dialog info = info();
            assertEquals(file.title, field(info, R.id.title_text));
            assertEquals("Album of " + file.title, field(info, R.id.album_text));
            assertNull(field(info, R.id.artist_text));
            assertNull(field(info, R.id.year_text));
            assertEquals(file.description, field(info, R.id.description_text));
        }
    }

    @Test
    public void cancellingDialog3CancelsTheLookup() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            // asked counts requests; the semaphore holds the answer back for up to 10 s, so the
            // lookup is still waiting when it is cancelled.
            AtomicInteger asked = new AtomicInteger();
            Semaphore answer = new Semaphore(0);
            HttpServer slowRadio = serveInstead(() -> {
                asked.incrementAndGet();
                try {
                    answer.tryAcquire(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Answer now.
                }
                // A valid status page, so if the late answer were used it would open dialog 2.
                return "<html><body>1,1,1,32,1,64,Late Song</body></html>";
            });
            try {
                Dialog progress = trackInfo(screen, STREAM);
                // Cancels only after the request has reached the server, so the lookup is really
                // in flight.
                assertTrue(Host.settle(() -> asked.get() == 1, 5000));
                progress.cancel();
                assertNull(result());
                // The late answer changes nothing.
                answer.release();
                // After the late answer is released, this waits until no pooled task runs and the
                // main looper is idle, so anything the lookup posted has already run.
                assertTrue(Host.settle(TrackInfoTest::lookupsDone, 5000));
                // The cancelled progress dialog is still the latest, so no dialog 2 opened.
                assertSame(progress, ShadowDialog.getLatestDialog());
                assertNull(ShadowToast.getTextOfLatestToast());
            } finally {
                // Released again here, so the handler is not left waiting if an assertion fails
                // before the release above.
                answer.release();
                backToTheStub(slowRadio);
            }
        }
    }

    @Test
    public void failedStreamLookupsTellTheUserAndAKnownBadPageIsNotFetchedAgain() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            AudioItem stream = item(screen, STREAM);
            // With no page the stub is stopped and nothing listens on the port, so the connection
            // is refused.
            HttpServer notRadio = serveInstead(null);
            try {
                // Unreachable: the user is told.
                trackInfo(screen, STREAM);
                assertNull(result());
                assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());

                // A later try may work, so it is asked; a server that answers with no status page
                // is recorded and not asked again.
                ShadowToast.reset();
                AtomicInteger asked = new AtomicInteger();
                notRadio = serveInstead(() -> {
                    asked.incrementAndGet();
                    return "<html><body>No radio here</body></html>";
                });
                trackInfo(screen, STREAM);
                assertNull(result());
                assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
                assertEquals(1, asked.get());
                // The third try sends no request, since asked stays at 1, and opens dialog 2 with
                // the row's title and no status. In the second screen's pass asked again reaches
                // exactly 1, so the record made during the first pass does not stop that screen
                // from asking.
                trackInfo(screen, STREAM);
                Dialog info = info();
                assertEquals(1, asked.get());
                assertEquals(stream.title, field(info, R.id.title_text));
                assertNull(field(info, R.id.shoutcast_text));
                ShadowToast.reset();
            } finally {
                backToTheStub(notRadio);
            }
        }
    }

    /** No lookup runs, and what the last one posted has reached the screen. */
    private static boolean lookupsDone() {
        // Only tasks on AsyncTask's shared pool are counted, together with the main looper being
        // idle.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * Stops the stub server and, for a page, answers every request on its port with that page
     * instead; for none, the port stays closed.
     */
    private static HttpServer serveInstead(Supplier<String> page) throws IOException {
        // The stub is stopped whatever comes next, so only the scripted server, or nothing,
        // answers on its port.
        LocalServer.stop();
        if (page == null) {
            return null;
        }
        // Binds the same loopback port 8642 that the app's stream URLs use, so its requests reach
        // this server. With no executor set, handlers run on the server's single dispatcher
        // thread.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8642), 0);
        server.createContext("/", exchange -> {
            // The supplier is called for each request, so a counter inside it counts requests.
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static void backToTheStub(HttpServer server) throws IOException {
        if (server != null) {
            // Stops at once with no grace period, freeing the port for the stub that ensure() then
            // brings back.
            server.stop(0);
        }
        LocalServer.ensure();
    }

    @Test
    public void statusPageRules() {
        // Values are read in order: current listeners, status, peak, maximum, unique listeners,
        // bitrate, then the title. Everything after the sixth comma is the title, commas included,
        // so "Artist, Song" stays whole.
        StreamInfo info = StreamInfo.parse("<html><body>3,1,5,32,2,128,Artist, Song</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, Song", info.getStreamTitle());
        // A trailing comma with nothing after it gives an empty title, not null.
        assertEquals("", StreamInfo.parse("<html><body>0,0,0,32,0,64,</body></html>").getStreamTitle());
        // Malformed pages: no body, too few values, a count that is not a number.
        assertNull(StreamInfo.parse("3,1,5,32,2,128,Song"));
        assertNull(StreamInfo.parse("<html><body>3,1,5,32,2,128</body></html>"));
        assertNull(StreamInfo.parse("<html><body>3,1,x,32,2,128,Song</body></html>"));
    }
}
