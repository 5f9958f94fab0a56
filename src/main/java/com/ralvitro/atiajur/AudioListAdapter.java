/*
 * Rows are bound from a Playlist shared with the player service. Every bind reads that playlist's
 * current index and playbackState, plus the shared cache index, so a row shows the state from the
 * moment it was last bound. Changes appear only after a notify call, such as the one in
 * setPlaylist. getStateText and addCacheMenuItems read the same CacheItem through getCacheItem, so
 * the state text and the menu agree. Taps and long presses find their row through
 * getAdapterPosition at the moment of the event, not at bind time.
 */
package com.ralvitro.atiajur;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks, one row each: title, description and a state, which is the
 * playback state for the playlist's current track and the download state for the others. The
 * adapter position is the playlist index. A tap goes to the AdapterItemListener; a long press
 * opens the row's context menu, built by the AdapterContextMenuListener (groups 1-4 and 6) and
 * by this adapter (the playback and cache groups 11-19). Every item id is the row position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Receives the adapter position at tap time; it can be RecyclerView.NO_POSITION (-1) while the
     * row is being removed or rebound.
     */
    public interface AdapterItemListener {
        void onItemClick(int position);
    }

    public interface AdapterContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final AdapterItemListener itemListener;
    private final AdapterContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null, which shows an empty list because getItemCount then returns 0.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, AdapterItemListener itemListener,
                            AdapterContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist can differ in length and content.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position is out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent so the row gets its layout params, but not attached;
        // RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item clears each text, so a recycled row never keeps the previous track's
        // text.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        int state = getStateText(position, item);
        holder.state.setText(state != 0 ? context.getString(state) : null);
    }

    /**
     * The playback state of the current track while it is not stopped; otherwise the download
     * state of a cached track. 0 means no state.
     */
    private int getStateText(int position, AudioItem item) {
        // For the current track in Stopped state the switch matches nothing and falls through, so
        // a stopped, downloaded current track shows the downloaded text.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playbackState) {
                case Preparing:
                    return R.string.audio_row_preparing;
                case Playing:
                    return R.string.audio_row_playing;
                case Paused:
                    return R.string.audio_row_paused;
            }
        }
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem != null) {
            // fileAvailable is tested before status, so a file that is present reads as downloaded
            // whatever its status.
            if (cacheItem.fileAvailable) {
                return R.string.audio_row_downloaded;
            } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED) {
                return R.string.audio_row_queued;
            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                return R.string.audio_row_downloading;
            }
        }
        return 0;
    }

    /**
     * The cache record of a downloadable track, or null when nothing is cached.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        // This is the same index name AudioService plays cached copies from, so the row describes
        // the file the player would use.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item == null || !item.isCacheable() || cacheMap == null) {
            return null;
        }
        return cacheMap.getItem(item.uri);
    }

    /**
     * Adds the playback and cache entries for the track at position: play (14), or resume (15)
     * when it is the paused current track; pause (16) while it plays; stop (17) while it plays or
     * is paused; rewind (18) for a track that is not live while it plays or is
     * paused or has a stored position; and for a downloadable track, download and play (11) and
     * download (12) until it is queued or downloaded, cancel (13) while queued or downloading,
     * and delete (19) once the file is there.
     */
    private void addCacheMenuItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Rows other than the current one count as Stopped, so they offer play (14) and never
        // pause or stop.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        boolean active = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused;
        // Example: a paused current track gets resume (15), stop (17) and, unless live, rewind
        // (18). While Preparing it gets play (14) only, since Preparing is neither active nor
        // Playing.
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        } else if (state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (active) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }

        // Live streams get no rewind or cache entries, since they have no position to rewind and
        // nothing to download.
        if (item.type.isLiveStream()) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // For a track that is not cacheable getCacheItem returns null, so rewind then appears only
        // while the track is active.
        if (active || (cacheItem != null && cacheItem.playbackPosition > 0)) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        if (!item.isCacheable()) {
            return;
        }
        boolean fileAvailable = cacheItem != null && cacheItem.fileAvailable;
        boolean pending = cacheItem != null && (cacheItem.status == CacheItem.CacheStatus.QUEUED
                || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING);
        if (!fileAvailable && !pending) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (pending) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        if (fileAvailable) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is taken now, not at bind time, so it matches the row even after items
            // have moved.
            itemListener.onItemClick(getAdapterPosition());
        }

        /**
         * The menu opens through the window, so a chosen item reaches the activity's
         * onContextItemSelected.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener adds its entries first. Every entry carries the position as its item
            // id, so the handler reads the action from the group id and the row from the item id.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            addCacheMenuItems(menu, position);
        }
    }
}
