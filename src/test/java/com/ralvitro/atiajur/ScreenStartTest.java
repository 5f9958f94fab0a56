/*
 * Launches both screens on a tall display and checks that each shows its toolbar title and a play
 * control, lays out one row per track, and titles its first row the same as the adapter's first
 * item.
 */
package com.ralvitro.atiajur;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The h2000dp qualifier makes the window tall enough for every row to be laid out at once, so the
 * child count can stand for the track count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ScreenStartTest {
    @Test
    public void eachScreenShowsItsTitleTheControlBarAndOneRowPerTrack() throws Exception {
        LocalServer.ensure();
        for (String name : new String[]{"Audio309412", "Audio309710"}) {
            Activity screen = Host.launch(name).get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Audio309412 lists its arrays; Audio309710 what its manager made of them once saved.
            int tracks = screen instanceof Audio309412
                    ? screen.getResources().getStringArray(R.array.Audio309412_track_files).length : -1;
            // Audio309710 counts as ready only when its playlist manager reports SAVED; tracks
            // stays -1 for it, so the expected row count is taken from the adapter at that point.
            assertTrue(name, Host.settle(() -> list.getAdapter() != null && (screen instanceof Audio309412
                    || Audio309710_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED), 10000));
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            assertEquals(name, tracks >= 0 ? tracks : adapter.getItemCount(), list.getChildCount());
            assertEquals(name, screen instanceof Audio309412 ? "Tones" : "Playlist",
                    ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            assertNotNull(name, screen.findViewById(R.id.play));
            assertEquals(adapter.getItem(0).title, ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText());
        }
    }
}
