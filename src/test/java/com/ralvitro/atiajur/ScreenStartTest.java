package com.ralvitro.atiajur;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    @Test
    public void plainScreenShowsTitleControlsAndOneRowPerTrack() throws Exception {
        Activity screen = Host.launch("Audio309412").get();
        assertEquals("Tones", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(screen.findViewById(R.id.play));
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(screen.getResources().getStringArray(R.array.Audio309412_track_files).length,
                list.getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void expandableScreenShowsTheTracksOfItsRemotePlaylist() throws Exception {
        LocalServer.ensure();
        Activity screen = Host.launch("Audio309710").get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        Host.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 10000);
        assertEquals("Playlist", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(screen.findViewById(R.id.music_controls));
        // The asset and the three tracks the server's M3U lists in place of the playlist entry.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Stub Radio", ((AudioListAdapter) list.getAdapter()).getItem(3).title);
    }
}
