/*
 * Robolectric tests that drive shuffle and repeat on both audio screens, first through the
 * indicator buttons and then through the options menu. Each step is checked four ways: by the
 * toast, by the mode AudioService holds, by the strings saved in the screen's SharedPreferences
 * and by the repeat icon's resource id. A relaunch then shows the saved modes carried over. A
 * second test plays through the list under shuffle and checks the order in which tracks come up.
 */
package com.ralvitro.atiajur;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ShuffleRepeatTest {

    /**
     * Compares icons by the drawable resource id that the shadow records, so the test never looks
     * at pixels.
     */
    static int repeatIcon(Activity screen) {
        return shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bothScreensSetShuffleAndRepeatFromTheBarAndMenuKeepThemAndShowThem() throws Exception {
        // The 710 screen loads its rows from the server's playlist, so the server has to be
        // running before either screen is launched.
        LocalServer.ensure();
        for (String name : new String[]{"Audio309412", "Audio309710"}) {
            Activity screen = Host.launch(name).get();
            PlaybackTest.rows(screen);
            SharedPreferences prefs = screen.getSharedPreferences("com.ralvitro.atiajur.AudioActivity", Context.MODE_PRIVATE);
            // The shared file is wiped for each screen, so every pass starts from the default
            // modes and the kept values asserted below come from this pass's clicks only; commit
            // writes synchronously before any click.
            prefs.edit().clear().commit();
            AudioService service = Host.service(AudioService.class);

            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            // From cleared settings the repeat button cycles: the first click gives ONE_TRACK and
            // the repeat-one icon, the second gives all tracks and the plain icon.
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(screen));

            // Menu items set a mode directly rather than cycling: repeat_mode_off and then
            // repeat_mode_single land on ONE_TRACK, although the bar's cycle had reached all
            // tracks.
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            // Modes are stored as their enum names under PLAYLIST_MODE and REPEAT_MODE.
            assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

            // A new screen and its list start in the kept modes.
            Activity again = Host.launch(name).get();
            PlaybackTest.rows(again);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.service(AudioService.class).getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(again));
        }
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneWithoutReorderingTheRows() throws Exception {
        // Every data source reports a 3000 ms length and prepares with no delay, so a track starts
        // as soon as it is set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity screen = Host.launch("Audio309412").get();
        RecyclerView list = PlaybackTest.rows(screen);
        AudioService service = Host.service(AudioService.class);
        // Row 2 is Track One, and it is already playing when shuffle is switched on, so it heads
        // the shuffled order.
        list.getChildAt(2).performClick();
        assertTrue(Host.settle(service::isPlaying, 2000));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        List<String> played = new ArrayList<>();
        played.add(service.getCurrentItem().title);
        for (int i = 0; i < 4; i++) {
            screen.findViewById(R.id.next).performClick();
            assertTrue(Host.settle(service::isPlaying, 2000));
            played.add(service.getCurrentItem().title);
        }
        assertEquals("Track One", played.get(0));
        // Four nexts give five titles; the first four being distinct means each of the four rows,
        // the stream included, came up once.
        assertEquals(4, new HashSet<>(played.subList(0, 4)).size());
        // Repeat is off: next after the last track in play order stays there.
        assertEquals(played.get(3), played.get(4));
        // The rows and the adapter keep their original order, so shuffle changes only the play
        // order.
        assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText());
        assertEquals("Live Stream", ((AudioListAdapter) list.getAdapter()).getItem(3).title);
    }
}
