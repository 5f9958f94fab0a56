package com.ralvitro.atiajur;

/**
 * Shows dialog 2 with just the item's title and description; all other fields are blank.
 */
final class Audio309424TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio309424 audio;
    Audio309424TrackInfoRunnable(Audio309424 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        this.audio.stopUpdates();
        // Here updates restart before the fields are filled.
        this.audio.scheduleUpdates();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoText();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
