package com.ralvitro.atiajur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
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
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** "Track info" on both screens: dialog 3 while the lookup runs, then dialog 2 with what it found. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String[] SCREENS = {"Audio309412", "Audio309710"};
    private static final int ASSET = 0;
    private static final int STREAM = 3;

    private ActivityController<Activity> controller;

    /** Opens a screen and waits for its four rows (710's come from the server's playlist). */
    private Activity open(String name) throws Exception {
        LocalServer.ensure();
        controller = Host.launch(name);
        Activity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(Host.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && !Audio309710_PlaylistManager.isLoadingOrExpanding(screen)
                && !Audio309710_PlaylistManager.isSavingOrExpanding(screen), 10000));
        return screen;
    }

    private static int fileRow(Activity screen) {
        return screen instanceof Audio309412 ? 2 : 1;
    }

    private static AudioItem item(Activity screen, int row) {
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Long-presses the row and chooses "Track info" in its context menu; returns dialog 3. */
    private static Dialog trackInfo(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        Host.settle(() -> list.getLayoutManager().findViewByPosition(row) != null, 2000);
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits for the lookup to end; returns dialog 2 if it opened, else null. */
    private static Dialog result() {
        assertTrue(Host.settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest.isShowing() && !(latest instanceof ProgressDialog) ? latest : null;
    }

    /** Waits for dialog 3 to give way to dialog 2. */
    private static Dialog info() {
        Dialog info = result();
        assertNotNull("no dialog 2; toast: " + ShadowToast.getTextOfLatestToast(), info);
        return info;
    }

    /** A field's text, or null when the dialog hides it. */
    private static String field(Dialog info, int id) {
        TextView view = info.findViewById(id);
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
            assertSame(controller.get(), info.getOwnerActivity());
            String title = field(info, R.id.title_text);
            assertTrue(title, title.startsWith(stream.title) && title.endsWith("Stub Radio - Test Tone"));
            String status = field(info, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("Online") && status.contains("Max listeners: 32")
                    && status.endsWith("Bitrate: 64 kbps"));
            assertNull(field(info, R.id.artist_text));
            assertNull(field(info, R.id.album_text));
            assertEquals(stream.description, field(info, R.id.description_text));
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
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tagged " + asset);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUMARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
            fd.close();
        }
        for (String name : SCREENS) {
            Activity screen = open(name);
            trackInfo(screen, ASSET);
            Dialog info = info();
            assertEquals("Tagged " + item(screen, ASSET).uri, field(info, R.id.title_text));
            // Only the fuller 710 form adds the album artist.
            assertEquals(screen instanceof Audio309710 ? "Artist [Band]" : "Artist", field(info, R.id.artist_text));
            assertEquals("1999", field(info, R.id.year_text));
            assertNull(field(info, R.id.album_text));
            assertNull(field(info, R.id.shoutcast_text));

            controller.recreate();
            Host.settle(() -> false, 300);
            Dialog kept = ShadowDialog.getLatestDialog();
            assertNotSame(info, kept);
            assertTrue(kept.isShowing());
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
        Semaphore answer = new Semaphore(0);
        HttpServer slowRadio = serve(() -> {
            try {
                answer.tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Answer now.
            }
            return "<html><body>1,1,1,32,1,64,Late Song</body></html>";
        });
        try {
            for (String name : SCREENS) {
                Activity screen = open(name);
                pointAt(item(screen, STREAM), "http://127.0.0.1:" + slowRadio.getAddress().getPort() + "/stream");
                Dialog progress = trackInfo(screen, STREAM);
                MetadataLoadTask task = task(screen);
                progress.cancel();
                assertNull(result());
                assertTrue(task.isCancelled());
                assertNull(task(screen));
                // The late answer changes nothing.
                answer.release();
                assertTrue(Host.settle(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
                assertSame(progress, ShadowDialog.getLatestDialog());
                assertNull(ShadowToast.getTextOfLatestToast());
            }
        } finally {
            slowRadio.stop(0);
        }
    }

    @Test
    public void failedStreamLookupsTellTheUserAndAKnownBadPageIsNotFetchedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer notRadio = serve(() -> {
            asked.incrementAndGet();
            return "<html><body>No radio here</body></html>";
        });
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            for (String name : SCREENS) {
                Activity screen = open(name);
                AudioItem stream = item(screen, STREAM);

                // Unreachable: the user is told; a later try may work, so nothing is recorded.
                pointAt(stream, "http://127.0.0.1:" + closedPort + "/stream");
                trackInfo(screen, STREAM);
                assertNull(result());
                assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
                assertNull(lastFailed(screen));

                // A server that answers with no status page is recorded and not asked again.
                ShadowToast.reset();
                String bad = "http://127.0.0.1:" + notRadio.getAddress().getPort() + "/stream";
                pointAt(stream, bad);
                trackInfo(screen, STREAM);
                assertNull(result());
                assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
                assertEquals(bad, lastFailed(screen));
                int before = asked.get();
                trackInfo(screen, STREAM);
                Dialog info = info();
                assertEquals(before, asked.get());
                assertEquals(stream.title, field(info, R.id.title_text));
                assertNull(field(info, R.id.shoutcast_text));
                ShadowToast.reset();
            }
        } finally {
            notRadio.stop(0);
        }
    }

    private static MetadataLoadTask task(Activity screen) {
        return screen instanceof Audio309412 ? ((Audio309412) screen).pendingTask : ((Audio309710) screen).metadataTask;
    }

    /** Points a row's track at another server (the lists name only the stub server). */
    private static void pointAt(AudioItem item, String url) throws Exception {
        Field uri = AudioItem.class.getDeclaredField("uri");
        uri.setAccessible(true);
        uri.set(item, url);
    }

    /** A server on a free loopback port that answers every request with the page given. */
    private static HttpServer serve(Supplier<String> page) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String lastFailed(Activity screen) {
        return screen instanceof Audio309412 ? ((Audio309412) screen).lastBadHtml : ((Audio309710) screen).lastFailedUrl;
    }

    @Test
    public void statusPageRules() {
        StreamInfo info = StreamInfo.parse("<html><body>3,1,5,32,2,128,Artist, Song</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, Song", info.getStreamTitle());
        assertEquals("", StreamInfo.parse("<html><body>0,0,0,32,0,64,</body></html>").getStreamTitle());
        // Malformed pages: no body, too few values, a count that is not a number.
        assertNull(StreamInfo.parse("3,1,5,32,2,128,Song"));
        assertNull(StreamInfo.parse("<html><body>3,1,5,32,2,128</body></html>"));
        assertNull(StreamInfo.parse("<html><body>3,1,x,32,2,128,Song</body></html>"));
    }
}
