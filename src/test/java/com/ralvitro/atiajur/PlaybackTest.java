/*
 * Exercises playback through AudioService on both list screens with Robolectric's shadow media
 * player. The static helpers register media for sources, wait for the four rows, read text views
 * and advance the main looper clock, and the other test classes also use them. The tests check
 * buttons, times and the state broadcasts for play, pause, seek, next, previous and stop, then
 * streams, preparation, errors, a playlist handed over from another screen, and tracks that end on
 * their own.
 */
package com.ralvitro.atiajur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PlaybackTest {

    /** Gives the media player 3 s of media at this source (an asset is known by its offset), as a device has it. */
    static DataSource media(String uri, int preparationDelay) throws IOException {
        // An asset reaches the player as a file descriptor, and this transform names it by its
        // start offset so it matches the key registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(uri);
        // A plain name with no slash is taken to be an asset, and its key is built from the
        // asset's offset in the package.
        if (!uri.contains("/")) {
            try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(uri)) {
                source = DataSource.toDataSource("asset@" + fd.getStartOffset());
            }
        }
        // Each source is given 3000 ms of media, which is where the 0:03 total and the track-end
        // timings come from.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, preparationDelay));
        return source;
    }

    static RecyclerView rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits up to 10 s for four child rows; the result is ignored, so a shorter list shows up
        // in a later check instead.
        Host.settle(() -> list.getChildCount() == 4, 10000);
        return list;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void idle(int millis) {
        // Moves the main looper's clock forward, which also advances the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void bothScreensPlayPauseStepSeekAndStopThroughTheService() throws Exception {
        LocalServer.ensure();
        for (String name : new String[]{"Audio309412", "Audio309710"}) {
            Activity screen = Host.launch(name).get();
            RecyclerView list = rows(screen);
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            media(adapter.getItem(0).uri, 0);
            // Registered before the clicks, since the player can only prepare sources it knows.
            media(adapter.getItem(1).uri, 0); // a remote file on Audio309710
            AudioService service = Host.service(AudioService.class);
            List<String> states = new ArrayList<>();
            // Collects every state broadcast in order so the whole sequence can be checked at the
            // end.
            IntentFilter filter = new IntentFilter("com.ralvitro.atiajur.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    states.add(intent.getStringExtra("com.ralvitro.atiajur.extra.STATE"));
                }
            }, filter);

            list.getChildAt(0).performClick();
            assertTrue(Host.settle(service::isPlaying, 5000));
            assertEquals(adapter.getItem(0).title, text(screen, R.id.track_title));
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            idle(1000);
            assertEquals("0:01", text(screen, R.id.time_current));
            assertEquals("0:03", text(screen, R.id.time_total));
            SeekBar bar = screen.findViewById(R.id.seekbar);
            // Calls the listener as a user drag would (fromUser true), so the service seeks to
            // 2500 ms.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
            Host.settle(() -> false, 50);
            assertTrue(service.getCurrentPosition() >= 2500);
            // 2500 ms shows as 0:02, so the time is shown in whole seconds rounded down.
            assertEquals("0:02", text(screen, R.id.time_current));

            // The notification reopens the screen, and the new screen shows the shared playlist playing.
            Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals(screen.getClass().getName(), reopen.getComponent().getClassName());
            Activity again = Robolectric.buildActivity(screen.getClass(), reopen).setup().get();
            RecyclerView againRows = rows(again);
            idle(100);
            // The new screen knows nothing from its own taps, so "Playing" on row 0 shows it read
            // the playlist the service holds.
            assertEquals("Playing", ((TextView) againRows.getChildAt(0).findViewById(R.id.row_state)).getText());
            assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());

            screen.findViewById(R.id.pause).performClick();
            assertTrue(Host.settle(service::isPaused, 2000));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            idle(500);
            // Half a second into the pause the current time is hidden.
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

            // Next from a paused track prepares and plays row 1; previous then goes back to row 0.
            screen.findViewById(R.id.next).performClick();
            assertTrue(Host.settle(service::isPlaying, 5000));
            assertEquals(adapter.getItem(1).uri, service.getCurrentItem().uri);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            screen.findViewById(R.id.prev).performClick();
            assertTrue(Host.settle(service::isPlaying, 5000));
            assertEquals(adapter.getItem(0).uri, service.getCurrentItem().uri);

            assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
            assertTrue(Host.settle(service::isStopped, 2000));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertTrue(shadowOf(service).isForegroundStopped());
            // Each start adds Preparing then Playing: one for the first click, one each for next
            // and previous, with Paused between and Stopped at the end.
            assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Playing",
                    "Preparing", "Playing", "Stopped"), states);
        }
    }

    @Test
    public void sourcesStreamUnknownTimesAndError() throws Exception {
        Activity screen = Host.launch("Audio309412").get();
        RecyclerView list = rows(screen);
        AudioService service = Host.service(AudioService.class);
        // A live stream has a position but no duration.
        media("http://localhost:8642/stream", 0);
        list.getChildAt(3).performClick();
        assertTrue(Host.settle(service::isPlaying, 2000));
        assertTrue(service.isStreaming());
        assertTrue(service.getCurrentPosition() >= 0);
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(screen, R.id.time_total));

        // While a track prepares neither is known.
        media("tone_a.wav", 60000);
        list.getChildAt(0).performClick();
        Host.settle(() -> false, 100);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());

        // A track that cannot be played stops the service and the screen says so.
        ShadowMediaPlayer.addException(media("tone_b.wav", 0), new IOException("unreadable"));
        list.getChildAt(1).performClick();
        assertTrue(Host.settle(service::isStopped, 2000));
        Host.settle(() -> false, 50);
        assertEquals("Unable to play Tone B", text(screen, R.id.track_title));
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void playForAPlaylistTheServiceDoesNotHoldLoadsItAndPlays() throws Exception {
        LocalServer.ensure();
        Activity screen = Host.launch("Audio309710").get();
        RecyclerView list = rows(screen);
        AudioService service = Host.service(AudioService.class);
        // Every source gets 3000 ms of media, including downloaded copies whose paths are not
        // known in advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Another screen's list is playing when the download-and-play of Track Three finishes.
        Activity other = Robolectric.buildActivity(Audio309412.class).setup().get();
        rows(other).getChildAt(0).performClick();
        assertTrue(Host.settle(service::isPlaying, 2000));
        // A bare menu item with group 11, download and play, and id 2, which the checks below tie
        // to the Track Three row.
        RoboMenuItem downloadAndPlay = new RoboMenuItem(2);
        downloadAndPlay.setGroupId(11);
        screen.onContextItemSelected(downloadAndPlay);
        assertTrue(Host.settle(() -> "Track Three".equals(service.getCurrentItem().title) && service.isPlaying(), 10000));
        // The playlist id is the screen name joined to the playlist key, which shows this screen's
        // list was loaded into the service.
        assertEquals("Audio309710/playlist_792734_714223_309710", service.getPlaylist().id);
        Host.settle(() -> false, 100);
        assertEquals("Track Three", text(screen, R.id.track_title));
        assertEquals("Playing", ((TextView) list.getChildAt(2).findViewById(R.id.row_state)).getText());
    }

    @Test
    public void trackEndPlaysTheNextTrackAndTheLastEndsPlayback() throws Exception {
        Activity screen = Host.launch("Audio309412").get();
        RecyclerView list = rows(screen);
        AudioService service = Host.service(AudioService.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // With repeat off, the next track follows, and the last one ends playback.
        list.getChildAt(2).performClick();
        assertTrue(Host.settle(service::isPlaying, 2000));
        // 3100 ms passes the 3000 ms media length, so the track ends and the next one starts.
        idle(3100);
        assertTrue(Host.settle(service::isPlaying, 2000));
        assertEquals("Live Stream", service.getCurrentItem().title);
        idle(3100);
        assertTrue(Host.settle(service::isStopped, 2000));
    }
}
