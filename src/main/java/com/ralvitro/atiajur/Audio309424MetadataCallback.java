/*
 * Handles the result of a TrackInfoFetchTask that Audio309710 started for one AudioItem. It writes
 * into the activity's shared track-info fields, which the SHOW_TRACK_INFO_DIALOG_ID dialog is then
 * opened to display, and clears metadataTask and pendingTrackItem so no fetch stays marked as
 * pending.
 */
package com.ralvitro.atiajur;

/**
 * Fills the activity's track-info fields from fetched metadata, then shows the track info dialog.
 */
final class Audio309424MetadataCallback implements TrackInfoFetchTask.TrackInfoFetchCallback {
    final Audio309710 audio;
    final AudioItem item;

    Audio309424MetadataCallback(Audio309710 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void trackInfoFetchComplete(AudioInfo info) {
        audio.removeDialog(Audio309710.GET_TRACK_INFO_DIALOG_ID);
        this.audio.metadataTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        if(info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            // A negative year is shown blank; for example, 1997 becomes "1997" and -1 becomes "".
            this.audio.trackInfoYear = (info.year >= 0) ? String.format("%d", info.year) : "";
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio309710.SHOW_TRACK_INFO_DIALOG_ID);
    }

    @Override
    public final void trackInfoFetchCancelled() {
        // Cancellation only closes the progress dialog; metadataTask and pendingTrackItem keep
        // their values.
        audio.removeDialog(Audio309710.GET_TRACK_INFO_DIALOG_ID);
    }
}
