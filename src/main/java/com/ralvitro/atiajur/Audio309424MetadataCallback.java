package com.ralvitro.atiajur;

/**
 * Fills the activity's track-info fields from fetched metadata, then shows dialog 2.
 */
final class Audio309424MetadataCallback implements MetadataCallback {
    final Audio309424 audio;
    final AudioItem item;

    Audio309424MetadataCallback(Audio309424 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        this.audio.stopUpdates();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if(info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Shoutcast text is always cleared here, whatever the result.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoText();
        this.audio.showingTrackInfo = true;
        // Updates restart only after every field has been set.
        this.audio.scheduleUpdates();
        this.audio.showDialog(2);
    }
}
