/*
 * Runnable that closes the GET_TRACK_INFO_DIALOG_ID progress dialog, clears Audio309710's pending
 * metadata fetch and then opens the track info dialog.
 */
package com.ralvitro.atiajur;

/**
 * Shows the track info dialog with just the item's title and description; all other fields are
 * blank.
 */
final class Audio309424TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio309710 audio;
    Audio309424TrackInfoRunnable(Audio309710 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio309710.GET_TRACK_INFO_DIALOG_ID);
        // Both fields are cleared before showDialog, so the activity no longer treats a fetch as
        // in progress once the dialog appears.
        this.audio.metadataTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll position resets to 0 for each newly shown item.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio309710.SHOW_TRACK_INFO_DIALOG_ID);
    }
}
